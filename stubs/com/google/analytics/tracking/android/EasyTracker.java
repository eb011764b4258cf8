package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service's tracker, which is not served: it sends nothing and logs
 * every call under the tag "Analytics", so that a run shows each event.
 */
public class EasyTracker {

	private static final String TAG = "Analytics";
	private static EasyTracker instance;

	public static EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getSimpleName());
	}

	/**
	 * Only logs; the real tracker sends the hit.
	 */
	public void send(Map<String, String> params) {
		Log.i(TAG, "send " + params.get("category") + " " + params.get("action"));
	}
}
