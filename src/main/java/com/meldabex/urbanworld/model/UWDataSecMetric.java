/*
 * Secondary metric holding a label and its list of sub-sec metrics, built either from fixed
 * defaults or from a database row.
 */
package com.meldabex.urbanworld.model;

import android.database.Cursor;

import java.util.ArrayList;

public class UWDataSecMetric 
{
	public int metricId;
	public String label;
	public ArrayList<UWDataSubSecMetric> subMetrics;
	
	/**
	 * Defaults to the label "Year" with two sub-sec metrics at indices 0 and 1.
	 */
	UWDataSecMetric()
	{
		metricId = 0;
		label = "Year";
		subMetrics = new ArrayList<UWDataSubSecMetric>();
		
		UWDataSubSecMetric metric = new UWDataSubSecMetric("2015", "10");
		metric.index = 0;
		subMetrics.add(metric);
		
		metric = new UWDataSubSecMetric("2025", "25");
		metric.index = 1;
		subMetrics.add(metric);
		
	}

	UWDataSecMetric(Cursor cursor)
	{
		metricId = cursor.getInt(cursor.getColumnIndex("sec_metric_id"));
		label = cursor.getString(cursor.getColumnIndex("sec_metric_label"));

		// Unlike the default constructor, this one leaves the list empty.
		subMetrics = new ArrayList<UWDataSubSecMetric>();
	}
}
