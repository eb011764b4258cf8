/*
 * Mutable holder of a point list (created empty), a touch flag and two float counts.
 */
package com.meldabex.urbanworld.model;

import com.nornenia.geom.CGPoint;

import java.util.ArrayList;

public class UWDataCenter
{
	public ArrayList<CGPoint>	locations	= new ArrayList<CGPoint>();
	public boolean				touchActive;
	public float				startCount;
	public float				endCount;

	UWDataCenter()
	{
	}
}
