/*
 * Draws the timeline's year choices with GL and turns touches on them into picks. start must run
 * first, since it builds each year's bright and dimmed label textures, its frame and the row size.
 * update then steps a hide counter toward shown or hidden and draws either the pad row or the
 * phone strip with its optional open picker. The touch handlers record what is pressed in
 * downIndex, selectDown or toggleDown, and handleTouchEnded commits it and calls the listeners. On
 * pads only the year listener is ever called; phones also call the phone listener.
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

/**
 * The timeline's eight years. On pads a row of options under TimelineText's cells, the chosen year
 * drawn bright and the others dimmed. On phones a strip at the bottom names the chosen year; a tap
 * on it opens the years in the 100 dp the view slides the frame by, and a pick or a tap outside
 * closes them. The phone strip also carries the circle toggle in History mode.
 */
public class TimelineYearSelector extends GLRenderer {

	@SuppressWarnings("unused")
	private static final String		TAG								= "UrbanWorld->TimelineYearSelector";

	private static final String[]	YEARS							= { "1 CE", "1500", "1820", "1913", "1950", "2000", "2015", "2025" };

	/**
	 * Number of update calls a fade in or out takes; hideCount moves by one per call.
	 */
	private static final float		TIMELINE_HIDE_DURATION			= 10f;
	private static final float		YEAR_BUTTON_WIDTH				= 88;
	private static final float		YEAR_SPACING_WIDTH				= 4;
	/**
	 * In dp; this is both the picker's height and the shift rowPoint adds to turn a screen touch
	 * into row coordinates.
	 */
	private static final float		PHONE_SELECT_HEIGHT				= 100;
	private static final float		PHONE_STRIP_HEIGHT				= 50;

	private float					opacity;
	/**
	 * hideCount runs from 0 (fully shown) to TIMELINE_HIDE_DURATION (fully hidden); hideOffset is
	 * the slide, from 0 down to -10 dp.
	 */
	private float					hideCount, hideOffset;
	/**
	 * The state hideCount moves toward, not what is drawn this frame.
	 */
	private boolean					hidden;

	/**
	 * Width spans the buttons without the trailing padding; height is 32 dp.
	 */
	private CGSize					size;
	private ArrayList<TimelineSelectorButton>	btns;
	/**
	 * Both are YEARS indexes or -1 for none; downIndex is the year under the finger while it is
	 * down.
	 */
	private int						downIndex, selectedIndex;
	/**
	 * 88 dp on pads; on phones the surface width split into eight equal parts.
	 */
	private float					btnWidth;

	// phone: the strip's title for no year, the open picker and the circle toggle
	private Texture2D				promptTex;
	private Texture2D				toggleTex;
	private boolean					showToggle;
	private boolean					selectMode, selectDown, toggleDown;

	/**
	 * handleTouchEnded calls this without a check once a new year is picked, so it has to be set
	 * before touches arrive.
	 */
	private TimelineYearSelectorListener timelineYearSelectorListener = null;
	/**
	 * Used only on phones, where the strip, toggle and picker call it.
	 */
	private TimelineYearSelectorPhoneListener phoneListener = null;

	public void setTimelineYearSelectorListener(TimelineYearSelectorListener listener)
	{
		this.timelineYearSelectorListener = listener;
	}

	public void setTimelineYearSelectorPhoneListener(TimelineYearSelectorPhoneListener listener)
	{
		this.phoneListener = listener;
	}

	/**
	 * Called once for each pick that changes the choice, with the new index into YEARS.
	 */
	public interface TimelineYearSelectorListener
	{
		public void timelineYearSelected(int index);
	}

	/**
	 * timelineYearSelected fires when a strip tap opens the picker, timelineYearUnselected when a
	 * pick or a tap outside closes it.
	 */
	public interface TimelineYearSelectorPhoneListener
	{
		public void timelineYearSelected();
		public void timelineYearUnselected();
		public void timelineCircleToggled();
	}

	public TimelineYearSelector(float width, float height, int dpi, Context context) {
		super(width, height, dpi, context);
		selectedIndex = -1;
		downIndex = -1;
	}

