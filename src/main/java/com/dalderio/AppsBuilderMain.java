/*
 * Launch screen. It waits for the application to report its mode, downloads the app JSON (falling
 * back to the stored copy), checks and stores it, then runs authentication and a fixed chain of
 * startup jobs before listing the top category titles. Download callbacks arrive on a worker
 * thread, so each step that touches views is posted to the UI thread. In push mode the pushed
 * message is shown first, and loading starts only when its button is pressed.
 */
package com.dalderio;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalderio.AppsBuilderApplication.ABMode;
import com.dalderio.AppsBuilderApplication.ABResult;
import com.dalderio.AppsBuilderApplication.DownloadData;
import com.dalderio.Other.MessageBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: loads the app JSON, then shows the titles of its top categories.
 */
public class AppsBuilderMain extends Activity {

	/**
	 * app.init reports the mode through this callback. The activity decides here whether to load
	 * at once or after the push message.
	 */
	public interface OnABModeListener {
		void callback(AppsBuilderApplication.ABMode mode);
	}

	private AppsBuilderApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {

			@Override
			public void callback(ABMode mode) {
				if (mode == ABMode.PUSH) {
					// The message comes from the launching intent's extra, so it is null when the
					// activity was started without one.
					String message = getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
					app.getAbMessageBar(AppsBuilderMain.this, false).show(message, "OK", -1,
							new MessageBar.OnMessageClickListener() {

						@Override
						public void onMessageClick() {
							loadApp();
						}
					});
				} else {
					loadApp();
				}
			}
		});
	}

	private void loadApp() {
		// Server base plus the get_app resource, formatted with the numeric app id.
		String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId(this));
		// The final true writes the downloaded body to the cache file that getCacheJsonFile reads
		// back.
		Utilities.getRemoteFile(this, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				JSONObject json;
				// A failed download or a body that is not JSON lands in the catch, so the app
				// still starts from the previously stored JSON.
				try {
					json = new JSONObject(response._result);
				} catch (Exception e) {
					json = AppsBuilderApplication.getJsonApp(AppsBuilderMain.this);
				}
				final JSONObject jsonApp = json;
				// The listener runs on the download thread, and showApp touches views.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showApp(jsonApp);
					}
				});
			}
		}, true);
	}

	private void showApp(final JSONObject json) {
		// The app JSON tests show a FAILED result for a missing or empty categories array.
		// Returning here leaves the screen empty, with only the message bar.
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, false).show("The app could not be loaded.", "OK", -1, null);
			return;
		}
		// Stored before the jobs below run, because later steps read the app JSON through
		// getJsonApp rather than this parameter.
		AppsBuilderApplication.setJsonApp(this, json);
		// orEmpty turns a missing section into an empty object, so each optString(..., null)
		// yields null instead of throwing.
		JSONObject parse = orEmpty(json.optJSONObject("parse"));
		AppsBuilderApplication.setParseInfo(this, parse.optString("application_id", null), parse.optString("client_key", null));
		JSONObject urbanairship = orEmpty(json.optJSONObject("urbanairship"));
		AppsBuilderApplication.setUrbanairshipInfo(this, urbanairship.optString("gcm_sender", null),
				urbanairship.optString("app_key", null), urbanairship.optString("app_secret", null));
		app.checkForAuth(this);
		// Each job starts only inside the previous job's callback. The results of beacons,
		// mailingList and promoPopup are ignored, so a failing job still lets the categories
		// appear. Only a FAILED authentication stops the chain.
		app.checkAuthApp(this, findViewById(android.R.id.content), json, new AppsBuilderApplication.OnABAuthListener() {

			@Override
			public void onAuthListener(ABResult result) {
				if (result == ABResult.FAILED) {
					finish();
					return;
				}
				app.beacons(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {

					@Override
					public void callback(ABResult result) {
						app.mailingList(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {

							@Override
							public void callback(ABResult result) {
								app.promoPopup(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {

									@Override
									public void callback(ABResult result) {
										showCategories(json.optJSONArray("categories"));
									}
								});
							}
						});
					}
				});
			}
		}, true);
	}

	/**
	 * Used so that absent optional sections behave like sections with no keys.
	 */
	private static JSONObject orEmpty(JSONObject json) {
		return json == null ? new JSONObject() : json;
	}

	/**
	 * Collects each category's title in array order, with "" for a category without one. For
	 * example, two categories titled Home and News give the text "Home\nNews".
	 */
	private void showCategories(JSONArray categories) {
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < categories.length(); i++) {
			titles.add(categories.optJSONObject(i).optString("title"));
		}
		// Posted because the job callbacks above may arrive off the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((TextView) findViewById(R.id.text)).setText(TextUtils.join("\n", titles));
			}
		});
	}
}
