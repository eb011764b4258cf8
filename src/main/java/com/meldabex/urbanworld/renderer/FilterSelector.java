/*
 * Draws an OpenGL ES row of text filter buttons and turns taps on them into selections stored in
 * UWData. In city mode the buttons are city-count limits; in secondary-metric or compare mode they
 * are the labels of the current metric's sub-metrics. start and updateForDefaultChange build the
 * buttons with layoutButtons and the heading with updateTitle. update then draws each frame: on
 * pads it draws a fading row, and on phones phoneUpdate draws a centred heading that opens a menu
 * at the bottom. Touches set downIndex while a finger is down and move it into selectedIndex on
 * release. The hideCount counter drives fading out and the rebuilds that follow.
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
import android.util.FloatMath;

import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataSecMetric;
import com.meldabex.urbanworld.model.UWDataSubSecMetric;
import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

/**
 * Fields and helpers such as surfaceWidth, surfaceHeight, surfaceDpi, currentPoint, pushMatrix,
 * drawLine and drawRect come from GLRenderer and are used here without being declared.
 */
public class FilterSelector extends GLRenderer {

	/**
	 * Number of update frames a full fade takes. hideCount moves by 1.0 per frame between 0, fully
	 * shown, and this value, fully hidden.
	 */
	private static final float FILTER_HIDE_DURATION = 10f;
	private static final String TAG = "UrbanWorld->FilterSelector";

	private ArrayList<FilterSelectorButton> btns;
	/**
	 * selectedIndex is the committed button. downIndex is the button under the current touch, or
	 * -1 for none. Both are positions in btns.
	 */
	private int selectedIndex, downIndex;

	/**
	 * Set through setMeasuredWidth and read only by the pad Left and Right positions, which place
	 * the row inside a centred block of this width.
	 */
	private float fullWidth;
	/**
	 * Starts at 77 dp, scaled for the screen's dpi. On phones layoutButtons replaces it with an
	 * equal share of the screen width.
	 */
	private float btnWidth;

	private boolean hidden;
	private float opacity;
	private float hideCount;
	private float hideOffset;
	/**
	 * While this, switchDefaultHidden, citiesUpdating or hidden is set, update fades the selector
	 * out. The first two also ask for a rebuild once the fade is complete.
	 */
	private boolean filterLimitChange;
	private boolean citiesUpdating;
	/**
	 * Set to -1 in start, so on a phone the first show with any valid selectedIndex asks for a
	 * title rebuild.
	 */
	private int lastTitleIndex;
	private boolean shouldUpdateTitle;
	private boolean switchDefaultHidden;
	private boolean isSecMetric;
	private boolean isCompare;
	private boolean isCity;
	/**
	 * Records whether the current buttons were built from UWData's default metric.
	 * switchDefaultMetrics compares it with the current UWData.usingDefaults().
	 */
	private boolean showingDefaults;

	/**
	 * Phone-only hide flag. phoneUpdate counts it like hidden; the pad path ignores it.
	 */
	private boolean phoneSearchCut;

	/**
	 * Horizontal placement of the pad row or the phone heading. Pads place Left and Right inside
	 * fullWidth; phones place them centred in the left and right halves of the screen.
	 */
	public static enum FilterPosition {

		Left,
		Right,
		Middle,
		LeftEdge,
		RightMiddle,
		LeftMiddle
	}
	
	private FilterPosition position;

	private CGSize size;
	private CGPoint titlePoint;

	/**
	 * City count the current city buttons were built for. updateCityLimit compares it with
	 * UWData.filterCitiesLimit().
	 */
	private int filterLimit;

	private Texture2D titleTex;

	/**
	 * Phone-only areas. selectRect is the 100 dp strip at the bottom: a touch outside it closes
	 * the menu. titleRect is the tappable heading band and is recomputed on every phoneUpdate
	 * frame.
	 */
	private CGRect selectRect;
	private CGRect titleRect;

	/**
	 * selectDown is true while a touch that started on the heading stays on it. selectMode is true
	 * while the phone menu is open. wasSelectMode keeps the menu drawn during the fade after it
	 * closes.
	 */
	private boolean selectDown;
	private boolean selectMode;
	private boolean wasSelectMode;
	/**
	 * The phone touch handlers call this listener without a null check, so set it before touches
	 * arrive on a phone.
	 */
	private FilterSelectorPhoneListener phoneListener = null;

	public void setFilterSelectorPhoneListener(FilterSelectorPhoneListener listener) {

		phoneListener = listener;
	}

	public FilterSelector(float w, float h, int dpi, Context ctx) {

		super(w, h, dpi, ctx);

		btnWidth = DPIUtil.floatForDPI(77.0f, dpi);
	}

	/**
	 * Must be called before start, because start picks between city and metric buttons from this
	 * flag and isCompare.
	 */
	public void makeSecMetric() {

		isSecMetric = true;
	}

	/**
	 * Turns on the city-limit writes to UWData in setShowAll and in the touch-release handlers.
	 */
	public void makeCities() {

		isCity = true;
	}

