/*
 * Empty model type with only a package-private no-argument constructor.
 */
package com.meldabex.urbanworld.model;

public class UWDataSegment 
{
	UWDataSegment()
	{
		
	}
}
