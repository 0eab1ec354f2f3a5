package com.cisco.mtagent.boot;

/**
 * The agent's controller: isShutdown() turns true once the JVM has begun to
 * shut down.
 */
public class Controller {

	private static final Controller controller = new Controller();

	/**
	 * Volatile because the shutdown hook writes this on its own thread while other threads read
	 * it.
	 */
	private volatile boolean shutdown = false;

	private Controller() {
		Runtime.getRuntime().addShutdownHook(new Thread("Agent-Shutdown") {
			@Override
			public void run() {
				shutdown = true;
			}
		});
	}

	public static Controller getController() {
		return controller;
	}

	public boolean isShutdown() {
		return shutdown;
	}
}
