package com.dalderio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app under Robolectric, with the server stand-in that TestApplication starts.
 * Run with mvn -B -q test -Dtest=StartApp; it prints the texts on screen once they settle.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		final View screen = Robolectric.buildActivity(AppsBuilderMain.class).setup().get().getWindow().getDecorView();
		final String[] shown = { "" };
		final long[] since = { System.currentTimeMillis() };
		TestApplication.waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				String now = texts(screen);
				if (!now.equals(shown[0])) {
					shown[0] = now;
					since[0] = System.currentTimeMillis();
				}
				return System.currentTimeMillis() - since[0] > 1000;
			}
		});
		System.out.println("--- the screen of AppsBuilderMain ---\n" + shown[0]);
	}

	/**
	 * The visible texts, an empty field by its hint in brackets.
	 */
	private static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.isShown() && view instanceof TextView) {
			TextView text = (TextView) view;
			String line = text.length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
			texts.append(line.isEmpty() ? "" : line + "\n");
		} else if (view.isShown() && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
