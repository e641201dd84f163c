/*
 * Stand-in for Urban Airship's PushManager (its SDK is not served): keeps whether the user's
 * notifications are on.
 */
package com.urbanairship.push;

public class PushManager {

	private boolean userNotificationsEnabled;

	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}

	public boolean getUserNotificationsEnabled() {
		return userNotificationsEnabled;
	}
}
