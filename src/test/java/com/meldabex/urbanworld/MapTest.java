/*
 * Drives the map view with taps, drags and pinches on tablet and phone. It covers panning with a
 * glide after release, continent, country and city panels, favouriting a country, switching
 * between a city and its parent, and compare mode with a year for the second place. Helpers turn a
 * place's map centre into a screen point from the map's zoom, offset and position, so taps land on
 * markers the map currently shows. Each test first calls openMap; the later helpers read the map
 * and panel from the view it leaves shown.
 */
package com.meldabex.urbanworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataCity;
import com.meldabex.urbanworld.model.UWDataCountry;
import com.meldabex.urbanworld.model.UWDataProvider;
import com.meldabex.urbanworld.model.UWDataRegion;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MapTest extends AppTest {

	private Object map() {
		return get(view(), "map");
	}

	/** Shows the map from the start: the tablet's slider icon, the phone's toggle. */
	private void openMap(String device) {
		start(device);
		explore();
		// The tablet opens the map through the zoom slider's map rect; any other device taps 20 dp
		// in from the bottom-left corner.
		if ("tablet".equals(device)) {
			Object slider = get(view(), "zoomSlider");
			tapIn(slider, get(slider, "mapRect"));
		} else {
			host.tap(host.dp(20), host.height() - host.dp(20));
		}
		// Sixty frames let the opening finish before the map is asserted as the shown screen.
		host.frames(60);
		assertSame(map(), shown());
	}

	private CGPoint onScreen(UWDataProvider place) {
		float zoom = get(map(), "zoomScale");
		CGPoint offset = get(map(), "contentOffset");
		CGPoint at = get(map(), "currentPoint");
		float search = get(map(), "searchOffset");
		// x is centre times zoom, minus offset, plus the map's x and the search offset; y uses
		// only zoom and offset. E.g. centre (100, 50), zoom 2, offset (30, 20), at.x 0 and search
		// 0 give (170, 80).
		return CGPoint.Make(place.center.x * zoom - offset.x + at.x + search, place.center.y * zoom - offset.y);
	}

	/** Taps the first place of a kind that the map shows as a marker. */
	private UWDataProvider tapMarker(List<? extends UWDataProvider> places) {
		for (UWDataProvider place : places) {
			// Only touchActive places count; the first whose point lies more than 60 dp inside
			// every edge is tapped, so the tap falls well within the screen.
			if (place.touchActive) {
				CGPoint p = onScreen(place);
				if (p.x > host.dp(60) && p.x < host.width() - host.dp(60) && p.y > host.dp(60) && p.y < host.height() - host.dp(60)) {
					host.tap(p.x, p.y);
					// 120 frames let the panel open before the caller inspects it.
					host.frames(120);
					return place;
				}
			}
		}
		// When no place qualifies, the error lists each place's name, active flag and screen
		// point, plus the label flag and zoom, so a failing run shows why.
		StringBuilder sb = new StringBuilder();
		for (UWDataProvider place : places) sb.append(place.name + " " + place.touchActive + " " + onScreen(place).log() + "; ");
		throw new AssertionError("no marker shown " + sb + " labels=" + get(map(), "showLabels") + " zoom=" + get(map(), "zoomScale"));
	}

	private Object panel() {
		return get(view(), "dataVis");
	}

	private void closePanel() {
		CGPoint at = get(panel(), "currentPoint");
		float line = get(panel(), "mainLineHeight");
		// The close tap lands 18 dp left of the panel's point and one line height above it, moved
		// 10 dp back down.
		host.tap(at.x - host.dp(18), at.y - line + host.dp(10));
		host.frames(60);
	}

	@Test
	public void dragPansTheMapAndItGlidesOnTablet() {
		dragPansTheMapAndItGlides("tablet");
	}

	@Test
	public void dragPansTheMapAndItGlidesOnPhone() {
		dragPansTheMapAndItGlides("phone");
	}

	private void dragPansTheMapAndItGlides(String device) {
		openMap(device);
		// copy() keeps the values apart from the map's offset object, which the map may change in
		// place.
		CGPoint before = ((CGPoint) get(map(), "contentOffset")).copy();
		host.drag(host.width() * 0.7f, host.height() * 0.5f, host.width() * 0.2f, host.height() * 0.4f, 10);
		CGPoint released = ((CGPoint) get(map(), "contentOffset")).copy();
		// A right-to-left drag in 10 steps must raise offset x by more than 100; ten more frames
		// with no touch must raise it further, which is the glide.
		assertTrue(released.x > before.x + 100);
		host.frames(10);
		assertTrue(((CGPoint) get(map(), "contentOffset")).x > released.x);
	}

	@Test
	public void tabletTapsAContinentACountryAndACityAndUsesTheirPanel() {
		openMap("tablet");
		UWDataProvider region = tapMarker(UWData.regionList());
		assertTrue(region instanceof UWDataRegion);
		assertTrue(events().contains("continent:" + region.name));
		assertSame(region, get(panel(), "currentProvider"));
		assertTrue(host.sounds.contains("city_light"));

		closePanel();
		assertTrue(host.sounds.contains("close2"));
		// Closing clears the provider, so the next tapMarker starts with no panel open.
		assertNull(get(panel(), "currentProvider"));

		UWDataProvider country = tapMarker(UWData.countryList());
		assertTrue(events().contains("country:" + country.name));

		// favourite on, then off again
		SharedPreferences prefs = host.activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		CGRect fave = get(panel(), "faveRect");
		host.tap(fave.centerX(), fave.centerY());
		// The preference key is country_ plus the dpId; its presence is the favourite flag, so the
		// second tap must remove it.
		assertTrue(prefs.contains("country_" + country.dpId));
		host.tap(fave.centerX(), fave.centerY());
		assertFalse(prefs.contains("country_" + country.dpId));

		closePanel();
		// Zooming into the country's first city makes city markers active, so tapMarker can find
		// one in the city list.
		zoomInto(((UWDataCountry) country).cities.get(0));
		host.frames(30);
		UWDataProvider city = tapMarker(UWData.cityList());
		assertTrue(events().contains("city:" + city.name));

		// the parent toggle shows the city's country, and then the city again
		float x = get(panel(), "parentXOffset");
		CGPoint at = get(panel(), "currentPoint");
		// The parent toggle lies parentXOffset to the right of the panel's point; the offset is
		// read again after the switch because the panel then shows the country.
		host.tap(at.x + x + host.dp(10), at.y);
		host.frames(60);
		assertSame(city.parent, get(panel(), "currentProvider"));
		x = get(panel(), "parentXOffset");
		host.tap(at.x + x + host.dp(10), at.y);
		host.frames(5);
		assertSame(city, get(panel(), "currentProvider"));
	}

	/** Pinches open about a place until the map shows city markers. */
	private void zoomInto(UWDataProvider place) {
		// At most 30 pinches of 1.3, stopping as soon as any city is active; the place's screen
		// point is recomputed each time because zooming moves it. If no city ever appears, the
		// loop just ends and tapMarker fails with its report.
		for (int i = 0; i < 30 && !anyActive(UWData.cityList()); i++) {
			CGPoint p = onScreen(place);
			host.pinch(p.x, p.y, 1.3f);
		}
	}

	private boolean anyActive(List<? extends UWDataProvider> places) {
		for (UWDataProvider p : places) if (p.touchActive) return true;
		return false;
	}

	@Test
	public void phoneTapsAContinentACountryAndACity() {
		openMap("phone");
		UWDataProvider region = tapMarker(UWData.regionList());
		assertTrue(events().contains("continent:" + region.name));
		assertSame(region, get(panel(), "currentProvider"));
		closePanel();
		assertTrue(host.sounds.contains("close2"));
		UWDataProvider country = tapMarker(UWData.countryList());
		assertTrue(events().contains("country:" + country.name));
		closePanel();
		zoomInto(((UWDataCountry) country).cities.get(0));
		host.frames(30);
		UWDataProvider city = tapMarker(UWData.cityList());
		assertTrue(events().contains("city:" + city.name));
	}

	@Test
	public void compareOnTablet() {
		compareOpensPicksASecondPlaceChangesItsYearAndCloses("tablet");
	}

	@Test
	public void compareOnPhone() {
		compareOpensPicksASecondPlaceChangesItsYearAndCloses("phone");
	}

	private void compareOpensPicksASecondPlaceChangesItsYearAndCloses(String device) {
		openMap(device);
		UWDataProvider first = tapMarker(UWData.regionList());
		CGRect compare = get(panel(), "compareRect");
		host.tap(compare.centerX(), compare.centerY());
		host.frames(60);
		assertTrue(events().contains("event:compare"));
		// Entering compare must leave a saved file whose path ends in datavis_screen.png.
		assertTrue(host.files.stream().anyMatch(f -> f.endsWith("urbanworld/datavis_screen.png")));
		assertTrue((Boolean) get(view(), "inCompare"));

		UWDataProvider second = null;
		// Keeps the last active region other than the first, so the test needs at least two active
		// regions.
		for (UWDataProvider place : UWData.regionList()) {
			if (place != first && place.touchActive) second = place;
		}
		CGPoint p = onScreen(second);
		host.tap(p.x, p.y);
		host.frames(120);
		assertTrue(events().contains("continent:" + second.name));
		Object other = get(view(), "compareDataVis");
		// After the second pick the first place moves to the compare panel and the main panel
		// shows the second.
		assertSame(first, get(other, "currentProvider"));
		assertSame(second, get(panel(), "currentProvider"));

		Object years = get(view(), "compareSecSelector");
		List<?> btns = get(years, "btns");
		CGRect frame = get(btns.get(1), "frame");
		// The tablet taps year button 1 directly; the phone opens the picker from its title, then
		// taps above the button, one select-rect height up and 20 back down.
		if ("tablet".equals(device)) {
			tapButton(years, 1);
		} else {
			CGRect title = get(years, "titleRect");
			host.tap(title.centerX(), title.centerY());
			host.frames(15);
			host.tap(frame.centerX(), frame.origin.y - ((CGRect) get(years, "selectRect")).size.height + 20);
		}
		host.frames(20);
		assertEquals("2025", UWData.compareSecSubMetric().label);

		Object divider = get(view(), "compare");
		CGPoint button = get(divider, "currentPoint");
		// The divider's close control lies phoneSearchCutSize to the right of its point; closing
		// plays close2 and leaves compare mode.
		host.tap(button.x + (Float) get(divider, "phoneSearchCutSize"), button.y);
		host.frames(120);
		assertTrue(host.sounds.contains("close2"));
		assertFalse((Boolean) get(view(), "inCompare"));
	}
}
