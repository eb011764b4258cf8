/*
 * Draws the floating close button and its line at the renderer's current point, and keeps a drag
 * value that eases toward one of three targets set by snapToClose, snapToMiddle or snapToOpen. The
 * caller drives updateDragSnap each frame. When the drag settles on a target, that method calls
 * the matching CompareListener method, so setCompareListener must come first. update draws only
 * while the button is shown, and it also animates a leftward offset for the phone search cut. The
 * touch handlers record a press on the button, which later movement or the end of the touch
 * clears, and consumedTouch reads it.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.opengl.GLES11;
import android.util.FloatMath;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

/**
 * Compare class
 * Controls the floating compare button
 */
public class Compare extends GLRenderer {
	private final static String TAG = "UrbanWorld->Compare";

	//states
	private boolean showBtn;
	
	//variables
	private float dragAmount;
	/**
	 * Value that dragAmount eases toward, set by the snap methods: 0 when closed, minus half the
	 * surface width for the middle, or minus the width less a rounded third when open.
	 */
	private float dragTarget;
	private float dragSpeed;
	private float closeDragAmount;
	/**
	 * Animated leftward offset of the line and button. It grows toward a DPI-scaled 80 while
	 * phoneSearchCut is set and shrinks to 0 otherwise.
	 */
	private float phoneSearchCutSize;
	private boolean phoneSearchCut;
	private boolean pressed;
	private CGPoint compareTouch;

	//graphics
	private Texture2D btnTex;
	private Texture2D lineTex;

	//constructors
	public Compare(float width, float height, int dpi, Context ctx) {
		super(width, height, dpi, ctx);
	}

	//initiator
	@Override
	public void start(GL10 gl) {
		//load up the textures properly
		btnTex = new Texture2D();
		btnTex.loadResource(context, "close_compare", gl);
		lineTex = new Texture2D();
		lineTex.loadResource(context, "compare_line", gl);
	}

	//load through changes
	public void shouldPhoneSearchCut(boolean hasCut) {
		phoneSearchCut = hasCut;
	}
	
	//Animation Curve Utility Functions
	public float nextX() {
		//peek at the next step without advancing the animation
		float nextMove = currentMove + 1.0f;
		// Clamps the peeked step into 0..moveDuration so the easing never runs past either end of
		// the move.
		if(nextMove < 0.0f) {
			nextMove = 0.0f;
		}
		if(nextMove > moveDuration) {
			nextMove = moveDuration;
		}
		// Penner cubic ease-out gives the start x plus the full x change scaled by the eased
		// fraction of the move.
		return Cubic.easeOut(nextMove, startPoint.x, targetPoint.x - startPoint.x, moveDuration);
	}


