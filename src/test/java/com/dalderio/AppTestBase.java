package com.dalderio;

import android.app.Activity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests of the app's jobs, each given a started activity of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Activity activity;
	protected AppsBuilderApplication app;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (AppsBuilderApplication) activity.getApplication();
	}
}
