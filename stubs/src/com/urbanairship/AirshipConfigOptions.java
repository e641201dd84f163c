/*
 * Stand-in for Urban Airship's AirshipConfigOptions (its SDK is not served): the settings that the
 * app sets before takeOff.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction;
	public String[] additionalGCMSenderIds;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
