/*
 * Lightweight continent record read from a cursor row: a map position, eight integer values from
 * columns val_0 to val_7, and the continent name. valueAtIndex gives indexed access to those eight
 * values.
 */
package com.meldabex.urbanworld.model;

import android.database.Cursor;

import com.nornenia.geom.CGPoint;
import com.nornenia.gles.Texture2D;

public class UWDataRegionLight extends UWDataLight {
	
	public Texture2D valueTex;
	public Texture2D labelTex;
	public float currentRadius;
	public String name;
	public float labelAlpha;
	
	/**
	 * The constructor does not set the radius fields, so they start at 0.
	 */
	public int radius0;
	public int radius1;
	public int radius2;
	public int radius3;
	public int radius4;
	public int radius5;
	public int radius6;
	public int radius7;
	

	
	UWDataRegionLight(Cursor cursor) 
	{
		
		float x = cursor.getFloat(cursor.getColumnIndex("map_x"));
		float y = cursor.getFloat(cursor.getColumnIndex("map_y"));
		center = CGPoint.Make(x,y);

		val0 = cursor.getInt(cursor.getColumnIndex("val_0"));
		val1 = cursor.getInt(cursor.getColumnIndex("val_1"));
		val2 = cursor.getInt(cursor.getColumnIndex("val_2"));
		val3 = cursor.getInt(cursor.getColumnIndex("val_3"));
		val4 = cursor.getInt(cursor.getColumnIndex("val_4"));
		val5 = cursor.getInt(cursor.getColumnIndex("val_5"));
		val6 = cursor.getInt(cursor.getColumnIndex("val_6"));
		val7 = cursor.getInt(cursor.getColumnIndex("val_7"));
		name = cursor.getString(cursor.getColumnIndex("continent_name"));

	}
	
	/**
	 * Indices 0 to 7 map to val0 to val7; any other index, including a negative one, returns 0.
	 */
	public int valueAtIndex(int index)
	{
		int value = 0;
		if(index == 0)		value = val0;
		else if(index == 1)	value = val1;
		else if(index == 2)	value = val2;
		else if(index == 3)	value = val3;
		else if(index == 4)	value = val4;
		else if(index == 5)	value = val5;
		else if(index == 6)	value = val6;
		else if(index == 7)	value = val7;
		
		return value;
		
	}
}
