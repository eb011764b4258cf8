/*
 * Drives the globe and map through taps, drags and pinches on both a tablet and a phone, reading
 * the view's fields by reflection. Covers turning back to north-up when idle, switching between
 * globe and map by pinch, by the slider icons and by the phone toggle, and opening a continent by
 * tapping the colour that GL reads back.
 */
package com.meldabex.urbanworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldabex.urbanworld.model.UWData;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.CATransform3D;

import org.junit.Test;

public class GlobeMapTest extends AppTest {

	private float roll() {
		CATransform3D m = get(get(view(), "globe"), "currentCalculatedMatrix");
		// The test reads the magnitude of m21 in the globe's matrix as how far it is turned from
		// north-up; a value near zero counts as north-up.
		return Math.abs(m.m21);
	}

	@Test
	public void dragTurnsTheGlobeAndIdleTurnsItNorthAgainOnTablet() {
		dragTurnsTheGlobeAndIdleTurnsItNorthAgain("tablet");
		// a tap beside the globe stops its turn north; the next idle turn gets there
		host.drag(host.width() * 0.39f, host.height() * 0.375f, host.width() * 0.55f, host.height() * 0.625f, 10);
		// Waits until the globe is animating its turn north before tapping at 90 % of the width,
		// beside the globe.
		assertTrue(host.waitFor(() -> (Boolean) get(get(view(), "globe"), "animate"), 500));
		host.tap(host.width() * 0.9f, host.height() * 0.5f);
		host.frames(480);
		assertTrue(roll() < 0.001f);
	}

	@Test
	public void dragTurnsTheGlobeAndIdleTurnsItNorthAgainOnPhone() {
		dragTurnsTheGlobeAndIdleTurnsItNorthAgain("phone");
	}

	private void dragTurnsTheGlobeAndIdleTurnsItNorthAgain(String device) {
		start(device);
		explore();
		// A diagonal drag across the globe in 10 steps; five frames later the globe must be
		// turned, and after 480 idle frames it must be north-up again.
		host.drag(host.width() * 0.39f, host.height() * 0.375f, host.width() * 0.55f, host.height() * 0.625f, 10);
		host.frames(5);
		assertTrue(roll() > 0.05f);
		host.frames(480);
		assertTrue(roll() < 0.001f);
	}

	private void pinchToTheMapAndBack(String device) {
		start(device);
		explore();
		float x = host.width() / 2f, y = host.height() / 2f;
		// Pinches out by 3× at the centre, at most 20 times, until the map replaces the globe; the
		// zoom must then be at least 0.25, and pinching by 0.5 goes back to the globe.
		for (int i = 0; i < 20 && shown() == get(view(), "globe"); i++) host.pinch(x, y, 3f);
		assertSame(get(view(), "map"), shown());
		assertTrue(UWData.zoomLevel() >= 0.25f);
		for (int i = 0; i < 20 && shown() == get(view(), "map"); i++) host.pinch(x, y, 0.5f);
		assertSame(get(view(), "globe"), shown());
	}

	@Test
	public void pinchPastAQuarterSwitchesToTheMapOnTablet() {
		pinchToTheMapAndBack("tablet");
	}

	@Test
	public void pinchPastAQuarterSwitchesToTheMapOnPhone() {
		pinchToTheMapAndBack("phone");
	}

	@Test
	public void sliderArrowZoomsAndItsIconsSwitchGlobeAndMap() {
		start("tablet");
		explore();
		Object slider = get(view(), "zoomSlider");
		float before = UWData.zoomLevel();
		// Tapping the slider's bottom arrow must raise the zoom and play the click sound; its map
		// and globe icons then switch what is shown.
		tapIn(slider, get(slider, "bottomArrowRect"));
		host.frames(20);
		assertTrue(UWData.zoomLevel() > before);
		assertTrue(host.sounds.contains("metric_click_alt"));

		tapIn(slider, get(slider, "mapRect"));
		host.frames(40);
		assertSame(get(view(), "map"), shown());
		tapIn(slider, get(slider, "globeRect"));
		host.frames(40);
		assertSame(get(view(), "globe"), shown());
	}

	@Test
	public void phoneToggleSwitchesGlobeAndMap() {
		start("phone");
		explore();
		// The phone toggle sits 20 dp in from the bottom-left corner; two taps go to the map and
		// back to the globe.
		host.tap(host.dp(20), host.height() - host.dp(20));
		host.frames(40);
		assertSame(get(view(), "map"), shown());
		host.tap(host.dp(20), host.height() - host.dp(20));
		host.frames(40);
		assertSame(get(view(), "globe"), shown());
	}

	/** GL reads back Europe's colour under the finger, as its marker would draw it. */
	private void tapContinent(String device) {
		start(device);
		explore();
		host.frames(60);
		// The read-back pixel is set just for the tap, then switched to another value so that
		// later read-backs do not hit the marker again.
		host.glStandIn.pixel = 0xff0000ff;
		host.tap(host.width() / 2f, host.height() / 2f);
		host.glStandIn.pixel = 0xff05213a;
		host.frames(120);
		// A hit plays the city_light sound and logs a "continent:" event.
		assertTrue(host.sounds.contains("city_light"));
		assertTrue(events().toString(), events().stream().anyMatch(e -> e.startsWith("continent:")));
	}

	@Test
	public void tappingAContinentOnTheGlobeOpensItOnTablet() {
		tapContinent("tablet");
	}

	@Test
	public void tappingAContinentOnTheGlobeOpensItOnPhone() {
		tapContinent("phone");
	}
}
