/*
 * Checks that the metric, year and city-limit selectors recompute the data on tablet and phone.
 * Each pick starts an update, and the test then asserts the chosen labels and the logged filter
 * events. settle waits for UWData to stop updating and then runs 30 frames; each test calls it
 * after every pick and before reading any result.
 */
package com.meldabex.urbanworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldabex.urbanworld.model.UWData;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;

import org.junit.Test;

import java.util.List;

public class MetricsTest extends AppTest {

	private void settle() {
		// The test fails if updating is still on when the wait runs out, rather than reading data
		// that is only partly computed.
		assertTrue(host.waitFor(() -> !UWData.isUpdating(), 500));
		host.frames(30);
	}

	@Test
	public void tabletArrowYearAndCityLimitRecomputeTheMap() {
		start("tablet");
		explore();
		Object multi = get(view(), "multiSelector");
		CGRect scroll = get(multi, "scrollRect");
		CGPoint at = get(multi, "currentPoint");
		// holding UWData's lock keeps the refresh's worker waiting while the tap is checked
		synchronized (UWData.class) {
			// Taps 28 to the right of the scroll rect's right edge and 33 down, where the tablet's
			// next-metric arrow is; updating and the view lock must already be on.
			host.tap(at.x + scroll.right + 28, at.y + 33);
			assertTrue(UWData.isUpdating());
			assertTrue((Boolean) get(view(), "locked"));
		}
		settle();
		assertEquals("GDP", UWData.dataFilter().label);
		// Population is the starting metric, so one arrow step gives GDP, with the year still
		// 2010.
		assertTrue(events().contains("filter:GDP:2010"));

		tapButton(get(view(), "secSelector"), 1);
		settle();
		assertEquals("2025", UWData.dataSecSubMetric().label);
		assertTrue(events().contains("filter:GDP:2025"));

		List<?> limits = get(get(view(), "citySelector"), "btns");
		// The last city-limit button gives the key 25.
		tapButton(get(view(), "citySelector"), limits.size() - 1);
		settle();
		assertEquals("25", UWData.cityLimitKey());
	}

	@Test
	public void phonePickersChooseMetricYearAndCityLimit() {
		start("phone");
		explore();
		Object multi = get(view(), "multiSelector");
		CGRect title = get(multi, "titleRect");
		host.tap(title.centerX(), title.centerY());
		host.frames(15);
		assertEquals(true, get(multi, "selectMode"));
		float y = host.dp(50);
		// A leftward drag across the open picker moves the metric to GDP; a tap in the middle of
		// the screen then closes the picker.
		host.drag(host.width() * 0.8f, y, host.width() * 0.1f, y, 10);
		settle();
		assertEquals("GDP", UWData.dataFilter().label);
		host.tap(host.width() / 2f, host.height() / 2f);
		host.frames(15);
		assertEquals(false, get(multi, "selectMode"));

		Object sec = get(view(), "secSelector");
		CGRect secTitle = get(sec, "titleRect");
		host.tap(secTitle.centerX(), secTitle.centerY());
		host.frames(15);
		assertEquals(true, get(sec, "selectMode"));
		List<?> btns = get(sec, "btns");
		CGRect frame = get(btns.get(1), "frame");
		CGRect select = get(sec, "selectRect");
		// Picker buttons are hit above their frame: one select-rect height up, then 20 back down.
		host.tap(frame.centerX(), frame.origin.y - select.size.height + 20);
		settle();
		assertEquals("2025", UWData.dataSecSubMetric().label);
		assertTrue(events().contains("filter:GDP:2025"));

		Object city = get(view(), "citySelector");
		CGRect cityTitle = get(city, "titleRect");
		host.tap(cityTitle.centerX(), cityTitle.centerY());
		host.frames(15);
		btns = get(city, "btns");
		frame = get(btns.get(btns.size() - 1), "frame");
		// select from the year picker is reused for the city picker's offset.
		host.tap(frame.centerX(), frame.origin.y - select.size.height + 20);
		settle();
		assertEquals("25", UWData.cityLimitKey());
	}
}
