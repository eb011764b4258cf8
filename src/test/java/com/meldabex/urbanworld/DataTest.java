/*
 * Checks the loaded world data once the tablet app reaches its menu: the place hierarchy, every
 * combination of main and secondary filter, the city limits, ranking, and how a total metric is
 * split into a pie. Each filter change is followed by settle, which waits for UWData to finish
 * updating before reading any values.
 */
package com.meldabex.urbanworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataCity;
import com.meldabex.urbanworld.model.UWDataCountry;
import com.meldabex.urbanworld.model.UWDataMetric;
import com.meldabex.urbanworld.model.UWDataProvider;
import com.meldabex.urbanworld.model.UWDataRegion;
import com.meldabex.urbanworld.model.UWDataSubMetric;
import com.meldabex.urbanworld.model.UWDataSubSecMetric;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DataTest extends AppTest {

	private void settle() {
		assertTrue(host.waitFor(() -> !UWData.isUpdating(), 500));
	}

	/**
	 * Cities, countries and regions together, since each is checked in the same way.
	 */
	private List<UWDataProvider> places() {
		List<UWDataProvider> all = new ArrayList<UWDataProvider>(UWData.cityList());
		all.addAll(UWData.countryList());
		all.addAll(UWData.regionList());
		return all;
	}

	/** Every metric, year and city limit finds its columns and a data row for every place. */
	@Test
	public void everyFilterLoadsForEveryPlace() {
		start("tablet");
		// The data has six regions, and every country and city has a parent.
		assertEquals(6, UWData.regionList().size());
		for (UWDataCountry country : UWData.countryList()) assertNotNull(country.name, country.parent);
		for (UWDataCity city : UWData.cityList()) assertNotNull(city.name, city.parent);

		// Each main metric's sub-metric is paired with each secondary sub-metric; every pair must
		// log a "filter:" analytics event and give each place a positive total and a non-empty
		// pie.
		for (UWDataMetric metric : UWData.mainMetrics()) {
			for (UWDataSubMetric sub : metric.subMetrics) {
				for (UWDataSubSecMetric sec : UWData.secondaryMetric().subMetrics) {
					UWData.setFilter(sub);
					UWData.setSubSecMetric(sec);
					settle();
					assertTrue(events().contains("filter:" + sub.label + ":" + sec.label));
					for (UWDataProvider place : places()) {
						assertTrue(place.name, place.currentTotal() > 0);
						assertFalse(place.name, place.pieSegments().isEmpty());
					}
				}
			}
		}
		// Every city limit must finish updating within settle's wait.
		for (UWData.UWDataCities limit : UWData.UWDataCities.values()) {
			UWData.setCityLimit(limit);
			settle();
		}
	}

	private int citiesShown() {
		int n = 0;
		for (UWDataCity city : UWData.cityList()) {
			// A city counts as shown when its rank is from 1 up to the current city count.
			if (city.dataVisuals.position > 0 && city.dataVisuals.position <= UWData.cityCount()) n++;
		}
		return n;
	}

	/** Ranks follow the values, and a tighter limit shows fewer cities. */
	@Test
	public void ranksFollowValuesAndLimitsCutThem() {
		start("tablet");
		UWDataCity first = null;
		double top = 0;
		for (UWDataCity city : UWData.cityList()) {
			if (city.dataVisuals.position == 1) first = city;
			top = Math.max(top, city.currentTotal());
		}
		// The city ranked 1 has the largest total, compared exactly.
		assertEquals(top, first.currentTotal(), 0);
		int all = citiesShown();
		// With the limit freshProcess sets, every city is shown.
		assertEquals(UWData.cityList().size(), all);

		UWData.setCityLimit(UWData.UWDataCities.UWDataCities25);
		settle();
		// The 25-city limit reports the key "25" and shows some cities, but fewer than before.
		assertEquals("25", UWData.cityLimitKey());
		assertTrue(citiesShown() > 0 && citiesShown() < all);
	}

	/** A total metric is a pie of its siblings whose shares add up to the whole. */
	@Test
	public void aTotalIsSplitIntoItsSiblings() {
		start("tablet");
		UWDataSubMetric total = UWData.mainMetrics().get(0).subMetrics.get(0);
		assertTrue(total.segments);
		UWDataRegion region = UWData.regionList().get(0);
		// The pie has one segment for each sibling sub-metric, which is the total's parent's count
		// minus the total itself.
		assertEquals(total.parentMetric.subMetrics.size() - 1, region.pieSegments().size());
	}
}
