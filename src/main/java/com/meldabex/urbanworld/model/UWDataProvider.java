/*
 * Reads one provider's figures from the database that UWData exposes, and returns them either as a
 * single total or as a list of pie slices. Both paths build the same query: the row of dataTable()
 * whose dataId() column equals dpId, narrowed to the selected secondary sub-metric, or to an empty
 * identifier when none is selected. useCompareMetric switches to the compare selection instead.
 * The column read is the identifier of UWData.dataFilter(). Subclasses supply the table and id
 * column, the colours and the favourite storage; the base versions return null, black or false.
 */
package com.meldabex.urbanworld.model;

import android.database.Cursor;

import com.meldabex.urbanworld.renderer.DataSegment;
import com.nornenia.db.OSDatabase;
import com.nornenia.geom.CGPoint;
import com.nornenia.gles.Texture2D;
import com.nornenia.gles.UIColor;

import java.util.ArrayList;

public class UWDataProvider {
	
	public int dpId;
	public String name;
	
	/**
	 * Set by the constructor, so every instance starts with one.
	 */
	public UWDataVisuals dataVisuals;
	public double longitude;
	public double latitude;
	
	public boolean touchActive;
	public CGPoint center;
	public boolean useCompareMetric;
	public Texture2D labelTex;
	public String labelName;
	
	public UWDataProvider parent;
	public boolean isFavourite()
	{
		return false;
	}
	public boolean overMax;
	public boolean mapRendered;

	UWDataProvider() 
	{
		dataVisuals = new UWDataVisuals();
	}
	
	public void makeFavourite(boolean value) 
	{
	}
	public String dataTable()
	{
		return null;
	}
	public String dataId()
	{
		return null;
	}
	/**
	 * Each matching row overwrites total, so the last row read is returned; with no rows the
	 * result is 0.
	 */
	public double currentTotal()
	{
		OSDatabase db = UWData.database();
		double total = 0;

		UWDataSubSecMetric secMetric = UWData.dataSecSubMetric();
		if (useCompareMetric) secMetric = UWData.compareSecSubMetric();
		
		UWDataSubMetric subMetric = UWData.dataFilter();
		
		String query;
		if (secMetric == null) query = "select * from "+dataTable()+" where "+dataId()+"="+dpId+" and sub_sec_metric_identifier=''";
		else query = "select * from "+dataTable()+" where "+dataId()+"="+dpId+" and sub_sec_metric_identifier='" + secMetric.identifier + "'";
		
		Cursor cursor = db.executeQuery(query);
		
		while(cursor.moveToNext()) 
		{
			total = cursor.getDouble(cursor.getColumnIndex(subMetric.identifier));
		}
		cursor.close();
		
		return total;
	}
	