	@Override
	public void start(GL10 gl) {
		opacity = 1;
		// Starting with hidden true and hideCount at its maximum, update draws nothing until
		// show() is called.
		hidden = true;
		hideCount = TIMELINE_HIDE_DURATION;

		if (DPIUtil.isPad()) {
			btnWidth = DPIUtil.floatForDPI(YEAR_BUTTON_WIDTH, surfaceDpi);
		} else {
			// For example, a 720 px wide surface gives 90 px per year with no padding, so the
			// eight years fill the width exactly.
			btnWidth = surfaceWidth / YEARS.length;
			promptTex = textTexture("Select a year", Color.argb(255, 255, 255, 255), gl);
			toggleTex = new Texture2D();
			toggleTex.loadResource(context, "circle_toggle", gl);
		}

		btns = new ArrayList<TimelineSelectorButton>();
		float padding = DPIUtil.isPad() ? DPIUtil.floatForDPI(YEAR_SPACING_WIDTH, surfaceDpi) : 0;
		// On phones the row is laid out below the surface, in the space the frame slides up by.
		float lineY = DPIUtil.isPad() ? 0 : surfaceHeight + DPIUtil.floatForDPI(PHONE_SELECT_HEIGHT * 0.75f, surfaceDpi);
		float nextX = 0;

		for (int i = 0; i < YEARS.length; i++) {
			TimelineSelectorButton btn = new TimelineSelectorButton();
			btn.titleTex = textTexture(YEARS[i], Color.argb(255, 255, 255, 255), gl);
			btn.dimmedTex = textTexture(YEARS[i], Color.argb(255, 106, 124, 136), gl);
			// Only the origin and width are used, for the underline; yearAt builds its own taller
			// hit box.
			btn.frame = CGRect.Make(nextX, lineY, btnWidth, 1);
			btns.add(btn);
			nextX += btnWidth + padding;
		}

		// On a 160 dpi pad nextX ends at 8 × (88 + 4) = 736, and removing the last padding gives
		// 732.
		size = CGSize.Make(nextX - padding, DPIUtil.floatForDPI(32, surfaceDpi));
	}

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
	 * No year chosen: currentIndex() gives -1.
	 */
	public void reset() {
		selectedIndex = -1;
		downIndex = -1;
	}

	/**
	 * Moves the choice without telling the listener.
	 */
	public void setIndex(int index) {
		selectedIndex = index;
	}

	public int currentIndex() {
		return selectedIndex;
	}

	/**
	 * Controls both drawing the toggle and whether touches on toggleRect count.
	 */
	public void shouldShowToggle(boolean show) {
		showToggle = show;
	}

	@Override
	public void update(GL10 gl) {
		super.update(gl);

		// One step per frame toward 0 when shown, or toward the duration when hidden.
		if (hidden && hideCount < TIMELINE_HIDE_DURATION) hideCount++;
		else if (!hidden && hideCount > 0) hideCount--;

		// The open phone picker stays drawn while the view has hidden the strip.
		if (hideCount >= TIMELINE_HIDE_DURATION && !selectMode) return;

		hideOffset = 0;
		opacity = 1;

		// Penner's cubic ease-out during a transition: at hideCount 5, opacity is 1 − (1 − 0.125)
		// = 0.125, and the slide is already most of its 10 dp.
		if (hideCount > 0 && hideCount < TIMELINE_HIDE_DURATION) {
			opacity = Cubic.easeOut(hideCount, 1, -1, TIMELINE_HIDE_DURATION);
			hideOffset = Cubic.easeOut(hideCount, 0, -DPIUtil.floatForDPI(10, surfaceDpi), TIMELINE_HIDE_DURATION);
		}

		pushMatrix(true);

		if (DPIUtil.isPad()) {
			GLES11.glTranslatef(currentPoint.x, -currentPoint.y - hideOffset, 0);
			drawRow(gl, 0);
		} else {
			GLES11.glTranslatef(0, -hideOffset, 0);
			drawPhone(gl);
		}

		pushMatrix(false);
		// GL keeps the current colour, so it is put back to opaque white to stop later drawing
		// from picking up this fade.
		GLES11.glColor4f(1f, 1f, 1f, 1f);
	}

