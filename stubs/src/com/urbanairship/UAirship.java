/*
 * Stand-in for Urban Airship's UAirship (its SDK is not served, and its push service is not
 * rebuilt): takeOff makes the shared instance with its PushManager.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

	private static UAirship shared;
	private final PushManager pushManager = new PushManager();

	public static void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship();
	}

	public static UAirship shared() {
		if (shared == null) {
			throw new IllegalStateException("takeOff must be called before shared()");
		}
		return shared;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
