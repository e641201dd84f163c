/*
 * Application subclass that holds app-wide state and startup logic. At process start it reads
 * push-service credentials saved in a private SharedPreferences file and configures Parse and
 * Urban Airship. init then resets layout flags and, from an incoming intent and resource strings,
 * picks push, demo or release mode. Most getters and setters share that one preferences file,
 * while static fields lazily cache the app definition JSON, the app id and a Volley image queue
 * and loader. Startup helpers such as mailingList, promoPopup, beacons and checkAuthApp mostly
 * report through callbacks so callers can chain them. Facebook login routes session state changes
 * back through call() on this instance.
 */
package com.dalderio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.dalderio.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so this instance can be passed as the callback when Facebook
 * sessions are opened, and call() then receives their state changes.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	public static final int MENU_LOGOUT = 0x00FFFFF1;
	public static final int MENU_PROFILE = 0x00FFFFF2;

	/**
	 * Name of the private preferences file that every preference getter and setter in this class
	 * reads or writes, with keys such as "json", "server", "parse", "urbanairship" and
	 * "user_profile".
	 */
	public final static String AB_SHARED_PREFERENCES = "com.dalderio.AB_SHARED_PREFERENCES";

	public final static String AB_BROADCAST = "com.dalderio.intent.action.broadcast";
	public final static String AB_SERVICES = "com.dalderio.intent.action.services";
    public final static String AB_BEACONS_SERVICES = "com.dalderio.intent.action.beacons_services";
	public final static String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";

	private static final String TAG = "AppsBuilderApplication";
	/**
	 * Zero means not loaded yet. getAppId then parses it from R.string.app_id, and setAppId
	 * overwrites it directly.
	 */
	private static int APP_ID;

	/**
	 * Set only through setAppDemo from init. Being static, it is shared by all callers of
	 * isDemoApp.
	 */
	private static boolean demo;
	/**
	 * In-memory copy of the app definition, mirrored to the "json" preference by setJsonApp and
	 * reloaded by getJsonApp when null.
	 */
	private static JSONObject jsonApp;
	private static WebView advWebView;

	/**
	 * These layout flags live only in memory and are reset to false at each init call, so
	 * activities must set them again after init.
	 */
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	private boolean noLandscape;
	private String server;
	/**
	 * Holds the object most recently parsed by getFeed, which is also what getFeed returns.
	 */
	private JSONObject feeds;
	private boolean gpsEnabled;
	/**
	 * Stored by facebookLoginClicked so that the background registration in facebookView can reach
	 * the application and the app id.
	 */
	private Activity activity;
	
	private MediaPlayer player;
	
	/**
	 * Not assigned anywhere in this class. getGoogleServicesLocationClient only asks
	 * AppsBuilderExtra to set up location retrieval when it is null, then returns whatever the
	 * field holds.
	 */
	public static LocationClient mLocationClient;
	private static RequestQueue requestImgQueue;
	/**
	 * 1024 * 1024 * 4 = 4,194,304, passed as the capacity of the BitmapLruImageCache created in
	 * getImageLoader.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;

	/**
	 * Intent extra key. When it is present on the launching activity's intent, init reports
	 * ABMode.PUSH and skips all other setup.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.dalderio.PUSH_INTENT";
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;

	/**
	 * Outcome passed to OnJobCompleteListener and OnABAuthListener. Several helpers here report
	 * SUCCESS even when they skip their step, so a chain of startup steps keeps going.
	 */
	public enum ABResult {
		SUCCESS, FAILED
	};
	
	/**
	 * Mode chosen by init: PUSH when opened from a push intent, otherwise DEMO or RELEASE from the
	 * demo resource string.
	 */
	public enum ABMode {
		DEMO, RELEASE, PUSH
	};

	@Override
	public void onCreate() {
	    super.onCreate();
	    registerToExternalPushService(getApplicationContext());
	}
	
	/**
	 * Parse is set up when the stored "parse" JSON has an application_id. Urban Airship is set up
	 * only when the stored "urbanairship" JSON has a non-empty gcm_sender. The two checks are
	 * independent, so either, both or neither service can be enabled.
	 */
	public void registerToExternalPushService(Context context) {
		JSONObject parseInfos = getParseInfo(context);
		// getParseInfo returns an empty object when nothing was saved or the stored text does not
		// parse, which leads to the else branch.
		if (parseInfos.has("application_id")) {
			Log.i("XXX", "PARSE ENABLED");
			// A missing client_key gives "" from optString. For example, after setParseInfo(ctx,
			// "abc", null) the branch still runs, with an empty client key.
			String applicationId = parseInfos.optString("application_id");
			String clientKey = parseInfos.optString("client_key");
		    Parse.initialize(context, applicationId, clientKey);
		    // ParseInstallation.add appends the stored AppsBuilder id to the installation's
		    // "appsbuilderid" array, or appends "" if setAppsBuilderId was never called. The save
		    // then runs in the background, and the installation id is recorded through
		    // Utilities.setServiceEvent.
		    ParseInstallation.getCurrentInstallation().add("appsbuilderid", getAppsBuilderId(getApplicationContext()));
		    ParseInstallation.getCurrentInstallation().saveInBackground();
		    Utilities.setServiceEvent(context, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
		} else {
			Log.i("XXX", "switch off parse");
			Parse.initialize(context, "", "");
		}
		// Reads the same preferences file as the Parse branch, but through this Application rather
		// than the context parameter.
		JSONObject urbanAirshipInfos = getUrbanairshipInfo(this);
		if (urbanAirshipInfos.has("gcm_sender") && !TextUtils.isEmpty(urbanAirshipInfos.optString("gcm_sender"))) {
			Log.i("XXX", "URBAN ENABLED");
			String gcm_sender = urbanAirshipInfos.optString("gcm_sender");
			String app_key = urbanAirshipInfos.optString("app_key");
			String app_secret = urbanAirshipInfos.optString("app_secret");
			// Starts from the options loadDefaultOptions reads for this context, then overrides
			// the sender and the development credentials.
			AirshipConfigOptions options = AirshipConfigOptions
					.loadDefaultOptions(context);
			
			
			options.gcmSender = gcm_sender;
			
			options.developmentAppKey = app_key;
			options.developmentAppSecret = app_secret;
			// With inProduction false, the development key and secret set just above are the
			// credentials the library uses.
			options.inProduction = false;
			
			options.additionalGCMSenderIds = new String[]{"YOUR_GCM_SENDER_ID_1", "YOUR_GCM_SENDER_ID_2"};
            
			// takeOff must run before UAirship.shared(), which returns the instance configured
			// here. The null check then guards against a missing push manager.
			UAirship.takeOff(this, options);
			PushManager pushManager = UAirship.shared().getPushManager();
			if (pushManager != null) {
				pushManager.setUserNotificationsEnabled(true);
			}
		}
	}
	
	/**
	 * Call from the launching activity. A push intent returns PUSH at once, before the server,
	 * demo flag and app id are set. Otherwise the flags are reset, the demo flag and server are
	 * set, location, device registration and bluetooth notifications are prepared, and only then
	 * is the listener told DEMO or RELEASE.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener listener) {
		if (activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT) != null) {
			listener.callback(ABMode.PUSH);
			return;
		}
		setAppLayoutTab(false);
		setAppLayoutFixedMenu(false);
		setAppLayoutTabSlide(false);
		setNoLandscape(false);
		// Demo mode is on only when the resource string is exactly "1".
		setAppDemo(getString(R.string.demo).equals("1"));
		// Passing null resets the server to R.string.baseurl and persists it, overwriting any
		// "server" preference from a previous run.
		setServer(activity, null);
		setGpsEnabled(getString(R.string.gps).equals("1"));
		AppsBuilderExtra extraFeatures = new AppsBuilderExtra();
		extraFeatures.initUserLocationRetrieve(activity, this);
		Utilities.registerDevice(activity);
		// Written as true on every non-push init, so a false set by the user does not survive a
		// restart.
		enableBluetoothNotification(getApplicationContext(), true);
		if (isDemoApp()) {
			listener.callback(ABMode.DEMO);
		} else {
			// Integer.parseInt throws NumberFormatException if the app_id resource is not numeric,
			// and then the listener is never called.
			this.setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
			listener.callback(ABMode.RELEASE);
		}
	}
	
	/**
	 * True only when the app definition has a "beacons" entry whose array length is above zero.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean hasBeacons = false;
		if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {
			JSONArray beacons = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");
			if (beacons.length() > 0) {
				hasBeacons = true;
			}
		}
		return hasBeacons;
	}

	/**
	 * Reuses the instance from MessageBar.getInstance but re-initialises it for the given activity
	 * and scroll flag on every call.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean isScrollable) {
		MessageBar mMessageBar = MessageBar.getInstance(activity);
		mMessageBar.init(activity, isScrollable);
		return mMessageBar;
	}
	
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if (mLocationClient == null) {
			AppsBuilderExtra extraFeatures = new AppsBuilderExtra();
			extraFeatures.setUserLocationRetrieve(context);
		}
		return mLocationClient;	
	}

	private void setAppDemo(boolean isDemo) {
		demo = isDemo;
	}

	public static boolean isDemoApp() {
		return demo;
	}
	
	/**
	 * Created on the first call and then shared by every caller for the rest of the process. The
	 * second argument is the path_cache format filled with the app_id string, plus "/images".
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			requestImgQueue = Volley.newRequestQueue(activity,
					String.format(activity.getString(R.string.path_cache),
							activity.getString(R.string.app_id))
							+ "/images");
		}
		return requestImgQueue;
	}

	public static void addImageRequest(Activity activity, ImageRequest imgRequest) {
		getRequestImgQueue(activity).add(imgRequest);
	}

	/**
	 * The loader and its 4,194,304-capacity LRU cache are created together once and sit on the
	 * shared image queue, so later activities reuse the ones built for the first caller.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity),
					mImageCache);
		}
		return mImageLoader;
	}
	
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public void setNoLandscape(boolean param) {
		noLandscape = param;
	}
	
	private void setGpsEnabled(Boolean gps) {
		gpsEnabled = gps;
	}
	
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}
	
	/**
	 * Set button log out
	 * 
	 * @param context
	 * @param status
	 * @param home
	 */
	public void setButtonLogout(Context context, boolean status, boolean home) {
		// Both flags are read back with a default of false by getButtonLogoutEnabled and
		// isButtonMenuLogoutHome.
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", status).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
	}

	/**
	 * Get button status
	 * 
	 * @param context
	 */
	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public void enableBluetoothNotification(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", value).commit();
	}
	
	/**
	 * Defaults to false, but init stores true, so after any non-push init this returns true until
	 * it is changed.
	 */
	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}
	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean isLayout) {
		isLayoutFixedMenu = isLayout;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean isLayout) {
		isLayoutTab = isLayout;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean isLayout) {
		isLayoutTabSlide = isLayout;
	}
	
	/**
	 * Set Urbanairship info
	 * 
	 * @param context
	 * @param gcmSender
	 * @param appKey
	 * @param appSecret
	 */
	public static void setUrbanairshipInfo(Context context, String gcmSender, String appKey, String appSecret) {
		// Stored as one JSON string under "urbanairship". JSONObject.put with a null value removes
		// that name, so a null argument is simply left out of the stored object.
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (gcmSender == null && appKey == null && appSecret == null) {
			editor.remove("urbanairship").commit();
		} 
		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", gcmSender);
			infos.put("app_key", appKey);
			infos.put("app_secret", appSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("urbanairship", infos.toString()).commit();
	}
	
	/**
	 * Returns {} when nothing is stored. Unlike getParseInfo, it returns null when the stored text
	 * fails to parse.
	 */
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		JSONObject infos = null;
	    try {
			infos = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return infos;
	}
	
	/**
	 * Set Parse info
	 * 
	 * @param context
	 * @param applicationId
	 * @param clientKey
	 */
	public static void setParseInfo(Context context, String applicationId, String clientKey) {
		// If both arguments are null, the "parse" key is removed and Parse stays off on the next
		// launch. Otherwise a null argument is left out; for example, ("abc", null) stores
		// {"application_id":"abc"}.
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (applicationId == null && clientKey == null) {
			editor.remove("parse").commit();
		} else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", infos.toString()).commit();
		}		
	}
	
	/**
	 * Never returns null. The empty object built first is kept when the stored text does not
	 * parse.
	 */
	public JSONObject getParseInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		JSONObject infos = new JSONObject();
	    try {
			infos = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infos;
	}
	
	/**
	 * Stores the current time in epoch milliseconds. getTimeoutAuthentication returns -1 until
	 * this has been called once.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Reading also consumes the flag: the first call ever returns true and writes false, so every
	 * later call, even in the same launch, returns false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		Boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return firstStart;
	}

	/**
	 * Save Appsbuilder registration id
	 * 
	 * @param context
	 * @param abId
	 */
	public static void setAppsBuilderId(Context context, String abId) {
		// Read by registerToExternalPushService, which adds it to the Parse installation, so it
		// only reaches Parse when set before that runs.
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}
	
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}
	
	/**
	 * The activity argument is not used; this only sets the static id that getAppId returns.
	 */
	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}
	
	/**
	 * A null or empty URL falls back to R.string.baseurl. The chosen value is both cached in the
	 * field and persisted under "server".
	 */
	public void setServer(Activity activity, String serverUrl) {
		if (serverUrl == null || TextUtils.isEmpty(serverUrl)) {
			this.server = activity.getString(R.string.baseurl);
		} else {
			this.server = serverUrl;
		}
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}
	
	/**
	 * In release mode this always returns R.string.baseurl, ignoring setServer. In demo mode it
	 * keeps the field and reads the persisted "server" only when the field is null, as after a
	 * process restart.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			this.server = getString(R.string.baseurl);
		} else if (this.server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
					Context.MODE_PRIVATE);
			this.server = settings.getString("server", getString(R.string.baseurl));
		}
		return this.server;
	}
	
	/**
	 * Parses the resource only while the id is 0. If the resource itself is "0", it is parsed
	 * again on every call.
	 */
	public static int getAppId(Context context) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		return APP_ID;
	}

	/**
	 * Hands a JSON object to another screen through preferences. The key is the current time in
	 * milliseconds as a string, and the caller passes it on for getFeed. Errors while storing are
	 * only printed, and the key is still returned.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		String hashCode = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
					Context.MODE_PRIVATE).edit().putString(hashCode, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashCode;
	}

	/**
	 * One-shot read: the key is removed right after it is read. A missing key yields "", which
	 * fails to parse, so the result is whatever the feeds field last held (null before any
	 * successful read).
	 */
	public JSONObject getFeed(Activity activity, String hashCodeId) {
		String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).getString(hashCodeId, "");
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).edit().remove(hashCodeId).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}
	
	/**
	 * A null argument leaves both the cache and the stored copy untouched.
	 */
	public static void setJsonApp(Context context, JSONObject jsonApp) {
		if (jsonApp == null) {
			return;
		} else {
			AppsBuilderApplication.jsonApp = jsonApp;
			SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", AppsBuilderApplication.jsonApp.toString()).commit();
		}
	}
	
	/**
	 * Lookup order is the in-memory copy, then the "json" preference, then
	 * Utilities.getCacheJsonFile. A parse failure leaves the cache null and null is returned. On
	 * success the result is written back to preferences whenever getAppId is non-zero.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
			String sJsonApp = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
					Context.MODE_PRIVATE).getString("json", "");
			if (TextUtils.isEmpty(sJsonApp)) {
				sJsonApp = Utilities.getCacheJsonFile(context);
			}
			try {
				jsonApp = new JSONObject(sJsonApp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (getAppId(context) != 0) {
				setJsonApp(context, jsonApp);
			}
		}
		return jsonApp;
	}

	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(
				AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(
				AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}
	
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(
				AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}
	
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(
				AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * Runs r on the UI thread. With a null activity the runnable is dropped, so any callback
	 * inside it never fires.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable r) {
		if (parent != null) {
			parent.runOnUiThread(r);
		}
	}

	/**
	 * One MediaPlayer per Application instance, created on first use and returned on every later
	 * call.
	 */
	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}
	
	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}

	/**
	 * Valid only when json has a non-empty "categories" array. For example, {"categories":[]}
	 * gives FAILED and {"categories":[{}]} gives SUCCESS.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject json) {
		if (json == null || !json.has("categories") || json.optJSONArray("categories").length() <= 0) {
			return ABResult.FAILED;
		}
		return ABResult.SUCCESS;
	}
	
	public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(activity, listener);
	}

	/**
	 * Auth settings are read from page.pageoption.auth. When auth is present without an "enable"
	 * key, auth counts as enabled. If auth is needed, Utilities.checkForAppAuth runs on the UI
	 * thread and is responsible for calling the listener. Otherwise the listener gets SUCCESS at
	 * once on the calling thread.
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject page, final OnABAuthListener listener, final boolean isHome) {
		JSONObject auth = null;
		boolean enable = false;
		try {
			if (page != null && page.has("pageoption")) {
				auth = page.optJSONObject("pageoption").optJSONObject("auth");
			}
			if (auth != null) {
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		if (auth != null && enable) { 
			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}

	/**
	 * Turns off both logout flags only when the app definition has a pageoption object without an
	 * "auth" entry. A missing pageoption changes nothing.
	 */
	public void checkForAuth(Activity activity) {
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if (pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The prompt is shown only when the mailing-list config is enabled and this device has not
	 * registered before. Both accepting with a valid email and declining mark it registered, so it
	 * appears at most once. When it is skipped, the callback gets SUCCESS immediately.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if (mailingList != null && mailingList.optBoolean("enable", false) 
				&& !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			
			final Runnable yesClick = new Runnable() {

				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
			        EditText emailView = (EditText) activity.findViewById(R.id.email);
			        String emailSet = emailView.getText().toString();
			        EmailValidator ev = EmailValidator.getInstance();
			        // Empty text or text that fails commons-validator's EmailValidator shows a
			        // retry message. The callback is not called on this path.
			        if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
			        	cancel = true;
			    	}
			        MessageBar mMessageBar = getAbMessageBar(activity, false);
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, 
								new MessageBar.OnMessageClickListener() {

							@Override
							public void onMessageClick() {
								return;
							}
						});
					} else {
						// The registered flag and hidden form come before the request, which is
						// sent with no listener, so the server's answer never affects them.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer()
								+ activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						// The caller's callback fires only when the user taps OK on the thank-you
						// message.
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};
			
			final Runnable noClick = new Runnable() {
				
				@Override
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}	
			};

			// The dialog is built on the UI thread. yesClick and noClick are handed to
			// Utilities.prepareRunnableAuth as the two button actions.
			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.email);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
			});

		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}
	
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Request URL is the current server plus the get_promo_popup format filled with the app
		// id.
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), 
				AppsBuilderApplication.getAppId(activity));
		
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					final String content = new JSONObject(response._result).optString("message");
					// An empty or missing "message" means no popup, and the chain continues at
					// once.
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						// Posting to the root content view moves the view work onto the UI thread,
						// whatever thread delivers the download result.
						container.post(new Runnable() {
							
							@Override
							public void run() {
								final LayoutInflater inflater = activity.getLayoutInflater();
								// inflate with a parent attaches the layout to the content root
								// and returns that root, so findViewById is needed to reach the
								// popup container itself.
								final View mContainer = inflater.inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});				
								// The message is rendered as HTML, with the server URL as base so
								// relative links and images resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);	
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}

	/**
	 * position is an index path through nested "child" arrays. For example, [2,0] walks to
	 * categories[2].child, then sets its element 0's "child" to content. Only the in-memory app
	 * JSON changes; nothing is written back to preferences here.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray content) {
		if (position == null || position.size() == 0) return;
		try {
			JSONArray categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
			int i = 0;
			while (i < position.size() - 1) {
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				i ++;
			}
			categories.getJSONObject(position.get(i)).put("child", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the same index path as addContentToTree. An empty or null path returns the whole app
	 * JSON, and [1] returns categories[1]. A missing "categories" or "child" array or an index out
	 * of range yields null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
		JSONObject json = getJsonApp(activity);
		if (position == null || position.size() == 0) return json;
		try {
			JSONArray categories = json.getJSONArray("categories");
			int i = 0;
			while (i < position.size() - 1) {
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				i ++;
			}
			json = categories.getJSONObject(position.get(i));
		} 
		catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}catch (NullPointerException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	
	/**
	 * Set by facebookLoginClicked and called with SUCCESS from facebookView once a session is
	 * open.
	 */
	private OnABAuthListener authCallback;
	public boolean facebookSessionStarted = false;
	
	/**
	 * A session restored from savedInstanceState is tried first, otherwise a new one is built for
	 * facebookAppId and made active. A cached token is opened without UI. New or closed sessions
	 * are opened only when the network is up; otherwise a message bar asks the user to check the
	 * connection.
	 */
	public void facebookLoginClicked(final Activity activity, String facebookAppId, Bundle savedInstanceState, final OnABAuthListener callback) {
		this.activity = activity;
		this.authCallback = callback;
		Session session = null;
		if (savedInstanceState != null) {
			session = Session.restoreSession(activity, null, this, savedInstanceState);
		}
		if (session == null) {
			// Start Facebook Manager
			session = new Session.Builder(activity).setApplicationId(facebookAppId).build();
		}
		Session.setActiveSession(session);
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) { 
			session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		}

		if(session.getState().equals(SessionState.CREATED) || 
		   session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || 
		   session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				// A CREATED session is neither open nor closed and can be opened directly. CLOSED
				// and CLOSED_LOGIN_FAILED sessions cannot be reopened, so openActiveSession is
				// used, which may show the login UI.
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));	    	
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	// Listener for the Facebook authorization
	@Override
	public void call(final Session session, SessionState state, Exception exception) {
		// Every state change, including errors, goes to facebookView, which acts only when the
		// session is open.
		facebookView(session);
	}

	/**
	 * On an open session this sets facebookAuth, then starts a thread that sends the access token
	 * to the facebook_register endpoint and stores the returned "user_profile". authCallback gets
	 * SUCCESS right away, without waiting for that request.
	 */
	private void facebookView (final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {

				@Override
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId(activity));
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							JSONObject jResponse;
							try {
								jResponse = new JSONObject(sResponse);
								// A response without "user_profile", or one that is not JSON,
								// throws inside the try and is ignored, leaving the stored profile
								// unchanged.
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
							}
						}		
					}, false);
				}
			}).start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
		}
	}
	
	/**
	 * Logout from Facebook
	 * 
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		// Acts only while the active session is not closed: it clears the cached token and resets
		// the facebookAuth preference.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}

	/**
	 * Copies the "beacons" array from the app definition into the local beacons database. Ids
	 * already stored are updated and new ids are inserted. The callback then fires with SUCCESS
	 * after Utilities.verifyBluetooth reports back, whatever result it gives.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!AppsBuilderApplication.hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
			return;
		}
		JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
		JSONArray ibeacons = json.optJSONArray("beacons");
		
		if (ibeacons == null || ibeacons.length() <= 0) {
			return;
		}
		
		List<Integer> ids = new ArrayList<Integer>();
		
    	DBBeaconsAdapter dbHelper= new DBBeaconsAdapter(this);
    	dbHelper.open();
    	// Runs before existing ids are collected and before any listed beacon is rewritten. Rows
    	// whose ids are not in the JSON are not touched by the loop below.
    	dbHelper.disableAllBeacons();
        Cursor c = dbHelper.getAllBeacons();
        while (c.moveToNext()){
        	ids.add(c.getInt(c.getColumnIndex("_id")));
        }
        c.close();
        JSONObject ibeacon;
        for (int x = 0; x < ibeacons.length(); x ++) {
        	ibeacon = ibeacons.optJSONObject(x);
        	// Each JSON id is matched against the ids read from the cursor to choose between
        	// updateBeacon and addBeacon. Both take the same eleven fields.
        	if (ids.contains(ibeacon.optInt("id"))) {
        		dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"),
        								 ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));        		
        	} else {
        		dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"),
       								 ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
        	}
        }
    	dbHelper.close();
        
        Utilities.verifyBluetooth(activity, new OnSuccessListener() {
			
			@Override
			public void callback(boolean result) {
				callback.callback(ABResult.SUCCESS);
			}
		});
	}
	
	/**
	 * Set user profile information
	 * 
	 * @param context
	 * @param profile
	 */
	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}

	/**
	 * get user profile information
	 * 
	 * @param context
	 * @return
	 */
	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}	
	/**
	 * Treats any stored profile longer than three characters as present. For example, "" and "{}"
	 * give false, while {"a":1} gives true.
	 */
	public boolean enabledUserProfile(Context context) {
		String profile = this.getUserProfile(context);
		return profile.length() > 3;
	}
	
	// Class of async remote download
	public interface OnAsyncDownloadCompleteListener { 
		void onAsyncDownloadComplete(DownloadData response);
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}

	public interface OnAsyncJSONDownloadCompleteListener { 
		void onAsyncDownloadComplete(JSONObject response);
	}
	
	public interface OnSuccessListener {
		void callback(boolean result);
	}
	
	// Interface for the login / logout of the application
	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}

	public interface ABSwipeToRefreshListener {
		void onRefresh();
	}

	// Data async download
	final static class DownloadData { 
		public String _result; 
		public Bundle _args; 
	}
	
}
