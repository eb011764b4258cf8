/*
 * Concrete UWDataProvider with no state or overrides of its own.
 */
package com.meldabex.urbanworld.model;

public class UWDataDummyProvider extends UWDataProvider
{
	public UWDataDummyProvider()
	{
		
	}
}
