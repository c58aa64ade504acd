/*
 * Stand-in for the ActiveAndroid ORM library (com.activeandroid), which no package registry
 * serves; not the real library.
 */
package com.activeandroid;

/**
 * The app only calls dispose() and never initialises ActiveAndroid, so there is no database for
 * it to release.
 */
public final class ActiveAndroid {

	private ActiveAndroid() {
	}

	public static void dispose() {
	}
}
