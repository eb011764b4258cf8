/*
 * Empty type whose instance selects the Population preset constructor of UWDataMetric.
 */
package com.meldabex.urbanworld.model;

class UWDataMetricPopulation
{
	UWDataMetricPopulation() {}
}
