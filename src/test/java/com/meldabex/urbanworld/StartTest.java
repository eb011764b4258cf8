/*
 * Checks that the app starts fully loaded on tablet and phone with the surface view class for that
 * device, the menu open with its sound, and the Population 2010 filter logged. It also checks that
 * drags are ignored while the view is locked.
 */
package com.meldabex.urbanworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldabex.urbanworld.model.UWData;

import org.junit.Test;

public class StartTest extends AppTest {

	private void startsAndOpensTheMenu(String device) {
		start(device);
		assertEquals(1f, UWData.loadProgress(), 0f);
		assertTrue(events().contains("filter:Population:2010"));
		assertTrue((Boolean) get(get(view(), "menu"), "menuOpen"));
		assertTrue(host.sounds.contains("metric_click_alt"));
		// The lock must be off once start returns, or later taps and drags in other tests would be
		// ignored.
		assertEquals(false, get(view(), "locked"));
	}

	@Test
	public void tablet() {
		startsAndOpensTheMenu("tablet");
		assertTrue(view() instanceof com.meldabex.urbanworld.view.MyGLSurfaceView);
	}

	@Test
	public void phone() {
		startsAndOpensTheMenu("phone");
		assertTrue(view() instanceof com.meldabex.urbanworld.view.MyPhoneGLSurfaceView);
	}

	/** While the view is locked (loading, animations), a drag does not reach the globe. */
	@Test
	public void aDragDuringTheLockIsIgnored() {
		start("tablet");
		explore();
		set(view(), "locked", true);
		host.drag(500, 300, 700, 500, 10);
		com.nornenia.gles.CATransform3D m = get(get(view(), "globe"), "currentCalculatedMatrix");
		// With the lock on, the globe's m21 stays exactly 0 after a drag; with it off, the same
		// drag must make it non-zero.
		assertEquals(0f, m.m21, 0f);
		set(view(), "locked", false);
		host.drag(500, 300, 700, 500, 10);
		m = get(get(view(), "globe"), "currentCalculatedMatrix");
		assertTrue(m.m21 != 0f);
	}
}
