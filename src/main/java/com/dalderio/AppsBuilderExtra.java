/*
 * Creates and connects a location client, stored in the application's static mLocationClient
 * field, only when the application reports GPS as enabled. Otherwise the field keeps whatever it
 * held before. The object passes itself as the connection callback, which only logs.
 */
package com.dalderio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * Starts the location client when the app's GPS flag is on.
 */
public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks {

	/**
	 * The activity is ignored. The application, as a Context, is enough for the lookup below.
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		setUserLocationRetrieve(app);
	}

	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplicationContext();
		if (app.getGpsEnabled()) {
			AppsBuilderApplication.mLocationClient = new LocationClient(app, this);
			AppsBuilderApplication.mLocationClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("AppsBuilderExtra", "location client connected");
	}
}
