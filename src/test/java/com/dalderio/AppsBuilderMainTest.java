/*
 * Drives the launch activity end to end against the test server: the normal start through login,
 * the promo popup and the category list, and a push start that shows its message first.
 */
package com.dalderio;

import static com.dalderio.TestApplication.waitFor;
import static com.dalderio.TestApplication.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

	@Test
	public void releaseLoadsTheAppThenShowsItsTopCategories() throws Exception {
		final AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// Dismisses the login dialog with its no button, then closes the promo popup through its
		// button so the chain reaches the categories.
		waitForView(activity, R.id.login);
		activity.findViewById(R.id.no).performClick();
		waitForView(activity, R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		final TextView text = (TextView) activity.findViewById(R.id.text);
		// Waits for both the category text and the device id that registration stores, since they
		// arrive on background threads.
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return text.length() > 0 && !AppsBuilderApplication.getAppsBuilderId(activity).isEmpty();
			}
		});
		// Titles of the served app's top categories, one per line.
		assertEquals("Home\nNews", text.getText().toString());
		assertFalse(AppsBuilderApplication.getAppsBuilderId(activity).isEmpty());
	}

	@Test
	public void pushShowsThePushedMessage() throws Exception {
		// With the push extra set, the message bar shows this text before any app loading.
		Intent intent = new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		assertEquals("Sale today", ((TextView) waitForView(activity, R.id.mbMessage)).getText().toString());
	}
}
