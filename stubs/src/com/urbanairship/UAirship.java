/*
 * Stand-in for Urban Airship's UAirship (its SDK is not served, and its push service is not
 * rebuilt): takeOff keeps the options and makes the shared instance with its PushManager.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

	private static UAirship shared;
	private final AirshipConfigOptions options;
	private final PushManager pushManager = new PushManager();

	private UAirship(AirshipConfigOptions options) {
		this.options = options;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship(options);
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
