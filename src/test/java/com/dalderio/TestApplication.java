package com.dalderio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.parse.ParseReset;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.TestLifecycleApplication;

import server.AppServer;

/**
 * The app as the tests run it: the server stand-in is started with it, and Parse is reset after
 * each test. Also the tests' waiting helpers.
 */
public class TestApplication extends AppsBuilderApplication implements TestLifecycleApplication {

	private static boolean serverStarted;

	@Override
	public void onCreate() {
		try {
			if (!serverStarted) {
				AppServer.start(Uri.parse(getString(R.string.baseurl)).getPort(), new File("stubs/server/data"));
				serverStarted = true;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		try {
			ParseReset.reset();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the main looper, its clock going with real time, until the condition holds, for at most ten seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until box[0] is set.
	 */
	public static <T> T waitFor(final T[] box) throws Exception {
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return box[0] != null;
			}
		});
		return box[0];
	}

	/**
	 * Waits until the view is on screen.
	 */
	public static View waitForView(final Activity activity, final int id) throws Exception {
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				View view = activity.findViewById(id);
				return view != null && view.isShown();
			}
		});
		return activity.findViewById(id);
	}
}