	public void setDrag(float d) {
		this.dragAmount = d;
	}
	public void setDragAmountAndTarget(float d) {
		this.dragAmount = d;
		this.dragTarget = d;
	}
	public void updateDragSnap() {
		// Each call closes a fifth of the remaining gap, e.g. going from 0 toward -600 gives -120,
		// then -216. The caller must keep calling this for the drag to settle.
		this.dragAmount += ((this.dragTarget - this.dragAmount) / 5.0f);
		// Within 0.1 the value snaps exactly to the target. Every later call lands here again and
		// repeats the matching listener callback.
		if(Math.abs(this.dragTarget - this.dragAmount) < 0.1f) {
			this.dragAmount = this.dragTarget;
			// Computed exactly as in snapToOpen so that the float equality with the open target
			// holds.
			float divide = Math.round(this.surfaceWidth / 3.0f);
			if(this.dragTarget == 0.0f) {
				this.compareListener.compareClosed();
			}
			else if(this.dragTarget == -(this.surfaceWidth - divide)) {
				this.compareListener.compareOpened();
			} 
			else if(this.dragTarget == -(this.surfaceWidth / 2.0f)) {
				this.compareListener.compareInMiddle();
			}
		}
	}
	//main update function
	@Override
	public void update(GL10 gl) {
		//update the view
		if(showBtn) {

			if(phoneSearchCut) {
				// Each frame adds a fifth of the gap and rounds up, so the size rises in whole
				// steps and reaches the target instead of only approaching it.
				if(this.phoneSearchCutSize < DPIUtil.floatForDPI(80.0f, this.surfaceDpi)) {
					this.phoneSearchCutSize += ((DPIUtil.floatForDPI(80.0f, this.surfaceDpi) - this.phoneSearchCutSize) / 5.0f);
					this.phoneSearchCutSize = FloatMath.ceil(this.phoneSearchCutSize);
				} 
			} else {
				// Rounding down each fifth-step lets the size reach exactly 0, e.g. 1 becomes 0.8,
				// which floors to 0.
				if(this.phoneSearchCutSize > 0.0f) {
					this.phoneSearchCutSize += ((0.0f - this.phoneSearchCutSize) / 5.0f);
					this.phoneSearchCutSize = FloatMath.floor(this.phoneSearchCutSize);
				}
			}
			super.update(gl);
			// Nothing is drawn while the current point is at or past the right edge of the
			// surface.
			if(this.currentPoint.x >= this.surfaceWidth) {
			} else {
				pushMatrix(true);
				GLES11.glTranslatef(currentPoint.x, -this.currentPoint.y, 0.0f);
				GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				enableTextures(true);
				// Both graphics shift left by the cut size. The line ends at the button position,
				// and both are centred vertically on the point.
				lineTex.drawAtPoint(CGPoint.Make(-lineTex.width - this.phoneSearchCutSize, -(lineTex.height / 2.0f)), gl);
				btnTex.drawAtPoint(CGPoint.Make((-btnTex.width / 2.0f) - this.phoneSearchCutSize, -(btnTex.height / 2.0f)), gl);
				pushMatrix(false);
			}
		}
	}
	
	//state functions
	public void snapToMiddle() {
		this.dragTarget = -(this.surfaceWidth / 2.0f);
		showBtn = true;
	}
	public void snapToOpen() {
		// With a 900-wide surface the divide is 300, so the open target is -600, leaving a third
		// of the width.
		float divide = Math.round(this.surfaceWidth / 3.0f);
		this.dragTarget = -(this.surfaceWidth - divide);
		showBtn = true;
	}
	public void snapToClose() {
		showBtn = false;
		this.dragTarget = 0.0f;
	}
	public float drag() {
		return this.dragAmount;
	}
	public float closeDrag() {
		return this.closeDragAmount;
	}
	public boolean consumedTouch() {
		return this.pressed;
	}

	//Interaction Methods
	private CompareListener compareListener = null;
	public void setCompareListener(CompareListener compareListener) {
		this.compareListener = compareListener;
	}
	//protocol
	public interface CompareListener {
		public void compareClosed();
		public void compareOpened();
		public void compareInMiddle();
	}

	//touch methods
	@Override
	public void handleTouchBegan(CGPoint p) {
		this.compareTouch = p;
		//check whether the touch hits the close button
		if(this.showBtn) {
			// The touch is measured relative to the button centre, which is drawn the cut size
			// to the left.
			CGPoint adjusted = CGPoint.Make(p.x - this.currentPoint.x + this.phoneSearchCutSize, p.y - this.currentPoint.y);
			// The hit area is a square whose half-side is this DPI-scaled 30, centred on the
			// button.
			float squareFactor = DPIUtil.floatForDPI(30.0f, this.surfaceDpi);
			CGRect testRect = CGRect.Make(-squareFactor, -squareFactor, squareFactor * 2.0f, squareFactor * 2.0f);
			if(CGRect.ContainsPoint(testRect, adjusted)) {
				// A hit marks the touch as consumed and zeroes the drag, its speed and the close
				// drag.
				this.pressed = true;
				this.dragAmount = 0.0f;
				this.dragSpeed = 0.0f;
				this.closeDragAmount = 0.0f;
			}
		}
	}
	@Override
	public void handleTouchMoved(CGPoint p) {
		//moving cancels the press
		if(this.showBtn && this.pressed) {
			// Any movement after a press cancels it. Only a touch that does not move stays
			// consumed until it ends.
			this.pressed = false;
		}
	}
	@Override
	public void handleTouchEnded() {
		this.pressed = false;
	}


}
