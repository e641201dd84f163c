package com.dalderio.Other;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalderio.R;

/**
 * A bar over the bottom of the activity's content with a message and one button.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	private static MessageBar instance;
	private Activity activity;
	private View view;

	public static MessageBar getInstance(Activity activity) {
		if (instance == null || instance.activity != activity) {
			instance = new MessageBar();
			instance.activity = activity;
		}
		return instance;
	}

	/**
	 * Adds the bar, hidden, over the content the first time.
	 */
	public void init(Activity activity, boolean isScrollable) {
		if (view == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			view = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			view.setVisibility(View.GONE);
			content.addView(view);
		}
		((TextView) view.findViewById(R.id.mbMessage)).setMovementMethod(isScrollable ? new ScrollingMovementMethod() : null);
	}

	/**
	 * icon is a drawable id, -1 for none. The button hides the bar, then calls the listener.
	 */
	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		TextView messageView = (TextView) view.findViewById(R.id.mbMessage);
		messageView.setText(message);
		messageView.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		Button buttonView = (Button) view.findViewById(R.id.mbButton);
		buttonView.setText(button);
		buttonView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				view.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}
}
