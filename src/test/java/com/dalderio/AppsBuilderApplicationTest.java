/*
 * Checks the application's stored state through a started activity: the category tree addressed by
 * index paths, feeds handed over once through shared preferences, the fixed server and app id,
 * first-start and profile flags, and the integrity check on the app JSON.
 */
package com.dalderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalderio.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppsBuilderApplicationTest extends AppTestBase {

	/**
	 * A path lists indices: the first picks a top category, and each next one picks an entry in
	 * the previous node's child array.
	 */
	private static ArrayList<Integer> path(Integer... indices) {
		return new ArrayList<Integer>(Arrays.asList(indices));
	}

	@Test
	public void categoryTreeIsReadAndFilledByPath() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject(
				"{\"categories\": [{\"title\": \"A\", \"child\": [{\"title\": \"A1\"}]}, {\"title\": \"B\"}]}"));
		// Index 0 picks category A, then index 0 of A's child array gives A1.
		assertEquals("A1", AppsBuilderApplication.getABCategory(activity, path(0, 0)).getString("title"));
		// Adds the array as children of B, which had none, so path (1, 0) now reaches B1.
		app.addContentToTree(activity, path(1), new JSONArray("[{\"title\": \"B1\"}]"));
		assertEquals("B1", AppsBuilderApplication.getABCategory(activity, path(1, 0)).getString("title"));
		// An empty path gives the root app JSON itself.
		assertTrue(AppsBuilderApplication.getABCategory(activity, path()).has("categories"));
		// An out-of-range index and a path that goes below a leaf both give null rather than
		// throwing.
		assertNull(AppsBuilderApplication.getABCategory(activity, path(5)));
		assertNull(AppsBuilderApplication.getABCategory(activity, path(1, 0, 0)));
	}

	@Test
	public void feedIsHandedOverOnce() throws Exception {
		assertNull(app.getFeed(activity, "missing"));
		// The returned key is what getFeed needs. Reading it once also removes it from the
		// preferences.
		String key = app.setNextFeed(activity, new JSONObject("{\"items\": 3}"));
		assertEquals(3, app.getFeed(activity, key).getInt("items"));
		assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.contains(key));
	}

	@Test
	public void releaseUsesTheBaseUrlAndTheAppIdOfTheResources() {
		// Here the requested server is ignored, so the base URL from resources and app id 1 still
		// hold.
		app.setServer(activity, "http://elsewhere/");
		assertEquals(activity.getString(R.string.baseurl), app.getServer());
		assertEquals(1, AppsBuilderApplication.getAppId(activity));
	}

	@Test
	public void storedSettingsFollowTheirRules() {
		// True only the first time it is asked.
		assertTrue(app.isFirstStart(activity));
		assertFalse(app.isFirstStart(activity));
		app.setUserProfile(activity, "{}");
		// An empty JSON profile counts as no profile.
		assertFalse(app.enabledUserProfile(activity));
		app.setUserProfile(activity, "{\"a\":1}");
		assertTrue(app.enabledUserProfile(activity));
	}

	@Test
	public void appJsonWithoutCategoriesFailsTheIntegrityCheck() throws Exception {
		// An empty categories array fails just like a missing one. One category, even an empty
		// object, passes.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\": []}")));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{}")));
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, new JSONObject("{\"categories\": [{}]}")));
	}
}
