/*
 * Empty type whose instance selects the Households preset constructor of UWDataMetric.
 */
package com.meldabex.urbanworld.model;

class UWDataMetricHouseholds
{
	UWDataMetricHouseholds() {}
}
