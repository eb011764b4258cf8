/*
 * Describes one metric column: a label, a column identifier, prefix and suffix strings, averaging
 * and segment flags, a multiplier and a rounding value. These are set either from arguments or
 * from a cursor row.
 */
package com.meldabex.urbanworld.model;

import android.database.Cursor;
import android.util.Log;

public class UWDataSubMetric {

	private final static String TAG = "UrbanWorld->UWDataSubMetric";
	public UWDataMetric parentMetric; //link
	public int index;
	public String label;
	public float roundNumber;
	/**
	 * Used as a column name in the data queries that UWDataProvider and UWDataRegion build.
	 */
	public String identifier;
	public String prefix;
	public String suffix;
	public boolean average;
	public float multiplier;
	/**
	 * When true, UWDataProvider treats this column as the whole and its siblings as pie slices.
	 */
	public boolean segments;
	/**
	 * Neither constructor sets colIndex, segmentIndex, parentMetric or index.
	 */
	public int colIndex;
	public int segmentIndex;

	
	UWDataSubMetric(String theLabel, 
					String theIdentifier, 
					String thePrefix, 
					String theSuffix, 
					boolean theAverage, 
					float theMultiplier, 
					boolean theSegments,
					float theRoundNumber
	)
	{
		label = theLabel;
		identifier = theIdentifier;
		prefix = thePrefix;
		suffix = theSuffix;
		average = theAverage;
		multiplier = theMultiplier;
		segments = theSegments;
		roundNumber = theRoundNumber;
	}

	UWDataSubMetric(Cursor cursor)
	{
		label = cursor.getString(cursor.getColumnIndex("sub_metric_label"));
		identifier = cursor.getString(cursor.getColumnIndex("sub_metric_identifier"));
		prefix = cursor.getString(cursor.getColumnIndex("sub_metric_prefix"));
		suffix = cursor.getString(cursor.getColumnIndex("sub_metric_suffix"));
		// Only the stored value 1 sets the flag; any other number leaves it false.
		int theAverage = cursor.getInt(cursor.getColumnIndex("sub_metric_average"));
		if(theAverage == 1) average = true;
		int theSegments = cursor.getInt(cursor.getColumnIndex("sub_metric_segments"));
		if(theSegments == 1) segments = true;
		multiplier = cursor.getFloat(cursor.getColumnIndex("sub_metric_multiplier"));
		roundNumber = cursor.getFloat(cursor.getColumnIndex("sub_metric_round"));
		
		// A zero multiplier becomes 1, so scaling by it keeps the value unchanged.
		if(multiplier == 0) multiplier = 1;
		
		Log.d(TAG, "created sub metric "+identifier + " (avg - "+average+")");
	}	
}
