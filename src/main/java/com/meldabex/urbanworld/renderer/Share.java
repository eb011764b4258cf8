/*
 * Draws a single share icon, placed from the surface's right and far edges, that fades and slides
 * in or out over SHARE_HIDE_DURATION frames and reports a tap on it to a ShareListener. start must
 * run first, because it loads the texture and computes sharePoint and the padding that update and
 * the touch handlers read. update steps the fade counter and draws the icon each frame. The touch
 * methods set shareDown, which both dims the icon while it is pressed and decides on release
 * whether shareSelected fires.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.opengl.GLES11;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class Share extends GLRenderer {

	private static final float			SHARE_BUTTON_DELAY			= 3f;
	private static final float			SHARE_BUTTON_DURATION		= 3f * 30f / 15f;
	private static final float			SHARE_HIDE_DURATION			= 10f;
	private float						opacity;

	private Texture2D					shareTex;

	private CGPoint						sharePoint;

	private boolean						shareDown;

	/**
	 * hideCount runs from 0 (fully shown) to SHARE_HIDE_DURATION (fully hidden); update moves it
	 * one step per call toward the state that hidden asks for.
	 */
	private float						hideCount, hideOffset;
	private boolean						hidden;

	private float btnGap, btnPadding;

	private ShareListener shareListener = null;
	public void setShareListener(ShareListener shareListener)
	{
		this.shareListener = shareListener;
	}
	public interface ShareListener
	{
		public void shareSelected();
		public void shareByMailSelected();
		public void shareByFBSelected();
		public void shareByTwitterSelected();
	}

	public Share(float width, float height, int dpi, Context context) {
		super(width, height, dpi, context);
	}

	@Override
	public void start(GL10 gl) {
		shareTex = new Texture2D();
		shareTex.loadResource(context, "share_icon", gl);

		// hide options
		hideCount = SHARE_HIDE_DURATION;
		hidden = true;

		// The gap is 36 DPI units on pads and 20 on other devices, and the touch padding is 10 DPI
		// units on both.
		btnGap = DPIUtil.floatForDPI(36, surfaceDpi);
		btnPadding = DPIUtil.floatForDPI(10, surfaceDpi);

		if (!DPIUtil.isPad()) {
			btnGap = DPIUtil.floatForDPI(20, surfaceDpi);
		}

		// With a 1024-wide surface, a gap of 36 and a 64-wide texture, x = 1024 - 36 - 32 = 956.
		sharePoint = CGPoint.Make(surfaceWidth - btnGap - shareTex.width / 2f, surfaceHeight - btnGap - shareTex.height / 2f);
	}

	public void hide() {
		hidden = true;
	}

	public void show() {
		hidden = false;
	}

	/**
	 * True only while the current touch began or moved inside the padded button rect; it is reset
	 * on each new touch and on release.
	 */
	private boolean	touchConsumed;

	public boolean consumedTouch() {
		return touchConsumed;
	}

	@Override
	public void update(GL10 gl) {
		super.update(gl);

		// Stepping one unit per frame means show() called mid-fade reverses from the current count
		// instead of jumping.
		if (hidden && hideCount < SHARE_HIDE_DURATION) hideCount++;
		else if (!hidden && hideCount > 0) hideCount--;

		// Once fully hidden, nothing is drawn at all.
		if (hideCount >= SHARE_HIDE_DURATION) return;

		hideOffset = 0;
		opacity = 1;

		if (hideCount > 0 && hideCount < SHARE_HIDE_DURATION) {

			// Penner's cubic ease-out: at hideCount 5 of 10, (5/10 - 1)^3 + 1 = 0.875, so opacity
			// = 1 - 0.875 = 0.125 and hideOffset = -8.75.
			opacity = Cubic.easeOut(hideCount, 1, -1, SHARE_HIDE_DURATION);
			hideOffset = Cubic.easeOut(hideCount, 0, -10f, SHARE_HIDE_DURATION);

		} else if (hideCount == SHARE_HIDE_DURATION) {

			opacity = 0f;
			hideOffset = 10f;
		}

		pushMatrix(true);
		GLES11.glTranslatef(currentPoint.x, -currentPoint.y, 0);
		GLES11.glColor4f(1, 1, 1, 1);

		enableTextures(true);

		{
			pushMatrix(true);
			GLES11.glTranslatef(0f, hideOffset, 0f);
			// The pressed state overrides the fade opacity for this draw.
			if (shareDown) {
				opacity = 0.75f;
			}
			if (opacity < 1f) {
				// All four channels are scaled, so the texture fades as premultiplied colour.
				GLES11.glColor4f(opacity, opacity, opacity, opacity);
			}
			shareTex.drawAtPoint(sharePoint, gl);
			GLES11.glColor4f(1f, 1f, 1f, 1f);
			pushMatrix(false);
		}

		pushMatrix(false);
		GLES11.glColor4f(1f, 1f, 1f, 1f);

	}

	@Override
	public void handleTouchBegan(CGPoint point) {

		touchConsumed = false;

		if (!hidden) {
			// touches in the padded share button area
			CGRect aRect = CGRect.Make(sharePoint.x - btnPadding, sharePoint.y - btnPadding, shareTex.width + btnPadding * 2, shareTex.height + btnPadding * 2);

			// The rect reaches btnPadding beyond the texture on every side; a 64-wide texture with
			// padding 10 gives an 84-wide rect starting 10 left of sharePoint.
			if (CGRect.ContainsPoint(aRect, point)) {
				shareDown = true;
				touchConsumed = true;
			} else {
				shareDown = false;
			}
		}

	}

	@Override
	public void handleTouchMoved(CGPoint point) {
		// Reusing the began test means dragging off the button clears shareDown, so releasing
		// outside it does not fire.
		handleTouchBegan(point);
	}

	@Override
	public void handleTouchEnded() {
		if (!hidden) {
			if (shareDown) {
				// shareListener must be set before a touch ends on the button.
				shareListener.shareSelected();
			}
			shareDown = false;
			touchConsumed = false;
		}
	}
}