	/**
	 * Builds slices for every matching row. When the filter sub-metric is flagged segments, its
	 * column is the whole and each sibling under the same parent becomes a slice sized by its
	 * share. Otherwise the filter's own column gives one slice. Angles chain: each slice starts
	 * where addTo ended the previous one.
	 */
	public ArrayList<DataSegment> pieSegments()
	{
		ArrayList<DataSegment> segments = new ArrayList<DataSegment>();
	
		OSDatabase db = UWData.database();	

		UWDataSubSecMetric secMetric = UWData.dataSecSubMetric();
		if (useCompareMetric) secMetric = UWData.compareSecSubMetric();
		
		UWDataSubMetric subMetric = UWData.dataFilter();
		
		String query;
		if (secMetric == null) query = "select * from "+dataTable()+" where "+dataId()+"="+dpId+" and sub_sec_metric_identifier=''";
		else query = "select * from "+dataTable()+" where "+dataId()+"="+dpId+" and sub_sec_metric_identifier='" + secMetric.identifier + "'";
		
		Cursor cursor = db.executeQuery(query);	
		
		float lineLength = 20;
		
		while(cursor.moveToNext()) 
		{
			if(subMetric.segments) 
			{
				// segmentCount counts siblings without the segments flag and is passed to
				// segmentColour as the palette size.
				int segmentCount = 0;
				ArrayList<UWDataSubMetric> subMetrics = subMetric.parentMetric.subMetrics;
				for(int t=0; t<subMetrics.size(); t++) 
				{
					UWDataSubMetric aSubMetric = subMetrics.get(t);
					if(!aSubMetric.segments) segmentCount++;
				}
				
				// each row starts its own pie and percentage tally
				float angle = 0;
				int percent = 0;
				for(int i=0; i<subMetrics.size(); i++) {
					UWDataSubMetric aSubMetric = subMetrics.get(i);
					if(aSubMetric != subMetric) {
						float myValue = cursor.getFloat(cursor.getColumnIndex(aSubMetric.identifier));
						float myTotal = cursor.getFloat(cursor.getColumnIndex(subMetric.identifier));

						// Rounded shares are kept summing to exactly 100. For example, 50.5% and
						// 49.5% round to 51 and 50; the running 101 trims the second to 49. Three
						// shares of 33.4, 33.4 and 33.2 round to a total of 99, and the last index
						// is topped up to 34.
						float thisPerc = (myValue / myTotal) * 100;
						int roundPerc = Math.round(thisPerc);	
						percent+=roundPerc;
						if(percent>100) {
							roundPerc = roundPerc - (percent-100);
							percent = 100;
						}
						if((i == subMetrics.size()-1) && (percent < 100)) {
							roundPerc = roundPerc + (100 - percent);
							percent = 100;
						}
						
						angle = addTo(segments, myValue, aSubMetric.label, myTotal, lineLength, angle, aSubMetric.colIndex, subMetric.parentMetric.metricId, aSubMetric.segmentIndex, segmentCount, roundPerc);
					}
				}
			} else {
				int segmentCount = 0;
				ArrayList<UWDataSubMetric> subMetrics = subMetric.parentMetric.subMetrics;
				for(int t=0; t<subMetrics.size(); t++) 
				{
					UWDataSubMetric aSubMetric = subMetrics.get(t);
					if(!aSubMetric.segments) segmentCount++;
				}
				// Value and total read the same column, so a non-zero value spans 360 degrees, and
				// a zero gives 0/0 and a zero-width slice. Passing roundPerc 0 leaves percentLabel
				// unset.
				float myValue = cursor.getFloat(cursor.getColumnIndex(subMetric.identifier));
				float myTotal = cursor.getFloat(cursor.getColumnIndex(subMetric.identifier));
				addTo(segments, myValue, subMetric.label, myTotal, lineLength, 0, subMetric.colIndex, subMetric.parentMetric.metricId, subMetric.segmentIndex, segmentCount, 0);
			}
		}
		cursor.close();
		
		// Forces the final segment to close at 360° so rounding cannot leave a gap. An empty
		// result has no segment to close.
		if(segments.size() > 0) {
			DataSegment lastSeg = segments.get(segments.size()-1);
			lastSeg.secondTargetAngle = 360f;
		}

		return segments;
	}
	
	/**
	 * Returns the end angle, which is the start of the next segment. For example, startAngle 90
	 * with a value/total of 0.25 gives 180. 0/0 gives NaN, which falls back to startAngle, so the
	 * slice has zero width.
	 */
	private float addTo(ArrayList<DataSegment> segments, float value, String label, float total, float length, float startAngle, int colIndex, int dataFilter, int segmentIndex, int segmentCount, int roundPerc )
	{
		DataSegment ds = new DataSegment();
		
		UIColor colour = segmentColour(colIndex, segmentCount);
		ds.red = colour.red;
		ds.green = colour.green;
		ds.blue = colour.blue;
		ds.dataFilter = segmentIndex;
		ds.filterGroup = dataFilter;
		ds.lineLength = length;
		ds.firstStartAngle = 0;
		ds.firstTargetAngle = startAngle;
		// Angles above 360 are clamped only on the stored segment; the unclamped end angle is
		// returned, so the chain keeps counting.
		if(ds.firstTargetAngle > 360 ) ds.firstTargetAngle = 360;
		ds.secondStartAngle = 0;
		float endAngle = startAngle + (value / total)*360;
		if(Float.isNaN(endAngle)) endAngle = startAngle;
		ds.secondTargetAngle = endAngle;
		if(ds.secondTargetAngle > 360 ) ds.secondTargetAngle = 360;
		ds.label = label;
		if(roundPerc > 0) ds.percentLabel = label+"("+roundPerc+"%)";
		segments.add(ds);
		return endAngle;
	}
	
	public UIColor segmentColour(int seg, int total)
	{
		return new UIColor(0f, 0f, 0f, 1f);
	}
	
	public UIColor titleColor()
	{
		return new UIColor(1f, 0.3020f, 0.3020f, 1f);
	}
	
	/**
	 * By default the parent total is the provider's own total; UWDataRegion replaces it.
	 */
	public double parentTotal()
	{
		return currentTotal();
	}

	public float mapZoom()
	{
		return 0.05f;
	}
}
