/*
 * Continent-level provider built from one continents row, holding the id, name, geographic
 * position and map position, plus an RGB triple chosen from the continent name. Its total comes
 * from continent_data joined to continents by name. parentTotal instead takes the largest single
 * value in country_data for the same filters. Favourite state is a boolean key "continent_<id>" in
 * the "MyPreferences" shared preferences. segmentColour picks from seven shades according to the
 * slice count.
 */
package com.meldabex.urbanworld.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.nornenia.db.OSDatabase;
import com.nornenia.geom.CGPoint;
import com.nornenia.gles.UIColor;

import java.util.ArrayList;

public class UWDataRegion extends UWDataProvider
{
	public int red;
	public int green;
	public int blue;
	/**
	 * Starts empty; nothing in this class adds to it.
	 */
	public ArrayList<UWDataProvider> countries;

		UWDataRegion(Cursor cursor) 
		{
			countries = new ArrayList<UWDataProvider>();
			dpId = cursor.getInt(cursor.getColumnIndex("continent_id"));
			name = cursor.getString(cursor.getColumnIndex("continent_name"));
			labelName = name;
			latitude = cursor.getDouble(cursor.getColumnIndex("continent_latitude"));
			longitude = cursor.getDouble(cursor.getColumnIndex("continent_longitude"));
			
			float x = cursor.getFloat(cursor.getColumnIndex("continent_map_x"));
			float y = cursor.getFloat(cursor.getColumnIndex("continent_map_y"));
			center = CGPoint.Make(x,y);
			
			// Names not matched below keep 0,0,0. Matches are exact and case-sensitive; for
			// example, "Asia" gives blue 255 only.
			red = 0;
			green = 0;
			blue = 0;
			
			if(name.equals("Asia")) {
				blue = 255;
			} else if(name.equals("US and Canada")) {
				red = 255;
			} else if(name.equals("Europe")) {
				green = 255;
			} else if(name.equals("Latin America")) {
				green = 255;
				red = 255;
			} else if(name.equals("Australasia")) {
				blue = 255;
				green = 255;
			} else if(name.equals("Africa, Middle East")) {
				blue = 255;
				red = 255;
			}
		}

		public boolean isFavourite()
		{
			// The presence of the key, not its stored value, decides the answer.
			SharedPreferences prefs = UWData.getContext().getSharedPreferences("MyPreferences", Context.MODE_MULTI_PROCESS);
			return prefs.contains("continent_"+dpId);
		}

