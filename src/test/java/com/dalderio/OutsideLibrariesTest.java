/*
 * Exercises the parts backed by outside libraries: push services started from stored ids and
 * registered with the test server, the image loader and its cache, social login tied to the server
 * profile, and the location client, which follows the GPS flag.
 */
package com.dalderio;

import static com.dalderio.TestApplication.waitFor;
import static com.dalderio.TestApplication.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dalderio.AppsBuilderApplication.ABResult;
import com.facebook.Session;
import com.parse.ParseInstallation;
import com.parse.ParseReset;
import com.urbanairship.UAirship;

import java.util.concurrent.Callable;

import org.junit.Test;

import server.AppServer;

public class OutsideLibrariesTest extends AppTestBase {

	@Test
	public void pushServicesStartFromTheStoredSettings() throws Exception {
		try {
			// Before any ids are stored, the push library's shared instance does not exist and
			// shared() throws.
			UAirship.shared();
			fail("Urban Airship took off without a gcm_sender");
		} catch (IllegalStateException e) {
			// onCreate found no gcm_sender
		}
		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		AppsBuilderApplication.setUrbanairshipInfo(app, "gcm-sender", "ua-key", "ua-secret");
		// Clears the library's saved state so the registration below starts from the ids just
		// stored.
		ParseReset.reset();
		app.registerToExternalPushService(app);
		assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());

		// This id must turn up in the server's device list under the id that registerDevice
		// stores.
		final String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
		Utilities.registerDevice(activity);
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				String id = AppsBuilderApplication.getAppsBuilderId(app);
				return !id.isEmpty() && AppServer.devices.get(id).contains(installationId);
			}
		});
		assertTrue(AppServer.devices.get(AppsBuilderApplication.getAppsBuilderId(app)).contains(installationId));
	}

	@Test
	public void imageLoaderLoadsFromTheServerThenFromItsCache() throws Exception {
		final Bitmap[] bitmap = new Bitmap[1];
		// The test server serves an 8x6 image at this path.
		String url = app.getServer() + "images/logo.png";
		AppsBuilderApplication.getImageLoader(activity).get(url, new ImageLoader.ImageListener() {

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				bitmap[0] = response.getBitmap();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				fail(error.toString());
			}
		});
		assertEquals(8, waitFor(bitmap).getWidth());
		assertEquals(6, bitmap[0].getHeight());
		// With max sizes 0, 0, the lookup uses the same cache key as the unscaled request above.
		assertTrue(AppsBuilderApplication.getImageLoader(activity).isCached(url, 0, 0));
	}

	@Test
	public void facebookLoginRegistersItsTokenAtTheServer() throws Exception {
		final ABResult[] result = new ABResult[1];
		AppsBuilderApplication.OnABAuthListener listener = new AppsBuilderApplication.OnABAuthListener() {

			@Override
			public void onAuthListener(ABResult authResult) {
				result[0] = authResult;
			}
		};
		// The listener is checked right after the call, so it hears SUCCESS synchronously. The
		// token reaches the user profile only later, hence the wait.
		app.facebookLoginClicked(activity, "facebook-app", null, listener);
		assertEquals(ABResult.SUCCESS, result[0]);
		assertTrue(app.getFacebookAuthenticate());
		final String token = Session.getActiveSession().getAccessToken();
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return app.getUserProfile(app).contains(token);
			}
		});
		assertTrue(app.getUserProfile(app).contains(token));
		// Logging out clears the social login flag.
		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());

		// Without an active network, a second login shows the connection message and stays logged
		// out.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "facebook-app", null, listener);
		assertEquals("Check your internet connection", ((TextView) waitForView(activity, R.id.mbMessage)).getText().toString());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void locationClientFollowsTheGpsFlag() {
		// Cleared so that the first check sees no client before init.
		AppsBuilderApplication.mLocationClient = null;
		assertNull(AppsBuilderApplication.getGoogleServicesLocationClient(app));

		// The permission and a simulated fix give the client a known last location, matched
		// exactly with a delta of 0.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.46);
		location.setLongitude(9.19);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		app.init(activity, new AppsBuilderMain.OnABModeListener() {

			@Override
			public void callback(AppsBuilderApplication.ABMode mode) {
			}
		});
		assertEquals(45.46, AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation().getLatitude(), 0);
	}
}
