/*
 * Draws an animated circular chart of one data provider's total: a pie of coloured segments with
 * leader lines and labels, a vertical stem carrying the name and value, and, on tablets, a dashed
 * ring for the parent's total. It draws through GLES 1.1 and the GLRenderer helpers. Public
 * setters such as setDataProvider, updateMetrics and the touch handlers only swap providers or
 * raise flags. The GL-thread update() acts on those flags at the start of the next frame,
 * rebuilding textures in setStartValues, setUpdateValues or toggleParent. It then advances
 * animCount by one per frame, and that counter drives every easing. start() must run before
 * update() and the touch handlers, because it creates the textures and hit rectangles they use;
 * stop() frees them.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES11;
import android.util.FloatMath;

import com.meldabex.urbanworld.analytics.Tracker;
import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataCity;
import com.meldabex.urbanworld.model.UWDataCountry;
import com.meldabex.urbanworld.model.UWDataProvider;
import com.meldabex.urbanworld.model.UWDataSubMetric;
import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;
import com.nornenia.gles.Texture2D;
import com.nornenia.gles.UIColor;
import com.nornenia.util.DPIUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;
import penner.easing.Linear;

public class DataVis extends GLRenderer {
	@SuppressWarnings("unused")
	private static final String TAG = "UrbanWorld->DataVis";

	/**
	 * Slice count handed to drawArc for each pie segment.
	 */
	private static final int CIRCLE_SEGMENTS = 30;
	
	/**
	 * Radii and heights are given for a 768-pixel-high surface and multiplied by scaleOffset; at a
	 * surface height of 1536, scaleOffset is 2 and the full circle radius is 340.
	 */
	static final float MAX_RADIUS = 170.0f;
	static final float MAX_RADIUS_PHONE = 82.5f;
	static final float COMPARE_RADIUS = 170.0f;
	static final float COMPARE_RADIUS_PHONE = 82.5f;
	static final float PARENT_X = 270.0f;
	static final float MIN_RADIUS = 20.0f;
	/**
	 * Lower bound on the fraction of the full circle's area the main circle may take; 0.08 gives a
	 * radius of about 0.283 × 170 = 48.1 at scaleOffset 1.
	 */
	static final float MIN_RADIUS_PERCENTAGE = 0.08f;
	static final float LINE_HEIGHT = 270.0f;
	static final float LINE_HEIGHT_PHONE = 125.0f;
	/**
	 * Durations and delays are counted in frames, because update() steps animCount by 1.0 per
	 * call.
	 */
	static final float MAIN_ANIM_DURATION = 24.0f;
	static final float SEGMENT_ANIM_DURATION = 12.0f;
	static final float PARENT_ANIM_DURATION = 24.0f;
	static final float PARENT_ANIM_DELAY = 24.0f;
	static final float PARENT_FADE_DURATION = 12.0f;
	static final float FADE_DURATION = 8.0f;

	/**
	 * Segments whose GL resources update() releases at the start of the next frame, after which
	 * the list is emptied.
	 */
	private ArrayList<DataSegment> removeSegments;
	
	/**
	 * Created in startNow(), so it is null until then; setDataProvider checks for that.
	 */
	private ArrayList<DataSegment> segments;
	
	private boolean hasStarted;
	
	private boolean noValue;
	private boolean noParentValue;
	
	private boolean broadcast;
	
	private Texture2D mainValueTex;
	private Texture2D mainLabelTex;
	
	private Texture2D parentValueTex;
	private Texture2D parentLabelTex;
	
	private Texture2D compareLabel;
	private Texture2D faveLabel;
	private Texture2D toggleLabel;
	private Texture2D toggleBackLabel;
	
	private Texture2D compareCityBtn;
	private Texture2D compareCountryBtn;
	private Texture2D compareRegionBtn;
	private Texture2D parentCountryBtn;
	private Texture2D parentCityBtn;
	private Texture2D parentCityBackBtn;
	private Texture2D closeBtn;
	private Texture2D lockTex;
	private Texture2D faveOn;
	private Texture2D faveOff;
	
	private Texture2D dotTex;
	private Texture2D mainGradient;
	private Texture2D mainGradientAlpha;
	private Texture2D bgTex;
	private Texture2D circleTex;
	
	/**
	 * Requests raised off the GL thread and consumed once at the start of update().
	 */
	private boolean shouldSetStartValues = false;
	private boolean shouldSetUpdateValues = false;
	
	/**
	 * Static, so once compare or favourite has been tapped in any instance, its text hint stays
	 * hidden for all instances.
	 */
	private static boolean clickedCompare = false;
	private static boolean clickedFaves = false;
	
	/**
	 * X of the close or lock icon relative to the stem, set in startNow() to the negative
	 * DPI-scaled 28, which puts it left of the line.
	 */
	private float closeX;
	/**
	 * Frame counter for every animation; update() increments it while a provider is set, caps it
	 * at parentDelay + PARENT_ANIM_DURATION, and counts it down by 2 per frame after the provider
	 * is cleared.
	 */
	private float animCount;
	
	private CGPoint comparePoint;
	private CGPoint compareLabelPoint;
	private CGPoint favePoint;
	private CGPoint faveLabelPoint;
	
	private CGRect compareRect;
	private CGRect faveRect;
	
	/**
	 * True from the first frame with animCount above zero until the close countdown reaches zero;
	 * guards the single dataVisAnimatedOut call.
	 */
	private boolean isOpen;
	private boolean shouldPlaySound;
	/**
	 * While set, the close button becomes a padlock and compare, favourite and parent toggles
	 * cannot be armed.
	 */
	private boolean shouldShowLock;
	
	private boolean faveDown;
	private boolean compareDown;
	private boolean toggleDown;
	
	private boolean shouldToggleParent;
	
	private boolean animateFave;	
	
	/**
	 * Passed into the provider's useCompareMetric around each currentTotal() call in
	 * setTargetValues and setSegments, then set back to false.
	 */
	private boolean useParentCompareMetric;
	private boolean useCompareMetric;
	
	private boolean phoneSearchCut;
	/**
	 * Width trimmed from the clip rectangles; update() eases it towards the DPI-scaled 80 while
	 * phoneSearchCut is set and back to zero otherwise.
	 */
	private float phoneSearchCutSize;
	
	/**
	 * Visibility flags stop intro fades and slides from replaying on value updates; they are
	 * cleared when a new provider starts or while the chart closes.
	 */
	private boolean isMainVisible;
	private boolean isParentVisible;
	private boolean isCompareVisible;
	
	private DataVisCompareType compareType;
	
	public enum DataVisCompareType {
		City, Country, Region
	}
	
	/**
	 * Read by update() each frame; the compare and favourite buttons draw only while this is set.
	 */
	public void showCompareBtn(boolean b) {
		shouldShowCompare = b;
	}

	public void shouldPhoneSearchCut(boolean b) {
		phoneSearchCut = b;	
	}
	
	/**
	 * Phone-only relayout of the compare and favourite hit rectangles as right-edge 40 by 40
	 * squares. It does nothing before start() has run, because comparePoint and favePoint do not
	 * exist yet. Only the icon y positions follow the new rows; x keeps the value from start().
	 * With the flag set, the rows sit at the scaled 62 and 112; without it, at 77 and 117.
	 */
	public void shouldShortenMillion(boolean flag) {
		
		if(!DPIUtil.isPad()) {
			if(hasStarted) {
				
				if(flag) {
					float offset = DPIUtil.floatForDPI(62, surfaceDpi);
					float fOffset = DPIUtil.floatForDPI(112, surfaceDpi);
					compareRect = CGRect.Make(surfaceWidth - DPIUtil.floatForDPI(42, surfaceDpi), offset, DPIUtil.floatForDPI(40, surfaceDpi), DPIUtil.floatForDPI(40, surfaceDpi));
					faveRect = CGRect.Make(surfaceWidth - DPIUtil.floatForDPI(39, surfaceDpi), fOffset, DPIUtil.floatForDPI(40, surfaceDpi), DPIUtil.floatForDPI(40, surfaceDpi));
				} else {
					float offset = DPIUtil.floatForDPI(77, surfaceDpi);
					float fOffset = DPIUtil.floatForDPI(117, surfaceDpi);
					compareRect = CGRect.Make(surfaceWidth - DPIUtil.floatForDPI(42, surfaceDpi), offset, DPIUtil.floatForDPI(40, surfaceDpi), DPIUtil.floatForDPI(40, surfaceDpi));
					faveRect = CGRect.Make(surfaceWidth - DPIUtil.floatForDPI(39, surfaceDpi), fOffset, DPIUtil.floatForDPI(40, surfaceDpi), DPIUtil.floatForDPI(40, surfaceDpi));
				}

				comparePoint.y = compareRect.origin.y;
				favePoint.y = faveRect.origin.y;
				
			}				
		}
	}
	
	/**
	 * Both phone text options follow one flag; the re-render waits for the next update() so it
	 * happens on the GL thread.
	 */
	public void shouldReduceTextSize(boolean b) {
		
		reduceTextSize = b;
		shortenMillions = b;
		shouldUpdateValueLabel = true;
	}
	
	public float currentDragOffset() {
		return dragOffset;
	}
	
	/**
	 * Phone-only options read by createMainValueLabel: reduceTextSize picks 12 over 16 for the
	 * font size, and shortenMillions shows values above a million in millions with an "m".
	 */
	private boolean reduceTextSize;
	private boolean shortenMillions;
	private boolean playGhost;
	
	private UIColor mainColor;
	private UIColor mainLabelColor;
	
	private float parentRed;
	private float parentGreen;
	private float parentBlue;
	
	private float scaleOffset;
	
	private float layerOpacity;
	
	/**
	 * Radius of the parent ring as last drawn; toggleParent and setUpdateValues use it as the
	 * starting radius for the next animation.
	 */
	private float parentRadius;
	
	private float parentValue;
	/**
	 * Main value shown this frame, eased between mainStartValue and mainTargetValue; update()
	 * reuses it when a label refresh is requested.
	 */
	private float labelValue;
	private float labelAlpha;
	private float parentAlpha;
	
	private float faveCount;
	
	private float lastAlpha;
	private float lastRadius;
	
	/**
	 * Stops animParent from rendering the parent value label again on every frame once its
	 * animation has ended.
	 */
	private boolean createdParentValue;
	/**
	 * Set once the main animation has finished and collapsed segments have been pruned; while
	 * true, the main value label is no longer re-rendered each frame.
	 */
	private boolean removedSegments;
	
	/**
	 * Horizontal distance from the circle centre to the parent labels and toggle, e.g. 270 at
	 * scaleOffset 1.
	 */
	private float parentXOffset;
	
	private float parentTargetValue;
	private float parentStartValue;
	
	private float parentTargetRadius;
	private float parentStartRadius;
	
	private float mainTargetValue;
	private float mainStartValue;
	
	private float mainTargetRadius;
	private float mainStartRadius;
	
	private float mainLineTargetHeight;
	private float mainLineStartHeight;
	private float mainLineHeight;
	
	/**
	 * Filter in force when segments were last built; a different UWData.dataFilter() makes
	 * setSegments regroup and adjust every segment.
	 */
	private UWDataSubMetric lastFilter;
	
	private UWDataProvider compareProvider;
	
	/**
	 * While set, drawing is clipped to a strip that narrows from half to a third of the width over
	 * the renderer's move; cleared when that move completes.
	 */
	private boolean doCompareCut;
	/**
	 * Set for new providers so the side buttons slide in; cleared by setUpdateValues so that value
	 * refreshes show them in place.
	 */
	private boolean animateCompare;
	
	private boolean shouldShowCompare;
	private boolean showingParent;
	
	private boolean goingOffScreen;
	
	private boolean shouldUpdateValueLabel;
	
	private boolean doScissorCut;
	
	/**
	 * Negative values shift the chart right by half the drag and clip it to the remaining width;
	 * zero or positive values leave drawing unchanged.
	 */
	private float dragOffset;
	
	private boolean displayParent;
	
	/**
	 * currentProvider is the one drawn, which the parent toggle may swap for originalProvider's
	 * parent; originalProvider stays the one passed to setDataProvider.
	 */
	private UWDataProvider currentProvider;
	private UWDataProvider originalProvider;
	
	/**
	 * Frames to wait before the parent ring animates: PARENT_ANIM_DURATION (24) on a fresh open,
	 * so it starts after the main circle, and 0 when toggling or updating.
	 */
	private float parentDelay;
	
	private float phoneOffset;
	
	private DataVisListener dataVisListener = null;
	
	/**
	 * scaleOffset sizes the layout relative to a 768-pixel-high surface, and parentXOffset is
	 * rounded to whole pixels, e.g. 270 × 1.25 = 337.5 becomes 338.
	 */
	public DataVis(float w, float h, int dpi, Context ctx) {	
		
		super(w, h, dpi, ctx);
		removeSegments = new ArrayList<DataSegment>();
		scaleOffset = surfaceHeight / 768.0f;
		parentXOffset = Math.round(PARENT_X * scaleOffset);
	}
	
	/**
	 * Callbacks into the host; update() and the touch handlers call them on whichever thread
	 * invokes those methods.
	 */
	public interface DataVisListener {
		
		void dataVisAnimatedIn(Object source);
		void dataVisAnimatedOut();
		void dataVisCloseSelected();
		void dataVisCompareSelected();
		void dataVisCompareAnimatedIn();
		void segmentSelected(UWDataSubMetric filterType);
	}
	
	public void setDataVisListener(DataVisListener listener) {
		dataVisListener = listener;
	}
	
	@Override
	public void update(GL10 gl) {
		
		// The base update runs first, so currentPoint and the move counters are current before
		// this frame draws.
		super.update(gl);
		
		if(phoneSearchCut) {
			// Eases by a fifth of the remaining distance each frame and rounds up so it lands
			// exactly on the target; for a target of 80 from 0 it goes 16, 29, 40 and so on.
			if(phoneSearchCutSize < DPIUtil.floatForDPI(80, surfaceDpi)) {
				phoneSearchCutSize += (DPIUtil.floatForDPI(80, surfaceDpi) - phoneSearchCutSize) / 5.0f;
				phoneSearchCutSize = FloatMath.ceil(phoneSearchCutSize);
			}
		} else if (!phoneSearchCut && (phoneSearchCutSize > 0)) {
			// Shrinks by a fifth each frame and rounds down, so it reaches exactly zero.
			phoneSearchCutSize += -phoneSearchCutSize / 5.0f;
			phoneSearchCutSize = FloatMath.floor(phoneSearchCutSize);
		}
		
		// Queued work runs before drawing so textures are built on the GL thread and used in the
		// same frame; setStartValues after toggleParent means a new provider overrides a pending
		// toggle.
		if(shouldUpdateValueLabel) {
			createMainValueLabel(labelValue, gl);
			shouldUpdateValueLabel = false;
		}
		
		if(shouldToggleParent) {
			toggleParent(gl);
			shouldToggleParent = false;
		}
		
		if(shouldSetStartValues) {
			setStartValues(gl);
			shouldSetStartValues = false;
		}
		
		if(shouldSetUpdateValues) {
			setUpdateValues(gl);
			shouldSetUpdateValues = false;
		}
		
		for(int a = 0; a < removeSegments.size(); a++) {
			DataSegment ds = removeSegments.get(a);
			ds.remove(gl);
		}		
		
		removeSegments.clear();
		
		// A negative count waits at its value until a provider is set.
		if(animCount < 0.0f) {
			if(currentProvider != null) {
				animCount += 1.0f;
			}
		} else {
			
			// Counting stops at parentDelay + 24, so later frames draw the finished state. Without
			// a provider the count falls by 2 per frame; since setDataProvider(null) caps it at
			// 23, the close runs 23, 21, …, 1, then clamps to 0.
			if(animCount < parentDelay + PARENT_ANIM_DURATION) {
				if(currentProvider != null) {
					animCount += 1.0f;
				} else {
					isParentVisible = false;
					isMainVisible = false;
					isCompareVisible = false;
					animCount -= 2.0f;
					if(animCount < 0.0f) {
						animCount = 0.0f;
					}
				}
			}
			
			if(animCount > 0.0f) {
				
				isOpen = true;	
				
				// Buttons appear once the main circle has finished growing (frame 24), or at once
				// when already shown or when sliding is disabled.
				if(shouldShowCompare && (animCount > MAIN_ANIM_DURATION || isCompareVisible || !animateCompare)) {
					enableTextures(true);
					
					// Between frames 24 and 48 the offset eases from the scaled 120 down to 0,
					// sliding the buttons in from the right edge.
					float compareX = 0.0f;
					
					// Slide the side buttons in from the right edge
					if(animCount - MAIN_ANIM_DURATION < MAIN_ANIM_DURATION && !isCompareVisible) {
						
						compareX = Cubic.easeOut(animCount - MAIN_ANIM_DURATION, DPIUtil.floatForDPI(120, surfaceDpi), -DPIUtil.floatForDPI(120, surfaceDpi), MAIN_ANIM_DURATION);
					} else {
						isCompareVisible = true;
					}
					if(!animateCompare) {
						compareX = 0.0f;
					}
					
					// The compare icon follows the runtime type of the shown provider; anything
					// that is neither a city nor a country gets the region icon.
					if(currentProvider instanceof UWDataCity) {
						compareCityBtn.drawAtPoint(CGPoint.Make(comparePoint.x + compareX, comparePoint.y), gl);
					} else if(currentProvider instanceof UWDataCountry) {
						compareCountryBtn.drawAtPoint(CGPoint.Make(comparePoint.x + compareX, comparePoint.y), gl);
					} else {
						compareRegionBtn.drawAtPoint(CGPoint.Make(comparePoint.x + compareX, comparePoint.y), gl);
					}
					
					if(!clickedCompare && DPIUtil.isPad()) {
						compareLabel.drawAtPoint(CGPoint.Make(compareLabelPoint.x + compareX, compareLabelPoint.y), gl);
					}
					
					if(currentProvider.isFavourite()) {
						faveOn.drawAtPoint(CGPoint.Make(favePoint.x + compareX, favePoint.y), gl);
					} else {
						faveOff.drawAtPoint(CGPoint.Make(favePoint.x + compareX, favePoint.y), gl);
					}
					
					// The favourite hint is hidden while comparing, on phones, or once favourite
					// has been tapped.
					if(!clickedFaves && compareProvider == null && DPIUtil.isPad()) {
						faveLabel.drawAtPoint(CGPoint.Make(faveLabelPoint.x + compareX, faveLabelPoint.y), gl);
					}		
					enableTextures(false);
				}

				// Everything below is drawn relative to currentPoint, with y negated for GL's
				// upward axis; touch handlers subtract currentPoint in the same way to get local
				// coordinates.
				pushMatrix(true);
				
				GLES11.glTranslatef(currentPoint.x, -currentPoint.y, 0.0f);
				
				if(doCompareCut) {

					// On a 1200-wide surface thirdX is 400; the clip width eases from 600 to 400
					// (plus 1, minus the search trim), and the clip starts 200 left of
					// currentPoint.x.
					int thirdX = Math.round(surfaceWidth / 3.0f);
					
					float sWidth = (Cubic.easeOut(currentMove, surfaceWidth / 2.0f, thirdX - (surfaceWidth / 2.0f), moveDuration)) + 1.0f;
					
					sWidth -= (int)phoneSearchCutSize;
					
					GLES11.glEnable(GL10.GL_SCISSOR_TEST);
					int sX = ((int)currentPoint.x) - Math.round(thirdX / 2.0f);
					GLES11.glScissor(sX, 0, (int)sWidth, (int)surfaceHeight);
							
				}
				
				if(dragOffset < 0.0f) {
					
					// A nested matrix, so the drag shift is undone before the outer pop.
					pushMatrix(true);
					
					GLES11.glTranslatef(-dragOffset / 2.0f, 0.0f, 0.0f);
					
					GLES11.glEnable(GL10.GL_SCISSOR_TEST);
					// For a 1200-wide surface and a drag of −300, the chart shifts right by 150
					// and is clipped to 901 pixels; doScissorCut instead clips at half the width
					// plus currentPoint.x.
					int sWidth = ((int)surfaceWidth) + ((int)dragOffset);

					sWidth = sWidth + 1;

					sWidth -= (int)phoneSearchCutSize;
					
					if(doScissorCut) {
								
						sWidth = ((int)(surfaceWidth / 2.0f)) + ((int)currentPoint.x);
					}
					
					GLES11.glScissor(0, 0, sWidth, (int)surfaceHeight);
				}
				
				if(bgTex != null) {
					
					enableTextures(true);
					
					float extra = 0.0f;
					
					if(!DPIUtil.isPad()) {
						extra = DPIUtil.floatForDPI(27, surfaceDpi);
					}
					
					// The background is centred on the chart origin, offset by the scaled 27 on
					// phones.
					bgTex.drawAtPoint(CGPoint.Make(-(surfaceWidth / 2.0f), -(surfaceHeight / 2.0f) - extra), gl);	
				}
				
				animMain(gl);

				if(dragOffset < 0.0f) {
					
					GLES11.glDisable(GL10.GL_SCISSOR_TEST);
					
					pushMatrix(false);
				}
				
				// The compare clip is released only after the main drawing, so both clips cover
				// the same content.
				if(doCompareCut) {
					GLES11.glDisable(GL10.GL_SCISSOR_TEST);
				}
				
				enableTextures(true);
				GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				
				pushMatrix(false);
			}
				
			// Reported once, when the close countdown reaches zero; isOpen blocks repeats.
			if(currentProvider == null && animCount == 0.0f && isOpen) {
				
				dataVisListener.dataVisAnimatedOut();
				isOpen = false;
			}
			
			// Re-armed whenever the count is below 24, so each new open or restart reports again.
			if(animCount < MAIN_ANIM_DURATION) {
				broadcast = false;
			}
			
			// animCount moves in whole steps from zero, so it lands exactly on 24 when the main
			// circle finishes growing.
			if(currentProvider != null && animCount == MAIN_ANIM_DURATION && !broadcast) {

				dataVisListener.dataVisAnimatedIn(this);
				broadcast = true;
			}
			
			// currentMove and moveDuration come from the base renderer; the listener hears once
			// that the compare move has ended.
			if(doCompareCut && currentMove >= moveDuration) {
				doCompareCut = false;
				dataVisListener.dataVisCompareAnimatedIn();
			}
		}
	}
	
	public boolean displaying() {
		return isOpen;
	}
	
	@Override
	public void stopNow() {
		
		// Clearing the providers also makes update() count the animation down, and consumedTouch()
		// return false.
		dataVisListener = null;
		currentProvider = null;
		compareProvider = null;
		originalProvider = null;	
	}
	
	@Override
	public void stop(GL10 gl) {
		
		// Must run on the GL thread after start(); it frees the label, button and gradient
		// textures and every segment, queued or live.
		toggleLabel.remove(gl);
		toggleBackLabel.remove(gl);
		compareLabel.remove(gl);
		
		if(mainLabelTex != null) {
			mainLabelTex.remove(gl);
		}
		
		if(mainValueTex != null) {
			mainValueTex.remove(gl);
		}
		
		if(parentLabelTex != null) {
			parentLabelTex.remove(gl);
		}
		
		if(parentValueTex != null)
			parentValueTex.remove(gl);
		
		mainGradient.remove(gl);
		mainGradientAlpha.remove(gl);
		if(bgTex != null) {
			bgTex.remove(gl);
		}
		dotTex.remove(gl);
		parentCityBackBtn.remove(gl);
		compareCityBtn.remove(gl);
		compareCountryBtn.remove(gl);
		compareRegionBtn.remove(gl);
		parentCityBtn.remove(gl);
		parentCountryBtn.remove(gl);
		closeBtn.remove(gl);
		lockTex.remove(gl);
		
		for(int a = 0; a < removeSegments.size(); a++) {
			DataSegment ds = removeSegments.get(a);
			ds.remove(gl);
		}		
		
		removeSegments.clear();
		
		for(int a = 0; a < segments.size(); a++) {
			DataSegment ds = segments.get(a);
			ds.remove(gl);
		}		
		segments.clear();
	}
	
	@Override
	public void startNow() {
		
		// Resets only plain state; textures are made later in start() on the GL thread. Showing
		// the parent ring and sliding in the compare buttons are the defaults.
		segments = new ArrayList<DataSegment>();		
		lastFilter = null;
		
		displayParent = true;
		animateCompare = true;
		
		closeX = -DPIUtil.floatForDPI(28, surfaceDpi);
		shouldPlaySound = true;
	}
	
	@Override
	public void start(GL10 gl) {
		
		// Button and gradient images come from app resources and assets under these names.
		dotTex = new Texture2D();
		dotTex.loadResource(context, "dot", gl);
		
		mainGradient = new Texture2D();
		mainGradient.loadAsset(context, "data_gradient.png", gl);
		
		mainGradientAlpha = new Texture2D();
		mainGradientAlpha.loadAsset(context, "data_gradient_alpha.png", gl);
   
		compareCityBtn = new Texture2D();
		compareCityBtn.loadResource(context, "compare_city", gl);
		compareCountryBtn = new Texture2D();
		compareCountryBtn.loadResource(context, "compare_country", gl);
		compareRegionBtn = new Texture2D();
		compareRegionBtn.loadResource(context, "compare_continent", gl);
		
		parentCountryBtn = new Texture2D();
		parentCountryBtn.loadResource(context, "toggle_country_level", gl);
		parentCityBtn = new Texture2D();
		parentCityBtn.loadResource(context, "toggle_city_level", gl);
		parentCityBackBtn = new Texture2D();
		parentCityBackBtn.loadResource(context, "toggle_city_back", gl);

		
		closeBtn = new Texture2D();
		closeBtn.loadResource(context, "close_datavis", gl);
		
		lockTex = new Texture2D();
		lockTex.loadResource(context, "padlock", gl);
		
		faveOff = new Texture2D();
		faveOff.loadResource(context, "fave_off", gl);
		
		faveOn = new Texture2D();
		faveOn.loadResource(context, "fave_on", gl);
		
		Typeface font = Typeface.create("Helvetica", Typeface.NORMAL);
		
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		// Each text label is rasterised once: the bitmap is sized to the measured text bounds, and
		// the text is drawn at (−left, −top) so its top-left ink pixel sits at the bitmap origin.
		// For bounds (1, −9, 40, 2) the bitmap is 39 by 11 and the text is drawn at (1, 9).
		textPaint.setTextSize((int) DPIUtil.floatForDPI(11, surfaceDpi));
		textPaint.setTypeface(font);
		textPaint.setColor(Color.argb(255, 255, 255, 255));
		
		Rect compareBounds = new Rect();
		textPaint.getTextBounds("compare", 0, "compare".length(), compareBounds);
		
		Bitmap bmap = Bitmap.createBitmap(compareBounds.right - compareBounds.left, compareBounds.bottom - compareBounds.top, Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bmap);
		
		canvas.drawText("compare", -compareBounds.left, -compareBounds.top, textPaint);
		
		compareLabel = new Texture2D();
		compareLabel.loadBitmap(bmap, "compare", gl);
		
		bmap.recycle();
		
		// The toggle texts use alpha 128, so they show at half opacity against the full-white
		// compare and favourite labels.
		textPaint.setColor(Color.argb(128, 255, 255, 255));
		
		Rect toggleBounds = new Rect();
		textPaint.getTextBounds("toggle data", 0, "toggle data".length(), toggleBounds);
		
		bmap = Bitmap.createBitmap(toggleBounds.right - toggleBounds.left, toggleBounds.bottom - toggleBounds.top, Config.ARGB_8888);
		
		canvas = new Canvas(bmap);
		
		canvas.drawText("toggle data", -toggleBounds.left, -toggleBounds.top, textPaint);
		
		toggleLabel = new Texture2D();
		toggleLabel.loadBitmap(bmap, "toggle data", gl);
		
		bmap.recycle();
		
		textPaint.setColor(Color.argb(128, 255, 255, 255));
		
		Rect toggleBackBounds = new Rect();
		textPaint.getTextBounds("toggle back", 0, "toggle back".length(), toggleBackBounds);
		
		bmap = Bitmap.createBitmap(toggleBackBounds.right - toggleBackBounds.left, toggleBackBounds.bottom - toggleBackBounds.top, Config.ARGB_8888);
		
		canvas = new Canvas(bmap);
		
		canvas.drawText("toggle back", -toggleBackBounds.left, -toggleBackBounds.top, textPaint);
		
		toggleBackLabel = new Texture2D();
		toggleBackLabel.loadBitmap(bmap, "toggle back", gl);
		
		bmap.recycle();
		
		textPaint.setColor(Color.argb(255, 255, 255, 255));
		
		Rect faveBounds = new Rect();
		textPaint.getTextBounds("favorite", 0, "favorite".length(), faveBounds);
		
		bmap = Bitmap.createBitmap(faveBounds.right - faveBounds.left, faveBounds.bottom - faveBounds.top, Config.ARGB_8888);
		
		canvas = new Canvas(bmap);
		
		canvas.drawText("favorite", -faveBounds.left, -faveBounds.top, textPaint);
		
		faveLabel = new Texture2D();
		faveLabel.loadBitmap(bmap, "favorite", gl);
		
		bmap.recycle();
		
		// Each hit rectangle runs from the left of its text label to the right screen edge and is
		// 40 tall; the compare row starts at the scaled 90 and the favourite row at 130.
		compareRect = CGRect.Make(surfaceWidth - DPIUtil.floatForDPI(70, surfaceDpi) - compareLabel.width, DPIUtil.floatForDPI(90, surfaceDpi), DPIUtil.floatForDPI(70, surfaceDpi) + compareLabel.width, DPIUtil.floatForDPI(40, surfaceDpi));
		faveRect = CGRect.Make(surfaceWidth - DPIUtil.floatForDPI(70, surfaceDpi) - faveLabel.width, DPIUtil.floatForDPI(130, surfaceDpi), DPIUtil.floatForDPI(70, surfaceDpi) + faveLabel.width, DPIUtil.floatForDPI(40, surfaceDpi));
		
		// Icons are centred the scaled 36 in from the right edge on tablets and 20 on phones, each
		// vertically centred in its 40-tall row.
		float xOffset = DPIUtil.floatForDPI(36, surfaceDpi);
		
		if(!DPIUtil.isPad()) {
			xOffset = DPIUtil.floatForDPI(20, surfaceDpi);
		}
		
		float yOffset = Math.round((DPIUtil.floatForDPI(40, surfaceDpi) - faveOn.height) / 2.0f);
		float xPos = Math.round(surfaceWidth - xOffset - (faveOn.width / 2.0f));
		favePoint = CGPoint.Make(xPos, faveRect.origin.y + yOffset);
			
		yOffset = Math.round((DPIUtil.floatForDPI(40, surfaceDpi) - faveLabel.height) / 2.0f);
		// Text hints sit 10 left of their icon and 2 lower than centred.
		xPos = favePoint.x - faveLabel.width - DPIUtil.floatForDPI(10, surfaceDpi);
		faveLabelPoint = CGPoint.Make(xPos, faveRect.origin.y + yOffset + DPIUtil.floatForDPI(2, surfaceDpi));
		
		yOffset = Math.round((DPIUtil.floatForDPI(40, surfaceDpi) - compareCountryBtn.height) / 2.0f);
		xPos = Math.round(surfaceWidth - xOffset - (compareCountryBtn.width / 2.0f));
		comparePoint = CGPoint.Make(xPos, compareRect.origin.y + yOffset);
		
		yOffset = Math.round((DPIUtil.floatForDPI(40, surfaceDpi) - compareLabel.height) / 2.0f);
		xPos = comparePoint.x - compareLabel.width - DPIUtil.floatForDPI(10, surfaceDpi);
		compareLabelPoint = CGPoint.Make(xPos, compareRect.origin.y + yOffset + DPIUtil.floatForDPI(2, surfaceDpi));			
		
		// Must be set before the phone relayout, which does nothing until start() has finished.
		hasStarted = true;
		
		if(!DPIUtil.isPad()) {
			shouldShortenMillion(false);
		}
	}
	
	public void setPlaySound(boolean b) {
		shouldPlaySound = b;
	}
	
	public void showLock(boolean b) {
		shouldShowLock = b;
	}
	
	/**
	 * GL thread only. A null bitmap just clears the old background; otherwise the old texture is
	 * freed before the new one is uploaded.
	 */
	public void setBackgroundImage(Bitmap bmap, GL10 gl) {

		if(bgTex != null) {
			bgTex.remove(gl);
			bgTex = null;
		}
		
		if(bmap != null) {
			bgTex = new Texture2D();
			bgTex.loadBitmap(bmap, "bgTex", gl);
		}
	}
	
	/**
	 * The same replacement as setBackgroundImage, but the new texture is loaded from a file.
	 */
	public void setBackgroundImageFile(File file, GL10 gl) {
		
		if(bgTex != null) {
			bgTex.remove(gl);
			bgTex = null;
		}
		
		if(file != null) {
			bgTex = new Texture2D();
			bgTex.loadFile(file, gl);
		}
	}
	
	public void updateDisplay() {

	}
	
	public void updateDragOffset(float value) {
		dragOffset = value;
	}
	
	/**
	 * Takes effect when setTargetValues next runs; while set, the main circle is sized against
	 * this provider and the parent ring is not drawn.
	 */
	public void setCompareProvider(UWDataProvider dp) {
		compareProvider = dp;
	}
	
	public void removeParent() {
		displayParent = false;
	}
	
	/**
	 * Showing the parent also drops any comparison, since the parent ring is only drawn without
	 * one.
	 */
	public void showParent() {
		displayParent = true;
		compareProvider = null;
	}
	
	/**
	 * Both accessors return the drawn provider, which after a parent toggle is the original
	 * provider's parent.
	 */
	public UWDataProvider thisDataProvider() {
		return currentProvider;
	}

	public UWDataProvider activeDataProvider() {
		return currentProvider;
	}
	
	public void scissorCut() {
		doScissorCut = true;
	}
	
	/**
	 * Touch points are in the same screen coordinates as the hit rectangles. Nothing is armed
	 * until the main circle has finished growing (frame 24). Compare, favourite and toggle only
	 * arm a press here, and handleTouchEnded acts on it; close fires immediately.
	 */
	@Override
	public void handleTouchBegan(CGPoint p) {
		
		if(currentProvider == null || animCount < MAIN_ANIM_DURATION) {
			return;
		}
		
		if(CGRect.ContainsPoint(compareRect, p)) {
			if(!shouldShowLock) {
				compareDown = true;
			}
		}
		
		if(CGRect.ContainsPoint(faveRect, p)) {
			if(!shouldShowLock) {
				faveDown = true;
			}
		}
		
		// Converts the touch point to coordinates relative to the chart centre, matching the
		// translate in update().
		CGPoint convert = CGPoint.Make(p.x - currentPoint.x, p.y - currentPoint.y);

		if(parentValueTex != null && DPIUtil.isPad()) {
			
			float maxWidth = parentValueTex.width;
			
			if(parentLabelTex.width > maxWidth) {
				maxWidth = parentLabelTex.width;
			}
			
			// Parent toggle area: the parent labels widened by the scaled 10 on each side, from
			// −35 down to +65 relative to the centre line.
			CGRect pRect = CGRect.Make(parentXOffset - DPIUtil.floatForDPI(10, surfaceDpi), -DPIUtil.floatForDPI(25, surfaceDpi) - DPIUtil.floatForDPI(10, surfaceDpi), DPIUtil.floatForDPI(20, surfaceDpi) + maxWidth, DPIUtil.floatForDPI(100, surfaceDpi));
			
			if(CGRect.ContainsPoint(pRect, convert)) {
				
				// Toggling needs a grandparent, e.g. a city whose country has a parent; it also
				// needs both values to be present.
				if(originalProvider.parent.parent != null) {
					if(!shouldShowLock) {
						if(!noValue) {
							if(!noParentValue) {
								toggleDown = true;
							}
						}
					}
				}
			}	
		}
		
		// The close area is a 40 by 40 square at the top of the stem, left of the line, where the
		// close icon is drawn.
		CGRect closeRect = CGRect.Make(-DPIUtil.floatForDPI(38, surfaceDpi), -mainLineHeight - DPIUtil.floatForDPI(10, surfaceDpi), DPIUtil.floatForDPI(40, surfaceDpi), DPIUtil.floatForDPI(40, surfaceDpi));
		
		if(CGRect.ContainsPoint(closeRect, convert)) {
			
			UWSound.playSound(UWSound.CLOSE);
			dataVisListener.dataVisCloseSelected();
		}
	}
	
	/**
	 * Re-checks each armed control against the finger's current position, so sliding off a button
	 * cancels it. Unlike the touch start, this is not gated on the animation frame.
	 */
	@Override
	public void handleTouchMoved(CGPoint p) {
		
		if(currentProvider == null) {
			return;
		}
		
		if(CGRect.ContainsPoint(compareRect, p) && !shouldShowLock) {
			compareDown = true;
		} else {
			compareDown = false;
		}
		
		if(CGRect.ContainsPoint(faveRect, p) && !shouldShowLock) {
			faveDown = true;
		} else {
			faveDown = false;
		}
		
		CGPoint convert = CGPoint.Make(p.x - currentPoint.x, p.y - currentPoint.y);

		if(parentValueTex != null && DPIUtil.isPad()) {
			
			float maxWidth = parentValueTex.width;
			
			if(parentLabelTex.width > maxWidth) {
				maxWidth = parentLabelTex.width;
			}
			
			CGRect pRect = CGRect.Make(parentXOffset - DPIUtil.floatForDPI(10, surfaceDpi), -DPIUtil.floatForDPI(25, surfaceDpi) - DPIUtil.floatForDPI(10, surfaceDpi), DPIUtil.floatForDPI(20, surfaceDpi) + maxWidth, DPIUtil.floatForDPI(100, surfaceDpi));
			
			// Under the lock the toggle state is left unchanged.
			if(!shouldShowLock) {
				// The same checks as at the touch's start arm the toggle.
				if(CGRect.ContainsPoint(pRect, convert) && originalProvider.parent.parent != null && !noValue && !noParentValue) {
					toggleDown = true;
				} else {
					toggleDown = false;
				}
			}
		}
	}
	
	public void compareCut() {
		doCompareCut = true;
	}
	
	public void moveOffScreen() {
		goingOffScreen = true;
	}
	
	/**
	 * True whenever a provider is shown; during the close animation the provider is already null,
	 * so touches pass through.
	 */
	public boolean consumedTouch() {
		return currentProvider != null;
	}
	
	@Override
	public void handleTouchEnded() {
		
		if(currentProvider == null) {
			return;
		}
		
		// Toggling swaps the drawn provider between the original provider and its parent at once;
		// the rebuild of textures and targets waits for toggleParent on the next update().
		if(toggleDown) {			
			
			if(!showingParent) {
				showingParent = true;
				currentProvider = currentProvider.parent;
				shouldToggleParent = true;	
				UWSound.playSound(UWSound.CLICK);
			} else {
				showingParent = false;
				currentProvider = originalProvider;
				shouldToggleParent = true;
				UWSound.playSound(UWSound.CLICK);
			}
		}	
		
		toggleDown = false;
			
		// Compare is handled before favourite, and favourite flips on currentProvider, which may
		// already be the parent if the toggle fired on the same release.
		if(!shouldShowLock) {			
			if(compareDown) {
				compareDown = false;
				clickedCompare = true;
				dataVisListener.dataVisCompareSelected();					
			}
		}
		
		if(!shouldShowLock) {
			if(faveDown) {
				faveDown = false;
				clickedFaves = true;
				
				if(currentProvider.isFavourite()) {
					currentProvider.makeFavourite(false);
				} else {
					animateFave = true;
					faveCount = 0.0f;
					currentProvider.makeFavourite(true);
				}
				UWSound.playSound(UWSound.CLICK);
			}
		}
	}
	
	/**
	 * A non-null dp queues a full restart (setStartValues) for the next frame and sends an
	 * analytics event tagged by provider type. Clearing lastFilter makes the next segment build
	 * treat the filter as changed.
	 */
	public void setDataProvider(UWDataProvider dp, UWDataProvider cp) {
		
		if (dp != null) {
			
			lastFilter = null;
			
			layerOpacity = 0.0f;
			
			if (segments != null) {
				segments.clear();
			}
			
			currentProvider = dp;
			
			compareProvider = cp;

			originalProvider = currentProvider;
			
			if (currentProvider != null) {
				shouldSetStartValues = true;
			}
			
			// The compare type follows the provider's runtime type; anything other than city or
			// country counts as a region.
			if(currentProvider instanceof UWDataCity) {
				Tracker.send("city:" + currentProvider.name);
				compareType = DataVis.DataVisCompareType.City;
			} else if(currentProvider instanceof UWDataCountry) {
				Tracker.send("country:" + currentProvider.name);
				compareType = DataVis.DataVisCompareType.Country;
			} else {
				Tracker.send("continent:" + currentProvider.name);
				compareType = DataVis.DataVisCompareType.Region;
			}
			
		} else {
			// Null starts the close: the provider is cleared and the count capped at 23, so
			// update() counts down from inside the main animation.
			mainLineStartHeight = 0.0f;
			mainStartRadius = 0.0f;
			currentProvider = null;
			
			animateCompare = true;
			
			if(animCount >= MAIN_ANIM_DURATION - 1.0f) {
				animCount = MAIN_ANIM_DURATION - 1.0f;
			}
		}		
	}
	
	public void hideBgLayer() {
		
	}
	
	/**
	 * Without a provider nothing can animate, so the listener hears dataVisAnimatedIn at once;
	 * otherwise the update is queued for the GL thread.
	 */
	public void updateMetrics() {
		
		if(currentProvider == null && dataVisListener != null) {
			dataVisListener.dataVisAnimatedIn(this);
		} else {
			shouldSetUpdateValues = true;
		}
	}
	
	private void toggleParent(GL10 gl) {
		
		// Nothing to toggle to when the provider has no parent
		try {
			
			@SuppressWarnings("unused")
			String s = currentProvider.parent.name;
			
		} catch (NullPointerException e) {
			return;
		}
		
		// The new animation starts from the values currently reached, so the circle, stem and
		// parent ring ease from where they are, with no delay before the parent ring moves.
		mainColor = currentProvider.segmentColour(0, 1);
		mainLabelColor = currentProvider.titleColor();
		createMainLabel(currentProvider.name, gl);
		createParentLabel(currentProvider.parent.name, gl);
		
		UIColor pCol = currentProvider.parent.titleColor();
		parentRed = pCol.red;
		parentGreen = pCol.green;
		parentBlue = pCol.blue;
		
		mainStartRadius = mainTargetRadius;
		mainStartValue = mainTargetValue;
		
		parentStartValue = parentTargetValue;
		parentStartRadius = parentRadius;
		
		mainLineStartHeight = mainLineHeight;
		
		parentDelay = 0.0f;
		
		setTargetValues();

		// Existing segments are matched by label and eased from their current angles to the new
		// ones; labels are re-rendered only for segments that already carry a percent label.
		ArrayList<DataSegment> newSegments = currentProvider.pieSegments();
		
		for(int a = 0; a < newSegments.size(); a++) {
			
			DataSegment newSeg = newSegments.get(a);
			
			DataSegment oldSeg = segmentForKey(newSeg.label);
			
			oldSeg.firstStartAngle = oldSeg.firstCurrentAngle;
			oldSeg.firstTargetAngle = newSeg.firstTargetAngle;
			oldSeg.secondStartAngle = oldSeg.secondCurrentAngle;
			oldSeg.secondTargetAngle = newSeg.secondTargetAngle;
			
			oldSeg.red = newSeg.red;
			oldSeg.green = newSeg.green;
			oldSeg.blue = newSeg.blue;
			
			if(oldSeg.percentLabel != null) {
				oldSeg.percentLabel = newSeg.percentLabel;
			
				if(oldSeg.labelTex != null) {
					oldSeg.labelTex.remove(gl);
					oldSeg.labelTex = null;
				}
				
				oldSeg.labelTex = createSegmentLabel(oldSeg.percentLabel, gl);
			}
		}
		
		// Restarting the counter replays the easing; the visibility flags are kept, so fades do
		// not replay.
		animCount = 0.0f;
	}
	
	/**
	 * Full reset for a newly shown provider: old segment textures are freed and the circle, stem,
	 * value and parent all grow from zero. The parent ring waits 24 frames, so it animates during
	 * frames 24 to 48, after the main circle.
	 */
	private void setStartValues(GL10 gl) {		
			
		playGhost = true;
		
		for(int a = 0; a < segments.size(); a++) {
			DataSegment ds = segments.get(a);
			ds.remove(gl);
		}		
		
		segments.clear();
		
		mainStartRadius = 0.0f;
		mainLineStartHeight = 0.0f;
		mainStartValue = 0.0f;

		parentStartValue = 0.0f;
		
		// Stem height at scaleOffset 1 is 270.
		mainLineTargetHeight = Math.round(LINE_HEIGHT * scaleOffset);
		
		parentStartRadius = 0.0f;
		
		parentDelay = PARENT_ANIM_DURATION;
		
		mainColor = currentProvider.segmentColour(0, 1);
		mainLabelColor = currentProvider.titleColor();
		
		createMainLabel(currentProvider.name, gl);
		createParentLabel(currentProvider.parent.name, gl);
		
		UIColor tmp = currentProvider.parent.titleColor();
		
		parentRed = tmp.red;
		parentGreen = tmp.green;
		parentBlue = tmp.blue;
		
		setTargetValues();
		
		setSegments(gl);

		animCount = 0.0f;
		
		isMainVisible = false;
		isParentVisible = false;
		isCompareVisible = false;
		
		animateCompare = true;
		
		UWSound.playSound(UWSound.CLICK);
	}
	
	public void forceCompareMetric(boolean b) {
		useCompareMetric = b;
	}
	
	private void setUpdateValues(GL10 gl) {
		
		// The radius continues from the current target only if the circle has already been shown;
		// otherwise it keeps its earlier start (zero from an open), so the grow-in is not skipped.
		if(isMainVisible) {
			mainStartRadius = mainTargetRadius;
		}
		
		mainStartValue = mainTargetValue;
		parentStartValue = parentTargetValue;
		
		parentStartRadius = parentRadius;
		
		mainLineStartHeight = mainLineHeight;
		
		parentDelay = 0.0f;
		
		// Targets are recomputed and segments merged, then the animation restarts without fades,
		// the compare slide or the open click sound.
		setTargetValues();
		
		setSegments(gl);
		
		animCount = 0.0f;
		playGhost = false;
		
		animateCompare = false;
	}
	
	/**
	 * The main circle's area is the full circle's area times the ratio of this total to the
	 * parent's (or the compared provider's). So the radius is R·√ratio: with R = 170, a total of
	 * 2,000,000 against 8,000,000 gives ratio 0.25 and radius 85.
	 */
	private void setTargetValues() {
		
		if(currentProvider == null) {
			return;
		}
		
		float currentRadius = Math.round(MAX_RADIUS * scaleOffset);
		
		if(compareProvider != null) {
			currentRadius = Math.round(COMPARE_RADIUS * scaleOffset);
		}	
		
		// The metric flag is set only for the duration of the currentTotal() call and then
		// restored to false.
		currentProvider.useCompareMetric = useCompareMetric;
		double currentValue = currentProvider.currentTotal();
		currentProvider.useCompareMetric = false;
		
		double parentValue;			
		
		if(compareProvider != null) {
			compareProvider.useCompareMetric = useParentCompareMetric;
			parentValue = compareProvider.currentTotal();
			compareProvider.useCompareMetric = false;
		} else {				
			parentValue = currentProvider.parent.parentTotal();
		}
		// Circle area is proportional to the value relative to the parent (or compared) total
		float multi = (float)currentValue / (float)parentValue;
		
		// Floors the ratio at 0.08, so a tiny share still shows a circle of about 48 at R = 170.
		if(multi < MIN_RADIUS_PERCENTAGE) {
			multi = MIN_RADIUS_PERCENTAGE;
		}
		
		// In compare mode a total larger than the compared one is capped to the full radius.
		if(compareProvider != null) {
			if(currentValue > parentValue) {
				multi = 1.0f;
			}
		}
		
		float circleArea = currentRadius * currentRadius * (float)Math.PI;
		
		float multiplyArea = circleArea * multi;
		
		mainTargetRadius = FloatMath.sqrt(multiplyArea / (float)Math.PI);
		
		currentProvider.useCompareMetric = useCompareMetric;
		mainTargetValue = (float)currentProvider.currentTotal();
		currentProvider.useCompareMetric = false;
		parentTargetValue = (float)currentProvider.parent.currentTotal();
		
		if(Float.isNaN(parentTargetValue)) {
			noParentValue = true;
		} else {
			noParentValue = false;
		}
			
		// Treats both a zero and a NaN parent total as missing, which hides the parent ring and
		// disables the toggle.
		if(parentTargetValue == 0.0f || Float.isNaN(parentTargetValue)) {
			noParentValue = true;
		} else {
			noParentValue = false;
		}
		
		if(compareProvider == null) {
		
			// The ratio becomes parent.currentTotal / parent.parentTotal when no floor applied,
			// giving ring radius R·√ratio; e.g. 8,000,000 of 32,000,000 gives 0.25 and a ring of
			// 85. The ring is capped at half the surface width.
			multi *= (float)(currentProvider.parent.currentTotal() / currentProvider.currentTotal());
			
			parentTargetRadius = FloatMath.sqrt((Math.round(MAX_RADIUS * scaleOffset) * Math.round(MAX_RADIUS * scaleOffset) * (float)Math.PI) * multi / (float)Math.PI);
			
			if(parentTargetRadius > surfaceWidth / 2.0f) {
				parentTargetRadius = surfaceWidth / 2.0f;
			}

		}

		// A 0/0 ratio yields NaN, which becomes a zero radius.
		if(Float.isNaN(mainTargetRadius)) {
			mainTargetRadius = 0.0f;
			noValue = true;
		} else {
			noValue = false;
		}
		
		// Runs last, so a zero value forces a zero radius and noValue, which hides the segment
		// lines and the parent ring.
		if(mainTargetValue == 0.0f) {
			mainTargetRadius = 0.0f;
			noValue = true;
		} else {
			noValue = false;
		}
	}
	
	public void forceParentCompareMetric(boolean b) {
		useParentCompareMetric = b;
	}
	
	/**
	 * Linear search by label, returning the first match or null.
	 */
	private DataSegment segmentForKey(String s) {
		
		for(int a = 0; a < segments.size(); a++) {
			
			DataSegment ds = segments.get(a);
			
			if(ds.label.equals(s)) {
				return ds;
			}
		}
		
		return null;
	}
	
	/**
	 * Merges the provider's new pie segments into the live list by label. Live segments are first
	 * reset and hidden, so any absent from the new data collapse. New labels are appended, and
	 * matching ones take the new values.
	 */
	private void setSegments(GL10 gl) {
		
		if(currentProvider != null) {
			
			currentProvider.useCompareMetric = useCompareMetric;
			
			for(int a = 0; a < segments.size(); a++) {
				DataSegment ds = segments.get(a);
				ds.showLabel = false;
				ds.resetValues();
			}
			
			ArrayList<DataSegment> newSegments = currentProvider.pieSegments();
			
			for(int a = 0; a < newSegments.size(); a++) {
				DataSegment dataSegment = newSegments.get(a);
				dataSegment.showLabel = true;
				
				DataSegment found = segmentForKey(dataSegment.label);
					
				if(found == null) {
					addSegment(dataSegment);
				} else {
					
					found.updateValuesWithSegment(dataSegment);
					
					// On a filter change, matched segments are moved into the new filter's parent
					// metric group, and then every segment is adjusted from the previous filter.
					if(lastFilter != UWData.dataFilter()) {
						found.filterGroup = UWData.dataFilter().parentMetric.metricId;
					}
				}	
			}
			
			if(lastFilter != UWData.dataFilter()) {			
				for(int a = 0; a < segments.size(); a++) {
					DataSegment ds = segments.get(a);
					ds.adjustForFilter(UWData.dataFilter(), lastFilter);			
				}	
			}
			
			lastFilter = UWData.dataFilter();
			
			currentProvider.useCompareMetric = false;
			
			// Every segment's label texture is rebuilt on each call, preferring the percent text
			// to the plain label.
			for(int a = 0; a < segments.size(); a++) {
				DataSegment ds = segments.get(a);
				
				if(ds.labelTex != null) {
					ds.labelTex.remove(gl);
					ds.labelTex = null;
				}
				
				if(ds.percentLabel != null) {					
					ds.labelTex = createSegmentLabel(ds.percentLabel, gl);
				} else {					
					ds.labelTex = createSegmentLabel(ds.label, gl);
				}
			}
		}
	}

	/**
	 * Tablet only. It fades in the parent ring, the dashed line and the labels after parentDelay,
	 * and eases the ring radius and value over 24 frames. When the parent should not show, it
	 * fades out by 0.1 per frame and draws nothing once alpha reaches zero.
	 */
	public void animParent(GL10 gl) {
		
		if(DPIUtil.isPad()) {
			
			GLES11.glEnable(GL10.GL_ALPHA);
		
			if(displayParent == true && !noValue && !noParentValue) {
				parentAlpha = 1.0f;
				
				// Fades in over 12 frames from parentDelay on first showing; e.g. at frame 30 with
				// a delay of 24, alpha is 0.5.
				if((animCount - parentDelay) < PARENT_FADE_DURATION && !isParentVisible) {
					parentAlpha = Linear.easeNone(animCount - parentDelay, 0.0f, 1.0f, PARENT_FADE_DURATION);
				} else if((animCount - parentDelay) < PARENT_FADE_DURATION && compareProvider == null && !isParentVisible) {
					parentAlpha = Linear.easeNone(animCount - parentDelay, 0.0f, 1.0f, PARENT_FADE_DURATION);
				}
				
				if(parentAlpha == 1.0f) {
					isParentVisible = true;
				}
			} else {
				if(parentAlpha > 0.0) {
					parentAlpha -= 0.1f;
					isParentVisible = false;
				}
			}
			
			if(parentAlpha <= 0.0f) {
				return;
			}
			
			parentRadius = parentTargetRadius;
			
			if(currentProvider != null && (animCount - parentDelay) < PARENT_ANIM_DURATION) {
				parentRadius = Cubic.easeOut(animCount - parentDelay, parentStartRadius, parentTargetRadius - parentStartRadius, PARENT_ANIM_DURATION);
			}
			
			parentValue = parentTargetValue;
			
			if(currentProvider != null && (animCount - parentDelay) < PARENT_ANIM_DURATION) {
				// While easing, the value label is re-rendered every frame with the interpolated
				// total.
				createdParentValue = false;
				parentValue = Linear.easeNone(animCount - parentDelay, parentStartValue, parentTargetValue - parentStartValue, PARENT_ANIM_DURATION);
				createParentValueLabel(parentValue, gl);
			}
			
			// One final render at exactly the end frame shows the target value, since the easing
			// branch stops one frame earlier.
			if(!createdParentValue) {
				if((animCount - parentDelay) == PARENT_ANIM_DURATION) {
					createParentValueLabel(parentValue, gl);
					createdParentValue = true;
				}
			}
	
			float maxWidth = parentValueTex.width;
			
			if(parentLabelTex.width > maxWidth) {
				maxWidth = parentLabelTex.width;
			}
			
			float startAngle = 0.0f;
			float endAngle = 360.0f;
			
			// Leave a gap in the parent ring where it would cross the parent labels
			if(parentRadius > parentXOffset - DPIUtil.floatForDPI(10, surfaceDpi) && parentRadius < parentXOffset + DPIUtil.floatForDPI(10, surfaceDpi) + maxWidth) {
				
				// When the ring would cut through the parent labels, the arc leaves an opening of
				// 20 degrees (10 for regions), with both ends turned by 90 degrees.
				if(compareType == DataVisCompareType.Region) {
					startAngle = 5.0f;
					endAngle = 355.0f;
				} else {
					startAngle = 15.0f;
					endAngle = 355.0f;
				}
				
				startAngle += 90.0f;
				endAngle += 90.0f;
			}
			
			enableTextures(false);
			
			// A ring clamped to exactly half the surface width is not drawn; the arc uses three
			// slices per pixel of radius, e.g. 300 for a radius of 100.
			if(parentRadius < surfaceWidth / 2.0f) {
				if(compareProvider == null) {
					drawLineArc((int)(parentRadius * 3), parentRadius, CGPoint.Zero(), startAngle, endAngle, parentRed, parentGreen, parentBlue, parentAlpha);
				}
			}
			
			float start = 0.0f;
			
			GLES11.glColor4f(parentRed, parentGreen, parentBlue, parentAlpha);
	
			// Dashed line from the centre towards the parent labels
			while(start < parentXOffset - DPIUtil.floatForDPI(4, surfaceDpi)) {
				
				// Dashes are 2 long every 4, running from the centre to just short of the labels,
				// then from past the labels to the ring if the ring lies beyond them.
				drawLine(CGPoint.Make(start, 0.0f), CGPoint.Make(start + DPIUtil.floatForDPI(2, surfaceDpi), 0.0f), 1.0f);
				
				start += DPIUtil.floatForDPI(4, surfaceDpi);
			}
			
			if(parentRadius > parentXOffset + DPIUtil.floatForDPI(4, surfaceDpi) + maxWidth) {
				
				start = parentXOffset + DPIUtil.floatForDPI(4, surfaceDpi) + maxWidth;
	
				while(start < parentRadius - DPIUtil.floatForDPI(4, surfaceDpi)) {
					
					drawLine(CGPoint.Make(start, 0.0f), CGPoint.Make(start + DPIUtil.floatForDPI(2, surfaceDpi), 0.0f), 1.0f);
					
					start += DPIUtil.floatForDPI(4, surfaceDpi);
				}
			}
			
			// Setting all four colour channels to alpha fades the textured labels and buttons
			// together.
			GLES11.glColor4f(parentAlpha, parentAlpha, parentAlpha, parentAlpha);
	
			enableTextures(true);
	
			parentLabelTex.drawAtPoint(CGPoint.Make(parentXOffset, -parentLabelTex.height - DPIUtil.floatForDPI(2, surfaceDpi)), gl);
			parentValueTex.drawAtPoint(CGPoint.Make(parentXOffset, DPIUtil.floatForDPI(2, surfaceDpi)), gl);
			
			// The toggle icon and its text depend on the original provider's type and on whether
			// the parent is currently shown.
			if(originalProvider instanceof UWDataCity) {
				if(originalProvider == currentProvider) {
					parentCityBtn.drawAtPoint(CGPoint.Make(parentXOffset, DPIUtil.floatForDPI(35, surfaceDpi)), gl);
					toggleLabel.drawAtPoint(CGPoint.Make(parentXOffset, DPIUtil.floatForDPI(18, surfaceDpi)), gl);
				} else {
					parentCityBackBtn.drawAtPoint(CGPoint.Make(parentXOffset, DPIUtil.floatForDPI(35, surfaceDpi)), gl);
					toggleBackLabel.drawAtPoint(CGPoint.Make(parentXOffset, DPIUtil.floatForDPI(18, surfaceDpi)), gl);
				}
			} else if(originalProvider instanceof UWDataCountry) {
				if(originalProvider == currentProvider) {
					parentCountryBtn.drawAtPoint(CGPoint.Make(parentXOffset, DPIUtil.floatForDPI(35, surfaceDpi)), gl);
					toggleLabel.drawAtPoint(CGPoint.Make(parentXOffset, DPIUtil.floatForDPI(18, surfaceDpi)), gl);
				} else {
					parentCityBtn.drawAtPoint(CGPoint.Make(parentXOffset, DPIUtil.floatForDPI(35, surfaceDpi)), gl);
					toggleBackLabel.drawAtPoint(CGPoint.Make(parentXOffset, DPIUtil.floatForDPI(18, surfaceDpi)), gl);
				}
			}
			
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
	}
	
	/**
	 * Draws the main circle at the translated origin, using animCount for every ease. In order it
	 * draws the pie segments, divider and leader lines, segment labels, gradient fill, stem,
	 * outline, parent ring, name and value labels, close icon and centre dot. After the main
	 * animation ends it prunes collapsed segments.
	 */
	public void animMain(GL10 gl) {
		
		if(currentProvider != null) {
			if(labelAlpha < 1.0f) {
				labelAlpha += 0.1f;
			}
		} else {
			if(labelAlpha > 0.0f) {
				labelAlpha -= 0.1f;
			}
		}
		
		float opacity = 1.0f;
		
		// Fades in over the first 8 frames only before the circle has first become visible.
		if(animCount < FADE_DURATION && !isMainVisible) {
			opacity = Linear.easeNone(animCount, 0.0f, 1.0f, FADE_DURATION);
		} else {
			isMainVisible = true;
		}
		
		layerOpacity = opacity;
		
		mainLineHeight = mainLineTargetHeight;
		
		float animRadius = mainTargetRadius;
		
		// Radius and stem height ease over 24 frames from their start values; e.g. with a target
		// of 85 from 0, the cubic ease-out gives about 74 at frame 12.
		if(animCount < MAIN_ANIM_DURATION) {
			animRadius = Cubic.easeOut(animCount, mainStartRadius, mainTargetRadius - mainStartRadius, MAIN_ANIM_DURATION);
			mainLineHeight = Cubic.easeOut(animCount, mainLineStartHeight, mainLineTargetHeight - mainLineStartHeight, MAIN_ANIM_DURATION);
		}	
		
		animRadius = Math.round(animRadius);
		
		enableTextures(false);

		GLES11.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		boolean ignoreSegLines = false;
		int numSegs = 0;
		for (int a = 0; a < segments.size(); a++) {
			DataSegment segment = segments.get(a);
			
			segment.firstCurrentAngle = segment.firstTargetAngle;
			segment.secondCurrentAngle = segment.secondTargetAngle;
			
			// Segment angles ease over the same 24 frames and are rounded, so a segment whose ends
			// meet is skipped.
			if(animCount < MAIN_ANIM_DURATION) {
				segment.firstCurrentAngle = Cubic.easeOut(animCount, segment.firstStartAngle, segment.firstTargetAngle - segment.firstStartAngle, MAIN_ANIM_DURATION);
				segment.secondCurrentAngle = Cubic.easeOut(animCount, segment.secondStartAngle, segment.secondTargetAngle - segment.secondStartAngle, MAIN_ANIM_DURATION);
			}
			
			segment.firstCurrentAngle = Math.round(segment.firstCurrentAngle);
			segment.secondCurrentAngle = Math.round(segment.secondCurrentAngle);
			
			if(segment.firstCurrentAngle == segment.secondCurrentAngle) {
				segment.shouldDraw = false;
			} else {				
				segment.shouldDraw = true;
			}
			
			GLES11.glColor4f(segment.red, segment.green, segment.blue, 0.8f * layerOpacity);
			
			if(segment.shouldDraw) {
				drawArc(CIRCLE_SEGMENTS, animRadius - 1.0f, CGPoint.Zero(), segment.firstCurrentAngle, segment.secondCurrentAngle);
			}	
			
			// Counts segments with a non-empty target span; on phones a single such segment hides
			// all divider and leader lines.
			if(segment.firstTargetAngle != segment.secondTargetAngle) {
				numSegs++;
			}
		}
		
		if(!DPIUtil.isPad() && numSegs == 1) {
			ignoreSegLines = true;
		}

		GLES11.glEnable(GL10.GL_LINE_SMOOTH);
    	
		// Keeps the radius at least 3 for the lines, which start at radius 3.
		if(animRadius < 3) {
			animRadius = 3;
		}
		
		ArrayList<CGRect> rects = new ArrayList<CGRect>();
		
		for (int a = 0; a < segments.size(); a++) {
			if(!noValue && !ignoreSegLines) {
				DataSegment dataSegment = segments.get(a);		

				if(dataSegment.shouldDraw) {
					
					GLES11.glColor4f(1.0f, 1.0f, 1.0f, layerOpacity);
					
					// Adding 270 degrees to a segment angle before cos/sin puts angle 0 on the
					// negative y axis.
					float arcX = FloatMath.cos((float)Math.toRadians(dataSegment.secondCurrentAngle + 270)) * animRadius;
					float arcY = FloatMath.sin((float)Math.toRadians(dataSegment.secondCurrentAngle + 270)) * animRadius;
					
					float innerX = FloatMath.cos((float)Math.toRadians(dataSegment.secondCurrentAngle + 270)) * 3;
					float innerY = FloatMath.sin((float)Math.toRadians(dataSegment.secondCurrentAngle + 270)) * 3;
		 			
					drawLine(CGPoint.Make(innerX, innerY), CGPoint.Make(arcX, arcY), 1.0f);
					
					if(dataSegment.showLabel) {
						float midAngle = dataSegment.firstCurrentAngle + ((dataSegment.secondCurrentAngle - dataSegment.firstCurrentAngle) / 2.0f);
						
						arcX = FloatMath.cos((float)Math.toRadians(270 + midAngle)) * animRadius;
						arcY = FloatMath.sin((float)Math.toRadians(270 + midAngle)) * animRadius;
						innerX = FloatMath.cos((float)Math.toRadians(270 + midAngle)) * (dataSegment.lineLength + animRadius);
						innerY = FloatMath.sin((float)Math.toRadians(270 + midAngle)) * (dataSegment.lineLength + animRadius);
										
						// Labels sit 10 right of the leader's end, or 10 to its left when the
						// midpoint is past 180 degrees; at exactly 180 the side chosen earlier is
						// kept, so the label does not flip.
						float tX = innerX + DPIUtil.floatForDPI(10, surfaceDpi);
						float tY = -innerY - DPIUtil.floatForDPI(10, surfaceDpi);
						
						if(midAngle > 180.0f) {
							tX = innerX - DPIUtil.floatForDPI(10, surfaceDpi) - dataSegment.labelTex.width;
							dataSegment.fromLeft = true;
						} else if (midAngle == 180.0f && dataSegment.fromLeft) {
							tX = innerX - DPIUtil.floatForDPI(10, surfaceDpi) - dataSegment.labelTex.width;
						} else {
							dataSegment.fromLeft = false;
						}
						
						// From frame 6 on, each label moves outwards by 5 per step until its box
						// clears all labels placed before it; each placed box is padded by 5 on
						// every side.
						if(animCount > FADE_DURATION - 2) {

							boolean rectOK = false;
							float startLength = dataSegment.lineLength;
							
							// Push the label outwards until it no longer overlaps an already placed label
							while(rectOK == false) {
								
								CGRect aRect = CGRect.Make(tX, tY, dataSegment.labelTex.width, dataSegment.labelTex.height);
								
								boolean intersect = false;
								
								for(int j = 0; j < rects.size(); j++) {
									CGRect hRect = rects.get(j);
									if(CGRect.IntersectsRect(aRect, hRect)) {
										intersect = true;
									}
								}
								
								if(intersect) {			
									startLength += DPIUtil.floatForDPI(5, surfaceDpi);
									
									innerX = FloatMath.cos((float)Math.toRadians(270 + midAngle)) * (animRadius + startLength);
									innerY = FloatMath.sin((float)Math.toRadians(270 + midAngle)) * (animRadius + startLength);
									
									tX = innerX + DPIUtil.floatForDPI(10, surfaceDpi);
									tY = -innerY - DPIUtil.floatForDPI(10, surfaceDpi);
									
									if(midAngle > 180.0f) {
										tX = innerX - DPIUtil.floatForDPI(10, surfaceDpi) - dataSegment.labelTex.width;
										dataSegment.fromLeft = true;
									} else if (midAngle == 180.0f && dataSegment.fromLeft) {
										tX = innerX - DPIUtil.floatForDPI(10, surfaceDpi) - dataSegment.labelTex.width;
									} else {
										dataSegment.fromLeft = false;
									}
								} else {
									rectOK = true;
									
									rects.add(CGRect.Make(aRect.origin.x - DPIUtil.floatForDPI(5, surfaceDpi), aRect.origin.y - DPIUtil.floatForDPI(5, surfaceDpi), aRect.size.width + DPIUtil.floatForDPI(10, surfaceDpi), aRect.size.height + DPIUtil.floatForDPI(10, surfaceDpi)));
								}
							}
						}
						
						dataSegment.frame = CGRect.Make(tX, tY, dataSegment.labelTex.width, dataSegment.labelTex.height);
						
						drawLine(CGPoint.Make(innerX, innerY), CGPoint.Make(arcX, arcY), 1.0f);
						
						enableTextures(true);

						dotTex.drawAtPoint(CGPoint.Make(innerX - (dotTex.width / 2.0f), innerY - (dotTex.width / 2.0f)), gl);
						
						// Segment text appears only after the main animation has finished; the dot
						// and line show earlier.
						if(animCount >= MAIN_ANIM_DURATION) {
							dataSegment.labelTex.drawAtPoint(CGPoint.Make(tX, -tY - dataSegment.labelTex.height), gl);
						}
						
						enableTextures(false);
					}	
				}
			}
		}
		
		GLES11.glDisable(GL10.GL_LINE_SMOOTH);
		
		GLES11.glColor4f(layerOpacity, layerOpacity, layerOpacity, layerOpacity);
		
		enableTextures(true);		
		
		float gradRadius = animRadius - 2.0f;
		
		// Countries use the alpha gradient, and every other provider the plain one.
		if(currentProvider instanceof UWDataCountry) {		
			mainGradientAlpha.drawInRect(CGRect.Make(-gradRadius, -gradRadius, 2.0f * gradRadius, 2.0f * gradRadius), gl);
		} else {
			mainGradient.drawInRect(CGRect.Make(-gradRadius, -gradRadius, 2.0f * gradRadius, 2.0f * gradRadius), gl);
		}	
		
		enableTextures(false);
		
		GLES11.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		GLES11.glLineWidth(3.0f);
		drawLine(CGPoint.Make(0.0f, -3.0f), CGPoint.Make(0.0f, -mainLineHeight), 1.0f);

		enableTextures(true);	
		
		// The outline bitmap is re-rendered only when opacity or radius has changed since the last
		// frame.
		boolean needsNewCircle = false;
		
		if(layerOpacity != lastAlpha) {
			lastAlpha = layerOpacity;
			needsNewCircle = true;
		}
		
		if(animRadius != lastRadius) {
			lastRadius = animRadius;
			needsNewCircle = true;
		}
		
		CGSize circleSize = CGSize.Make((2.0f * animRadius) + 4.0f, (2.0f * animRadius) + 4.0f);
		
		if(circleTex != null && needsNewCircle) {
			circleTex.remove(gl);
			circleTex = null;
		}
		
		if(needsNewCircle) {
			
			Paint black = new Paint();		
			black.setStrokeWidth(3.0f);
			black.setStyle(Paint.Style.STROKE);
			black.setColor(Color.argb(255, 255, 255, 255));
			black.setAntiAlias(true);
			
			// The bitmap is half the circle's size, and the circle is centred on its corner, so it
			// holds one quarter of the outline; e.g. radius 85 gives circleSize 174 and an 87 by
			// 87 bitmap.
			float rad = circleSize.width / 2.0f;
					
			Bitmap bmap = Bitmap.createBitmap((int)(rad), (int)(rad), Config.ARGB_8888);
			Canvas canvas = new Canvas(bmap);
			canvas.drawCircle(0.0f, 0.0f, animRadius, black);
			
			circleTex = new Texture2D();
			circleTex.loadBitmap(bmap, "circleTex", gl);
			
			bmap.recycle();
		}
		
		// The texture holds one quarter of the outline; rotate it to draw the full circle
		for(int a = 0; a < 4; a++) {
			pushMatrix(true);
			GLES11.glRotatef(a * 90.0f, 0.0f, 0.0f, 1.0f);
			circleTex.drawInRect(CGRect.Make(0, 0, circleTex.actualWidth, circleTex.actualWidth), gl);
			pushMatrix(false);
		}
		
		// The parent ring is drawn only without a comparison, only from parentDelay up to the end
		// of its animation, and only when both values exist.
		if(compareProvider == null) {
			
			if(animCount >= parentDelay) {
				if(animCount <= parentDelay + PARENT_ANIM_DURATION) {
							
					if(!noValue) {
						if(!noParentValue) {							
							animParent(gl);
						}
					}
				}
			}	
		}	
		
		mainLabelTex.drawAtPoint(CGPoint.Make(DPIUtil.floatForDPI(10, surfaceDpi), -mainLineHeight), gl);
		
		// The value label follows a linear ease over 24 frames; e.g. from 0 to 1,000,000 it shows
		// 500,000 at frame 12.
		labelValue = mainTargetValue;
		
		if(currentProvider != null) {
			if(animCount < MAIN_ANIM_DURATION) {
				labelValue = Linear.easeNone(animCount, mainStartValue, mainTargetValue - mainStartValue, MAIN_ANIM_DURATION);
			}
		}
		
		// Re-rendered every frame while the main animation runs, then frozen until removedSegments
		// resets or update() gets a refresh request.
		if(!removedSegments) {
			createMainValueLabel(labelValue, gl);
		}
		
		mainValueTex.drawAtPoint(CGPoint.Make(DPIUtil.floatForDPI(10, surfaceDpi), -mainLineHeight + DPIUtil.floatForDPI(20, surfaceDpi)), gl);
		
		if(shouldShowLock) {
			lockTex.drawAtPoint(CGPoint.Make(closeX, -mainLineHeight), gl);
		} else {
			closeBtn.drawAtPoint(CGPoint.Make(closeX, -mainLineHeight), gl);
		}
		
		dotTex.drawAtPoint(CGPoint.Make(-(dotTex.width / 2.0f), -(dotTex.height / 2.0f)), gl);
		
		// After the main animation, segments whose target span collapsed to an empty span at 0 or
		// 360 degrees are taken out of the list, once per animation.
		if(animCount < MAIN_ANIM_DURATION) {
			removedSegments = false;
		} else {
			if(!removedSegments) {
				
				removedSegments = true;
				
				ArrayList<DataSegment> tmpSegs = new ArrayList<DataSegment>();
				
				// Drop segments that have collapsed to nothing
				for(int a = 0; a < segments.size(); a++) {
					
					DataSegment ds = segments.get(a);
					
					if(ds.firstTargetAngle == ds.secondTargetAngle && (ds.firstTargetAngle == 0.0f || ds.firstTargetAngle == 360.0f)) {
						tmpSegs.add(ds);
					}
				}
				
				for(int a = 0; a < tmpSegs.size(); a++) {
					DataSegment ds = tmpSegs.get(a);
					segments.remove(ds);
				}
			}
		}
	}
	
	private void addSegment(DataSegment n) {
		segments.add(n);
	}
	
	/**
	 * Renders the parent value as a new texture, freeing the old one first. The value is
	 * multiplied by the filter's multiplier and rounded to the nearest roundNumber: 1,234,567 with
	 * multiplier 1 and roundNumber 1000 gives 1235 × 1000, shown as "1,235,000". The pattern
	 * groups by thousands and shows no decimals, and the filter's prefix and suffix wrap the
	 * number.
	 */
	private void createParentValueLabel(double p, GL10 gl) {
		
		if(parentValueTex != null) {
			parentValueTex.remove(gl);
			parentValueTex = null;
		}
		
		UWDataSubMetric currentMetric = UWData.dataFilter();
		
		double value = p * currentMetric.multiplier;

		double finalDivide = value / currentMetric.roundNumber;
		
		double rounded = Math.round(finalDivide);
		
		double finalVal = rounded * currentMetric.roundNumber;

		NumberFormat formatter = new DecimalFormat("###,###,###");
		String numberString = formatter.format(finalVal);
		
		if(currentMetric.prefix != null) {
			numberString = currentMetric.prefix + numberString;
		}
		
		if(currentMetric.suffix != null) {
			numberString = numberString + currentMetric.suffix;
		}
		
		Typeface font = Typeface.create("Helvetica", Typeface.NORMAL);
		
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize((int)DPIUtil.floatForDPI(14, surfaceDpi));
		textPaint.setTypeface(font);
		textPaint.setColor(Color.argb(255, 255, 255, 255));
		
		Rect bounds = new Rect();
		textPaint.getTextBounds(numberString, 0, numberString.length(), bounds);
		
		Bitmap bmap = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bmap);
		
		canvas.drawText(numberString, -bounds.left, -bounds.top, textPaint);
		
		parentValueTex = new Texture2D();
		parentValueTex.loadBitmap(bmap, "parentValueTex", gl);
		
		bmap.recycle();
	}
	
	private void createMainValueLabel(double p, GL10 gl) {
		
		if(mainValueTex != null) {
			mainValueTex.remove(gl);
			mainValueTex = null;
		}
		
		UWDataSubMetric currentMetric = UWData.dataFilter();
		
		double value = p * currentMetric.multiplier;
		
		double finalDivide = value / currentMetric.roundNumber;
		
		double rounded = Math.round(finalDivide);

		double finalVal = rounded * currentMetric.roundNumber;
		
		boolean shouldAddOn = false;
		
		float fSize = 24;
		
		// On phones, values over a million may be shown in millions with an "m" after the suffix;
		// the pattern drops decimals with half-even rounding, so 2,400,000 shows as "2m".
		if(!DPIUtil.isPad()) {	
			if(finalVal > 1000000) {
				if(shortenMillions) {					
					shouldAddOn = true;
					finalVal = finalVal / 1000000.0;
				}				
			}
			
			if(reduceTextSize) {
				fSize = 12;
			} else {
				fSize = 16;
			}
		}
		
		// The placeholder appears only when both the shown value and the target are zero; a circle
		// that is still easing towards a non-zero value shows numbers.
		if(finalVal == 0 && mainTargetValue == 0) {
			
			Typeface font = Typeface.create("Helvetica", Typeface.NORMAL);
			
			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize((int)DPIUtil.floatForDPI(fSize, surfaceDpi));
			textPaint.setTypeface(font);
			textPaint.setColor(Color.argb(255, 255, 255, 255));
			
			Rect bounds = new Rect();
			textPaint.getTextBounds("No data available", 0, "No data available".length(), bounds);
			
			Bitmap bmap = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bmap);
			
			canvas.drawText("No data available", -bounds.left, -bounds.top, textPaint);
			
			mainValueTex = new Texture2D();
			mainValueTex.loadBitmap(bmap, "nodata", gl);
			
			bmap.recycle();
			
		} else {
			
			NumberFormat formatter = new DecimalFormat("###,###,###");
			String numberString = formatter.format(finalVal);
			
			if(currentMetric.prefix != null) {
				numberString = currentMetric.prefix + numberString;
			}
			
			if(currentMetric.suffix != null) {
				numberString = numberString + currentMetric.suffix;
			}

			if(shouldAddOn) {
				numberString = numberString + "m";
			}
			
			Typeface font = Typeface.create("Helvetica", Typeface.NORMAL);
			
			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize((int)DPIUtil.floatForDPI(fSize, surfaceDpi));
			textPaint.setTypeface(font);
			textPaint.setColor(Color.argb(255, 255, 255, 255));
			
			Rect bounds = new Rect();
			textPaint.getTextBounds(numberString, 0, numberString.length(), bounds);
			
			Bitmap bmap = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bmap);
			
			canvas.drawText(numberString, -bounds.left, -bounds.top, textPaint);
			
			mainValueTex = new Texture2D();
			mainValueTex.loadBitmap(bmap, "mainValueTex", gl);
			
			bmap.recycle();
		}
	}
	
	/**
	 * Rendered in mainLabelColor at a scaled 16; callers must set that colour first.
	 */
	private void createMainLabel(String s, GL10 gl) {
		
		if(mainLabelTex != null) {
			mainLabelTex.remove(gl);
			mainLabelTex = null;
		}
		
		Typeface font = Typeface.create("Helvetica", Typeface.NORMAL);
		
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize((int)DPIUtil.floatForDPI(16, surfaceDpi));
		textPaint.setTypeface(font);
		textPaint.setColor(Color.argb(255, (int)(mainLabelColor.red * 255), (int)(mainLabelColor.green * 255), (int)(mainLabelColor.blue * 255)));
		
		Rect bounds = new Rect();
		textPaint.getTextBounds(s, 0, s.length(), bounds);
		
		Bitmap bmap = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bmap);
		
		canvas.drawText(s, -bounds.left, -bounds.top, textPaint);
		
		mainLabelTex = new Texture2D();
		mainLabelTex.loadBitmap(bmap, "mainLabelTex", gl);
		
		bmap.recycle();
	}
	
	/**
	 * Coloured with the current provider's parent title colour rather than with a parameter, so
	 * currentProvider and its parent must be set.
	 */
	private void createParentLabel(String s, GL10 gl) {
		
		if(parentLabelTex != null) {
			parentLabelTex.remove(gl);
			parentLabelTex = null;
		}
		
		Typeface font = Typeface.create("Helvetica", Typeface.NORMAL);
		
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize((int)DPIUtil.floatForDPI(14, surfaceDpi));
		textPaint.setTypeface(font);
		
		UIColor col = currentProvider.parent.titleColor();
		
		textPaint.setColor(Color.argb(255, (int)(col.red * 255), (int)(col.green * 255), (int)(col.blue * 255)));
		
		Rect bounds = new Rect();
		textPaint.getTextBounds(s, 0, s.length(), bounds);
		
		Bitmap bmap = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bmap);
		
		canvas.drawText(s, -bounds.left, -bounds.top, textPaint);
		
		parentLabelTex = new Texture2D();
		parentLabelTex.loadBitmap(bmap, "parentLabelTex", gl);
		
		bmap.recycle();
	}
	
	/**
	 * Returns a new texture that the caller owns and must release; text is 14 on tablets and 11 on
	 * phones.
	 */
	private Texture2D createSegmentLabel(String s, GL10 gl) {
		
		Typeface font = Typeface.create("Helvetica", Typeface.NORMAL);
		
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize((int)DPIUtil.floatForDPI(14, surfaceDpi));
		
		if(!DPIUtil.isPad()) {
			textPaint.setTextSize((int)DPIUtil.floatForDPI(11, surfaceDpi));
		}
		
		textPaint.setTypeface(font);
		textPaint.setColor(Color.argb(255, 255, 255, 255));
		
		Rect bounds = new Rect();
		textPaint.getTextBounds(s, 0, s.length(), bounds);
		
		Bitmap bmap = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bmap);
	
		canvas.drawText(s, -bounds.left, -bounds.top, textPaint);

		Texture2D baseTex = new Texture2D();
		baseTex.loadBitmap(bmap, s, gl);
		
		bmap.recycle();
		
		return baseTex;
	}
}
