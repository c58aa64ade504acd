package com.evdetra.api;

/**
 * Holds the timeout state that unnamed.BaudChangeTimeoutTask sets. Nothing in the app changes
 * the baud rate, so only the members that task calls are here.
 */
public class BaudChange {

	private static volatile boolean timedOut = false;

	public static boolean isDebugEnabled() {
		return Setup.debug;
	}

	public static void setTimedOut(boolean value) {
		timedOut = value;
	}

	/**
	 * No baud change is ever started, so there is no exchange to stop.
	 */
	public static void handleTimeout(BaudChange baudChange) {
	}
}