	/**
	 * The year underlines, then the labels 16 dp above them; the chosen or pressed year bright.
	 */
	private void drawRow(GL10 gl, float xOffset) {
		// Underlines are drawn untextured first, then textures are turned back on for the labels.
		enableTextures(false);
		for (int i = 0; i < btns.size(); i++) {
			TimelineSelectorButton bi = btns.get(i);
			// The chosen or pressed year is drawn at full opacity and every other year at 40 % of
			// it.
			float alpha = (i == selectedIndex || i == downIndex) ? opacity : 0.4f * opacity;
			GLES11.glColor4f(1, 1, 1, alpha);
			drawLine(CGPoint.Make(xOffset + bi.frame.origin.x, bi.frame.origin.y), CGPoint.Make(xOffset + bi.frame.origin.x + bi.frame.size.width, bi.frame.origin.y), 1);
		}

		enableTextures(true);
		// Scales colour and alpha alike so the labels fade with the underlines.
		GLES11.glColor4f(opacity, opacity, opacity, opacity);
		for (int i = 0; i < btns.size(); i++) {
			TimelineSelectorButton bi = btns.get(i);
			Texture2D tex = (i == selectedIndex || i == downIndex) ? bi.titleTex : bi.dimmedTex;
			// Centres the label in the button, rounded to a whole pixel: a 90 px button and a 41
			// px label give round(24.5) = 25.
			float xOff = Math.round((btnWidth - tex.width) / 2f);
			tex.drawAtPoint(CGPoint.Make(xOffset + bi.frame.origin.x + xOff, bi.frame.origin.y - DPIUtil.floatForDPI(16, surfaceDpi)), gl);
		}
	}

	private void drawPhone(GL10 gl) {
		GLES11.glColor4f(opacity, opacity, opacity, opacity);
		enableTextures(true);

		// Shows the chosen year's bright label, or the prompt when selectedIndex is -1.
		Texture2D title = selectedIndex > -1 ? btns.get(selectedIndex).titleTex : promptTex;
		// Centred across the surface and vertically on currentPoint.y.
		title.drawAtPoint(CGPoint.Make(Math.round((surfaceWidth - title.width) / 2f), currentPoint.y - Math.round(title.height / 2f)), gl);

		if (showToggle) {
			toggleTex.drawAtPoint(CGPoint.Make(toggleRect().origin.x, toggleRect().origin.y), gl);
		}

		if (selectMode) {
			enableTextures(false);
			GLES11.glColor4f(0.02f, 0.141f, 0.2f, 1.0f);
			// The picker background is 100 dp tall, starting at surfaceHeight, which is below the
			// surface, so it is only seen once the view slides the frame up; drawRow then draws
			// the row laid out at surfaceHeight + 75 dp.
			drawRect(CGRect.Make(0, surfaceHeight, surfaceWidth, DPIUtil.floatForDPI(PHONE_SELECT_HEIGHT, surfaceDpi)));
			drawRow(gl, 0);
		}
	}

	/**
	 * The phone strip: the bottom 50 dp of the surface.
	 */
	private CGRect stripRect() {
		float h = DPIUtil.floatForDPI(PHONE_STRIP_HEIGHT, surfaceDpi);
		return CGRect.Make(0, surfaceHeight - h, surfaceWidth, h);
	}

	private CGRect toggleRect() {
		float h = DPIUtil.floatForDPI(PHONE_STRIP_HEIGHT, surfaceDpi);
		// Falls back to a square as tall as the strip if the texture has no width.
		float w = toggleTex.width > 0 ? toggleTex.width : h;
		// Right-aligned 10 dp from the edge and as tall as the strip, so it lies inside stripRect.
		return CGRect.Make(surfaceWidth - w - DPIUtil.floatForDPI(10, surfaceDpi), surfaceHeight - h, w, h);
	}

	/**
	 * The year under a point, in the row's own coordinates; the chosen year never counts.
	 */
	private int yearAt(CGPoint pt) {
		for (int i = 0; i < btns.size(); i++) {
			if (i == selectedIndex) continue;
			TimelineSelectorButton bi = btns.get(i);
			// The box runs from 40 dp above the underline to 10 dp below it, covering the label
			// that is drawn 16 dp above.
			CGRect btnRect = CGRect.Make(bi.frame.origin.x, bi.frame.origin.y - DPIUtil.floatForDPI(40, surfaceDpi), btnWidth, DPIUtil.floatForDPI(50, surfaceDpi));
			if (CGRect.ContainsPoint(btnRect, pt)) return i;
		}
		return -1;
	}

