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
}
