/*
 * Draws and drives a swipeable, wrap-around carousel of MultiFilter panels, one for each main
 * metric, with a title, arrow buttons and a MultiStep indicator. start builds the filters, step
 * and textures from UWData.mainMetrics(), and must run before update or any touch handler. Touch
 * handlers only change shared state (scrollPosition, targetScrollPosition, currentPage, the arrow
 * and drag flags, shouldUpdateTitle); update reads that state each frame, eases the scroll,
 * rebuilds the title texture when flagged and issues the GL drawing. Pads use update and the
 * handleTouch methods directly, while phones route through the phone* methods, which add a select
 * mode entered by tapping the title and reported through MultiFilterSelectorPhoneListener.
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
import com.meldabex.urbanworld.model.UWDataMetric;
import com.meldabex.urbanworld.model.UWDataSubMetric;
import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class MultiFilterSelector extends GLRenderer {
	static private final String TAG = "UrbanWorld->MultiFilterSelector";
	
	/**
	 * Length of the show/hide fade in update frames; hideCount runs from 0 (fully shown) to this
	 * value (fully hidden).
	 */
	static private final float MULTI_FILTER_SELECTOR_HIDE_DURATION = 10.0f;
	
	private boolean hidden;
	/**
	 * Frame counter for the fade, stepped by one per update toward 0 when shown or toward the
	 * duration when hidden.
	 */
	private float hideCount;
	private float opacity;
	private float hideOffset;
	
	private ArrayList<MultiFilter> filters;
	private MultiStep step;
	private float pageSize;
	/**
	 * Unbounded page number that grows or shrinks past the filter count as the user keeps swiping;
	 * filterIndex and indexForInt wrap it back into the list.
	 */
	private int currentPage;
	private CGPoint lastTouch;
	private boolean dragging;
	private boolean moving;
	/**
	 * scrollPosition is the drawn horizontal offset in pixels; targetScrollPosition is always
	 * currentPage*pageSize after a release, and update eases the first toward the second.
	 */
	private float scrollPosition;
	private float targetScrollPosition;
	private boolean showStep;
	/**
	 * Frames left before the step indicator starts fading; reset to 20 whenever scrolling or an
	 * arrow press makes it fully visible.
	 */
	private int stepIncr;
	private float stepOpacity;
	private float speed;
	private Texture2D leftArrow;
	private Texture2D rightArrow;
	private CGSize leftArrowSize;
	private CGSize rightArrowSize;
	private float leftArrowX;
	private float rightArrowX;
	private boolean leftArrowDown;
	private boolean rightArrowDown;
	/**
	 * Set by touch handlers, which have no GL handle, so the title texture is rebuilt on the next
	 * update(gl) instead.
	 */
	private boolean shouldUpdateTitle;
	private Texture2D titleTex;
	private CGPoint titlePoint;
	private CGRect titleRect;
	private CGRect scrollRect;
	
	private boolean selectDown;
	private CGRect selectRect;
	/**
	 * Phone only: true while the expanded selection panel is open after a tap on the title.
	 */
	private boolean selectMode;
	private MultiFilterSelectorPhoneListener phoneListener = null;
	
	/**
	 * Callbacks for phone select mode; multiFilterSelected fires when a title tap is released,
	 * multiFilterUnselected when a touch lands outside selectRect or a filter change closes the
	 * panel.
	 */
	public interface MultiFilterSelectorPhoneListener {
		void multiFilterSelected();
		void multiFilterUnselected();
	}
	
	public void setMultiFilterSelectorPhone(MultiFilterSelectorPhoneListener listener) {
		phoneListener = listener;
	}
	
	public MultiFilterSelector(float width, float height, int dpi, Context c) {
		super(width, height, dpi, c);
	}
	
	public void start(GL10 gl) {
		filters = new ArrayList<MultiFilter>();
		hidden = true;
		// Starting one frame short of the duration means a hidden selector reaches the fully
		// hidden state after its first update.
		hideCount = MULTI_FILTER_SELECTOR_HIDE_DURATION - 1;
		opacity = 0f;
		pageSize = DPIUtil.floatForDPI(734,surfaceDpi);
		// Pages are 734dp wide unless that plus 240dp of margin for the arrows would overflow the
		// surface; phones then override this to the surface width less 40dp.
		if (pageSize + DPIUtil.floatForDPI(240,surfaceDpi) > surfaceWidth) {
			pageSize = surfaceWidth - DPIUtil.floatForDPI(240,surfaceDpi);
		}
		
		if (DPIUtil.isPad() == false) {
			pageSize = surfaceWidth - DPIUtil.floatForDPI(40, surfaceDpi);
			selectRect = CGRect.Make(0, 0, surfaceWidth, DPIUtil.floatForDPI(100, surfaceDpi));
		}
		
		final ArrayList<UWDataMetric> metrics = UWData.mainMetrics();
		
		for (int i=0;i<metrics.size();i++) {
			MultiFilter filter = new MultiFilter(surfaceWidth,surfaceHeight,surfaceDpi,context);
			filter.makeMetric(metrics.get(i));
			filter.start(gl);
			
			filters.add(filter);
		}
		
		// Centers the scroll window horizontally; all carousel drawing and touch conversion is
		// relative to scrollRect.origin.x.
		float xPos = Math.round((surfaceWidth - pageSize)/2f);
		scrollRect = CGRect.Make(xPos, 0, pageSize, DPIUtil.floatForDPI(70, surfaceDpi));
		updateTitle(gl);
		setFilterPositions();
		
		step = new MultiStep(surfaceWidth,surfaceHeight,surfaceDpi,context);
		step.setValues(metrics.size(), pageSize);
		step.start(gl);
		leftArrow = new Texture2D();
		leftArrow.loadResource(context, "left_arrow_nav", gl);
		leftArrowSize = CGSize.Make(leftArrow.width,leftArrow.height);
		rightArrow = new Texture2D();
		rightArrow.loadResource(context, "right_arrow_nav", gl);
		rightArrowSize = CGSize.Make(rightArrow.width,rightArrow.height);
		// The left arrow sits 19dp left of the scroll window's edge, hence subtracting its own
		// width; the right arrow is 19dp past the window's right edge.
		leftArrowX = -DPIUtil.floatForDPI(19,surfaceDpi) - leftArrowSize.width;
		rightArrowX = DPIUtil.floatForDPI(19,surfaceDpi);
		leftArrowDown = false;
		rightArrowDown = false;
	}

	/**
	 * True only after hide has been called and the fade counter has reached its end.
	 */
	public boolean isFullyHidden() {
		return hidden && hideCount == MULTI_FILTER_SELECTOR_HIDE_DURATION;
	}
	
	public void update(GL10 gl) {
		// Runs before drawing so the title reflects any page or selection change made by the last
		// touch.
		if (shouldUpdateTitle == true) {
			shouldUpdateTitle = false;
			updateTitle(gl);
		}
		if (DPIUtil.isPad() == false) {
			phoneUpdate(gl);
		} else {
			super.update(gl);
			
			// Moves hideCount one frame toward the target state; once fully hidden the rest of the
			// frame is skipped.
			if (hidden == true && hideCount < MULTI_FILTER_SELECTOR_HIDE_DURATION) {
				hideCount++;
			} else if (hidden == false && hideCount > 0) {
				hideCount--;
			}
			
			if (hideCount >= MULTI_FILTER_SELECTOR_HIDE_DURATION) {
				return;
			}
			
			MultiFilter filter;
			hideOffset = 0;
			opacity = 1f;
			// Penner cubic ease-out from 1 to 0 over the duration; for hideCount 5 of 10,
			// (0.5-1)^3+1 = 0.875, so opacity is 1-0.875 = 0.125 and the title has moved 0.875 of
			// 10dp upward.
			if (hideCount > 0 && hideCount < MULTI_FILTER_SELECTOR_HIDE_DURATION) {
				opacity = Cubic.easeOut(hideCount, 1.0f, -1.0f, MULTI_FILTER_SELECTOR_HIDE_DURATION);
				hideOffset = Cubic.easeOut(hideCount, 0.0f, -DPIUtil.floatForDPI(10,surfaceDpi), MULTI_FILTER_SELECTOR_HIDE_DURATION);
			} else if (hideCount == MULTI_FILTER_SELECTOR_HIDE_DURATION) {
				opacity = 0f;
				hideOffset = DPIUtil.floatForDPI(10,surfaceDpi);
			}
			
			showStep = false;
			
			// Outside a drag, each frame closes a third of the gap, e.g. 300px left becomes 200,
			// then about 133, and snaps once under 0.1px; showStep keeps the indicator visible
			// meanwhile.
			if (dragging == false && scrollPosition != targetScrollPosition) {
				showStep = true;
				scrollPosition += (targetScrollPosition-scrollPosition)/3f;
				if (Math.abs(scrollPosition-targetScrollPosition) < 0.1f) {
					scrollPosition = targetScrollPosition;
				}
			}
			
			pushMatrix(true);
			GLES11.glTranslatef(currentPoint.x-1,-currentPoint.y,0);
			
			GLES11.glColor4f(1,1,1,opacity);
			
			GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
			enableTextures(false);
			// GL scissor coordinates start at the bottom-left, so this clips filter drawing to the
			// scroll window's width and the top 200 pixels of the surface, hiding neighbouring
			// pages.
			GLES11.glScissor((int)scrollRect.origin.x, (int)(surfaceHeight-200), (int)(scrollRect.size.width-1), 200);
			
			pushMatrix(true);
			GLES11.glTranslatef(scrollRect.origin.x-scrollPosition,0,0);
			
			// Every filter draws each frame; only the ones inside the scissor box show, offset by
			// scrollPosition.
			for (int i=0;i<filters.size();i++) {
				filter = filters.get(i);
				filter.update(gl);
			}
			
			pushMatrix(false);
			
			GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
			
			pushMatrix(true);
			GLES11.glTranslatef(scrollRect.origin.x,0,0);
			
			enableTextures(true);
			
			pushMatrix(true);
			GLES11.glTranslatef(0,-hideOffset,0);
			if (opacity < 1f) {
				GLES11.glColor4f(opacity, opacity, opacity, opacity);
			}
			
			titleTex.drawAtPoint(titlePoint, gl);
			
			if (leftArrowDown == true) {
				GLES11.glColor4f(0.557f,0.569f,0.584f,opacity);
			} else {
				GLES11.glColor4f(1,1,1,opacity);
			}
			
			leftArrow.drawAtPoint(CGPoint.Make(leftArrowX, DPIUtil.floatForDPI(32,surfaceDpi)-Math.round(leftArrow.height/2f)),gl);
			
			if (rightArrowDown == true) {
				GLES11.glColor4f(0.557f,0.569f,0.584f,opacity);
			} else {
				GLES11.glColor4f(1,1,1,opacity);
			}
			
			rightArrow.drawAtPoint(CGPoint.Make(scrollRect.size.width+rightArrowX,
					DPIUtil.floatForDPI(32,surfaceDpi)-Math.round(rightArrow.height/2f)),gl);
			
			// Holds the indicator at full opacity while anything moves, then after 20 idle frames
			// drops it by 0.2 a frame, so it disappears in about five more frames.
			if (showStep == true || moving == true || leftArrowDown == true || rightArrowDown == true) {
				stepOpacity = 1f;
				stepIncr = 20;
			} else if (stepOpacity > 0) {
				if (stepIncr <= 0) {
					stepOpacity -= 0.2f;
				}
				stepIncr--;
			}
			
			if (stepOpacity > 0) {
				if (stepOpacity < 1) {
					GLES11.glColor4f(stepOpacity, stepOpacity, stepOpacity, stepOpacity);
				}
				pushMatrix(true);
				GLES11.glTranslatef(0,-DPIUtil.floatForDPI(64,surfaceDpi),0);
				step.update(gl);
				pushMatrix(false);
			}
			
			pushMatrix(false);
			
			pushMatrix(false);
			
			pushMatrix(false);
			
			GLES11.glColor4f(1,1,1,1);
		}
	}

	public void handleTouchBegan(CGPoint p) {
		if (DPIUtil.isPad() == false) {
			handlePhoneTouchBegan(p);
		} else {
			moving = false;

			if (hidden == false) {
				MultiFilter filter;
				// Converts the touch into the selector's local coordinates so it can be compared
				// with scrollRect and the arrow rectangles.
				p = CGPoint.Make(p.x-currentPoint.x, p.y-currentPoint.y);

				// Arrow hit boxes are fixed 38x44 pixel rectangles just outside each side of the
				// scroll window, not scaled by DPI.
				CGRect leftRect = CGRect.Make(scrollRect.origin.x-47, 11, 38, 44);
				if (CGRect.ContainsPoint(leftRect, p) == true) {
					leftArrowDown = true;
				}

				CGRect rightRect = CGRect.Make(scrollRect.origin.x+scrollRect.size.width+9, 11, 38, 44);
				if (CGRect.ContainsPoint(rightRect, p) == true) {
					rightArrowDown = true;
				}

				if (CGRect.ContainsPoint(scrollRect, p) == true) {
					// Maps the touch into the current filter's content space by undoing the window
					// origin and adding the scroll offset.
					CGPoint scrollP = CGPoint.Make(p.x-scrollRect.origin.x+scrollPosition,p.y);
					filter = filters.get(filterIndex());
					filter.handleTouchBegan(scrollP);
					dragging = true;
				}
				lastTouch = p;
			}
		}
	}
	
	public void handleTouchMoved(CGPoint p) {
		if (DPIUtil.isPad() == false) {
			handlePhoneTouchMoved(p);
		} else {
			if (hidden == false) {				
				if (dragging == true) {
					moving = true;

					CGPoint scrollP = p;
					MultiFilter filter;
					int i;

					filter = filters.get(filterIndex());
					// Once the finger moves, the filter's pending tap is cancelled so a swipe does
					// not also select an item.
					filter.resetTouch();

					speed = lastTouch.x-scrollP.x;
					lastTouch = scrollP;

					// speed is the last move's horizontal delta, positive when the finger goes
					// left, and is reused on release to project a fling.
					scrollPosition += speed;

					// Between pages the view shows two filters; e.g. scrollPosition 1.5 pages
					// gives pages 1 and 2, and each is moved to its own page slot so a wrapped
					// filter appears on whichever side the user scrolls to.
					int lowIndex = (int)FloatMath.floor(scrollPosition/pageSize);
					int highIndex = (int)FloatMath.ceil(scrollPosition/pageSize);
					float xPos;

					for (i=0;i<filters.size();i++) {
						if (indexForInt(lowIndex) == i) {
							filter = filters.get(i);
							xPos = (lowIndex)*pageSize+Math.round((pageSize-filter.size.width)/2f);
							filter.moveToPoint(CGPoint.Make(xPos, 0), 0);
						}

						if (indexForInt(highIndex) == i) {
							filter = filters.get(i);
							xPos = (highIndex)*pageSize+Math.round((pageSize-filter.size.width)/2f);
							filter.moveToPoint(CGPoint.Make(xPos, 0), 0);
						}
					}
				}
				leftArrowDown = false;
				rightArrowDown = false;

				lastTouch = p;
			}
		}
	}
	
	public void handleTouchEnded() {
		if (DPIUtil.isPad() == false) {
			handlePhoneTouchEnded();
		} else {
			moving = false;

			if (hidden == false) {
				if (dragging == true) {
					MultiFilter filter = filters.get(filterIndex());
					filter.handleTouchEnded();

					dragging = false;

					if (filter.hasChanged() == true) {
						shouldUpdateTitle = true;
					}

					float newPosition = scrollPosition;
					// Projects the fling by decaying speed 10% per step; a release speed of 10
					// adds 22 steps totalling about 81px before falling to 1 or less.
					while (speed > 1f || speed < -1f) {
						speed *= 0.9f;
						newPosition += speed;
					}

					// Rounds to the nearest page and then allows at most one page of change per
					// release, so a hard fling cannot skip filters.
					int newIndex = Math.round(newPosition/pageSize);
					if (newIndex-currentPage > 1) {
						newIndex = currentPage+1;
					} else if (newIndex-currentPage < -1) {
						newIndex = currentPage-1;
					}

					if (currentPage != newIndex) {
						UWSound.playSound(UWSound.CLICK);

						currentPage = newIndex;

						step.setIndex(filterIndex());

						int i;
						// The newly current filter gets item 0 selected and its action run; every
						// other filter is cleared with -1.
						for (i=0;i<filters.size();i++) {
							filter = filters.get(i);
							if (i == filterIndex()) {
								filter.setSelectedIndex(0);
								filter.performAction();
							} else {
								filter.setSelectedIndex(-1);
							}
						}

						shouldUpdateTitle = true;
					}

					targetScrollPosition = currentPage*pageSize;
				} else {
					// A tap with no drag on an arrow moves exactly one page; left wins if both
					// flags were set.
					if (leftArrowDown == true || rightArrowDown == true) {
						MultiFilter filter;
						int i;

						int newIndex = currentPage;

						if (leftArrowDown == true) {
							newIndex--;
						} else if (rightArrowDown == true) {
							newIndex++;
						}

						if (currentPage != newIndex) {
							currentPage = newIndex;
							UWSound.playSound(UWSound.CLICK);

							step.setIndex(filterIndex());

							for (i=0;i<filters.size();i++) {
								filter = filters.get(i);

								if (i == filterIndex()) {
									filter.setSelectedIndex(0);
									filter.performAction();

									// Places the new filter in its page slot before the scroll
									// eases there, since currentPage may have wrapped past the
									// filter count.
									float xPos = (currentPage)*pageSize+Math.round((pageSize-filter.size.width)/2f);
									filter.moveToPoint(CGPoint.Make(xPos, 0), 0);
								} else {
									filter.setSelectedIndex(-1);
								}
							}

							shouldUpdateTitle = true;
						}

						targetScrollPosition = currentPage*pageSize;
					}
				}
				leftArrowDown = false;
				rightArrowDown = false;
			}
		}
	}
	
	public boolean isDragging() {
		// On phones a pending title tap counts as dragging even while the selector is hidden.
		if (DPIUtil.isPad() == false && selectDown == true) {
			return true;
		}
		
		if (hidden == true) {
			return false;
		}
		
		return dragging;
	}
	
	/**
	 * Applies the sub-metric's index to whichever filter is current.
	 */
	public void forceFilterSelection(UWDataSubMetric filter) {
		MultiFilter mFilter = filters.get(filterIndex());
		mFilter.setSelectedIndex(filter.index);
	}
	
	public void hide() {
		MultiFilter filter;
		int i;
		
		hidden = true;

		// Filters have their own hide/show only on pads; phones fade just the selector's title and
		// panel.
		if (DPIUtil.isPad() == true) {
			for (i=0;i<filters.size();i++) {
				filter = filters.get(i);
				filter.hide();
			}
		}
	}
	
	public void show() {
		MultiFilter filter;
		int i;
		
		hidden = false;

		if (DPIUtil.isPad() == true) {
			for (i=0;i<filters.size();i++) {
				filter = filters.get(i);
				filter.show();
			}
		}
	}
	
	private void phoneUpdate(GL10 gl) {
		super.update(gl);
		
		if (hidden == true && hideCount < MULTI_FILTER_SELECTOR_HIDE_DURATION) {
			hideCount++;
		} else if (hidden == false && hideCount > 0) {
			hideCount--;
		}
		
		// Phones keep drawing while fully hidden if select mode is open, because the panel is
		// shown independently of the title.
		if (hideCount >= MULTI_FILTER_SELECTOR_HIDE_DURATION && selectMode == false) {
			return;
		}
		
		MultiFilter filter;
		hideOffset = 0;
		opacity = 1.0f;
		if (hideCount > 0 && hideCount < MULTI_FILTER_SELECTOR_HIDE_DURATION) {
			opacity = Cubic.easeOut(hideCount, 1.0f, -1.0f, MULTI_FILTER_SELECTOR_HIDE_DURATION);
			hideOffset = Cubic.easeOut(hideCount, 0.0f, -DPIUtil.floatForDPI(10, surfaceDpi), MULTI_FILTER_SELECTOR_HIDE_DURATION);
		} else if (hideCount == MULTI_FILTER_SELECTOR_HIDE_DURATION) {
			opacity = 0.0f;
			hideOffset = DPIUtil.floatForDPI(10,surfaceDpi);
		}
		
		if (opacity > 0) {
			pushMatrix(true);
			enableTextures(true);
			
			GLES11.glTranslatef(0,-hideOffset,0);
			
			if (opacity < 1) {
				GLES11.glColor4f(opacity, opacity, opacity, opacity);
			}
			
			// The compact title is centered on the surface, using titleRect's x, and vertically
			// centered on a 20dp line.
			CGPoint drawPoint = CGPoint.Make(titleRect.origin.x, DPIUtil.floatForDPI(20,surfaceDpi)-Math.round(titleTex.height/2f));
			titleTex.drawAtPoint(drawPoint, gl);
			
			pushMatrix(false);
		}
		
		GLES11.glColor4f(1,1,1,1);
		
		// The dark selection panel and carousel are drawn whenever the fade counter is above 0, so
		// they appear as the title fades out.
		if (hideCount != 0) {
			enableTextures(false);
			GLES11.glColor4f(0.02f,0.141f,0.2f,1f);
			drawRect(CGRect.Make(0, -selectRect.size.height, surfaceWidth, selectRect.size.height));
			GLES11.glColor4f(1,1,1,1);
			
			enableTextures(true);
			
			// Centers the title in the upper half of the panel; with a 100px panel and 20px text,
			// round((50-20)/2)=15, plus 50 and 20 gives 85, drawn at y = -85.
			float yPos = Math.round(((selectRect.size.height/2f)-titleTex.height)/2f);
			yPos += selectRect.size.height/2f;
			yPos += titleTex.height;
			CGPoint drawPoint = CGPoint.Make(titleRect.origin.x, -yPos);
			titleTex.drawAtPoint(drawPoint, gl);
			
			showStep = false;
			if (dragging == false && scrollPosition != targetScrollPosition) {
				showStep = true;
				scrollPosition += (targetScrollPosition-scrollPosition)/3f;
				if (Math.abs(scrollPosition-targetScrollPosition) < 0.1f) {
					scrollPosition = targetScrollPosition;
				}
			}
			
			pushMatrix(true); // ** Push matrix
			GLES11.glTranslatef(currentPoint.x-1,-currentPoint.y,0);

			GLES11.glColor4f(1,1,1,opacity);
			
			GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
			enableTextures(false);
			GLES11.glScissor((int)scrollRect.origin.x, 0, (int)scrollRect.size.width-1, (int)surfaceWidth);
			
			pushMatrix(true); // ** Push matrix
			GLES11.glTranslatef(scrollRect.origin.x-scrollPosition,0,0);

			for (int i=0;i<filters.size();i++) {
				filter = filters.get(i);
				filter.update(gl);
			}
			
			pushMatrix(false); // ** Pop matrix
			
			GLES11.glDisable(GLES11.GL_SCISSOR_TEST);

			pushMatrix(true); // ** Push matrix
			GLES11.glTranslatef(scrollRect.origin.x,0,0);
			
			enableTextures(true);

			pushMatrix(true); // ** Push matrix
			GLES11.glTranslatef(0,DPIUtil.floatForDPI(18,surfaceDpi),0);
			step.update(gl);
			
			pushMatrix(false); // ** Pop matrix

			pushMatrix(false); // ** Pop matrix

			pushMatrix(false); // ** Pop matrix

			GLES11.glColor4f(1,1,1,1);
		}
	}
	
	private void setFilterPositions() {
		MultiFilter filter;
		int i;

		for (i=0;i<filters.size();i++) {
			filter = filters.get(i);

			// Lays filters out one per page slot, each centered within its page, before any
			// scrolling.
			float xPos = (i*pageSize) + FloatMath.floor((pageSize-filter.size.width)/2f);
			filter.moveToPoint(CGPoint.Make(xPos, 0), 0);
		}
	}
	
	// Pages wrap around, so negative page numbers map back into the filter list.
	private int filterIndex() {
		// For example, with four filters page -1 maps to 3 and page 5 to 1; the list must not be
		// empty.
		int page = currentPage;

		while (page < 0) {
			page += filters.size();
		}

		return page % filters.size();
	}
	
	/**
	 * Replaces the title texture with one rendered from the current filter's title; the old
	 * texture is released first so repeated calls do not keep old GL textures.
	 */
	private void updateTitle(GL10 gl) {
		if (titleTex != null) {
			titleTex.remove(gl);
			titleTex = null;
		}

		MultiFilter filter = filters.get(filterIndex());
		String str = filter.title();

		Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize((int)DPIUtil.floatForDPI(14,surfaceDpi));
		paint.setTypeface(tf);
		paint.setColor(Color.argb(0xff,0xff,0xff,0xff));
		Rect bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);

		// The bitmap is sized exactly to the measured glyph bounds, and drawing at -left, -top
		// moves the text's top-left to the bitmap's origin.
		Bitmap bmp = Bitmap.createBitmap(bounds.right-bounds.left, bounds.bottom-bounds.top, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawText(str, -bounds.left, -bounds.top, paint);

		titleTex = new Texture2D();
		titleTex.loadBitmap(bmp, str, gl);
		bmp.recycle();

		// titlePoint centers the text within a page and within a 32dp band, for the pad layout
		// drawn inside the scroll window.
		float titleX = Math.round((pageSize-titleTex.width)/2f);
		float titleY = Math.round((DPIUtil.floatForDPI(32,surfaceDpi)-titleTex.height)/2f);

		titlePoint = CGPoint.Make(titleX, titleY);
		
		// titleRect centers the text across the whole surface and is 50dp tall; phones draw it
		// there and use it as the tap target for select mode.
		titleX = Math.round((surfaceWidth-titleTex.width)/2f);
		
		titleRect = CGRect.Make(titleX, 0, titleTex.width, DPIUtil.floatForDPI(50,surfaceDpi));
	}
	
	/**
	 * Same wrap as filterIndex but for any page number, e.g. -2 with four filters gives 2.
	 */
	private int indexForInt(int n) {
		while (n < 0) {
			n += filters.size();
		}

		return n % filters.size();
	}
	
	private void handlePhoneTouchBegan(CGPoint p) {
		lastTouch = p;
		
		// While hidden and not selecting, touches are ignored apart from remembering the last
		// point.
		if (hidden == true && selectMode == false) {
			return;
		}
		
		// A press on the title only arms selection; select mode opens when the touch ends still on
		// the title.
		if (selectMode == false && CGRect.ContainsPoint(titleRect, p) == true) {
			selectDown = true;
		}
		
		if (selectMode == true) {
			// A touch outside the panel closes select mode; inside it starts a drag on the current
			// filter, shifted up by the 100dp panel height.
			if (CGRect.ContainsPoint(selectRect, p) == false) {
				selectMode = false;
				phoneListener.multiFilterUnselected();
			} else {
				CGPoint scrollP = CGPoint.Make(p.x-scrollRect.origin.x+scrollPosition,p.y-DPIUtil.floatForDPI(100,surfaceDpi));
				MultiFilter filter = filters.get(filterIndex());
				filter.handleTouchBegan(scrollP);
				dragging = true;
			}
		}
	}
	
	private void handlePhoneTouchMoved(CGPoint p) {
		MultiFilter filter;
		int i;
		
		if (hidden == true && selectMode == false) {
			return;
		}
		
		// Sliding off the title cancels the armed selection, so releasing elsewhere does not open
		// the panel.
		if (selectMode == false && CGRect.ContainsPoint(titleRect, p) == true && selectDown == true) {
			selectDown = true;
		} else {
			selectDown = false;
		}
		
		if (selectMode == true) {
			if (dragging == true) {
				moving = true;

				CGPoint scrollP = p;

				filter = filters.get(filterIndex());
				filter.resetTouch();

				speed = lastTouch.x-scrollP.x;
				lastTouch = scrollP;

				scrollPosition += speed;

				int lowIndex = (int)FloatMath.floor(scrollPosition/pageSize);
				int highIndex = (int)FloatMath.ceil(scrollPosition/pageSize);
				float xPos;

				for (i=0;i<filters.size();i++) {
					if (indexForInt(lowIndex) == i) {
						filter = filters.get(i);
						xPos = (lowIndex)*pageSize+Math.round((pageSize-filter.size.width)/2f);
						filter.moveToPoint(CGPoint.Make(xPos, 0), 0);
					}

					if (indexForInt(highIndex) == i) {
						filter = filters.get(i);
						xPos = (highIndex)*pageSize+Math.round((pageSize-filter.size.width)/2f);
						filter.moveToPoint(CGPoint.Make(xPos, 0), 0);
					}
				}
			}

			lastTouch = p;
		}
	}
	
	private void handlePhoneTouchEnded() {
		if (hidden == true && selectMode == false) {
			return;
		}
		
		// Releasing an armed title tap opens select mode and skips any drag handling for that
		// touch.
		if (selectDown == true) {
			selectDown = false;
			selectMode = true;
			phoneListener.multiFilterSelected();
		} else {
			if (selectMode == true) {
				moving = false;
				MultiFilter filter;
				int i;

				if (dragging == true) {
					filter = filters.get(filterIndex());
					filter.handleTouchEnded();

					dragging = false;

					// Choosing a different item inside the current filter closes the panel, but
					// the page settling below still runs.
					if (filter.hasChanged() == true) {
						shouldUpdateTitle = true;
						selectMode = false;
						phoneListener.multiFilterUnselected();
					}

					float newPosition = scrollPosition;
					while (speed > 1f || speed < -1f) {
						speed *= 0.9f;
						newPosition += speed;
					}

					int newIndex = Math.round(newPosition/pageSize);
					if (newIndex-currentPage > 1) {
						newIndex = currentPage+1;
					} else if (newIndex-currentPage < -1) {
						newIndex = currentPage-1;
					}

					if (currentPage != newIndex) {
						UWSound.playSound(UWSound.CLICK);

						currentPage = newIndex;

						step.setIndex(filterIndex());

						for (i=0;i<filters.size();i++) {
							filter = filters.get(i);
							if (i == filterIndex()) {
								filter.setSelectedIndex(0);
								filter.performAction();
							} else {
								filter.setSelectedIndex(-1);
							}
						}

						shouldUpdateTitle = true;
					}

					targetScrollPosition = currentPage*pageSize;
				}
			}
		}
	}
}
