/*
 * Checks DPIUtil's density arithmetic and its pad test, using Robolectric qualifiers to set the
 * screen of a fresh Activity, plus CATransform3D's copying of its sixteen values.
 */
package com.nornenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nornenia.gles.CATransform3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DPIUtilTest {

	private boolean padAt(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DPIUtil.calculateScreen(activity);
		return DPIUtil.isPad();
	}

	@Test
	public void sizesScaleFrom160DpiUnrounded() {
		// The size is multiplied by dpi over 160 and compared with zero tolerance: 10 at 320 dpi
		// is 20.
		assertEquals(20f, DPIUtil.floatForDPI(10, 320), 0f);
		assertEquals(1.5f, DPIUtil.floatForDPI(1, 240), 0f);
	}

	/** The smaller side decides, in dp, whatever the orientation and density. */
	@Test
	public void aPadHasASmallestWidthOf600dp() {
		assertTrue(padAt("w1280dp-h800dp-land-mdpi"));
		// Exactly 600dp on the smaller side counts; 599 does not, and 640 by 360 fails on its 360.
		assertTrue(padAt("w600dp-h960dp-port-xhdpi"));
		assertFalse(padAt("w599dp-h960dp-port-mdpi"));
		assertFalse(padAt("w640dp-h360dp-land-xxhdpi"));
	}

	/** Globe rotates copies from matrix() and writes them back with update(). */
	@Test
	public void transformHandsOutCopiesAndTakesValuesIn() {
		CATransform3D t = CATransform3D.Identity();
		float[] copy = t.matrix();
		copy[1] = 5;
		assertEquals(0f, t.m12, 0f);
		assertFalse(t == CATransform3D.Identity());

		float[] values = new float[16];
		for (int i = 0; i < 16; i++) values[i] = i;
		t.update(values);
		values[4] = 99;
		assertEquals(1f, t.m12, 0f);
		// Index i maps to m(row)(col) with i = (row-1)*4 + (col-1), so m21 reads 4 and m32 reads
		// 9; the later write of 99 does not reach it.
		assertEquals(4f, t.m21, 0f);
		assertEquals(9f, t.m32, 0f);
		assertEquals(15f, t.buffer().get(15), 0f);
	}
}