	/**
	 * On phones selectRect is set before any button layout, because layoutButtons reads its
	 * height. The city ladder chooses the buttons from the number of loaded cities. For 300
	 * cities, the "> 200" branch builds "~600", "Top 200", "Top 75" and "Top 25" with firstIndex
	 * 1. That gives btn.index values 1 to 4, which the release handlers map to the 600, 200, 75
	 * and 25 limits.
	 */
	@Override
	public void start(GL10 gl) {

		opacity = 1.0f;
		lastTitleIndex = -1;

		if (DPIUtil.isPad() == false) {

			// On phones the select menu sits at the bottom of the surface
			selectRect = CGRect.Make(
				0,
				surfaceHeight - DPIUtil.floatForDPI(100.0f, surfaceDpi),
				surfaceWidth,
				DPIUtil.floatForDPI(100.0f, surfaceDpi));
		}

		if (isSecMetric == false && isCompare == false) {

			// Cities
			if (UWData.usingDefaults() == true) {

				showingDefaults = true;
			}

			// The thresholds here are strict. Exactly 600 loaded cities falls through to the
			// four-button "~600" branch.
			int totalCities = UWData.loadedCities();

			if (totalCities > 600) {

				ArrayList<String> tmp = new ArrayList<String>();
				tmp.add("~2,600");
				tmp.add("Top 600");
				tmp.add("Top 200");
				tmp.add("Top 75");
				tmp.add("Top 25");
				layoutButtons(tmp, 0, gl);
				filterLimit = 2600;
			}
			else if (totalCities > 200) {

				ArrayList<String> tmp = new ArrayList<String>();
				tmp.add("~600");
				tmp.add("Top 200");
				tmp.add("Top 75");
				tmp.add("Top 25");
				layoutButtons(tmp, 1, gl);
				filterLimit = 600;
			}
			else if (totalCities > 75) {

				ArrayList<String> tmp = new ArrayList<String>();
				tmp.add("~200");
				tmp.add("Top 75");
				tmp.add("Top 25");
				layoutButtons(tmp, 2, gl);
				filterLimit = 200;
			}
			else if (totalCities > 25) {

				ArrayList<String> tmp = new ArrayList<String>();
				tmp.add("~75");
				tmp.add("Top 25");
				layoutButtons(tmp, 3, gl);
				filterLimit = 75;
			}
			else {

				ArrayList<String> tmp = new ArrayList<String>();
				tmp.add("~25");
				layoutButtons(tmp, 4, gl);
				filterLimit = 25;
			}

			updateTitle(gl);
		}
		else {

			// Secondary Metrics
			UWDataSecMetric secondaryMetric = UWData.secondaryMetric();

			if (UWData.usingDefaults() == true) {

				showingDefaults = true;
				// When defaults are in use, the labels come from the default metric, and
				// showingDefaults records this for switchDefaultMetrics.
				secondaryMetric = UWData.defaultMetric();
			}

			ArrayList<String> tmp = new ArrayList<String>();

			// With no metric loaded yet there are no buttons until a later rebuild.
			if (secondaryMetric != null) {
				for (int i = 0; i < secondaryMetric.subMetrics.size(); i++) {

					UWDataSubSecMetric secMetric = secondaryMetric.subMetrics.get(i);
					tmp.add(secMetric.label);
				}
			}

			// An empty label list gives zero buttons.
			layoutButtons(tmp, 0, gl);
			// updateTitle leaves titleTex null when there are fewer than two buttons. With no
			// title, update draws nothing and every touch handler returns at once.
			updateTitle(gl);
		}
	}

	public void setFilterPosition(FilterPosition pos) {

		position = pos;
	}

	/**
	 * size is assigned only by layoutButtons, so call this after start.
	 */
	public float filterWidth() {

		return size.width;
	}

	public void setMeasuredWidth(float width) {

		fullWidth = width;
	}

	/**
	 * Sets switchDefaultHidden when the defaults flag no longer matches what the buttons were
	 * built from. The following frames fade out, then updateForDefaultChange rebuilds.
	 */
	public void switchDefaultMetrics() {

		if (showingDefaults == true && UWData.usingDefaults() == false) {

			// Need to update since we are no longer showing defaults
			switchDefaultHidden = true;

		}
		else if (showingDefaults == false && UWData.usingDefaults() == true) {

			// Need to update since we are now showing defaults
			switchDefaultHidden = true;
		}
		else {

			switchDefaultHidden = false;
		}
	}

	public void hideForCityUpdate() {

		citiesUpdating = true;
	}

	public void shouldPhoneSearchCut(boolean flag) {

		phoneSearchCut = flag;
	}

	/**
	 * Returns true while a change is still waiting, including one recorded by an earlier call. The
	 * flag is cleared only after the rebuild in update or phoneUpdate. For example, with
	 * filterLimit 600 and a new limit of 200, this call and any later call before the rebuild both
	 * return true.
	 */
	public boolean updateCityLimit() {

		int newLimit = UWData.filterCitiesLimit();

		if (newLimit != filterLimit) {

			filterLimit = newLimit;
			filterLimitChange = true;
		}

		return filterLimitChange;
	}

	/**
	 * hideCount starts at the full duration, so the compare selector starts fully hidden instead
	 * of fading out on its first frame.
	 */
	public void setCompareSelector() {

		hidden = true;
		hideCount = FILTER_HIDE_DURATION;
		isCompare = true;
		isSecMetric = false;
		downIndex = -1;
	}

	public void hide() {

		hidden = true;
	}

