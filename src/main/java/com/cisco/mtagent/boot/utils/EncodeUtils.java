/*
 * Encodes bytes as standard Base64 text, with padding and no line breaks.
 */
package com.cisco.mtagent.boot.utils;

import java.util.Base64;

public class EncodeUtils {

	public String encodeToString(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
