/*
 * Keeps one shared EasyTracker across calls. start must run before send or stop: stop reports the
 * activity's end and nulls the field, so a later send or stop needs a fresh start first.
 */
package com.meldabex.urbanworld.analytics;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Tracker
{
	private static EasyTracker tracker = null;

	public static void start(Activity activity)
	{
		tracker = EasyTracker.getInstance(activity);
		tracker.activityStart(activity);
	}

	public static void stop(Activity activity)
	{
		tracker.activityStop(activity);
		tracker = null;
	}

	public static void send(String event)
	{
		tracker.send(MapBuilder.createEvent("event", event, null, null).build());
	}
}
