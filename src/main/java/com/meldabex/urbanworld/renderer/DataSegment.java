/*
 * Holds one segment of the data graphic: its colour, labels, filter membership and two angles,
 * each kept as start, target and current values. When the selected sub-metric changes,
 * adjustForFilter chooses the target angles and sometimes the start angles, either collapsing the
 * segment to 0 or 360 or opening it to 0..360. updateValuesWithSegment copies colour, label
 * visibility and targets from another segment. resetValues orders each angle pair and makes the
 * current angles the new start. remove frees the label texture when one exists.
 */
package com.meldabex.urbanworld.renderer;

import com.meldabex.urbanworld.model.UWDataSubMetric;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;

import javax.microedition.khronos.opengles.GL10;

/**
 * DataSegment class
 * This represents a segment in the data graphic
 */
public class DataSegment {
	//constants
	private final static String TAG = "UrbanWorld->DataSegment";

	//variables
	public String percentLabel;
	public boolean showLabel;
	public float labelAlpha;
	/**
	 * Metric id this segment belongs to. It is compared with a sub-metric's parent metric id to
	 * decide whether a filter concerns this segment.
	 */
	public int filterGroup;
	/**
	 * Position of this segment, compared with a sub-metric's segmentIndex to choose which side a
	 * hidden segment collapses toward.
	 */
	public int dataFilter;
	public boolean shouldDraw;
	public CGRect frame;
	public String label;
	public Texture2D labelTex;
	/**
	 * Code below treats both angles equal at 0 or 360 as collapsed, and first 0 with second 360 as
	 * fully open.
	 */
	public float firstStartAngle;
	public float secondStartAngle;
	public float firstTargetAngle;
	public float secondTargetAngle;
	public float firstCurrentAngle;
	public float secondCurrentAngle;
	public boolean fromLeft;
	public float red, green, blue;
	public float lineLength;
	public float lineCount;


	public void remove(GL10 gl) {
		if(labelTex != null) {
			labelTex.remove(gl);
		}
	}

	public void adjustForFilter(UWDataSubMetric aFilter, UWDataSubMetric lastFilter) {
		// A filter from another metric collapses the segment to 360.
		if(this.dataFilterGroup(aFilter) != this.filterGroup) {
			this.secondTargetAngle = 360.0f;
			this.firstTargetAngle = 360.0f;
		} else {
			if(!this.isPresent(aFilter)) {
				// Taken as 0 when there is no last filter.
				int intFilterCache = lastFilter == null ? 0 : intForFilter(lastFilter);

				//filter isn't present in this case; with no last filter the first filter is taken
				//as coming from an unsegmented one
				if(intFilterCache > 0 || lastFilter == null || lastFilter.segments == false) {
					//if the current filter group level is larger than the cached filter group level
					if(this.dataFilter < this.intForFilter(aFilter)) {
						// Example: with a new filter index of 2, a segment with dataFilter 1
						// collapses to 360 and one with dataFilter 3 collapses to 0. The else
						// branch mirrors this when the last filter was segmented with an index of
						// 0 or below.
						this.secondTargetAngle = 360.0f;
						this.firstTargetAngle = 360.0f;
					} else {
						this.secondTargetAngle = 0.0f;
						this.firstTargetAngle = 0.0f;
					}
				} else {
					//if the current filter group level is larger than the cached filter group level
					if(this.dataFilter < this.intForFilter(aFilter)) {
						this.secondTargetAngle = 0.0f;
						this.firstTargetAngle = 0.0f;
					} else {
						this.secondTargetAngle = 360.0f;
						this.firstTargetAngle = 360.0f;
					}
				}

			} else {
				int filterLevelToCheckAgainst = intForFilter(aFilter);
				// A present segment opens fully, to 0..360.
				if(filterLevelToCheckAgainst > 0 || aFilter.segments == false) {
					this.firstTargetAngle = 0.0f;
					this.secondTargetAngle = 360.0f;
					// If the segment is fully collapsed at 0 or 360, its start moves to the side
					// it should open from: 360 when it is below the last filter's index, otherwise
					// 0.
					if((this.firstStartAngle == 0.0f || this.firstStartAngle == 360.0f) && (this.secondStartAngle == 0.0f || this.secondStartAngle == 360.0f) && lastFilter != null) {
						if(this.dataFilter < this.intForFilter(lastFilter)) {
							this.firstStartAngle = 360.0f;
							this.secondStartAngle = 360.0f;
						} else {
							this.firstStartAngle = 0.0f;
							this.secondStartAngle = 0.0f;
						}
					}
				} else {
					//if the current filter group level is larger than the cached filter group level
					if(lastFilter != null && this.dataFilterGroup(lastFilter) == this.filterGroup) {
						if(this.dataFilter < this.intForFilter(lastFilter)) {
							this.firstStartAngle = 0.0f;
							this.secondStartAngle = 0.0f;
						} else {
							if(this.dataFilter > this.intForFilter(lastFilter)) {
								this.firstStartAngle = 360.0f;
								this.secondStartAngle = 360.0f;
							}
						}
					}
				}
			} //if isPresent
		}//if group
	}

	public void updateValuesWithSegment(DataSegment otherSegment) {
		this.red = otherSegment.red;
		this.green = otherSegment.green;
		this.blue = otherSegment.blue;
		this.showLabel = otherSegment.showLabel;
		this.firstTargetAngle = otherSegment.firstTargetAngle;
		this.secondTargetAngle = otherSegment.secondTargetAngle;
		// Net effect: percentLabel becomes the other segment's value, null included. Start and
		// current angles, label and texture are not copied.
		if(this.percentLabel != null) {
			this.percentLabel = null;
		}
		if(otherSegment.percentLabel != null) {
			this.percentLabel = otherSegment.percentLabel;
		}
	}

	public void resetValues() {
		float temp = 0.0f;
		// Swaps each pair so that first is the smaller, e.g. current angles of 270 and 90 become
		// 90 and 270.
		if(this.secondTargetAngle < this.firstTargetAngle) {
			temp = this.firstTargetAngle;
			this.firstTargetAngle = this.secondTargetAngle;
			this.secondTargetAngle = temp;
		}

		if(this.secondStartAngle < this.firstStartAngle) {
			temp = this.firstStartAngle;
			this.firstStartAngle = this.secondStartAngle;
			this.secondStartAngle = temp;
		}
		if(this.secondCurrentAngle < this.firstCurrentAngle) {
			temp = this.firstCurrentAngle;
			this.firstCurrentAngle = this.secondCurrentAngle;
			this.secondCurrentAngle = temp;
		}

		// The ordered current angles then become the start angles for the next transition.
		this.firstStartAngle = this.firstCurrentAngle;
		this.secondStartAngle = this.secondCurrentAngle;
	}

	private int intForFilter(UWDataSubMetric aFilter) {
		return aFilter.segmentIndex;
	}
	private boolean isPresent(UWDataSubMetric aFilter) {
		// The segment counts as present when the label matches its own or the sub-metric is
		// segmented.
		if(aFilter.label.equals(this.label) || aFilter.segments == true)
			return true;
		return false;
	}
	private int dataFilterGroup(UWDataSubMetric aFilter) {
		return aFilter.parentMetric.metricId;
	}
}
