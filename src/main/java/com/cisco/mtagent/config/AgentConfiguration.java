/*
 * An empty class with no fields, constructors or methods beyond Object's.
 */
package com.cisco.mtagent.config;

public class AgentConfiguration {
}
