/*
 * Static helpers for the app: background HTTP downloads with an optional on-disk copy of the app
 * JSON, push-service ids and device registration kept in the app's shared preferences, the server
 * login and logout flow, dialog setup over the activity's content view, and small device checks.
 * Download results arrive on a worker thread. The login flow therefore moves to the UI thread
 * before touching views, and its dialog stays attached until the server accepts the credentials.
 */
package com.dalderio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalderio.AppsBuilderApplication.ABResult;
import com.dalderio.AppsBuilderApplication.DownloadData;
import com.dalderio.AppsBuilderApplication.OnABAuthListener;
import com.dalderio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.dalderio.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

	private static final String TAG = "Utilities";

	public static class FileRequestQueue {
	}

	/**
	 * Downloads url on a background thread: a GET, or a form-encoded POST when data is given.
	 * response._result is the body, or null when the download fails. The listener, if any, is
	 * called on that thread. With cache set, the body is also written to the JSON cache file.
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data,
			final OnAsyncDownloadCompleteListener listener, final boolean cache) {
		// A new thread per call, with no queue or limit on concurrent downloads.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Created before the try, so the listener gets a response object even when the
				// download throws.
				DownloadData response = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// A non-null map, even an empty one, turns the request into a POST with a
					// body. HashMap iteration order is unspecified, so the field order in the body
					// is not fixed.
					if (data != null) {
						StringBuilder body = new StringBuilder();
						for (Map.Entry<String, String> entry : data.entrySet()) {
							// Each key and value is URL-encoded as UTF-8, and "&" goes only
							// between pairs. For example, email=a@b and password=x give
							// email=a%40b&password=x.
							body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
									.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						}
						connection.setDoOutput(true);
						connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
					}
					// For an HTTP error status, HttpURLConnection.getInputStream throws an
					// IOException, which is handled like a network failure.
					response._result = read(connection.getInputStream());
					if (cache) {
						File file = getCacheFile(context);
						// Creates the per-app cache folder, which may not exist on the first
						// download.
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						out.write(response._result.getBytes("UTF-8"));
						out.close();
					}
				} catch (IOException e) {
					Log.w(TAG, "download failed: " + url, e);
				}
				// Called on this worker thread. Callers that update views must switch to the UI
				// thread themselves.
				if (listener != null) {
					listener.onAsyncDownloadComplete(response);
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		// The \A delimiter matches only at the start of input, so the single token is the whole
		// stream. An empty stream has no token and yields "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		in.close();
		return text;
	}

	private static File getCacheFile(Context context) {
		// The path_cache resource, formatted with the app id, names a folder under the cache
		// directory, and app.json sits inside it.
		return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache),
				String.valueOf(AppsBuilderApplication.getAppId(context))) + "/app.json");
	}

	public static String getCacheJsonFile(Context context) {
		try {
			return read(new FileInputStream(getCacheFile(context)));
		} catch (IOException e) {
			// A missing or unreadable cache file gives "" instead of an exception.
			return "";
		}
	}

	private static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the id that an outside push service gave this device; registerDevice sends it.
	 */
	public static void setServiceEvent(Context context, String service, String id) {
		try {
			// Services are kept as one JSON object mapping service name to id. A second id for the
			// same service replaces the first.
			JSONObject services = new JSONObject(getSettings(context).getString("services", "{}"));
			services.put(service, id);
			getSettings(context).edit().putString("services", services.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void registerDevice(final Activity activity) {
		HashMap<String, String> data = new HashMap<String, String>();
		// Sends the device's current id, with the stored services object as a JSON string.
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		data.put("platform", "android");
		data.put("services", getSettings(activity).getString("services", "{}"));
		String url = ((AppsBuilderApplication) activity.getApplication()).getServer()
				+ activity.getString(R.string.register_device);
		getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				// Only a reply holding an "id" updates the stored id. A failed download, non-JSON
				// reply or missing key ends in the catch and leaves it unchanged.
				try {
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
				} catch (Exception e) {
					Log.w(TAG, "device not registered", e);
				}
			}
		}, false);
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// Null when the stored app JSON has no "mailinglist" object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailinglist");
	}

	public static View inflateLoginView(Activity activity) {
		return activity.getLayoutInflater().inflate(R.layout.login, null);
	}

	/**
	 * Dims what lies under the dialog and keeps touches from reaching it.
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		// Black at alpha 160 of 255, about 63% opaque.
		view.setBackgroundColor(Color.argb(160, 0, 0, 0));
		// A clickable view consumes touches, so views below it do not receive them.
		view.setClickable(true);
	}

	/**
	 * Adds the dialog view over the activity's content. Its yes button runs yes; its no button,
	 * hidden on the home page, hides the dialog and runs no.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no,
			boolean isHome) {
		// The yes button leaves the dialog in place. Removing it is up to the yes runnable.
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		View noButton = view.findViewById(R.id.no);
		noButton.setVisibility(isHome ? View.GONE : View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hidden but still attached to the content view.
				view.setVisibility(View.GONE);
				no.run();
			}
		});
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
	}

	/**
	 * SUCCESS at once when already logged in; else the login dialog, whose credentials the server
	 * checks. A refused login leaves the dialog up for another try.
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener,
			final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// A stored timeout other than -1 counts as an existing login, so no dialog is shown.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View login = inflateLoginView(activity);
		prepareDialogStyle(activity, login);
		((TextView) login.findViewById(R.id.message)).setText("Login required");
		final EditText email = (EditText) login.findViewById(R.id.email);
		final EditText password = (EditText) login.findViewById(R.id.password);
		email.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);
		prepareRunnableAuth(activity, login, new Runnable() {

			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				// Empty fields never reach the server. The dialog stays up with a hint.
				if (TextUtils.isEmpty(email.getText()) || TextUtils.isEmpty(password.getText())) {
					app.getAbMessageBar(activity, false).show("Please insert email and password.", "OK", -1, null);
					return;
				}
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("email", email.getText().toString());
				data.put("password", password.getText().toString());
				getRemoteFile(activity, app.getServer() + activity.getString(R.string.auth_login), data,
						new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(final DownloadData response) {
						// The reply is handled on the UI thread because it updates the login view
						// and the message bar.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Stays an empty object when the reply is null or not JSON, so
								// optBoolean gives false and the failure branch runs.
								JSONObject answer = new JSONObject();
								try {
									answer = new JSONObject(response._result);
								} catch (Exception e) {
									Log.w(TAG, "no login answer", e);
								}
								if (answer.optBoolean("success")) {
									app.setTimeoutAuthentication(activity);
									app.setButtonLogout(activity, true, isHome);
									app.setUserProfile(activity, answer.optString("user_profile"));
									((ViewGroup) login.getParent()).removeView(login);
									listener.onAuthListener(ABResult.SUCCESS);
								} else {
									// Shows the server's message when the reply has one, otherwise
									// "Login failed.".
									app.getAbMessageBar(activity, false).show(
											answer.optString("message", "Login failed."), "RETRY", -1, null);
								}
							}
						});
					}
				}, false);
			}
		}, new Runnable() {

			@Override
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		}, isHome);
	}

	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// Read before the local profile is cleared, so the server receives the profile being
		// logged out.
		data.put("user_profile", app.getUserProfile(activity));
		// Local sign-out happens before and independently of the server call, so it holds even if
		// the request fails.
		getSettings(activity).edit().remove("auth_timeout").commit();
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.auth_logout), data, listener, false);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// False when there is no active network or it is not connected.
		return info != null && info.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter, as on devices without Bluetooth, counts the same as Bluetooth turned off.
		// The listener is called synchronously.
		listener.callback(adapter != null && adapter.isEnabled());
	}
}
