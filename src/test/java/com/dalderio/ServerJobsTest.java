/*
 * Robolectric tests that drive AppsBuilderApplication's server-backed jobs (login and logout,
 * mailing list, promo popup and app JSON download) against the local server that TestApplication
 * starts in the same JVM. Each test passes a listener that stores its outcome in a one-element
 * array, fills the dialog fields through type(), and then calls the waitFor helpers. Those helpers
 * run the main looper until the array is filled or a view is shown. JUnit makes a fresh instance
 * for each test, so result starts as null in every test.
 */
package com.dalderio;

import static com.dalderio.TestApplication.waitFor;
import static com.dalderio.TestApplication.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalderio.AppsBuilderApplication.ABResult;
import com.dalderio.AppsBuilderApplication.DownloadData;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

import server.AppServer;

public class ServerJobsTest extends AppTestBase {

	/**
	 * A one-element array lets the anonymous listeners write back a value. Null means the callback
	 * has not fired yet, and the assertNull checks rely on that.
	 */
	private final ABResult[] result = new ABResult[1];

	private String barMessage() throws Exception {
		return ((TextView) waitForView(activity, R.id.mbMessage)).getText().toString();
	}

	/**
	 * Each call submits the dialog with the yes button. Fields keep their earlier text, so the
	 * password step also sends the email typed before it.
	 */
	private void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
		activity.findViewById(R.id.yes).performClick();
	}

	@Test
	public void pageLoginChecksTheCredentialsAtTheServer() throws Exception {
		app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {\"auth\": {}}}"),
				new AppsBuilderApplication.OnABAuthListener() {

			@Override
			public void onAuthListener(ABResult authResult) {
				result[0] = authResult;
			}
		}, false);
		waitForView(activity, R.id.login);
		type(R.id.email, "user@example.com");
		assertEquals("Please insert email and password.", barMessage());
		type(R.id.password, "wrong");
		// The refusal comes back from the server asynchronously, so the message bar is polled
		// rather than read at once.
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return barMessage().startsWith("Wrong");
			}
		});
		// A refused login leaves the listener uncalled and the login dialog still on screen.
		assertNull(result[0]);
		assertTrue(activity.findViewById(R.id.login).isShown());
		type(R.id.password, "secret");
		// waitFor returns the first non-null value the listener stores, here after the correct
		// password is accepted.
		assertEquals(ABResult.SUCCESS, waitFor(result));
		assertEquals("Demo User", new JSONObject(app.getUserProfile(activity)).getString("name"));
		assertTrue(app.getButtonLogoutEnabled(activity));
		assertNull(activity.findViewById(R.id.login));

		final DownloadData[] answer = new DownloadData[1];
		app.logout(activity, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				answer[0] = response;
			}
		});
		assertEquals("{\"success\": true}", waitFor(answer)._result);
		// The logout is checked on two sides: the server's answer above and the app's local
		// authentication state here.
		assertEquals(-1, app.getTimeoutAuthentication(activity));
		assertFalse(app.enabledUserProfile(activity));
	}

	@Test
	public void mailingListTakesOnlyAValidEmail() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject(
				"{\"mailinglist\": {\"enable\": true, \"message\": \"Join\", \"message_thx\": \"Thanks\"}}"));
		app.mailingList(activity, new AppsBuilderApplication.OnJobCompleteListener() {

			@Override
			public void callback(ABResult jobResult) {
				result[0] = jobResult;
			}
		});
		// An address without the email form is rejected before any request is made, and the dialog
		// stays open.
		type(R.id.email, "abc");
		assertEquals("Please insert a valid email.", barMessage());
		type(R.id.email, "reader@example.com");
		assertEquals("Thanks", barMessage());
		// Submitting a valid email only shows the thanks bar; the listener fires when that bar's
		// button is clicked.
		assertNull(result[0]);
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(ABResult.SUCCESS, result[0]);
		// The request reaches the server after the callback has already run, so the server's
		// static list is polled. waitFor gives up after ten seconds without failing, so the
		// assertTrue below is what fails the test.
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return AppServer.mailingList.contains("reader@example.com");
			}
		});
		assertTrue(AppServer.mailingList.contains("reader@example.com"));
	}

	@Test
	public void promoPopupShowsTheServersMessage() throws Exception {
		AppsBuilderApplication.OnJobCompleteListener listener = new AppsBuilderApplication.OnJobCompleteListener() {

			@Override
			public void callback(ABResult jobResult) {
				result[0] = jobResult;
			}
		};
		app.promoPopup(activity, listener);
		View popup = waitForView(activity, R.id.promopopupContainer);
		WebView webView = (WebView) popup.findViewById(R.id.content);
		// The Robolectric shadow keeps the HTML that the popup last loaded into its WebView.
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Two for one"));
		assertNull(result[0]);
		popup.findViewById(R.id.mbButton).performClick();
		assertFalse(popup.isShown());
		assertEquals(ABResult.SUCCESS, result[0]);

		// no promo for this app: the server answers 404, and the flow goes on
		result[0] = null;
		app.setAppId(activity, 2);
		app.promoPopup(activity, listener);
		assertEquals(ABResult.SUCCESS, waitFor(result));
		// Sets the app id back, so nothing after this point runs with the id that has no promo.
		app.setAppId(activity, 1);
	}

	@Test
	public void downloadedAppJsonIsTheFallbackWhenNoneIsStored() throws Exception {
		final DownloadData[] answer = new DownloadData[1];
		AppsBuilderApplication.OnAsyncDownloadCompleteListener listener = new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				answer[0] = response;
			}
		};
		// The server has no app file for id 9 and answers 404, yet the listener is still called,
		// with a null _result.
		Utilities.getRemoteFile(activity, app.getServer() + "app?id=9", null, listener, true);
		assertNull(waitFor(answer)._result);
		answer[0] = null;
		// This download of id 1 is what the last assertion depends on once both copies of the app
		// JSON are cleared.
		Utilities.getRemoteFile(activity, app.getServer() + "app?id=1", null, listener, true);
		assertTrue(waitFor(answer)._result.contains("Demo app"));

		// as after a restart with no stored copy
		Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		jsonApp.setAccessible(true);
		jsonApp.set(null, null);
		// commit() writes the removal synchronously, so getJsonApp cannot read the old stored
		// copy.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("json").commit();
		assertEquals("Demo app", AppsBuilderApplication.getJsonApp(activity).getString("title"));
	}
}
