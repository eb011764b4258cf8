/*
 * Checks on tablet and phone that pausing the activity stops the renderer asking for frames and
 * resuming starts it again. It also checks that a second surface creation registers no extra
 * local-broadcast receivers and that destroying the activity releases one receiver per action. A
 * lost texture context must finish the activity and start it again, and analytics must log a start
 * and a stop.
 */
package com.meldabex.urbanworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.meldabex.urbanworld.renderer.MyRenderer;

import org.junit.Test;

public class LifecycleTest extends AppTest {

	/**
	 * True when the renderer's update listener says a frame must be drawn; pause and resume are
	 * judged only by this answer.
	 */
	private boolean renders() {
		MyRenderer.UpdateListener listener = get(get(view(), "myRenderer"), "updateListener");
		return listener.requiresRender(host.glStandIn.gl);
	}

	private void pausesAndResumes(String device) {
		start(device);
		assertTrue(renders());
		host.controller.pause();
		assertFalse(renders());
		host.controller.resume();
		assertTrue(renders());
	}

	@Test
	public void pauseStopsRenderingAndResumeStartsItOnTablet() {
		pausesAndResumes("tablet");
	}

	@Test
	public void pauseStopsRenderingAndResumeStartsItOnPhone() {
		pausesAndResumes("phone");
	}

	/** Receivers registered for an action on the local broadcast bus. */
	private int receivers(String action) {
		java.util.HashMap<String, java.util.List<?>> actions = get(LocalBroadcastManager.getInstance(host.activity), "mActions");
		// An action with no entry counts as zero receivers rather than failing on a missing list.
		return actions.containsKey(action) ? actions.get(action).size() : 0;
	}

	private void releasesReceivers(String device) {
		start(device);
		// Counts are taken after start, so the checks compare against what the running activity
		// registered rather than against fixed numbers.
		int filter = receivers("UWDataFilterChangeNotification");
		int lost = receivers("Texture2DLostContext");
		MyRenderer renderer = get(view(), "myRenderer");
		// A second onSurfaceCreated acts as a recreated surface; the filter count must not change,
		// so no second receiver may be registered.
		renderer.onSurfaceCreated(host.glStandIn.gl, null);
		assertEquals(filter, receivers("UWDataFilterChangeNotification"));
		host.controller.pause().stop().destroy();
		// Each count falls by exactly one, so destroy must unregister each receiver once.
		assertEquals(filter - 1, receivers("UWDataFilterChangeNotification"));
		assertEquals(lost - 1, receivers("Texture2DLostContext"));
		host = null;
	}

	@Test
	public void aNewSurfaceAddsNoReceiversAndDestroyRemovesThemOnTablet() {
		releasesReceivers("tablet");
	}

	@Test
	public void aNewSurfaceAddsNoReceiversAndDestroyRemovesThemOnPhone() {
		releasesReceivers("phone");
	}

	@Test
	public void aLostContextRelaunchesTheActivity() {
		start("tablet");
		LocalBroadcastManager.getInstance(host.activity).sendBroadcast(new Intent("Texture2DLostContext"));
		// One frame lets the broadcast be handled before the test checks that the activity is
		// finishing and that the last intent targets UrbanWorld.
		host.frame();
		assertTrue(host.activity.isFinishing());
		Intent next = host.intents.get(host.intents.size() - 1);
		assertEquals(UrbanWorld.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void analyticsStartsAndStopsWithTheActivity() {
		start("phone");
		host.controller.pause().stop();
		host = null;
		// Both log lines are looked for after pause and stop, so both must have been written by
		// then.
		assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("start UrbanWorld")));
		assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("stop UrbanWorld")));
	}
}
