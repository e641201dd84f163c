package com.parse;

/**
 * Parse keeps its state in statics that outlive Robolectric's Application of each test; this
 * clears them, so that the next Application's onCreate can initialize Parse again.
 */
public class ParseReset {

	public static void reset() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Parse.initialize")) {
				thread.join();
			}
		}
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
