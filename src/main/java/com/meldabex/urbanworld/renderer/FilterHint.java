/*
 * Shows a filter hint for a fixed number of update calls after show(), fading it in with a cubic
 * ease. start must run first: it loads either the two phone images or the three tablet images, and
 * it sets the hint to hidden and fully faded. Each update counts the visible time, steps hideCount
 * toward 0 while shown or back to 10 while hidden, derives the opacity from it and draws the
 * images for the current device kind. hide() stops the drawing at the next update.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.opengl.GLES11;

import com.nornenia.geom.CGPoint;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

/**
 * FilterHint class
 * This renders the filter hint
 */
public class FilterHint extends GLRenderer {
	//constants
	private final static String TAG = "UrbanWorld->FilterHint";
	/**
	 * Number of update calls the hint stays visible after show().
	 */
	private final static float FILTER_HINT_VIS_COUNT = 180.0f;
	/**
	 * Length of the fade in update calls. hideCount runs from this value, meaning invisible, down
	 * to 0.
	 */
	private final static float FILTER_HINT_HIDE_DURATION = 10.0f;
	
	//Variables
	private float showCount;
	private float hideCount;
	private float texOpacity;
	
	private boolean hidden;

	//textures
	private Texture2D phoneBottom;
	private Texture2D phoneTop;
	
	//textures - tablet
	private Texture2D tabletMiddle;
	private Texture2D tabletLeft;
	private Texture2D tabletRight;
	
	//constructors
	public FilterHint(float width, float height, int dpi, Context ctx) {
		super(width, height, dpi, ctx);
	}

	@Override
	public void start(GL10 gl) {
		// Only one texture set is loaded, chosen by device kind. update branches on the same test,
		// so it touches only those textures.
		if(DPIUtil.isPad() == false) {
			//Phone
			this.phoneBottom = new Texture2D();
			this.phoneBottom.loadResource(this.context, "phone_hint_bottom", gl);
			this.phoneTop = new Texture2D();
			this.phoneTop.loadResource(this.context, "phone_hint_top", gl);
		} else {
			//Tablet
			this.tabletLeft = new Texture2D();
			this.tabletLeft.loadResource(this.context, "tablet_left_arrow", gl);
			this.tabletRight = new Texture2D();
			this.tabletRight.loadResource(this.context, "tablet_right_arrow", gl);
			this.tabletMiddle = new Texture2D();
			this.tabletMiddle.loadResource(this.context, "tablet_middle", gl);
		}
		
		//set states
		this.hidden = true;
		// Starting at the full fade length means fully faded out, so the first show fades in over
		// 10 calls.
		this.hideCount = FILTER_HINT_HIDE_DURATION;
		this.texOpacity = 0.0f;
	}

	@Override
	public void stop(GL10 gl) {
		
	}


	//main update function
	@Override
	public void update(GL10 gl) {
		//update the view
		super.update(gl);
		
		if(this.hidden == false) {
			// The 181st call after show() marks the hint hidden.
			this.showCount++;
			if(this.showCount > FilterHint.FILTER_HINT_VIS_COUNT) {
				this.hidden = true;
			}
		}
		
		if(this.hidden == false || this.hideCount < FILTER_HINT_HIDE_DURATION) {
			// hideCount drops by one per call while visible and climbs back while hidden. The
			// outer check skips all work once the hint is hidden and the count is back at 10.
			if(this.hidden && this.hideCount < FILTER_HINT_HIDE_DURATION) {
				this.hideCount++;
			} else if (this.hidden == false && this.hideCount > 0.0) {
				this.hideCount--;
			}
			if(this.hideCount > 0.0f && this.hideCount < FILTER_HINT_HIDE_DURATION) {
				// Cubic ease-out from 1 to 0 over hideCount: 9 gives about 0.001 and 1 gives about
				// 0.729. At 0 neither branch applies, so the last value is kept.
				this.texOpacity = Cubic.easeOut(this.hideCount, 1.0f, -1.0f, FILTER_HINT_HIDE_DURATION);
			} else if(this.hideCount == FILTER_HINT_HIDE_DURATION){
				this.texOpacity = 0.0f;
			}
			// Drawing happens only while not hidden, so the climb back to 10 after hiding draws
			// nothing.
			if(this.texOpacity > 0.0f && !this.hidden) {
				this.pushMatrix(true);
				GLES11.glTranslatef(0.0f, 0.0f, 0.0f);
				this.enableTextures(true);
				
				// On a phone the top image is placed at half the width and a DPI-scaled 30 down.
				// The bottom image is centred horizontally, with its vertical centre a DPI-scaled
				// 20 above the surface height.
				if(DPIUtil.isPad() == false) {
					float xPos1 = this.surfaceWidth / 2.0f;
					float yPos1 = DPIUtil.floatForDPI(30.0f, this.surfaceDpi);
					float xPos2 = (this.surfaceWidth - this.phoneBottom.width) / 2.0f;
					float yPos2 = this.surfaceHeight - DPIUtil.floatForDPI(20.0f, this.surfaceDpi);
					yPos2 -= this.phoneBottom.height / 2.0f;
					if(this.texOpacity < 1.0f) {
						// Colour and alpha are all scaled by the opacity, then reset to opaque
						// white so later drawing is not tinted.
						GLES11.glColor4f(this.texOpacity, this.texOpacity, this.texOpacity, this.texOpacity);
						this.phoneTop.drawAtPoint(CGPoint.Make(xPos1, yPos1), gl);
						this.phoneBottom.drawAtPoint(CGPoint.Make(xPos2, yPos2), gl);
						GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
					} else {
						this.phoneTop.drawAtPoint(CGPoint.Make(xPos1, yPos1), gl);
						this.phoneBottom.drawAtPoint(CGPoint.Make(xPos2, yPos2), gl);
					}
				} else {
					// On a tablet all three images sit at a DPI-scaled 50. The middle one is
					// centred, the left one starts 100 scaled units from the left edge, and the
					// right one ends 100 scaled units from the right edge.
					float xPos1 = (this.surfaceWidth - this.tabletMiddle.width) / 2.0f;
					float yPos = DPIUtil.floatForDPI(50.0f, this.surfaceDpi);
					float xPos2 = DPIUtil.floatForDPI(100.0f, this.surfaceDpi);
					float xPos3 = this.surfaceWidth - DPIUtil.floatForDPI(100.0f, this.surfaceDpi) - this.tabletRight.width;
					if(this.texOpacity < 1.0f) {
						GLES11.glColor4f(this.texOpacity, this.texOpacity, this.texOpacity, this.texOpacity);
						this.tabletMiddle.drawAtPoint(CGPoint.Make(xPos1, yPos), gl);
						this.tabletLeft.drawAtPoint(CGPoint.Make(xPos2, yPos), gl);
						this.tabletRight.drawAtPoint(CGPoint.Make(xPos3, yPos), gl);
						GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
					} else {
						this.tabletMiddle.drawAtPoint(CGPoint.Make(xPos1, yPos), gl);
						this.tabletLeft.drawAtPoint(CGPoint.Make(xPos2, yPos), gl);
						this.tabletRight.drawAtPoint(CGPoint.Make(xPos3, yPos), gl);
					}
				}
				this.pushMatrix(false);
			}
		}
	}

	//visibility functions
	public void hide() {
		// Drawing stops at the next update, and the show count is left as it is.
		this.hidden = true;
	}
	public void show() {
		// Resetting the show count gives a fresh 180-call display. hideCount keeps its value, so
		// showing mid-fade fades in from there.
		this.hidden = false;
		this.showCount = 0;
	}

	
}