	public void show() {

		if (isCompare == true) {

			UWDataSubSecMetric secMetric = UWData.compareSecSubMetric();
			// Keeps the highlighted button in step with UWData's compare sub-metric. This
			// dereferences the result, so a compare sub-metric must already be set.
			selectedIndex = secMetric.index;
		}

		hidden = false;

		if (DPIUtil.isPad() == false) {

			if (selectedIndex != lastTitleIndex) {

				// Not thread safe but needs to be GL handled
				// so we'll postpone it
				shouldUpdateTitle = true;
			}
		}
	}

	/**
	 * Does nothing outside city mode. It selects the first button and the largest city limit but
	 * does not set shouldUpdateTitle.
	 */
	public void setShowAll() {

		if (isCity == true) {

			selectedIndex = 0;
			downIndex = -1;
			UWData.setCityLimit(UWData.UWDataCities.UWDataCities2400);
		}
	}

	/**
	 * On phones a finger resting on the heading also counts as consumed.
	 */
	public boolean consumedTouch() {

		if (DPIUtil.isPad() == false) {

			return selectDown || downIndex > -1;
		}

		return downIndex > -1;
	}

	@Override
	public void update(GL10 gl) {

		// The title texture is rebuilt here because this runs with the GL context. It happens
		// before drawing, so the new heading appears in this same frame.
		if (shouldUpdateTitle == true) {

			shouldUpdateTitle = false;
			updateTitle(gl);
		}

		if (DPIUtil.isPad() == false) {

			phoneUpdate(gl);
		}
		else {

			super.update(gl);

			// While data is loading and the fade is within one frame of complete, nothing is drawn
			// and the counter stays still. For example, hideCount 9 satisfies 9 >= 10 - 1.
			if ((UWData.isUpdating() == true && hideCount >= FILTER_HIDE_DURATION - 1.0f)) {

				// Do nothing
				return;
			}

			// Fading back in also waits for UWData to finish updating, so the row stays hidden
			// through a data load.
			if (((hidden == true || switchDefaultHidden == true || filterLimitChange == true || citiesUpdating == true) && hideCount < FILTER_HIDE_DURATION)) {

				hideCount += 1.0f;
			}
			else if ((hidden == false && switchDefaultHidden == false && citiesUpdating == false && filterLimitChange == false && hideCount > 0.0f && UWData.isUpdating() == false)) {

				hideCount -= 1.0f;
			}

			// Once fully hidden, a pending defaults or limit change rebuilds the buttons.
			// Returning here skips drawing for a selector that cannot be seen.
			if (hideCount >= FILTER_HIDE_DURATION && UWData.isUpdating() == false) {

				if (switchDefaultHidden == true || filterLimitChange == true) {

					updateForDefaultChange(gl);
					filterLimitChange = false;
				}

				// Cleared only at full hide, so a city update always produces a complete fade
				// before the row comes back.
				citiesUpdating = false;
				return;
			}

			if (titleTex == null) {

				return;
			}

			if (position == FilterPosition.Middle) {

				// For example, surfaceWidth 1024 and size.width 400 give x = 312. RightMiddle
				// centres in the right half: 512 + round(112 / 2) = 568.
				currentPoint.x = Math.round(((surfaceWidth - size.width) / 2.0f));

			}
			else if (position == FilterPosition.RightMiddle) {

				currentPoint.x = (surfaceWidth / 2.0f) + Math.round(((surfaceWidth / 2.0f) - size.width) / 2.0f);

			}
			else if (position == FilterPosition.LeftMiddle) {

				currentPoint.x = Math.round(((surfaceWidth / 2.0f) - size.width) / 2.0f);

			}
			else if (position == FilterPosition.LeftEdge) {

				// Center between the left edge and one third of the screen
				currentPoint.x = Math.round(((surfaceWidth / 3.0f) - size.width) / 2.0f);

			}
			else if (position == FilterPosition.Left) {

				// Left aligns the row's left edge with a centred block of fullWidth, and Right
				// aligns its right edge. With surface 1000, fullWidth 800 and row 300, Left gives
				// x = 100 and Right gives x = 100 + 500 = 600.
				currentPoint.x = Math.round((surfaceWidth - fullWidth) / 2.0f);

			}
			else if (position == FilterPosition.Right) {

				currentPoint.x = Math.round((surfaceWidth - fullWidth) / 2.0f) + (fullWidth - size.width);
			}

			hideOffset = 0.0f;
			opacity = 1.0f;

			// Penner cubic easeOut moves opacity from 1 toward 0 and the offset from 0 toward 10
			// dp. At hideCount 5 of 10 the eased fraction is 1 + (0.5 - 1)^3 = 0.875, so opacity
			// is 0.125.
			if (hideCount > 0.0f && hideCount < FILTER_HIDE_DURATION) {

				opacity = Cubic.easeOut(hideCount, 1.0f, -1.0f, FILTER_HIDE_DURATION);
				hideOffset = Cubic.easeOut(hideCount, 0.0f, DPIUtil.floatForDPI(10.0f, surfaceDpi), FILTER_HIDE_DURATION);
			}
			else if (hideCount == FILTER_HIDE_DURATION) {

				opacity = 0.0f;
				hideOffset = DPIUtil.floatForDPI(10.0f, surfaceDpi);
			}

			pushMatrix(true);

			GLES11.glTranslatef(currentPoint.x, -currentPoint.y, 0.0f);

			enableTextures(false);
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			// The extra push happens only when the row is visible. The matching pop below uses the
			// same test, so pushes and pops stay balanced.
			if (opacity > 0.0f) {

				pushMatrix(true);
				GLES11.glTranslatef(0.0f, -hideOffset, 0.0f);
			}

			// Draw the slider under the button
			for (int i = 0; i < btns.size(); i++) {

				FilterSelectorButton btn = btns.get(i);

				// A pressed button is drawn like the selected one, which gives feedback before
				// release. Other underlines use 40% of the current opacity.
				if (i == selectedIndex || i == downIndex) {

					GLES11.glColor4f(1.0f, 1.0f, 1.0f, opacity);
					drawLine(btn.frame.origin, CGPoint.Make(btn.frame.origin.x + btn.frame.size.width, btn.frame.origin.y), 1.0f);
				}
				else {

					GLES11.glColor4f(1.0f, 1.0f, 1.0f, opacity * 0.4f);
					drawLine(btn.frame.origin, CGPoint.Make(btn.frame.origin.x + btn.frame.size.width, btn.frame.origin.y), 1.0f);
				}
			}

			enableTextures(true);
			// All four channels are scaled by opacity, so the text textures fade together with the
			// lines.
			GLES11.glColor4f(opacity, opacity, opacity, opacity);
			titleTex.drawAtPoint(titlePoint, gl);

			// Draw the buttons
			for (int i = 0; i < btns.size(); i++) {

				FilterSelectorButton btn = btns.get(i);

				if (i == selectedIndex || i == downIndex) {

					GLES11.glColor4f(opacity, opacity, opacity, opacity);
					btn.titleTex.drawAtPoint(btn.textPoint, gl);
				}
				else {

					GLES11.glColor4f(opacity, opacity, opacity, opacity);
					btn.dimmedTex.drawAtPoint(btn.textPoint, gl);
				}
			}

			if (opacity > 0.0f) {

				pushMatrix(false);
			}

			// Pops the outer transform and resets the colour, so later drawing starts opaque
			// white.
			pushMatrix(false);
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
	}

	@Override
	public void handleTouchBegan(CGPoint p) {

		if (titleTex == null) {

			return;
		}

		if (DPIUtil.isPad() == false) {

			handlePhoneTouchBegan(p);
			return;
		}

		if (hidden == true) {

			return;
		}

		// Pad hit tests use coordinates relative to the row origin.
		CGPoint point = CGPoint.Make(p.x - currentPoint.x, p.y - currentPoint.y);
		downIndex = -1;

		// Check for button presses
		for (int i = 0; i < btns.size(); i++) {

			// The selected button is skipped, so pressing it never sets downIndex.
			if (i == selectedIndex) {

				continue;
			}

			FilterSelectorButton btn = btns.get(i);
			// The hit box starts 6 px above the underline and is btnWidth by 50 px. These numbers
			// are not dpi-scaled here. When boxes overlap, the higher index wins because the loop
			// keeps going.
			CGRect btnRect = CGRect.Make(btn.frame.origin.x, btn.frame.origin.y - 6.0f, btnWidth, 50.0f);

			if (CGRect.ContainsPoint(btnRect, point) == true) {

				downIndex = i;
			}
		}
	}

	@Override
	public void handleTouchMoved(CGPoint p) {

		if (titleTex == null) {

			return;
		}

		if (DPIUtil.isPad() == false) {

			handlePhoneTouchMoved(p);
			return;
		}

		if (hidden == true) {

			return;
		}

		CGPoint point = CGPoint.Make(p.x - currentPoint.x, p.y - currentPoint.y);
		// Recomputed on every move, so dragging off a button cancels the press.
		downIndex = -1;

		// Check for button presses
		for (int i = 0; i < btns.size(); i++) {

			if (i == selectedIndex) {

				continue;
			}

			FilterSelectorButton btn = btns.get(i);
			CGRect btnRect = CGRect.Make(btn.frame.origin.x, btn.frame.origin.y - 6.0f, btnWidth, 50.0f);

			if (CGRect.ContainsPoint(btnRect, point) == true) {

				downIndex = i;
			}
		}
	}

	@Override
	public void handleTouchEnded() {

		if (titleTex == null) {

			return;
		}

		if (DPIUtil.isPad() == false) {

			handlePhoneTouchEnded();
			return;
		}

		if (hidden == true) {

			return;
		}

		// The loop leaves newIndex equal to downIndex unless downIndex is -1 or the selected
		// button, and in those cases nothing changes.
		int newIndex = selectedIndex;

		for (int i = 0; i < btns.size(); i++) {

			if (i == selectedIndex) {

				continue;
			}

			if (downIndex == i) {

				newIndex = i;
			}
		}

		if (newIndex != selectedIndex) {

			selectedIndex = newIndex;
			shouldUpdateTitle = true;
			UWSound.playSound(UWSound.CLICK);

			if (isCity == true) {

				FilterSelectorButton btn = btns.get(selectedIndex);

				// btn.index, not the list position, picks the limit. With 300 cities the first
				// button has index 1, so tapping it sets UWDataCities600.
				if (btn.index == 0) {

					UWData.setCityLimit(UWData.UWDataCities.UWDataCities2400);
				}
				else if (btn.index == 1) {

					UWData.setCityLimit(UWData.UWDataCities.UWDataCities600);
				}
				else if (btn.index == 2) {

					UWData.setCityLimit(UWData.UWDataCities.UWDataCities200);
				}
				else if (btn.index == 3) {

					UWData.setCityLimit(UWData.UWDataCities.UWDataCities75);
				}
				else if (btn.index == 4) {

					UWData.setCityLimit(UWData.UWDataCities.UWDataCities25);
				}
			}

			if (isSecMetric == true) {

				UWDataSecMetric secondaryMetric = UWData.secondaryMetric();

				if (UWData.usingDefaults() == true) {

					secondaryMetric = UWData.defaultMetric();
				}

				// Buttons were built in sub-metric order starting at 0, so the list position is
				// also the sub-metric position. The metric must be non-null here.
				UWData.setSubSecMetric(secondaryMetric.subMetrics.get(selectedIndex));
			}

			if (isCompare == true) {

				UWDataSecMetric secondaryMetric = UWData.secondaryMetric();

				if (UWData.usingDefaults() == true) {

					secondaryMetric = UWData.defaultMetric();
				}

				UWData.setCompareSecSubMetric(secondaryMetric.subMetrics.get(selectedIndex));
			}
		}

		// The press is cleared after every release, whether or not the selection changed.
		downIndex = -1;
	}

	// Phone Update
	private void phoneUpdate(GL10 gl) {

		super.update(gl);

		if (UWData.isUpdating() == true && hideCount >= FILTER_HIDE_DURATION - 1.0f && selectMode == false && wasSelectMode == false) {

			// Do nothing
			return;
		}

		if (((hidden == true || switchDefaultHidden == true || filterLimitChange == true || citiesUpdating == true || phoneSearchCut == true) && hideCount < FILTER_HIDE_DURATION)) {

			hideCount += 1.0f;
		}
		else if ((hidden == false && phoneSearchCut == false && switchDefaultHidden == false && citiesUpdating == false && filterLimitChange == false && hideCount > 0.0f && UWData.isUpdating() == false)) {

			hideCount -= 1.0f;
		}

		if (hideCount >= FILTER_HIDE_DURATION && UWData.isUpdating() == false) {

			if (switchDefaultHidden == true || filterLimitChange == true) {

				updateForDefaultChange(gl);
				filterLimitChange = false;
			}

			citiesUpdating = false;

			// When fully hidden, this returns only when no menu needs drawing.
			if (selectMode == false && wasSelectMode == false) {

				return;
			}
		}

		if (titleTex == null) {

			return;
		}

		if (position == FilterPosition.Middle) {

			// Phones position by the heading texture width. Left and Right reuse the LeftMiddle
			// and RightMiddle formulas.
			currentPoint.x = Math.round(((surfaceWidth - titleTex.width) / 2.0f));

		}
		else if (position == FilterPosition.RightMiddle) {

			currentPoint.x = (surfaceWidth / 2.0f) + Math.round(((surfaceWidth / 2.0f) - titleTex.width) / 2.0f);

		}
		else if (position == FilterPosition.LeftMiddle) {

			currentPoint.x = Math.round(((surfaceWidth / 2.0f) - titleTex.width) / 2.0f);

		}
		else if (position == FilterPosition.LeftEdge) {

			// Center between the left edge and one third of the screen
			currentPoint.x = Math.round(((surfaceWidth / 3.0f) - titleTex.width) / 2.0f);

		}
		else if (position == FilterPosition.Left) {

			currentPoint.x = Math.round(((surfaceWidth / 2.0f) - titleTex.width) / 2.0f);

		}
		else if (position == FilterPosition.Right) {

			currentPoint.x = (surfaceWidth / 2.0f) + Math.round(((surfaceWidth / 2.0f) - titleTex.width) / 2.0f);
		}

		// The heading hit area is a 50 dp band at the bottom of the surface, as wide as the
		// heading and starting at currentPoint.x. handlePhoneTouchBegan reads it.
		titleRect = CGRect.Make(currentPoint.x, surfaceHeight - DPIUtil.floatForDPI(50.0f, surfaceDpi), titleTex.width, DPIUtil.floatForDPI(50.0f, surfaceDpi));

		hideOffset = 0.0f;
		opacity = 1.0f;

		if (hideCount > 0.0f && hideCount < FILTER_HIDE_DURATION) {

			opacity = Cubic.easeOut(hideCount, 1.0f, -1.0f, FILTER_HIDE_DURATION);
			hideOffset = Cubic.easeOut(hideCount, 0.0f, DPIUtil.floatForDPI(10.0f, surfaceDpi), FILTER_HIDE_DURATION);

		}
		else if (hideCount == FILTER_HIDE_DURATION) {

			opacity = 0.0f;
			hideOffset = DPIUtil.floatForDPI(10.0f, surfaceDpi);
		}

		pushMatrix(true);
		{
			enableTextures(true);
			GLES11.glTranslatef(currentPoint.x, -currentPoint.y, 0.0f);

			// Draw the title
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			if (opacity > 0.0f) {

				pushMatrix(true);
				{
					GLES11.glTranslatef(0.0f, -hideOffset, 0.0f);

					GLES11.glColor4f(opacity, opacity, opacity, opacity);

					// Skew the offset by half the texture height to anchor the center of the filter
					titleTex.drawAtPoint(CGPoint.Make(0.0f, -Math.round(titleTex.height / 2.0f)), gl);
				}
				pushMatrix(false);
			}

			pushMatrix(false);
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			// Draw the select menu
			if ((hideCount == 0.0f || selectMode == false) && wasSelectMode == false) {

				return;
			}

			// Once the heading has fully faded back in after a close, the flag clears and the menu
			// stops drawing from the next frame. This frame still draws it.
			if (hideCount == 0.0f && wasSelectMode == true) {

				wasSelectMode = false;
			}

			// Draw the background
			enableTextures(false);
			GLES11.glColor4f(0.02f, 0.141f, 0.2f, 1.0f);
			// The background uses the same y frame as the buttons, whose lines sit at
			// surfaceHeight plus half the strip height.
			drawRect(CGRect.Make(0.0f, surfaceHeight, surfaceWidth, selectRect.size.height));

			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			// Draw the slider under the button
			for (int i = 0; i < btns.size(); i++) {

				FilterSelectorButton btn = btns.get(i);

				if (i == selectedIndex || i == downIndex) {

					GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
					drawLine(
						btn.frame.origin,
						CGPoint.Make(btn.frame.origin.x + btn.frame.size.width, btn.frame.origin.y),
						1.0f);

				}
				else {

					GLES11.glColor4f(1.0f, 1.0f, 1.0f, 0.4f);
					drawLine(
						btn.frame.origin,
						CGPoint.Make(btn.frame.origin.x + btn.frame.size.width, btn.frame.origin.y),
						1.0f);
				}
			}

			// Draw the title
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			enableTextures(true);

			// Centres the heading across the strip and within its upper half. With a 720 px strip,
			// a 200 px texture, a 200 px strip height and a 30 px texture height, xPos = 260 and
			// yPos = round((100 - 30) / 2) = 35.
			float xPos = Math.round((selectRect.size.width - titleTex.width) / 2.0f);
			float yPos = Math.round(((selectRect.size.height / 2.0f) - titleTex.height) / 2.0f);
			titleTex.drawAtPoint(CGPoint.Make(xPos, surfaceHeight + yPos), gl);

			// Draw the buttons
			for (int i = 0; i < btns.size(); i++) {

				FilterSelectorButton btn = btns.get(i);

				// The menu ignores opacity and always draws its labels at full strength.
				if (i == selectedIndex || i == downIndex) {

					btn.titleTex.drawAtPoint(btn.textPoint, gl);

				}
				else {

					btn.dimmedTex.drawAtPoint(btn.textPoint, gl);
				}
			}
		}
	}

	/**
	 * Frees the old textures before building new ones. This is called only once the selector is
	 * fully hidden, so the swap cannot be seen.
	 */
	private void updateForDefaultChange(GL10 gl) {

		switchDefaultHidden = false;

		if (titleTex != null) {

			titleTex.remove(gl);
			titleTex = null;
		}

		if (btns != null) {

			for (int i = 0; i < btns.size(); i++) {

				FilterSelectorButton btn = btns.get(i);
				btn.remove(gl);
			}

			btns.clear();
			btns = null;
		}

		if (isCity == false) {

			UWDataSecMetric secondaryMetric = UWData.secondaryMetric();

			if (UWData.usingDefaults() == true) {

				showingDefaults = true;
				secondaryMetric = UWData.defaultMetric();
			}
			else {

				showingDefaults = false;
			}

			// With no metric yet, the button list is left empty and titleTex stays null. The
			// selector then draws nothing and ignores touches until a later rebuild.
			if (secondaryMetric != null) {

				ArrayList<String> tmp = new ArrayList<String>();

				for (int i = 0; i < secondaryMetric.subMetrics.size(); i++) {

					UWDataSubSecMetric secMetric = secondaryMetric.subMetrics.get(i);
					tmp.add(secMetric.label);
				}

				layoutButtons(tmp, 0, gl);
				updateTitle(gl);

			}
			else {

				btns = new ArrayList<FilterSelectorButton>();
			}

		}
		else {

			if (UWData.usingDefaults() == true) {

				showingDefaults = true;
			}
			else {

				showingDefaults = false;
			}

			// Cities
			int totalCities = UWData.loadedCities();

			// A pending limit change labels the top button with the new limit instead of the
			// loaded count.
			if (filterLimitChange == true) {

				totalCities = UWData.filterCitiesLimit();
			}

			String topFilter = "~" + totalCities;

			// For example, 2600 becomes "~2,600", while 600 stays "~600" and then falls into the
			// four-button branch, because the test below is strictly greater than 600.
			if (totalCities > 999) {

				NumberFormat formatter = new DecimalFormat("###,###");
				String numberString = formatter.format((double)totalCities);
				topFilter = "~" + numberString;
			}

			if (totalCities > 600) {

				ArrayList<String> tmp = new ArrayList<String>();
				tmp.add(topFilter);
				tmp.add("Top 600");
				tmp.add("Top 200");
				tmp.add("Top 75");
				tmp.add("Top 25");
				layoutButtons(tmp, 0, gl);
			}
			else if (totalCities > 200) {

				ArrayList<String> tmp = new ArrayList<String>();
				tmp.add(topFilter);
				tmp.add("Top 200");
				tmp.add("Top 75");
				tmp.add("Top 25");
				layoutButtons(tmp, 1, gl);
			}
			else if (totalCities > 75) {

				ArrayList<String> tmp = new ArrayList<String>();
				tmp.add(topFilter);
				tmp.add("Top 75");
				tmp.add("Top 25");
				layoutButtons(tmp, 2, gl);
			}
			else if (totalCities > 25) {

				ArrayList<String> tmp = new ArrayList<String>();
				tmp.add(topFilter);
				tmp.add("Top 25");
				layoutButtons(tmp, 3, gl);
			}
			else {

				ArrayList<String> tmp = new ArrayList<String>();
				tmp.add(topFilter);
				layoutButtons(tmp, 4, gl);
			}

			updateTitle(gl);
		}
	}

	private void layoutButtons(ArrayList<String> titles, int firstIndex, GL10 gl) {

		btns = new ArrayList<FilterSelectorButton>();
		float nextX = 0.0f;

		float yPos = DPIUtil.floatForDPI(32.0f, surfaceDpi);
		float btnPadding = DPIUtil.floatForDPI(4.0f, surfaceDpi);

		if (DPIUtil.isPad() == false) {

			yPos = surfaceHeight + Math.round(selectRect.size.height / 2.0f);

			float sWidth = surfaceWidth - DPIUtil.floatForDPI(40.0f, surfaceDpi);
			float bWidth = FloatMath.floor(sWidth / titles.size());

			if (titles.size() > 1) {

				bWidth -= btnPadding;
			}

			btnWidth = bWidth;
			nextX = DPIUtil.floatForDPI(20.0f, surfaceDpi);
		}

		for (int i = 0; i < titles.size(); i++) {

			FilterSelectorButton btn = new FilterSelectorButton();
			btn.index = firstIndex + i;

			Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize((int)DPIUtil.floatForDPI(13.0f, surfaceDpi));
			paint.setTypeface(tf);
			paint.setColor(Color.argb(255, 255, 255, 255));

			// Get the needed bounds
			Rect bounds = new Rect();
			// The bitmap is sized to the text's tight bounds. Drawing at (-left, -top) moves the
			// glyphs so those bounds start at the bitmap's corner.
			paint.getTextBounds(titles.get(i), 0, titles.get(i).length(), bounds);

			// Create the bitmap
			Bitmap bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawText(titles.get(i), -bounds.left, -bounds.top, paint);

			// Create the OpenGL texture
			btn.titleTex = new Texture2D();
			btn.titleTex.loadBitmap(bmp, titles.get(i), gl);
			btn.btnLabel = titles.get(i);

			bmp.recycle();

			// Dimmed version
			paint.setColor(Color.argb(255, 106, 124, 136));
			bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);
			Canvas dimmedCanvas = new Canvas(bmp);
			dimmedCanvas.drawText(titles.get(i), -bounds.left, -bounds.top, paint);

			// Create the OpenGL dimmed texture
			btn.dimmedTex = new Texture2D();
			btn.dimmedTex.loadBitmap(bmp, titles.get(i), gl);

			bmp.recycle();

			// A frame 1 px high is the underline that drawLine draws from the frame origin. The
			// label is centred over it and placed 10 dp away in y.
			btn.frame = CGRect.Make(nextX, yPos, btnWidth, 1.0f);

			btns.add(btn);

			float xPos = Math.round((btn.frame.size.width - btn.titleTex.width) / 2.0f);
			btn.textPoint = CGPoint.Make(btn.frame.origin.x +  xPos, btn.frame.origin.y + DPIUtil.floatForDPI(10.0f, surfaceDpi));

			nextX += btnWidth + btnPadding;
		}

		// Every rebuild resets the selection to the first button. Size is the total width minus
		// the trailing padding: three 154 px buttons with 8 px padding give 486 - 8 = 478.
		selectedIndex = 0;
		size = CGSize.Make(nextX - btnPadding, DPIUtil.floatForDPI(32.0f, surfaceDpi));
	}

