package com.cisco.mtagent.boot.logging;

/**
 * The agent's logger: one line per message, with its level, on System.out. A
 * message the user must see (userMessage true) also goes to System.err.
 */
public class Logger {

	/**
	 * This is the only instance, and getLogger always returns it.
	 */
	private static final Logger logger = new Logger();

	public static Logger getLogger() {
		return logger;
	}

	public void log(String msg) {
		log(false, msg);
	}

	public void log(boolean userMessage, String msg) {
		print("INFO", userMessage, msg);
	}

	public void logWarning(boolean userMessage, String msg) {
		print("WARNING", userMessage, msg);
	}

	public void logError(boolean userMessage, String msg) {
		print("ERROR", userMessage, msg);
	}

	private void print(String level, boolean userMessage, String msg) {
		String line = "[" + level + "] " + msg;
		System.out.println(line);
		// A user message is written to both streams, so it shows twice on a console that displays
		// both.
		if (userMessage) {
			System.err.println(line);
		}
	}
}
