/*
 * Stand-in for Google Play services' GooglePlayServicesClient (not served): the connection
 * callback that LocationClient takes.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}
}