	public void updateTitle(GL10 gl) {

		if (titleTex != null) {

			titleTex.remove(gl);
			titleTex = null;
		}

		// A single button offers no choice, so no heading is made. This leaves titleTex null,
		// which keeps the selector undrawn and untouchable.
		if (btns.size() < 2) {

			return;
		}

		String str = "Cities";

		if (isSecMetric == true || isCompare == true) {

			UWDataSecMetric secondaryMetric = UWData.secondaryMetric();

			if (UWData.usingDefaults() == true) {

				secondaryMetric = UWData.defaultMetric();
			}

			if (secondaryMetric == null) {

				// Not ready yet
				return;
			}

			str = secondaryMetric.label;
		}

		if (DPIUtil.isPad() == false) {

			FilterSelectorButton btn = btns.get(selectedIndex);
			// Phone headings name the current choice, for example "Cities - Top 75".
			str = str + " - " + btn.btnLabel;
		}

		Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize((int)DPIUtil.floatForDPI(14.0f, surfaceDpi));
		paint.setTypeface(tf);
		paint.setColor(Color.argb(255, 255, 255, 255));

		// Get the needed bounds
		Rect bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);

		// Create the bitmap
		Bitmap bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawText(str, -bounds.left, -bounds.top, paint);

		// Create the OpenGL texture
		titleTex = new Texture2D();
		titleTex.loadBitmap(bmp, str, gl);

