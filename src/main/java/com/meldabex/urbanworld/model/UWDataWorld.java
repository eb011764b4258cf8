/*
 * Computes world-level totals for the selected sub-metric from continent rows, or from world_data
 * when client data is active and defaults are off, and returns fixed colours for the world view.
 * Both total methods pick the secondary sub-metric the same way, switching to the compare one when
 * the inherited useCompareMetric flag is set. An absent secondary sub-metric matches rows whose
 * identifier is empty.
 */
package com.meldabex.urbanworld.model;

import android.database.Cursor;

import com.nornenia.db.OSDatabase;
import com.nornenia.gles.UIColor;

/*
 * Data is taken from continents table and any overriding data is taken from world table.
 */

public class UWDataWorld extends UWDataProvider{
	
	UWDataWorld(){
	}
	
	@Override
	public double parentTotal(){
		double 		cTotal = 0;
		OSDatabase 		db = UWData.database();
		String 			sql;
    	
		UWDataSubSecMetric secMetric = UWData.dataSecSubMetric();
		if(useCompareMetric){
			secMetric = UWData.compareSecSubMetric();
		}

		UWDataSubMetric	subMetric =  UWData.dataFilter();
    	if(null == secMetric)
    		sql =	"select d." + subMetric.identifier + 
    				" from continents as c, continent_data as d " +
    				"where c.continent_id=d.continent_id and d.sub_sec_metric_identifier='' order by d."+ subMetric.identifier + " desc limit 0,1";
    	else
    		sql =	"select d." + subMetric.identifier + 
    				" from continents as c, continent_data as d " + 
    				"where c.continent_id=d.continent_id and d.sub_sec_metric_identifier='" + secMetric.identifier + "' order by d."+ subMetric.identifier + " desc limit 0,1";
    	Cursor cursor = db.executeQuery(sql);
    	while(cursor.moveToNext()){
    		cTotal =	cursor.getDouble(cursor.getColumnIndex(subMetric.identifier));  
    	}

    	cursor.close();
		return cTotal;	
	}
	
	@Override
	public double currentTotal(){
		double 		cTotal = 0;
		OSDatabase 		db = UWData.database();
		String 			sql;
    	
		UWDataSubSecMetric secMetric = UWData.dataSecSubMetric();
		if(useCompareMetric){
			secMetric = UWData.compareSecSubMetric();
		}
    	
		UWDataSubMetric	subMetric =  UWData.dataFilter();
    	if(UWData.clientDataActive() && !UWData.usingDefaults()){
    		//get data from the world table
		    	if(null == secMetric){
		    		sql =	"select d." + subMetric.identifier + 
		    				" from world_data as d where d.sub_sec_metric_identifier=''";
		    	}
		    	else{
		    		sql =	"select d." + subMetric.identifier + 
		    				" from world_data as d where d.sub_sec_metric_identifier='" + secMetric.identifier + "'";
		    	}
		    	Cursor cursor = db.executeQuery(sql);
		    	while(cursor.moveToNext()){
		    		cTotal =  cursor.getDouble(cursor.getColumnIndex(subMetric.identifier));  
		    	}
		    	cursor.close();
    	}
    	else{
    		//using normal continent data; averages are weighted by population
		    	if(null == secMetric){
		    		sql =	"select d." + subMetric.identifier + ", d.ptotal" + 
		    				" from continent_data as d where d.sub_sec_metric_identifier=''";
		    	}
		    	else{
		    		sql =	"select d." + subMetric.identifier + ", d.ptotal" + 
		    				" from continent_data as d where d.sub_sec_metric_identifier='" + secMetric.identifier + "'";
		    	}
		    	Cursor cursor = db.executeQuery(sql);
		    	double populationTotal = 0;
		    	while(cursor.moveToNext()){
		    		if(subMetric.average){
		    			double pop =	cursor.getDouble(cursor.getColumnIndex("ptotal"));
		        		populationTotal += 	pop;
		        		cTotal += 		pop * cursor.getDouble(cursor.getColumnIndex(subMetric.identifier));
		    		}
		    		else{
		    			cTotal += cursor.getDouble(cursor.getColumnIndex(subMetric.identifier));  
		    		}
		    	}
	    		if(subMetric.average)
	        		cTotal = cTotal / populationTotal;
		    	cursor.close();
    	}
		return cTotal;	
	}
	
	@Override
	public UIColor segmentColour(int level, int numSegs){
		return new UIColor(0.635f, 0.000f, 0.871f, 1.000f);
	}
	
	@Override
	public UIColor titleColor(){
		return new UIColor(0.875f, 0.796f, 0.957f, 1.000f);
	}

}
