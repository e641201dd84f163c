/*
 * Stand-in for the one member of Volley's Volley class that the app calls and that Volley 1.0.19
 * lacks, newRequestQueue(Context, String). It hands on to the real Volley classes.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	/**
	 * A started queue whose disk cache lives in cachePath under the app's cache dir.
	 */
	public static RequestQueue newRequestQueue(Context context, String cachePath) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), cachePath)),
				new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
