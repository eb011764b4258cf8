/*
 * Secondary sub-metric: a label plus the identifier that data queries match against
 * sub_sec_metric_identifier.
 */
package com.meldabex.urbanworld.model;

import android.database.Cursor;

public class UWDataSubSecMetric 
{
	public String label;
	public String identifier;
	/**
	 * Neither constructor sets index, so it starts at 0.
	 */
	public int index;
	
	UWDataSubSecMetric(Cursor cursor)
	{
		label = cursor.getString(cursor.getColumnIndex("sub_sec_metric_label"));
		identifier = cursor.getString(cursor.getColumnIndex("sub_sec_metric_identifier"));
	}

	UWDataSubSecMetric(String aLabel, String anIdentifier)
	{
		label = aLabel;
		identifier = anIdentifier;
	}	
}