	/**
	 * A touch in the row's coordinates: on pads relative to the row, on phones moved down by the
	 * picker's height into the layout below the surface.
	 */
	private CGPoint rowPoint(CGPoint point) {
		if (DPIUtil.isPad()) return CGPoint.Make(point.x - currentPoint.x, point.y - currentPoint.y);
		// A touch 25 dp above the surface bottom, inside the shown picker, maps to surfaceHeight +
		// 75 dp, which is lineY, the row's underline.
		return CGPoint.Make(point.x, point.y + DPIUtil.floatForDPI(PHONE_SELECT_HEIGHT, surfaceDpi));
	}

	@Override
	public void handleTouchBegan(CGPoint point) {
		// Touches are ignored while hidden unless the phone picker is open.
		if (hidden && !selectMode) return;

		// Clears a press left over from the previous gesture.
		downIndex = -1;

		if (DPIUtil.isPad()) {
			downIndex = yearAt(rowPoint(point));
		} else if (selectMode) {
			// The bottom 100 dp of the surface, where the picker sits once the frame has slid up.
			CGRect selectRect = CGRect.Make(0, surfaceHeight - DPIUtil.floatForDPI(PHONE_SELECT_HEIGHT, surfaceDpi), surfaceWidth, DPIUtil.floatForDPI(PHONE_SELECT_HEIGHT, surfaceDpi));
			if (!CGRect.ContainsPoint(selectRect, point)) {
				// A touch outside the picker only closes it; it does not start a new press.
				closePicker();
			} else {
				downIndex = yearAt(rowPoint(point));
			}
		} else if (showToggle && CGRect.ContainsPoint(toggleRect(), point)) {
			toggleDown = true;
		} else if (CGRect.ContainsPoint(stripRect(), point)) {
			selectDown = true;
		}
	}

	@Override
	public void handleTouchMoved(CGPoint point) {
		if (hidden && !selectMode) return;

		if (DPIUtil.isPad() || selectMode) {
			// Re-testing on every move lets the finger slide between years, and lets a drag off
			// all years cancel the pick.
			downIndex = yearAt(rowPoint(point));
		} else {
			// A press that leaves its rect is dropped and is not regained by coming back.
			selectDown = selectDown && CGRect.ContainsPoint(stripRect(), point);
			toggleDown = toggleDown && CGRect.ContainsPoint(toggleRect(), point);
		}
	}

	@Override
	public void handleTouchEnded() {
		if (hidden && !selectMode) return;

		// Only one outcome per gesture, in this order: toggle, then opening the picker, then a
		// year pick.
		if (toggleDown) {
			toggleDown = false;
			UWSound.playSound(UWSound.CLICK);
			phoneListener.timelineCircleToggled();
		} else if (selectDown) {
			selectDown = false;
			selectMode = true;
			phoneListener.timelineYearSelected();
		} else if (downIndex > -1 && downIndex != selectedIndex) {
			selectedIndex = downIndex;
			UWSound.playSound(UWSound.CLICK);
			timelineYearSelectorListener.timelineYearSelected(selectedIndex);
			if (selectMode) closePicker();
		}

		// Cleared so no year stays drawn as pressed after the finger lifts.
		downIndex = -1;
	}

	private void closePicker() {
		selectMode = false;
		phoneListener.timelineYearUnselected();
	}

	private Texture2D textTexture(String text, int color, GL10 gl) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize((int) DPIUtil.floatForDPI(15, surfaceDpi));
		paint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
		paint.setColor(color);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		// The bitmap is cut tightly to the text bounds.
		Bitmap bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Drawing at minus the bounds' left and top puts the glyphs' top-left corner at 0, 0.
		canvas.drawText(text, -bounds.left, -bounds.top, paint);

		Texture2D tex = new Texture2D();
		tex.loadBitmap(bmp, text, gl);
		bmp.recycle();
		return tex;
	}
}
