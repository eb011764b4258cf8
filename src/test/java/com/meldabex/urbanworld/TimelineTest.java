/*
 * Tests the timeline on tablet and phone. Choosing a year sets both the selector's and the map's
 * timeline index and shows the History state with its texts, lights and circles. The tests also
 * switch to the centre of gravity, open a centre's text on the phone, and toggle the history
 * circles. year computes a label's tap point differently per device, so it is used only after the
 * selector is on screen.
 */
package com.meldabex.urbanworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataLight;
import com.meldabex.urbanworld.model.UWDataRegionLight;
import com.meldabex.urbanworld.renderer.TimelineYearSelector;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.util.DPIUtil;

import org.junit.Test;

import java.util.List;

public class TimelineTest extends AppTest {

	private TimelineYearSelector selector() {
		return get(view(), "timelineYearSelector");
	}

	/** The middle of year i's label in the selector's row, in screen pixels. */
	private CGPoint year(int i) {
		List<?> btns = get(selector(), "btns");
		CGRect frame = get(btns.get(i), "frame");
		CGPoint at = selector().currentPoint;
		// On a tablet the point is the selector's point plus the frame centre, 16 dp above the
		// frame top; on a phone the frame is used as is, 116 dp above its top. E.g. tablet at
		// (200, 600) with frame centre x 50 and top 40 gives (250, 640 minus 16 dp).
		float x = DPIUtil.isPad() ? at.x + frame.centerX() : frame.centerX();
		float y = DPIUtil.isPad() ? at.y + frame.top - host.dp(16) : frame.top - host.dp(116);
		return CGPoint.Make(x, y);
	}

	@Test
	public void tabletPicksAYear() {
		start("tablet");
		tapMenuCell(1);
		assertTrue(events().contains("section:timeline"));
		host.frames(60);
		// No year is chosen at first, so the index is -1.
		assertEquals(-1, selector().currentIndex());

		CGPoint p = year(3);
		host.tap(p.x, p.y);
		assertEquals(3, selector().currentIndex());
		assertEquals(3, (int) (Integer) get(get(view(), "map"), "timelineIndex"));

		// the history map: intro and year texts from timeline.xml, lights and circles of that year
		assertEquals("History", get(get(view(), "map"), "dataState").toString());
		assertEquals(10, ((List<?>) get(get(view(), "timelineText"), "cells")).size());
		host.frames(30);
		// After 30 frames each light's value equals its val3 exactly, and each circle's is within
		// 1.
		for (UWDataLight light : UWData.lights()) assertEquals(light.val3, light.currentVal);
		for (UWDataRegionLight circle : UWData.regionLights()) assertEquals(circle.val3, circle.currentVal, 1f);

		// the timeline selector's second option shows the centre of gravity
		Object tabs = get(view(), "timelineSelector");
		List<?> btns = get(tabs, "btns");
		CGRect frame = get(btns.get(1), "frame");
		// The second tab is tapped in a strip 20 dp high that starts 30 dp above its frame.
		tapIn(tabs, CGRect.Make(frame.left, frame.top - host.dp(30), frame.width(), host.dp(20)));
		assertEquals("Center", get(get(view(), "map"), "dataState").toString());
	}

	@Test
	public void phoneCentreTapShowsItsText() {
		start("phone");
		explore();
		tapMenuCell(2);
		host.frames(60);
		// On the phone, menu index 2 is the centre section; the strip at the bottom opens the year
		// picker.
		host.tap(host.width() / 2f, host.height() - host.dp(25));
		host.frames(15);
		CGPoint p = year(5);
		host.tap(p.x, p.y);
		Object map = get(view(), "map");
		// The fourth centre becomes touchActive only after a while, so the test waits for it
		// before tapping.
		assertTrue(host.waitFor(() -> UWData.centers().get(3).touchActive, 900));
		host.frames(20);
		CGPoint at = UWData.centers().get(3).locations.get(0);
		float zoom = get(map, "zoomScale");
		CGPoint offset = get(map, "contentOffset");
		// Its first location is turned into a screen point by zoom and offset alone; tapping it
		// opens its text at timeline index 3.
		host.tap(at.x * zoom - offset.x, at.y * zoom - offset.y);
		assertEquals(true, get(view(), "inTimelineText"));
		assertEquals(3, (int) (Integer) get(get(view(), "timelineText"), "timelineIndex"));
	}

	@Test
	public void phonePickerOpensPicksClosesAndTogglesCircles() {
		start("phone");
		tapMenuCell(1);
		assertTrue(events().contains("section:timeline"));
		host.frames(60);

		// the strip at the bottom opens the picker
		host.tap(host.width() / 2f, host.height() - host.dp(25));
		host.frames(15);
		assertEquals(true, get(selector(), "selectMode"));

		CGPoint p = year(5);
		host.tap(p.x, p.y);
		host.frames(15);
		assertEquals(5, selector().currentIndex());
		assertEquals(5, (int) (Integer) get(get(view(), "map"), "timelineIndex"));
		// Picking a year also closes the picker.
		assertEquals(false, get(selector(), "selectMode"));

		int before = get(get(view(), "map"), "historyCircles");
		CGRect toggle = call(selector(), "toggleRect");
		host.tap(toggle.centerX(), toggle.centerY());
		// Only a change in the map's historyCircles value is checked, not its new value.
		assertTrue(before != (Integer) get(get(view(), "map"), "historyCircles"));
	}
}
