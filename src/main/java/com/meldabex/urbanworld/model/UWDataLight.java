/*
 * Point-positioned record holding eight integer values read from index_0 to index_7 of a light
 * cursor row. The cursor constructor leaves ring and currentVal at 0. The empty constructor leaves
 * center null and every int at 0, for callers that fill fields directly.
 */
package com.meldabex.urbanworld.model;

import android.database.Cursor;

import com.nornenia.geom.CGPoint;

public class UWDataLight
{
	public CGPoint	center;
	public int		val0;
	public int		val1;
	public int		val2;
	public int		val3;
	public int		val4;
	public int		val5;
	public int		val6;
	public int		val7;
	public int		ring;
	public int		currentVal;

	UWDataLight()
	{
	}

	/**
	 * The cursor must sit on a valid row; light_x and light_y become the center point.
	 */
	UWDataLight(Cursor lightCursor)
	{
		float x = lightCursor.getFloat(lightCursor.getColumnIndex("light_x"));
		float y = lightCursor.getFloat(lightCursor.getColumnIndex("light_y"));

		this.center = CGPoint.Make(x, y);

		this.val0 = lightCursor.getInt(lightCursor.getColumnIndex("index_0"));
		this.val1 = lightCursor.getInt(lightCursor.getColumnIndex("index_1"));
		this.val2 = lightCursor.getInt(lightCursor.getColumnIndex("index_2"));
		this.val3 = lightCursor.getInt(lightCursor.getColumnIndex("index_3"));
		this.val4 = lightCursor.getInt(lightCursor.getColumnIndex("index_4"));
		this.val5 = lightCursor.getInt(lightCursor.getColumnIndex("index_5"));
		this.val6 = lightCursor.getInt(lightCursor.getColumnIndex("index_6"));
		this.val7 = lightCursor.getInt(lightCursor.getColumnIndex("index_7"));
	}
}