		bmp.recycle();

		// Centred over the button row and within a 32 dp band. This uses the pad row width even on
		// phones, where phoneUpdate places the heading itself.
		float titleX = Math.round((size.width - titleTex.width) / 2.0f);
		float titleY = Math.round((DPIUtil.floatForDPI(32.0f, surfaceDpi) - titleTex.height) / 2.0f);
		titlePoint = CGPoint.Make(titleX, titleY);
	}

	// Phone Methods
	public void handlePhoneTouchBegan(CGPoint p) {

		// A hidden heading ignores touches, but an open menu still takes them.
		if (hidden == true && selectMode == false) {

			return;
		}

		if (selectMode == false && CGRect.ContainsPoint(titleRect, p) == true) {

			selectDown = true;
		}

		if (selectMode == true) {

			if (CGRect.ContainsPoint(selectRect, p) == false) {

				selectMode = false;
				wasSelectMode = true;
				phoneListener.filterUnselected();

			}
			else {

				downIndex = -1;
				// The touch is shifted down by the strip height to reach the y frame of the button
				// lines. The hit box uses the button's own width, with 6 dp and 50 dp scaled for
				// dpi.
				CGPoint point = CGPoint.Make(p.x, p.y + selectRect.size.height);

				// Check for button presses
				for (int i = 0; i < btns.size(); i++) {

					if (i == selectedIndex) {

						continue;
					}

					FilterSelectorButton btn = btns.get(i);
					CGRect btnRect = CGRect.Make(btn.frame.origin.x, btn.frame.origin.y - DPIUtil.floatForDPI(6.0f, surfaceDpi), btn.frame.size.width, DPIUtil.floatForDPI(50.0f, surfaceDpi));

					if (CGRect.ContainsPoint(btnRect, point) == true) {

						downIndex = i;
					}
				}
			}
		}
	}

	public void handlePhoneTouchMoved(CGPoint p) {

		if (hidden == true && selectMode == false) {

			return;
		}

		// The heading stays armed only if the touch began on it and never left it. Moving off
		// cancels the press.
		if (selectMode == false && CGRect.ContainsPoint(titleRect, p) == true && selectDown == true) {

			selectDown = true;

		}
		else {

			selectDown = false;
		}

		if (selectMode == true) {

			downIndex = -1;
			CGPoint point = CGPoint.Make(p.x, p.y + selectRect.size.height);

			// Check for button presses
			for (int i = 0; i < btns.size(); i++) {

				if (i == selectedIndex) {

					continue;
				}

				FilterSelectorButton btn = btns.get(i);
				CGRect btnRect = CGRect.Make(btn.frame.origin.x, btn.frame.origin.y - DPIUtil.floatForDPI(6.0f, surfaceDpi), btn.frame.size.width, DPIUtil.floatForDPI(50.0f, surfaceDpi));

				if (CGRect.ContainsPoint(btnRect, point) == true) {

					downIndex = i;
				}
			}
		}
	}

	public void handlePhoneTouchEnded() {

		if (hidden == true && selectMode == false) {

			return;
		}

		// Lifting over an armed heading opens the menu.
		if (selectDown == true) {

			selectDown = false;
			selectMode = true;
			phoneListener.filterSelected();

		}
		else if (selectMode == true) {

			int newIndex = selectedIndex;

			for (int i = 0; i < btns.size(); i++) {

				if (i == selectedIndex) {

					continue;
				}

				if (downIndex == i) {

					newIndex = i;
				}
			}

			// The menu closes and fades only when the selection changes. Lifting over nothing or
			// over the current choice leaves it open.
			if (newIndex != selectedIndex) {

				selectedIndex = newIndex;
				UWSound.playSound(UWSound.CLICK);
				shouldUpdateTitle = true;

				if (isCity == true) {

					FilterSelectorButton btn = btns.get(selectedIndex);

					if (btn.index == 0) {

						UWData.setCityLimit(UWData.UWDataCities.UWDataCities2400);
					}
					else if (btn.index == 1) {

						UWData.setCityLimit(UWData.UWDataCities.UWDataCities600);
					}
					else if (btn.index == 2) {

						UWData.setCityLimit(UWData.UWDataCities.UWDataCities200);
					}
					else if (btn.index == 3) {

						UWData.setCityLimit(UWData.UWDataCities.UWDataCities75);
					}
					else if (btn.index == 4) {

						UWData.setCityLimit(UWData.UWDataCities.UWDataCities25);
					}
				}

				if (isSecMetric == true) {

					UWDataSecMetric secondaryMetric = UWData.secondaryMetric();

					if (UWData.usingDefaults() == true) {

						secondaryMetric = UWData.defaultMetric();
					}

					UWData.setSubSecMetric(secondaryMetric.subMetrics.get(selectedIndex));
				}

				if (isCompare == true) {

					UWDataSecMetric secondaryMetric = UWData.secondaryMetric();

					if (UWData.usingDefaults() == true) {

						secondaryMetric = UWData.defaultMetric();
					}

					UWData.setCompareSecSubMetric(secondaryMetric.subMetrics.get(selectedIndex));
				}

				selectMode = false;
				wasSelectMode = true;
				phoneListener.filterUnselected();
			}

			downIndex = -1;
		}
	}

	/**
	 * Tells the owner when the phone menu opens and when it closes.
	 */
	public static interface FilterSelectorPhoneListener {

		public void filterSelected();
		public void filterUnselected();
	}
}
