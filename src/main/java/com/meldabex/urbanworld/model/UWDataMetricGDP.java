/*
 * Empty type whose instance selects the GDP preset constructor of UWDataMetric.
 */
package com.meldabex.urbanworld.model;

class UWDataMetricGDP
{
	UWDataMetricGDP() {}
}
