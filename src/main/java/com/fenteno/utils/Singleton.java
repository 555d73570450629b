package com.fenteno.utils;

/**
 * Holds the one app-wide flag that says a conversion is running, so that no second one starts.
 */
public class Singleton {
	private static final Singleton INSTANCE = new Singleton();
	private volatile boolean mediaConverting;

	public static Singleton getInstance() {
		return INSTANCE;
	}

	public void enableMediaConverting() {
		mediaConverting = true;
	}

	public void disableMediaConverting() {
		mediaConverting = false;
	}

	public boolean isMediaConverting() {
		return mediaConverting;
	}
}
