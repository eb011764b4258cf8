/*
 * Builds the map-visual record for one country or city row of a query cursor by reading its
 * coordinates and the marker position and line length stored in columns named after the selected
 * metric, secondary metric and city limit. The first construction fills static lists that every
 * instance shares: sub-metric identifiers of non-default and default metrics from
 * UWData.mainMetrics(), and five city-limit suffixes. The column-name builders iterate those
 * lists. City rows resolve only the current selection into position and lineLength, while country
 * rows fill cache with positions for every secondary sub-metric.
 */
package com.meldabex.urbanworld.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class UWDataVisuals {
	private static final String TAG = "UrbanWorld->UWDataVisuals";
	
	public static final float			MIN_LINE_LENGTH = 1;
	public static final float			MAX_LINE_LENGTH = 100;
	
	/**
	 * Suffixes appended to city column names and city cache keys, one per city limit; built once
	 * on first construction and shared by all instances.
	 */
	private static ArrayList<String>	cityNumbers = null; 
	
	/**
	 * Sub-metric identifiers of non-default main metrics; both label lists are filled together,
	 * guarded only by this one being null.
	 */
	private static ArrayList<String> 	metricLabels = null;
	private static ArrayList<String> 	defaultMetricLabels = null;
	public String 						name;
	public double 						latitude, longitude;
	/**
	 * Outer key is a secondary sub-metric identifier, or the empty string when there is no
	 * secondary metric, or in the city builders an identifier plus "_" plus a city suffix; inner
	 * key is metric id + secondary id + "_pos" or "_line", mapping to an Integer position or a
	 * Double line length.
	 */
	public HashMap<String, HashMap<String, Number>> 
										cache;
	public float 						currentLineLength;
	public int 							position;
	public float 						lineLength;
	
	/*
	 * Cached position and line length for the current secondary metric and city limit.
	 */
	public int	cachePosition;
	public float cacheLineLength;
	
	UWDataVisuals(){
	}
	
	/**
	 * city picks the branch: true reads city coordinates and only the current selection, false
	 * reads country coordinates and builds cache. The static lists are initialised first because
	 * the builders iterate them.
	 */
	UWDataVisuals(Cursor cursor, boolean city){
		if(null == metricLabels){
			metricLabels = new ArrayList<String>();
			defaultMetricLabels = new ArrayList<String>();
			ArrayList<UWDataMetric> metrics = UWData.mainMetrics();
			for(int i = 0; i < metrics.size(); i++){
				UWDataMetric aMetric = metrics.get(i);
				for(int j = 0; j < aMetric.subMetrics.size(); j++){
					UWDataSubMetric subMetric = aMetric.subMetrics.get(j);
					// Default metrics go to a separate list so that their columns are read with
					// UWData.defaultMetric() rather than the selected secondary metric.
					if(false == aMetric.isDefault){
						metricLabels.add(subMetric.identifier);
					}
					else{
						defaultMetricLabels.add(subMetric.identifier);
					}
				}
			}
		}
		if(null == cityNumbers){
			cityNumbers = new ArrayList<String>();
			cityNumbers.add("25");
			cityNumbers.add("75");
			cityNumbers.add("200");
			cityNumbers.add("600");
			cityNumbers.add("2400");
			
		}
		if(city == true){
			this.latitude = 	cursor.getDouble(cursor.getColumnIndex("city_latitude"));
			this.longitude = 	cursor.getDouble(cursor.getColumnIndex("city_longitude"));
			cityDataForCurrentKey(cursor);
			this.position = cachePosition;
			this.lineLength = cacheLineLength;
		}
		else{
			// cache is created only here, so it stays null for city rows.
			cache = new HashMap<String, HashMap<String, Number>>();
			addData(cursor);
			// Runs after addData and writes into the same cache, adding default-metric positions
			// to existing inner maps when secondary identifiers coincide; it re-reads the same
			// country coordinates.
			addDefaultData(cursor);
		}
	}
	
	/*
	 * Get data for current secondary metric and limit
	 */
	public void cityDataForCurrentKey(Cursor cursor){
		UWDataSubSecMetric		aSecondaryMetric 	= 	UWData.dataSecSubMetric();
		UWDataSubMetric				subMetric 			=  	UWData.dataFilter();
		String						secId					= "";
		
		if(aSecondaryMetric != null)
			secId = aSecondaryMetric.identifier;
		String lineCol = subMetric.identifier + secId + "_line" 
									+ "_" + UWData.cityLimitKey();
		String posCol = subMetric.identifier + secId + "_pos" 
									+ "_" + UWData.cityLimitKey();
		this.cacheLineLength = cursor.getFloat(cursor.getColumnIndex(lineCol));
		this.cachePosition = cursor.getInt(cursor.getColumnIndex(posCol));
	}
	
	/**
	 * Same layout as addCityData but for default-metric labels under UWData.defaultMetric();
	 * returns without reading anything when that is null. Inner maps are looked up before being
	 * created, so repeat calls overwrite values instead of adding maps.
	 */
	private void addDefaultCityData(Cursor cursor){
		UWDataSecMetric secondaryMetric = UWData.defaultMetric();
		if(null == secondaryMetric) return;			
		
		this.latitude = 		cursor.getDouble(cursor.getColumnIndex("city_latitude"));
		this.longitude = 	cursor.getDouble(cursor.getColumnIndex("city_longitude"));
		
		//for every sub secondaryMetric
		for(int i = 0; i < secondaryMetric.subMetrics.size(); i++){
				UWDataSubSecMetric secMetric = secondaryMetric.subMetrics.get(i);
				for(int j = 0; j < cityNumbers.size(); j++){
					// Example: secondary id Y and suffix 75 give key Y_75.
					String key = secMetric.identifier + "_" + cityNumbers.get(j);
					HashMap<String, Number> dict;
					if(cache.containsKey(key)){
						dict = cache.get(key);
					}
					else{
						dict = new HashMap<String, Number> ();
						cache.put(key, dict);
					}
					for(int k = 0; k < defaultMetricLabels.size(); k++){
						String metricID = defaultMetricLabels.get(k);
						// The inner key drops the city suffix because the outer key already
						// carries it.
						String lineKey = metricID + secMetric.identifier + "_line";
						String lineVal = metricID + secMetric.identifier + "_line" + "_" + cityNumbers.get(j);
						
						Double lineNum = cursor.getDouble(cursor.getColumnIndex(lineVal));
						dict.put(lineKey, lineNum);
						String posKey = metricID + secMetric.identifier + "_pos";
						
						String posVal = metricID + secMetric.identifier + "_pos" + "_" + cityNumbers.get(j);
						Integer posNum = cursor.getInt(cursor.getColumnIndex(posVal));
						dict.put(posKey, posNum);
					}
				}
		}
		
	}
	
	/*
	 * Gets position data for the default metric
	 */
	private void addDefaultData(Cursor cursor){
		UWDataSecMetric secondaryMetric = UWData.defaultMetric(); 
		if(null == secondaryMetric) return;		
		 
		this.latitude = 	cursor.getDouble(cursor.getColumnIndex("country_latitude"));
		this.longitude = 	cursor.getDouble(cursor.getColumnIndex("country_longitude"));
		
		//for every sub secondaryMetric
		if(secondaryMetric != null){
			for(int i = 0; i < secondaryMetric.subMetrics.size(); i++){
				UWDataSubSecMetric secMetric = secondaryMetric.subMetrics.get(i);
				
				String key = secMetric.identifier;
				HashMap<String, Number> dict;
				if(cache.containsKey(key)){
					dict = cache.get(key);
				}
				else{
					dict = new HashMap<String, Number> ();
					cache.put(key, dict);
				}
				//for every default metric, populate its position
				for(int k = 0; k < defaultMetricLabels.size(); k++){
					String metricID = defaultMetricLabels.get(k);
					String posKey = metricID + secMetric.identifier + "_pos";
					Integer posNum = cursor.getInt(cursor.getColumnIndex(posKey));
					dict.put(posKey, posNum);
				}
			}
		}

	}

	
	/**
	 * For each city suffix, stores line and position entries for every non-default metric. With a
	 * secondary metric the outer key is secondary id + "_" + suffix; otherwise it is "_" + suffix,
	 * e.g. _600, which reads columns M_line_600 and M_pos_600.
	 */
	private void addCityData(Cursor cursor){
		UWDataSecMetric secondaryMetric = UWData.secondaryMetric(); 

		this.latitude = 	cursor.getDouble(cursor.getColumnIndex("city_latitude"));
		this.longitude = 	cursor.getDouble(cursor.getColumnIndex("city_longitude"));
		
		//for every sub secondaryMetric
		if(secondaryMetric != null){
			for(int i = 0; i < secondaryMetric.subMetrics.size(); i++){
				UWDataSubSecMetric secMetric = secondaryMetric.subMetrics.get(i);
				for(int j = 0; j < cityNumbers.size(); j++){
					String key = secMetric.identifier + "_" + cityNumbers.get(j);
					HashMap<String, Number> dict;
					if(cache.containsKey(key)){
						dict = cache.get(key);
					}
					else{
						dict = new HashMap<String, Number> ();
						cache.put(key, dict);
					}
					for(int k = 0; k < metricLabels.size(); k++){
						String metricID = metricLabels.get(k);
						String lineKey = metricID + secMetric.identifier + "_line";
						String lineVal = metricID + secMetric.identifier + "_line" + "_" + cityNumbers.get(j);
						Double lineNum = cursor.getDouble(cursor.getColumnIndex(lineVal));
						dict.put(lineKey, lineNum);
						String posKey = metricID + secMetric.identifier + "_pos";
						String posVal = metricID + secMetric.identifier + "_pos" + "_" + cityNumbers.get(j);
						Integer posNum = cursor.getInt(cursor.getColumnIndex(posVal));
						dict.put(posKey, posNum);
					}
				}
			}
		}
		else{
			//no secondary metrics
			for(int j = 0; j < cityNumbers.size(); j++){
				String key = "_" + cityNumbers.get(j);
				HashMap<String, Number> dict;
				if(cache.containsKey(key)){
					dict = cache.get(key);
				}
				else{
					dict = new HashMap<String, Number> ();
					cache.put(key, dict);
				}
				for(int k = 0; k < metricLabels.size(); k++){
					String metricID = metricLabels.get(k);
					String lineKey = metricID + "_line";
					String lineVal = metricID + "_line" + "_" + cityNumbers.get(j);
					Double lineNum = cursor.getDouble(cursor.getColumnIndex(lineVal));
					dict.put(lineKey, lineNum);
					String posKey = metricID + "_pos";
					String posVal = metricID + "_pos" + "_" + cityNumbers.get(j);
					Integer posNum = cursor.getInt(cursor.getColumnIndex(posVal));
					dict.put(posKey, posNum);
				}
			}
		}

	}
	

	/**
	 * Reads country coordinates and, for each secondary sub-metric, the position column of each
	 * non-default metric; the column name doubles as the inner key.
	 */
	private void addData(Cursor cursor){
		UWDataSecMetric secondaryMetric = UWData.secondaryMetric(); 
		
		this.latitude = 	cursor.getDouble(cursor.getColumnIndex("country_latitude"));
		this.longitude = 	cursor.getDouble(cursor.getColumnIndex("country_longitude"));
		
		//for every sub secondaryMetric
		if(secondaryMetric != null){
			for(int i = 0; i < secondaryMetric.subMetrics.size(); i++){
				UWDataSubSecMetric secMetric = secondaryMetric.subMetrics.get(i);
				
				String key = secMetric.identifier;
				HashMap<String, Number> dict;
				if(cache.containsKey(key)){
					dict = cache.get(key);
				}
				else{
					dict = new HashMap<String, Number> ();
					cache.put(key, dict);
				}
				for(int k = 0; k < metricLabels.size(); k++){
					String metricID = metricLabels.get(k);

					String posKey = metricID + secMetric.identifier + "_pos";
					Integer posNum = cursor.getInt(cursor.getColumnIndex(posKey));
					dict.put(posKey, posNum);
				}
			}
		}
		else{
			//no secondary metrics
			String key = "";
			HashMap<String, Number> dict;
			dict = new HashMap<String, Number> ();
			cache.put(key, dict);
			for(int k = 0; k < metricLabels.size(); k++){
				String metricID = metricLabels.get(k);
				String posKey = metricID + "_pos";
				Integer posNum = cursor.getInt(cursor.getColumnIndex(posKey));
				dict.put(posKey, posNum);
			}
		}
	}
}
