/*
 * Lays out total markers spaced gap apart and draws them with two textures, one reserved for
 * currentIndex. setValues fixes the layout, start loads the textures on the GL thread, and update
 * draws the row each frame.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;

import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a centered row of step markers, highlighting the current step.
 */
public class MultiStep extends GLRenderer {
	private Texture2D stepTex;
	private Texture2D selectedTex;
	private float gap;
	private float size;
	private int currentIndex;
	private int total;
	private float startX;

	public MultiStep(float w, float h, int dpi, Context ctx) {
		super(w, h, dpi, ctx);

	}

	/**
	 * Example: 5 steps with gap 12 and size 6 span 4*12 + 6 = 54, so in a width of 200 the row
	 * starts at round(73) = 73. The highlight returns to the first step.
	 */
	public void setValues(int count, float w) {
		total = count;
		currentIndex = 0;
		gap = DPIUtil.floatForDPI(12.0f, surfaceDpi);
		size = DPIUtil.floatForDPI(6.0f, surfaceDpi);
		float width = (count - 1) * gap + size;
		startX = (w - width) / 2.0f;
		startX = Math.round(startX);
	}

	public void setIndex(int index) {
		currentIndex = index;
	}

	@Override
	public void start(GL10 gl) {
		stepTex = new Texture2D();
		stepTex.loadResource(context, "step", gl);
		selectedTex = new Texture2D();
		selectedTex.loadResource(context, "step_selected", gl);
	}

	@Override
	public void update(GL10 gl) {
		// Markers run from startX at y 0; an index outside 0..total-1 leaves every marker
		// unhighlighted.
		for (int i = 0; i < total; i++) {
			final CGRect rect = CGRect.Make(startX + i * gap, 0.0f, size, size);
			if (i == currentIndex) {
				selectedTex.drawInRect(rect, gl);
			} else {
				stepTex.drawInRect(rect, gl);
			}
		}
	}
}