		public void makeFavourite(boolean value) 
		{
			SharedPreferences prefs = UWData.getContext().getSharedPreferences("MyPreferences", Context.MODE_MULTI_PROCESS);
			// Writes happen only when the requested state differs from the stored one, so repeated
			// calls change nothing. commit writes synchronously before returning.
			if(prefs.contains("continent_"+dpId) && !value ) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("continent_" + dpId);
				editor.commit();
			} else if(!prefs.contains("continent_" + dpId) && value) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("continent_" + dpId, true);
				editor.commit();
			}
		}
		public String dataTable()
		{
			return "continent_data";
		}
		
		public String dataId()
		{
			return "continent_id";
		}
		
		
		public double currentTotal()
		{
			OSDatabase db = UWData.database();

			UWDataSubSecMetric secMetric = UWData.dataSecSubMetric();
			if (useCompareMetric) secMetric = UWData.compareSecSubMetric();
			
			double total = 0;
			UWDataSubMetric dataFilter =  UWData.dataFilter();
			String query;
			// The row is matched by continent_name rather than by dpId. If several rows match, the
			// last one read wins; none gives 0.
			if (secMetric == null) query = "select d."+dataFilter.identifier+" from continents as c, continent_data as d where c.continent_id=d.continent_id and d.sub_sec_metric_identifier='' and c.continent_name='"+name+"'";
			else query = "select d."+dataFilter.identifier+" from continents as c, continent_data as d where c.continent_id=d.continent_id and d.sub_sec_metric_identifier='" + secMetric.identifier + "' and c.continent_name='"+name+"'";

			Cursor cursor = db.executeQuery(query);	

			while(cursor.moveToNext()) 
			{
				total = cursor.getDouble(cursor.getColumnIndex(dataFilter.identifier));
			}
			cursor.close();	
			
			return total;
		}	

		/**
		 * Returns the highest value of the filter column among all country_data rows for the
		 * selected secondary sub-metric, across every country rather than only this continent's.
		 * With no rows the result stays 0.
		 */
		public double parentTotal()
		{
			OSDatabase db = UWData.database();

			UWDataSubSecMetric secMetric = UWData.dataSecSubMetric();
			if (useCompareMetric) secMetric = UWData.compareSecSubMetric();
			
			double total = 0;
			UWDataSubMetric dataFilter =  UWData.dataFilter();
			String query;
			// Descending order with limit 0,1 keeps only the top row.
			if (secMetric == null) query = "select d."+dataFilter.identifier+" from countries as c, country_data as d where c.country_id=d.country_id and d.sub_sec_metric_identifier='' order by d." + dataFilter.identifier + " desc limit 0,1";
			else query = "select d."+dataFilter.identifier+" from countries as c, country_data as d where c.country_id=d.country_id and d.sub_sec_metric_identifier='" + secMetric.identifier + "' order by d." + dataFilter.identifier + " desc limit 0,1";

			Cursor cursor = db.executeQuery(query);	

			while(cursor.moveToNext()) 
			{
				total = cursor.getDouble(cursor.getColumnIndex(dataFilter.identifier));
			}
			cursor.close();	
			
			return total;
		}	
		
		public UIColor titleColor()
		{
			return new UIColor(0.2160f, 0.8270f, 0.7760f, 1f);
		}
		
		/**
		 * seg is the slice index and total the number of slices; a count outside 2 to 7 always
		 * gives col1. For example, a total of 4 gives col3, col1, col2 and col4 for seg 0 to 3.
		 */
		public UIColor segmentColour(int seg, int total)
		{
			UIColor col1 = new UIColor(0f, 0.9410f, 0.8470f, 1f);
			
			UIColor col2 = new UIColor(0f, 0.8510f, 0.7450f, 1f);
			
			UIColor col3 = new UIColor(0.7180f, 0.9250f, 0.8390f, 1f);
			
			UIColor col4 = new UIColor(0f, 0.6900f, 0.6940f, 1f);
			
			UIColor col5 = new UIColor(0f, 0.9370f, 0.8430f, 1f);
			
			UIColor col6 = new UIColor(0f, 0.7690f, 0.7220f, 1f);
			
			UIColor col7 = new UIColor(0f, 0.5650f, 0.5570f, 1f);
			
			UIColor col = col1;
			if(total == 2) {
				if(seg != 0) col = col2;
			} else if(total == 3) {
				if(seg == 0) col = col3;
				else if(seg != 1) col = col2;
			} else if(total == 4) {
				if(seg == 0) col = col3;
				else if(seg != 1) {
					if(seg == 2) col = col2;
					else col = col4;
				}
			} else if(total == 5) {
				if(seg == 0) col = col3;
				else if(seg == 1) col = col5;
				else if(seg != 2) {
					if(seg == 3) col = col2;
					else col = col4;
				}
			} else if(total == 6) {
				if(seg == 0) col = col3;
				else if(seg == 1) col = col5;
				else if(seg != 2) {
					if(seg == 3) col = col2;
					else if(seg == 4) col = col6;
					else col = col4;
				}
			} else if(total == 7) {
				if(seg == 0) col = col3;
				else if(seg == 1) col = col5;
				else if(seg != 2) {
					if(seg == 3) col = col2;
					else if(seg == 4) col = col6;
					else if(seg == 5) col = col4;
					else col = col7;
				}
			}
			return col;
		}

}
