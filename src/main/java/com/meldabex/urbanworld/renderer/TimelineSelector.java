/*
 * Draws a row of exclusive text options with an underline each, fading and sliding them in or out
 * like the share button, and reports a newly chosen option to a TimelineSelectorListener. start
 * builds each button's white and dimmed title textures and its frame through layoutButtons. Touch
 * handlers track downIndex, the option under the finger, and on release move selectedIndex to it.
 * update draws the selected or pressed option bright and the rest dimmed, and runs only on pads.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES11;

import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class TimelineSelector extends GLRenderer {

	@SuppressWarnings("unused")
	private static final String		TAG								= "UrbanWorld->TimelineSelector";

	private static final float		TIMELINE_HIDE_DURATION			= 10f;
	private float					opacity;

	private float					hideCount, hideOffset;
	private boolean					hidden;

	private CGSize					size;
	private ArrayList<TimelineSelectorButton>	 btns;

	/**
	 * downIndex is -1 when no option is pressed; selectedIndex starts at 0.
	 */
	private int						downIndex, selectedIndex;

	private static final float		TIME_SELECTOR_BUTTON_WIDTH		= 365;
	private static final float		TIME_SELECTOR_SPACING_WIDTH		= 4;
	private float					btnPadding;

	private float					btnWidth;

	private TimelineSelectorListener timelineSelectorListener = null;
	public void setTimelineSelectorListener(TimelineSelectorListener timelineSelectorListener)
	{
		this.timelineSelectorListener = timelineSelectorListener;
	}
	public interface TimelineSelectorListener
	{
		public void timelineGDPSelected();
		public void timelineCenterSelected();
	}

	public TimelineSelector(float width, float height, int dpi, Context context) {
		super(width, height, dpi, context);
	}

	@Override
	public void start(GL10 gl) {
		opacity = 1;

		hidden = true;
		hideCount = TIMELINE_HIDE_DURATION;


		ArrayList<String> titles = new ArrayList<String>();

		titles.add("GDP through time");
		titles.add("Economic center of gravity");

		btnPadding = DPIUtil.floatForDPI(TIME_SELECTOR_SPACING_WIDTH, surfaceDpi);

		btnWidth = DPIUtil.floatForDPI(TIME_SELECTOR_BUTTON_WIDTH, surfaceDpi);

		layoutButtons(titles, gl);

	}

	/**
	 * Valid only after start has run layoutButtons.
	 */
	public float selectorWidth() {
		return size.width;
	}

	public void hide() {
		hidden = true;
	}

	public void show() {
		hidden = false;
	}

	/**
	 * Resets the choice to the first option without notifying the listener.
	 */
	public void reset() {
		selectedIndex = 0;
	}

	@Override
	public void update(GL10 gl) {

		if (!DPIUtil.isPad())
			return;

		super.update(gl);

		if (hidden && hideCount < TIMELINE_HIDE_DURATION) hideCount++;
		else if (!hidden && hideCount > 0) hideCount--;

		if (hideCount >= TIMELINE_HIDE_DURATION) return;

		hideOffset = 0;
		opacity = 1;

		if (hideCount > 0 && hideCount < TIMELINE_HIDE_DURATION) {

			opacity = Cubic.easeOut(hideCount, 1, -1, TIMELINE_HIDE_DURATION);
			// The slide offset is 10 DPI units, scaled to the screen, and it is applied negated by
			// the translate below.
			hideOffset = Cubic.easeOut(hideCount, 0, -DPIUtil.floatForDPI(10, surfaceDpi), TIMELINE_HIDE_DURATION);

		} else if (hideCount == TIMELINE_HIDE_DURATION) {

			opacity = 0f;
			hideOffset = -DPIUtil.floatForDPI(10, surfaceDpi);
		}

		pushMatrix(true);
		GLES11.glTranslatef(currentPoint.x, -currentPoint.y, 0);

		enableTextures(false);
		GLES11.glColor4f(1, 1, 1, 1);

		// This push and the pop after the text loop test the same opacity value, which nothing
		// changes in between, so they stay paired.
		if (opacity > 0f) {

			pushMatrix(true);
			GLES11.glTranslatef(0f, -hideOffset, 0f);
		}

		for (int i = 0; i < btns.size(); i++) {
			TimelineSelectorButton bi = btns.get(i);
			// Underlines of the selected or pressed option use full fade opacity; the others use
			// 40% of it.
			if (i == selectedIndex || i == downIndex) GLES11.glColor4f(1, 1, 1, opacity);
			else GLES11.glColor4f(1, 1, 1, 0.4f * opacity);
			// The line at the bottom of timeline options
			drawLine(CGPoint.Make(bi.frame.origin.x, 0), CGPoint.Make(bi.frame.origin.x + bi.frame.size.width, 0), 1);
		}

		// timeline option text
		enableTextures(true);
		GLES11.glColor4f(opacity, opacity, opacity, opacity);
		for (int i = 0; i < btns.size(); i++) {
			TimelineSelectorButton bi = btns.get(i);

			if (i == selectedIndex || i == downIndex) {

				GLES11.glColor4f(opacity, opacity, opacity, opacity);
				// Centres the text in the button width: with btnWidth 365 and a 200-wide texture,
				// round(82.5) = 83.
				float xOff = Math.round((btnWidth - bi.titleTex.width) / 2f);
				// Text sits 16 DPI units above the frame's y, which is also where the underline of
				// that button falls after layout.
				bi.titleTex.drawAtPoint(CGPoint.Make(bi.frame.origin.x + xOff, bi.frame.origin.y - DPIUtil.floatForDPI(16, surfaceDpi)), gl);

			} else {

				GLES11.glColor4f(opacity, opacity, opacity, opacity);
				float xOff = Math.round((btnWidth - bi.dimmedTex.width) / 2f);
				bi.dimmedTex.drawAtPoint(CGPoint.Make(bi.frame.origin.x + xOff, bi.frame.origin.y - DPIUtil.floatForDPI(16, surfaceDpi)), gl);
			}
		}

		if (opacity > 0f) pushMatrix(false);
		pushMatrix(false);
		GLES11.glColor4f(1f, 1f, 1f, 1f);
	}

	@Override
	public void handleTouchBegan(CGPoint point) {
		if (!hidden) {
			// Converts the touch into the selector's local coordinates by removing currentPoint.
			CGPoint pt = CGPoint.Make(point.x - currentPoint.x, point.y - currentPoint.y);

			downIndex = -1;

			for (int i = 0; i < btns.size(); i++) {
				// The already selected option is never hit-tested, so pressing it leaves downIndex
				// at -1.
				if (i != selectedIndex) {
					TimelineSelectorButton bi = btns.get(i);
					// The hit area runs 40 DPI units above the frame's y and 10 below it, across
					// the full button width.
					CGRect btnRect = CGRect.Make(bi.frame.origin.x, bi.frame.origin.y - DPIUtil.floatForDPI(40, surfaceDpi), btnWidth, DPIUtil.floatForDPI(50, surfaceDpi));

					if (CGRect.ContainsPoint(btnRect, pt)) {
						downIndex = i;
					}
				}
			}
		}
	}

	@Override
	public void handleTouchMoved(CGPoint point) {
		if (!hidden) {
			CGPoint pt = CGPoint.Make(point.x - currentPoint.x, point.y - currentPoint.y);

			downIndex = -1;

			// Same hit test as on touch-down, so sliding off an option clears downIndex and
			// releasing there selects nothing.
			for (int i = 0; i < btns.size(); i++) {
				if (i != selectedIndex) {
					TimelineSelectorButton bi = btns.get(i);
					CGRect btnRect = CGRect.Make(bi.frame.origin.x, bi.frame.origin.y - DPIUtil.floatForDPI(40, surfaceDpi), btnWidth, DPIUtil.floatForDPI(50, surfaceDpi));

					if (CGRect.ContainsPoint(btnRect, pt)) {
						downIndex = i;
					}
				}
			}

		}
	}

	@Override
	public void handleTouchEnded() {
		if (!hidden) {

			int newIndex = selectedIndex;
			for (int i = 0; i < btns.size(); i++) {
				// Only a press on an option other than the current one can change the selection.
				if (i != selectedIndex && downIndex == i) {
					newIndex = i;
				}
			}
			
			if (newIndex != selectedIndex) { // something exclusive has been
												// hit

				selectedIndex = newIndex;
				// Index 0 maps to the GDP callback and index 1 to the centre callback; the
				// listener must be set before a new option is released on.
				if (selectedIndex == 0)
						timelineSelectorListener.timelineGDPSelected();
				else if (selectedIndex == 1)
						timelineSelectorListener.timelineCenterSelected();

				// The click sound plays only when the selection actually changes.
				UWSound.playSound(UWSound.CLICK);
			}

			downIndex = -1;

		}
	}

	private void layoutButtons(ArrayList<String> titles, GL10 gl) {

		btns = new ArrayList<TimelineSelectorButton>();
		
		float nextX = 0;

		for (int i = 0; i < titles.size(); i++) {
			TimelineSelectorButton btn = new TimelineSelectorButton();
			// Each title is rendered twice with the same paint and bounds, once white and once in
			// the dimmed grey, so both textures share one size.
			Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize((int) DPIUtil.floatForDPI(15, surfaceDpi));
			paint.setTypeface(tf);
			paint.setColor(Color.argb(255, 255, 255, 255));

			Rect bounds = new Rect();

			paint.getTextBounds(titles.get(i), 0, titles.get(i).length(), bounds);

			// The bitmap is sized to the text's bounding box only, and drawing at minus the
			// bounds' left and top puts that box at the bitmap origin.
			Bitmap bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bmp);
			canvas.drawText(titles.get(i), -bounds.left, -bounds.top, paint);

			btn.titleTex = new Texture2D();
			btn.titleTex.loadBitmap(bmp, titles.get(i), gl);

			// Each bitmap is recycled as soon as it has been handed to loadBitmap.
			bmp.recycle();

			// set the color to the "off" state
			paint.setColor(Color.argb(255, 106, 124, 136));// 0x6a7c88);

			bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bmp);
			canvas.drawText(titles.get(i), -bounds.left, -bounds.top, paint);
			btn.dimmedTex = new Texture2D();
			btn.dimmedTex.loadBitmap(bmp, titles.get(i), gl);

			bmp.recycle();

			selectedIndex = 0;
			// The frame is one unit tall; its y marks the text baseline area used by drawing and
			// hit tests.
			btn.frame = CGRect.Make(nextX, DPIUtil.floatForDPI(32, surfaceDpi), btnWidth, 1);
			btns.add(btn);

			nextX += btnWidth + btnPadding;
		}

		// Width removes the trailing gap: two buttons at unit scale give 365 + 4 + 365 = 734.
		size = CGSize.Make(nextX - btnPadding, DPIUtil.floatForDPI(32, surfaceDpi));
	}
}
