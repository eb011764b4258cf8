package com.nornenia.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Sizes given for a 160 dpi screen, scaled to the screen in use, and whether that screen is a pad.
 */
public class DPIUtil 
{
	private static final float PAD_SMALLEST_WIDTH_DP = 600.0f;
	/**
	 * Stays false until calculateScreen runs, so earlier callers see a phone.
	 */
	private static boolean pad = false;
	
	/**
	 * v at 160 dpi scaled to dpi, unrounded: 10 at 320 dpi gives 20.
	 */
	public static float floatForDPI(float v, int dpi)
	{
		// Example: 15 at 240 dpi gives 22.5.
		return v * dpi / 160.0f;
	}
	
	/**
	 * A screen whose smaller side is at least 600 dp wide is a pad.
	 */
	public static void calculateScreen(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: 1200 by 1920 pixels at 320 dpi gives 600 dp, which counts as a pad.
		float smallest = Math.min(metrics.widthPixels, metrics.heightPixels) * 160.0f / metrics.densityDpi;
		pad = smallest >= PAD_SMALLEST_WIDTH_DP;
	}
	
	public static boolean isPad()
	{
		return pad;
	}
}
