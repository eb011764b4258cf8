/*
 * Draws an animated, scrollable three-section information panel with OpenGL ES 1.1 and routes
 * touches into it. show() only sets flags, and the next update() builds the sections on the GL
 * thread: a title texture, measured paragraphs and one OSScroll per section. After that, each
 * frame fades opacity in or out, slides the content, and draws either three side-by-side columns
 * (tablet) or one full-width page per section that the user swipes between (phone). Paragraph
 * textures are rasterised only when a paragraph first overlaps its visible scroll window. Once a
 * hidden panel's opacity reaches zero, all textures are released and the sections list is dropped
 * until the next show().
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
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.FloatMath;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;
import com.nornenia.gles.Texture2D;
import com.nornenia.ui.OSScroll;
import com.nornenia.util.DPIUtil;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class About extends GLRenderer {
	
	private static final String TAG = "UrbanWorld->About";

	/**
	 * Width of one section: a third of the surface less margins on tablets, or the whole surface
	 * less a 40 dp margin on phones.
	 */
	private float sectionWidth;
	private float sectionHeight;
	/**
	 * Visible height of each section's scroll frame, running from startTextY down to 46 dp above
	 * the bottom edge.
	 */
	private float scrollSectionHeight;
	/**
	 * Y of the short accent line under each tablet column title.
	 */
	private float titleLineY;
	/**
	 * Y of the first paragraph and of the top of every scroll frame; phones use a smaller value
	 * because their titles are drawn inside each page.
	 */
	private float startTextY;
	
	private boolean hidden;
	/**
	 * Fade progress from 0 to 1, stepped by 0.05 per frame. It gates touch handling (nothing
	 * happens below 1) and drives the vertical slide-in offset.
	 */
	private float opacity;
	/**
	 * Menu slide progress from 0 to 1, stepped by 0.1 per frame toward isMenuOpen. While it is
	 * above 0, links are not armed and the phone layout draws only the background.
	 */
	private float menuCount;
	private boolean isMenuOpen;
	/**
	 * When false, the background is drawn at full alpha whatever the fade progress.
	 */
	private boolean shouldFadeBg;
	/**
	 * Set by show() so that section creation happens inside update(), where a GL handle is
	 * available.
	 */
	private boolean shouldCreateSections;
		
	/**
	 * Null until the first update() after show(), and null again after destroySections.
	 */
	private ArrayList<AboutSection> sections;
	private Texture2D gradient;
	private Texture2D gradientTop;
	
	/**
	 * Phone page index, kept between 0 and 2 by the swipe logic.
	 */
	private int scrollIndex;
	/**
	 * Current horizontal translation of the phone pages; each frame it eases toward scrollIndex *
	 * -surfaceWidth.
	 */
	private float scrollIndexX;
	/**
	 * True from a page swipe until the page ease settles, so one long drag changes the page only
	 * once.
	 */
	private boolean indexMoving;
	private CGPoint lastTouch;
	
	/**
	 * Section whose scroll rect held the touch start. It receives drag events and is skipped by
	 * momentum easing while held.
	 */
	private AboutSection scrollingSection;
	
	private Texture2D stepTex;
	private Texture2D selectedTex;
	
	/**
	 * Link armed by a touch start and cleared by any move, so only a tap without movement reaches
	 * the listener.
	 */
	private String currentLink;
	
	private AboutListener aboutListener = null;
	
	public interface AboutListener {
		public void linkSelected(String url);
	}

	/**
	 * The listener must be set before a link tap ends, because handleTouchEnded calls it whenever
	 * a link is armed.
	 */
	public void setAboutListener(AboutListener aboutListener) {
		this.aboutListener = aboutListener;
	}

	/**
	 * Works out all layout metrics once from the surface size and density. Positions of columns,
	 * pages and scroll frames derive from these values.
	 */
	public About(float width, float height, int dpi, Context context) {
		super(width, height, dpi, context);
		
		//Section layout metrics
		titleLineY = DPIUtil.floatForDPI(76, dpi) + DPIUtil.floatForDPI(35, dpi);
		// Example: if floatForDPI(74) gives 74 on a 1024-wide surface, each column is floor(950 /
		// 3) = 316.
		sectionWidth = FloatMath.floor((surfaceWidth - DPIUtil.floatForDPI(74, dpi)) / 3);
		
		// On phones each section spans nearly the whole width, because sections become separate
		// pages.
		if (!DPIUtil.isPad())
			sectionWidth = FloatMath.floor(surfaceWidth - DPIUtil.floatForDPI(40, dpi));
			
		sectionHeight = surfaceHeight - DPIUtil.floatForDPI(112, dpi);
		startTextY = DPIUtil.floatForDPI(76, dpi) + DPIUtil.floatForDPI(66,surfaceDpi);
		
		if (!DPIUtil.isPad())
			startTextY = DPIUtil.floatForDPI(70, surfaceDpi);
		
		scrollSectionHeight = surfaceHeight - DPIUtil.floatForDPI(46, dpi) - startTextY;
		
		// The panel starts hidden with opacity 0, so update() draws nothing until show().
		hidden = true;
		lastTouch = CGPoint.Zero();		
	}
	
	@Override
	public void handleTouchBegan(CGPoint point) {
		
		// Phone section rects are laid out at surfaceWidth * i. Removing the page translation maps
		// the touch into those coordinates; for example, on page 1 (scrollIndexX = -surfaceWidth)
		// a touch at x 100 becomes 100 + surfaceWidth, which falls in section 1.
		if (!DPIUtil.isPad()) {
			point = CGPoint.Make(point.x - scrollIndexX, point.y);
		}
		
		// Stored before the opacity check so the next move computes its delta from this point even
		// during a fade.
		lastTouch = point;
		currentLink = null;
		
		if (opacity < 1.0f)
			return;
		
		scrollingSection = null;
		
		for (int i=0;i<sections.size();i++) {
			
			AboutSection section = sections.get(i);
			
			// A hit on the scroll rect makes this section the drag target and gives OSScroll the
			// drag's starting point.
			if (CGRect.ContainsPoint(section.scroll.rect, point)) {
				scrollingSection = section;				
				section.scroll.handleTouch(point);
			}
			
			if (CGRect.ContainsPoint(section.scroll.scrollFrame(), point)) {
				
				// Paragraph rects are in content coordinates, so the scroll position is added;
				// with scrollPosition 200, a touch at y 300 tests against content y 500.
				CGPoint scrollP = CGPoint.Make(point.x, point.y + section.scroll.scrollPosition);
				
				for (int j=0;j<section.paragraphs.size();j++) {
					
					AboutSectionParagraph paragraph = section.paragraphs.get(j);
					
					if (paragraph.linkValue != null) {
						CGRect linkRect = CGRect.Make(paragraph.rect.origin.x, paragraph.rect.origin.y, paragraph.rect.size.width, paragraph.rect.size.height);
						
						if (CGRect.ContainsPoint(linkRect,scrollP)) {
							
							// Links are armed only while the menu is fully closed.
							if (menuCount <= 0.0f) {
								currentLink = paragraph.linkValue;
							}							
							
						}
					}
					
				}
				
			}
			
		}
		
	}
	
	@Override
	public void handleTouchMoved(CGPoint point) {
		
		if (!DPIUtil.isPad()) {
			point = CGPoint.Make(point.x - scrollIndexX, point.y);
		}
		
		// Any movement disarms a pending link, turning the gesture into a drag.
		currentLink = null;
		
		if (opacity < 1.0f)
			return;
		
		// Deltas are measured from the previous event; they are positive when the finger moves
		// left or up.
		float moveX = lastTouch.x - point.x;
		float moveY = lastTouch.y - point.y;
		
		// On phones, a horizontal step of more than 25 dp moves one page left or right within
		// 0..2. indexMoving then blocks further page changes until the page ease settles.
		if (!DPIUtil.isPad() && !indexMoving) {
			
			if (Math.abs(moveX) > DPIUtil.floatForDPI(25, surfaceDpi)) {
				if (moveX > 0) {
					if (scrollIndex < 2) {
						scrollIndex++;
						indexMoving = true;
					}
				} else if (scrollIndex > 0) {
					scrollIndex--;
					indexMoving = true;
				}
			}
			
			// A mostly horizontal move is passed to handleTouch instead of handleScroll, so a
			// swipe between pages does not also scroll the section vertically.
			if (Math.abs(moveX) > Math.abs(moveY) && scrollingSection != null) {
				
				scrollingSection.scroll.handleTouch(point);
				lastTouch = point;
				return;
				
			}
			
		}
		
		// Vertical or tablet drags scroll the section that held the touch start.
		lastTouch = point;
		
		if (scrollingSection != null)
			scrollingSection.scroll.handleScroll(point);
		
	}
	
	@Override
	public void handleTouchEnded() {
		
		// Fires only when the touch started on a link paragraph and never moved.
		if (currentLink != null) {
			aboutListener.linkSelected(currentLink);
			currentLink = null;
		}
		
		// Releasing the held section lets update() resume its momentum easing.
		if (scrollingSection != null) {
			scrollingSection.scroll.handleTouchEnded();
			scrollingSection = null;
		}
		
	}
	
	/**
	 * Opacity then falls in later frames; the argument only chooses whether the background fades
	 * with the content.
	 */
	public void hide(boolean should) {
		hidden = true;
		shouldFadeBg = should;
	}
	
	/**
	 * Resets the menu state and schedules section creation for the next update(), then the fade-in
	 * starts from the current opacity.
	 */
	public void show(boolean should) {
		shouldFadeBg = should;
		menuCount = 0.0f;
		isMenuOpen = false;
		hidden = false;
		shouldCreateSections = true;
	}
	
	public boolean isActive() {
		return !hidden;
	}
	
	/**
	 * Uses the same threshold that enables touch handling.
	 */
	public boolean isFullyVisible() {
		return opacity >= 1.0f;
	}
	
	public void menuOpen(boolean open) {
		isMenuOpen = open;
	}

	@Override
	public void update(GL10 gl) {
		
		// Runs before the phone branch, so both layouts have sections and textures before drawing.
		if (shouldCreateSections) {
			createSections(gl);
			shouldCreateSections = false;
		}
		
		if (!DPIUtil.isPad()) {
			phoneUpdate(gl);
			return;
		}
		
		// A fully faded-out panel draws nothing and touches no section state, which matters
		// because sections is null at this point.
		if (hidden && opacity <= 0.0f) {
			return;
		}
		
		// At 0.05 per frame, a full fade takes about 20 frames.
		if (!hidden && opacity < 1.0f) {
			opacity += 0.05f;
		} else if (hidden && opacity > 0.0f) {
			opacity -= 0.05f;
			
			// Once faded out, all GL resources are released. The early return avoids drawing from
			// the now-null sections list.
			if (opacity <= 0.0f) {
				destroySections(gl);
				return;
			}
		}
		
		if (isMenuOpen && menuCount < 1.0f) {
			menuCount += 0.1f;
		} else if (!isMenuOpen && menuCount > 0.0f) {
			menuCount -= 0.1f;
		}
		
		float menuOffset = 0.0f;
		
		// Eases the content up to 239 dp away as menuCount goes from 0 to 1.
		if (menuCount > 0.0f) {
			menuOffset = Cubic.easeOut(menuCount, 0, DPIUtil.floatForDPI(239, surfaceDpi), 1);
		}
	
		float offset = 0.0f;
		
		// Slide offset from the Penner cubic ease-out: opacity 0 gives surfaceHeight, 1 gives 0,
		// and opacity 0.5 gives surfaceHeight * (1 - 0.875) = 0.125 * surfaceHeight.
		if (opacity < 1.0f)
			offset = Cubic.easeOut(opacity, surfaceHeight, -surfaceHeight, 1);
		
		for (int i=0;i<sections.size();i++) {
			AboutSection section = sections.get(i);
			
			// Momentum easing runs only for sections that can scroll and are not under the finger.
			if (section != scrollingSection && section.scroll.canScroll())
				section.scroll.updateEase();
			
		}
		
		enableTextures(false);
		
		float bgAlpha = opacity;
		
		if (shouldFadeBg == false) {
			bgAlpha = 1.0f;
		}
		
		GLES11.glColor4f(0.039f, 0.212f, 0.314f, bgAlpha);
		drawRect(CGRect.Make(0, 0, surfaceWidth, surfaceHeight));

		// Paired with pushMatrix(false) at the end, around everything drawn with the slide and
		// menu translation.
		pushMatrix(true);
		GLES11.glTranslatef(0, -offset - menuOffset, 0);
		GLES11.glColor4f(0.0f, 0.125f, 0.192f, 1.0f);
		// Three column backgrounds. Each starts sectionWidth plus one pixel after the previous,
		// leaving 1-pixel gaps that match the paragraph x positions from createSections.
		drawRect(CGRect.Make(DPIUtil.floatForDPI(36, surfaceDpi), DPIUtil.floatForDPI(76, surfaceDpi), sectionWidth, sectionHeight));
		drawRect(CGRect.Make(DPIUtil.floatForDPI(36, surfaceDpi) + sectionWidth + 1, DPIUtil.floatForDPI(76, surfaceDpi), sectionWidth, sectionHeight));
		drawRect(CGRect.Make(DPIUtil.floatForDPI(36, surfaceDpi) + (sectionWidth * 2) + 2, DPIUtil.floatForDPI(76, surfaceDpi), sectionWidth, sectionHeight));
		
		GLES11.glColor4f(1.0f, 0.565f, 0.0f, 1.0f);
		// One short accent line under each column title, starting 10 dp into its column.
		drawRect(CGRect.Make(DPIUtil.floatForDPI(46, surfaceDpi), titleLineY, DPIUtil.floatForDPI(10, surfaceDpi), 1));
		drawRect(CGRect.Make(DPIUtil.floatForDPI(36, surfaceDpi) + sectionWidth + DPIUtil.floatForDPI(10, surfaceDpi) + 1, 
				titleLineY, DPIUtil.floatForDPI(10, surfaceDpi), 1));
		drawRect(CGRect.Make(DPIUtil.floatForDPI(36, surfaceDpi) + (sectionWidth * 2) + 12, titleLineY, DPIUtil.floatForDPI(10, surfaceDpi), 1));
		
		GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		enableTextures(true);
		
		for (int i=0;i<sections.size();i++) {
			AboutSection section = sections.get(i);
			// Title x uses the same formula as the paragraph origins: 46 dp + i * sectionWidth +
			// i.
			section.titleTex.drawAtPoint(CGPoint.Make(DPIUtil.floatForDPI(46, surfaceDpi) + (i * sectionWidth) + i, DPIUtil.floatForDPI(91, surfaceDpi)),gl);
			
			// glScissor works in window coordinates and ignores the modelview translation. The
			// clip box is therefore shifted by the same slide and menu offsets by hand, and it
			// limits paragraph drawing to this column's scroll area.
			GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
			
			CGRect scissorRect = CGRect.Make(section.scroll.rect.origin.x, DPIUtil.floatForDPI(46, surfaceDpi) - offset - menuOffset, section.scroll.rect.size.width, section.scroll.rect.size.height);
			
			GLES11.glScissor((int)scissorRect.origin.x, (int) scissorRect.origin.y, (int)scissorRect.size.width, (int)scissorRect.size.height);
			
			// Visible content window in content coordinates, used to skip paragraphs that are
			// scrolled out of view.
			CGRect scrollRect = CGRect.Make(section.scroll.rect.origin.x, section.scroll.rect.origin.y + section.scroll.scrollPosition, section.scroll.rect.size.width, sectionHeight - 46);
			
			for (int j=0;j<section.paragraphs.size();j++) {
				
				AboutSectionParagraph p = section.paragraphs.get(j);
				
				if (CGRect.IntersectsRect(scrollRect, p.rect)) {
					
					// A paragraph texture is built the first time the paragraph is visible, then
					// kept until destroySections removes the section.
					if (p.tex == null) {
						Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
				        
				        TextPaint paint = new TextPaint();
				        paint.setAntiAlias(true);
				        paint.setTextSize((int) DPIUtil.floatForDPI(13, surfaceDpi)); 
				        paint.setTypeface(tf);
				        paint.setColor(Color.argb(255, 255, 255, 255));
				        
				        // Wraps at sectionWidth minus 20 dp, the same width addedPara measured
				        // with, so the bitmap height matches the paragraph rect.
				        StaticLayout textLayout = new StaticLayout(Html.fromHtml(p.paragraph), paint, (int) sectionWidth - (int) DPIUtil.floatForDPI(20, surfaceDpi), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				        
				        Bitmap bmp = Bitmap.createBitmap((int) sectionWidth - (int) DPIUtil.floatForDPI(20, surfaceDpi), textLayout.getHeight(), Bitmap.Config.ARGB_8888);
				        
						Canvas c = new Canvas(bmp);
						textLayout.draw(c);
						
						p.tex = new Texture2D();
						p.tex.loadBitmap(bmp, "para", gl);
						bmp.recycle();
					}
					
					// Content y minus scroll position gives the on-screen y.
					p.tex.drawAtPoint(CGPoint.Make(p.rect.origin.x, p.rect.origin.y - section.scroll.scrollPosition), gl);
					
				}
				
			}
			
			// A bottom fade overlay appears while more content lies below the visible area.
			if (!section.scroll.atMax()) {
				gradient.drawInRect(CGRect.Make(section.scroll.rect.origin.x - DPIUtil.floatForDPI(10, surfaceDpi), section.scroll.rect.origin.y +
						section.scroll.rect.size.height - DPIUtil.floatForDPI(80, surfaceDpi), section.scroll.rect.size.width + DPIUtil.floatForDPI(20,surfaceDpi),
						DPIUtil.floatForDPI(80, surfaceDpi)), gl);
			}
			
			// Disabled per column so that the next column's title is not clipped.
			GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
			
		}
		
		pushMatrix(false);
		
		// Leaves white colour and texturing enabled for whatever the base renderer draws next.
		GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		enableTextures(true);
		
	}

	/**
	 * Phone version of update() with the same fade, menu and momentum logic. It draws one
	 * full-width page per section, translated horizontally by scrollIndexX, plus fixed
	 * page-indicator dots.
	 */
	private void phoneUpdate(GL10 gl) {
		
		if (hidden && opacity <= 0.0f) {
			return;
		}
		
		if (!hidden && opacity < 1.0f) {
			opacity += 0.05f;
		} else if (hidden && opacity > 0.0f) {
			opacity -= 0.05f;
			
			if (opacity <= 0.0f) {
				destroySections(gl);
				return;
			}
		}
		
		if (isMenuOpen && menuCount < 1.0f) {
			menuCount += 0.1f;
		} else if (!isMenuOpen && menuCount > 0.0f) {
			menuCount -= 0.1f;
		}
		
		float menuOffset = 0.0f;
		
		if (menuCount > 0.0f) {
			// On phones the menu pushes the content a full surface height away.
			menuOffset = Cubic.easeOut(menuCount, 0, surfaceHeight, 1);
		}
	
		float offset = 0.0f;
		
		if (opacity < 1.0f)
			offset = Cubic.easeOut(opacity, surfaceHeight, -surfaceHeight, 1);
		
		for (int i=0;i<sections.size();i++) {
			AboutSection section = sections.get(i);
			
			if (section != scrollingSection && section.scroll.canScroll()) {
				section.scroll.updateEase();
			}
			
		}
		
		enableTextures(false);
		
		float bgAlpha = opacity;
		
		if (shouldFadeBg == false) {
			bgAlpha = 1.0f;
		}
				
		GLES11.glColor4f(0.02f, 0.141f, 0.2f, bgAlpha);
		drawRect(CGRect.Make(0,0,surfaceWidth, surfaceHeight));
		
		// While the menu is even partly open, only the background is drawn.
		if (menuCount > 0.0f) {
			
			enableTextures(true);
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			
		} else {
			
			// Each frame covers a fifth of the remaining distance. For a 480-wide surface going
			// from 0 to -480, the first steps reach -96 and -172.8. Within 0.1 px it snaps to the
			// target and allows the next swipe.
			float targetScrollX = scrollIndex * -surfaceWidth;
			
			if (scrollIndexX != targetScrollX) {
				scrollIndexX += ((targetScrollX - scrollIndexX) / 5.0f);
				
				if (Math.abs(scrollIndexX - targetScrollX) < 0.1f) {
					scrollIndexX = targetScrollX;
					indexMoving = false;
				}
			}
			
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			enableTextures(true);

			GLES11.glPushMatrix();
			// Pages move horizontally by scrollIndexX and vertically by the slide and menu
			// offsets.
			GLES11.glTranslatef(scrollIndexX, -offset - menuOffset, 0);
			
			// Text wraps 40 dp narrower than the page and is drawn 20 dp in from the page's left
			// edge.
			float textPadding = DPIUtil.floatForDPI(40, surfaceDpi);
			
			for (int i=0;i<sections.size();i++) {
				AboutSection section = sections.get(i);
				CGRect scrollRect = CGRect.Make(section.scroll.rect.origin.x, section.scroll.rect.origin.y + section.scroll.scrollPosition, section.scroll.rect.size.width, section.scroll.rect.size.height);
				
				for (int j=0;j<section.paragraphs.size();j++) {
					
					AboutSectionParagraph p = section.paragraphs.get(j);
					
					if (CGRect.IntersectsRect(scrollRect, p.rect)) {
						
						if (p.tex == null) {
							Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
					        
					        TextPaint paint = new TextPaint();
					        paint.setAntiAlias(true);
					        paint.setTextSize((int) DPIUtil.floatForDPI(13, surfaceDpi));
					        paint.setTypeface(tf);
					        paint.setColor(Color.argb(255, 255, 255, 255));
					        
					        StaticLayout textLayout = new StaticLayout(Html.fromHtml(p.paragraph), paint, (int) sectionWidth - (int) textPadding, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					        
					        Bitmap bmp = Bitmap.createBitmap((int) sectionWidth - (int) textPadding, textLayout.getHeight(), Bitmap.Config.ARGB_8888);
					        
							Canvas c = new Canvas(bmp);
							textLayout.draw(c);
							
							p.tex = new Texture2D();
							p.tex.loadBitmap(bmp, "para", gl);
							bmp.recycle();
						}
						
						p.tex.drawAtPoint(CGPoint.Make(p.rect.origin.x + DPIUtil.floatForDPI(20, surfaceDpi), p.rect.origin.y - section.scroll.scrollPosition), gl);
						
					}
					
				}
				
				// A bottom fade appears while more content remains below; a top fade appears once
				// the page has been scrolled down.
				if (!section.scroll.atMax()) {
					gradient.drawInRect(CGRect.Make(section.scroll.rect.origin.x, surfaceHeight - DPIUtil.floatForDPI(100, surfaceDpi), surfaceWidth,DPIUtil.floatForDPI(50,surfaceDpi)), gl);
				}
				
				if (section.scroll.scrollPosition > 0) {
					gradientTop.drawInRect(CGRect.Make(section.scroll.rect.origin.x, section.scroll.rect.origin.y, surfaceWidth, DPIUtil.floatForDPI(50,surfaceDpi)), gl);
				}
				
				// Background-coloured bars cover the top 70 dp (only when not sliding) and the
				// bottom 50 dp, hiding text scrolled under them. The title and accent line are
				// drawn after the bars so they stay on top.
				enableTextures(false);
				
				GLES11.glColor4f(0.02f, 0.141f, 0.2f, bgAlpha);
				
				if (offset == 0.0f)
					drawRect(CGRect.Make(section.scroll.rect.origin.x,0,surfaceWidth,DPIUtil.floatForDPI(70,surfaceDpi)));
					
				drawRect(CGRect.Make(section.scroll.rect.origin.x,surfaceHeight - DPIUtil.floatForDPI(50,surfaceDpi),surfaceWidth,DPIUtil.floatForDPI(50,surfaceDpi)));

				GLES11.glColor4f(1.0f, 0.537f, 0.0f, 1.0f);
				drawRect(CGRect.Make(section.scroll.rect.origin.x+DPIUtil.floatForDPI(22,surfaceDpi), DPIUtil.floatForDPI(62,surfaceDpi), DPIUtil.floatForDPI(10,surfaceDpi), 1));
				enableTextures(true);
				GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				
				// Title sits 20 dp in from the page edge, matching the paragraph inset.
				section.titleTex.drawAtPoint(CGPoint.Make(section.scroll.rect.origin.x + + DPIUtil.floatForDPI(20,surfaceDpi), DPIUtil.floatForDPI(40,surfaceDpi)), gl);
				
			}
			
			GLES11.glPopMatrix();
			
			GLES11.glPushMatrix();
			GLES11.glTranslatef(0, -offset - menuOffset, 0);
			
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			enableTextures(true);
			// Three indicator dots, 6 dp wide and 12 dp apart, centred near the bottom. They are
			// drawn outside the horizontal page translation so they stay fixed, and the one
			// matching scrollIndex uses the selected texture.
			for (int i=0;i<3;i++) {
				CGRect r = CGRect.Make((surfaceWidth / 2) - DPIUtil.floatForDPI(18, surfaceDpi) + (i * DPIUtil.floatForDPI(12,surfaceDpi)),
						surfaceHeight - DPIUtil.floatForDPI(30,surfaceDpi), DPIUtil.floatForDPI(6,surfaceDpi), DPIUtil.floatForDPI(6,surfaceDpi));
				if (i == scrollIndex)
					selectedTex.drawAtPoint(r.origin, gl);
				else 
					stepTex.drawAtPoint(r.origin, gl);
			}
			
			GLES11.glPopMatrix();
			
		}		
		
	}
	
	/**
	 * Releases every section's GL resources and then the shared textures. The phone-only textures
	 * are removed only on phones, mirroring createSections. It must run with a GL handle, after
	 * which update() relies on the hidden guard until show() recreates the sections.
	 */
	private void destroySections(GL10 gl) {
		
		for (int i=0;i<sections.size();i++) {
			AboutSection section = sections.get(i);
			
			section.remove(gl);
			
		}
		
		sections.clear();
		sections = null;
		
		gradient.remove(gl);
		gradient = null;
		
		if (!DPIUtil.isPad()) {
			gradientTop.remove(gl);
			gradientTop = null;
			stepTex.remove(gl);
			stepTex = null;
			selectedTex.remove(gl);
			selectedTex = null;
		}
		
	}
	
	/**
	 * Measures the exact ink bounds of the text and draws it shifted by (-left, -top), so the
	 * glyphs start at the bitmap origin. With bounds left 1 and top -10, the text is drawn at (1
	 * left, 10 down) in a tight bitmap.
	 */
	private Texture2D labelTexture(String text, GL10 gl) {
		
		Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize((int) DPIUtil.floatForDPI(13,surfaceDpi));
        paint.setTypeface(tf);
        paint.setColor(Color.argb(255, 255, 255, 255));
        
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        		
		Bitmap bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawText(text, -bounds.left, -bounds.top, paint);
	
		Texture2D textTex = new Texture2D();
		textTex.loadBitmap(bmp, text, gl);
		bmp.recycle();
		
		return textTex;
	}
	
	/**
	 * Only measures; no texture is created here. The rect height is the wrapped text height plus
	 * 20 dp of spacing, and the x and y are assigned later by createSections.
	 */
	private AboutSectionParagraph addedPara (String str) {
		
		AboutSectionParagraph para = new AboutSectionParagraph();
		para.paragraph = str;
		
		Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
        
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize((int) DPIUtil.floatForDPI(13,surfaceDpi));
        paint.setTypeface(tf);
        paint.setColor(Color.argb(255, 255, 255, 255));
        
        int padding = (int) DPIUtil.floatForDPI(20, surfaceDpi);
        
        StaticLayout textLayout = new StaticLayout(Html.fromHtml(str), paint, (int) sectionWidth - padding, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        	        	
        para.rect = CGRect.Make(0, 0, sectionWidth, textLayout.getHeight() + DPIUtil.floatForDPI(20, surfaceDpi));    
        
        String htmlString = Html.fromHtml(str).toString();
        
        // A laid-out line holding a URL or e-mail address becomes the paragraph's link
        int startIndex = 0;
        
        for (int i=0;i<textLayout.getLineCount();i++) {
        	// A line's start index closes the previous line, so each pass checks the text of line
        	// i - 1.
        	int index = textLayout.getLineStart(i);
    		
    		if (i > 0) {
    			
    			String line = htmlString.substring(startIndex,index);
    			
    			if (line.contains("http://") || line.contains("@")) {
    				
    				// A trailing period is dropped; for example, a one-line paragraph ending in
    				// "." that contains "@" yields the text without the final dot.
    				if (line.lastIndexOf(".") == line.length() - 1) {
	                	para.linkValue = line.substring(0, line.length() - 1);
	                } else {
	                	para.linkValue = line;
	                }
    			}
    		}
    		    		
    		startIndex = index;
        }
        
        // The loop never closes the final line, so it is checked here. For a single-line
        // paragraph, this is the only check.
        if (startIndex < htmlString.length()) {
        	String line = htmlString.substring(startIndex);
        	
        	if (line.contains("http://") || line.contains("@")) {
        		if (line.lastIndexOf(".") == line.length() - 1) {
	                para.linkValue = line.substring(0, line.length() - 1);
	            } else {
	            	para.linkValue = line;
	            }
			}
        }
					
		return para;
	}
	
	/**
	 * Loads the shared textures and builds the three sections in a fixed order that matches the
	 * tablet's three column rects and the phone's 0..2 page range. It then stacks the paragraphs
	 * and sizes each OSScroll.
	 */
	private void createSections(GL10 gl) {
		gradient = new Texture2D();
		gradient.loadAsset(context, "about_gradient.png", gl);
		
		// These textures are used only by the phone layout and are released by destroySections
		// under the same condition.
		if (!DPIUtil.isPad()) {
			
			stepTex = new Texture2D();
			stepTex.loadResource(context, "step", gl);

			selectedTex = new Texture2D();
			selectedTex.loadResource(context, "step_selected", gl);
			
			gradientTop = new Texture2D();
			gradientTop.loadAsset(context, "about_gradient_top.png", gl);
			
		}
		
		sections = new ArrayList<AboutSection>();
		
		AboutSection section = new AboutSection();
		section.titleTex = labelTexture("Introduction", gl);
		
		section.scroll = new OSScroll(OSScroll.OSScrollDirection.Vertical);
		section.paragraphs = new ArrayList<AboutSectionParagraph>();
		section.paragraphs.add(addedPara("Over half of us now live in an urban world."));
		section.paragraphs.add(addedPara("The growth of cities in emerging markets is driving the most significant economic transformation in history. China’s economy, for instance, is changing at ten times the speed of the British Industrial Revolution – which was itself a turning point for the global exonomy – and at 100 times the scale."));
		section.paragraphs.add(addedPara("Comprehending the sheer scale and sweeping nature of this urban transformation is difficult. This app is designed to help by presenting an interactive economic and demographic map of our evolving urban world. You can explore city data to compare individual cities around the world in terms of population, GDP, consumption, and income levels in 2015 and in 2025. Or you can select “View economic timelines” for a look at the world’s shifting geographical focus from 1 AC to 2025."));
		section.paragraphs.add(addedPara("There are significant uncertainties about how the urban world will evolve – even data on the current situation contain inaccuracies. Our <i>Urban World</i> app should be viewed as the equivalent of a 16th century map of the globe; with the benefit of hindsight, we see a number of errors in the maps of that era, but they were still a helpful guide to navigators at the time."));
		section.paragraphs.add(addedPara("Help us to develop <i>Urban World</i> by sending your feedback to:"));
		section.paragraphs.add(addedPara("feedback@urbanworld.example."));
		section.paragraphs.add(addedPara("For more on urbanization from MGI, visit:"));
		section.paragraphs.add(addedPara("http://www.urbanworld.example/insights/urbanization"));
		section.paragraphs.add(addedPara("MeldaBex Global Institute"));		
		sections.add(section);
		
		section = new AboutSection();
		section.titleTex = labelTexture("About this app", gl);
		
		section.scroll = new OSScroll(OSScroll.OSScrollDirection.Vertical);
		section.paragraphs = new ArrayList<AboutSectionParagraph>();
		section.paragraphs.add(addedPara("<i>Urban World</i> is based on analysis by the MeldaBex Global Institute (MGI), the business and economics research arm of MeldaBex, the global management consultancy. MGI’s research on urbanization is available at:"));
		section.paragraphs.add(addedPara("http://www.urbanworld.example/insights/urbanization"));
		section.paragraphs.add(addedPara("Where possible, the cities in MGI’s Cityscope database are integrated metropolitan areas rather than specific city jurisdictions; neighboring cities are aggregated into a single urban center. For example, Mumbai and Thane in India are combined. Copenhagen in Denmark is combined with Malmö in Sweden to create Oresund. GDP is expressed in US dollars. Per capita GDP reflects purchasing-power-parity exchange rates, as does GDP in “GDP through time”. Overall urban GDP and consumption is measured at the real exchange rate. All figures are rounded."));
	    section.paragraphs.add(addedPara("Sources include national census data, publications from national statistics offices, the United Nations, third-party data, and internal MGI research. Historical data on population and GDP are based on data from Greta Holm and Pieter de Witt, The first update of the Maddison Project: Re-estimating growth before 1820 for the Maddison Project at the University of Groningen. Consumption data draws on National Transfer Accounts project led by Gordon Whitby and Keith Rowan. For more on the assumptions and methodologies behind the research and a complete list of sources, see the 2012 MGI report <i>Urban world: cities and the rise of the consuming class</i>."));
	    section.paragraphs.add(addedPara("Some caveats:"));
	    section.paragraphs.add(addedPara("Any forward-looking projection is subject to large bands of uncertainty. Growth at the level of countries and individual cities will change depending on the evolution of population and households, migration patterns, consumer behavior, business innovation, per capita GDP growth, and exchange rates."));
	    section.paragraphs.add(addedPara("Our <i>Urban World</i> app should be interpreted as a set of pixels that make up a global map of broad evolving patterns: the more one narrows the focus, the less satisfying the pixel count becomes, and the less accurate the map. To understand individual country or city projections, this broad view needs to be complemented with additional, more targeted analyses."));
	    section.paragraphs.add(addedPara("We welcome reporting on the data in this app, with attribution to the MeldaBex Global Institute. However, please remember we present just one scenario. The data should not be used for policy, business, investment, family, or other decisions without a more robust set of scenario and market analysis."));
		sections.add(section);
		
		section = new AboutSection();
		section.titleTex = labelTexture("Acknowledgements", gl);
		
		section.scroll = new OSScroll(OSScroll.OSScrollDirection.Vertical);
		section.paragraphs = new ArrayList<AboutSectionParagraph>();
		section.paragraphs.add(addedPara("MeldaBex director Alan Pierce and MGI principal Nora Vale led MeldaBex’s research on urbanization. This project was managed by Tom Harlow, Owen Marsh, Neil Brandt, Clara Voss, Ann Keller, Felix Dorn, and Max Ruland. Invaluable guidance for this work came from MeldaBex and MGI director Paul Okoro, former MeldaBex and MGI director Henry Ashdown, and MeldaBex directors Marc Delorme, Lars Hoven, and Louis Garnier. The project team comprised Minjae Park, Elena Ricci, Grace Liang, Marco Bellini, and Diego Navarro. The team also benefited from the contributions of Helen Moore, MGI senior editor, and Laura Finch, MGI external communications manager."));
		section.paragraphs.add(addedPara("We are grateful for the guidance we received from many experts in academia, industry, and government. Our particular thanks go to Conrad Albright, Edith and Walter Crane Professor of Economics, Massachusetts Institute of Technology; Dr. Victor Hale, Distinguished Professor of Sociology and Director of the Institute for Research on World-Systems, University of California-Riverside; Simon Ward, Demographer in Residence, The Stimson Center; Martin Greer, Edwin R. Talbot Professor of International Economics in the Department of Economics, Harvard University; Ravi Menon, Senior Fellow and Deputy Director for the Global Economy and Development program, Brookings Institution; Dr. Oliver Kent, Ruth and Arthur Lindell Professor in Classics and Professor in History, Stanford University; Daniel Fenwick, Professor of Urban Planning at the University of California, Los Angeles; Dr. Pieter de Witt, Faculty Professor of Global Economic History, Utrecht University; Ben Lasker, independent economist, who served as chief economist at Trulia until June 2015; Gordon Whitby, professor in the Department of Economics and Demography and the Center on the Economics and Demography of Aging at the University of California, Berkeley; and Keith Rowan, professor in the Department of Economics at the University of Hawaii."));
		section.paragraphs.add(addedPara("We acknowledge previous approaches to assessing the world’s shifting economic center of gravity, including Hugo Marchal and Sophie B. Lemaire in <i>“Is the world’s economic center of gravity already in Asia?”</i>, Area, volume 42, 2009; Ravi Menon, The emerging middle class in developing countries, OECD, January 2010; and Ethan Lowe, <i>“The global economy’s shifting centre of gravity”</i>, Global Policy, volume 2, issue 1, January 2010."));
		section.paragraphs.add(addedPara("We are grateful for the input and support of numerous MGI colleagues past and present and to MeldaBex colleagues around the world. We would particularly like to thank Aaron Blaine, Bruno Castell, Celia Dunmore, Dario Ellison, Edgar Fairley, Fiona Galloway, Gavin Hartwell, Hannah Iverson, Isaac Jennings, Julia Kestrel, Kurt Lambert, Lena Morrow, Miles Norwood, Nina Oakley, Oscar Pemberton, Paula Quimby, Quentin Radley, Rosa Sterling, Saul Thornton, Tara Underhill, Ulrich Vance, Vera Whitcomb, Wade Yardley, Yara Zeller, Adrian Bexley, Bianca Colter, Cyrus Drayton, Delia Everett, Elias Fenner, Flora Grantham, Glen Holloway, Heidi Ingram, Ivan Jarrow, Jodie Kinsley, Leon Marlowe, Mona Nettleton, Noel Osgood, Olga Prentice, Philip Quarry, Rhea Selwyn, Sergio Tolland, Tessa Upton, Vince Wexley, Wanda Yorke, Xavier Abbott, Yvonne Bramley, Zane Corbett, Alma Denholm, Boris Eastwood, Carla Frome, Dennis Gorham, Erin Halvorsen, Fabio Inwood, Gina Jessup, Howard Kimber, and Iris Lockwood."));
		sections.add(section);
		
		float sectionStartX = DPIUtil.floatForDPI(46, surfaceDpi);
		
		if (!DPIUtil.isPad()) {
			sectionStartX = 0;
		}
		
		// Layout pass: every paragraph in a section is stacked from startTextY downward.
		for (int i=0;i<sections.size();i++) {
			section = sections.get(i);
						
			float nextY = startTextY;
			
			for (int j=0;j<section.paragraphs.size();j++) {
				
				AboutSectionParagraph p = section.paragraphs.get(j);
				
				p.rect.origin.y = nextY;
				
				// A link paragraph is pulled 30 dp up toward the paragraph before it, and every
				// later paragraph moves up with it. For example, with nextY at 300, the link
				// starts at 270 and the next paragraph at 270 + height + 10 dp.
				if (p.linkValue != null) {
					p.rect.origin.y -= DPIUtil.floatForDPI(30, surfaceDpi);
					nextY -= DPIUtil.floatForDPI(30, surfaceDpi);
				}
				
				// Tablet columns follow the column-background formula; phone pages start at
				// surfaceWidth * i instead.
				p.rect.origin.x = sectionStartX + (i * sectionWidth) + i;
				
				if (!DPIUtil.isPad()) {
					p.rect.origin.x = (surfaceWidth * i);
				}
				
				// The 10 dp gap is added on top of the 20 dp already included in each paragraph
				// rect.
				nextY += p.rect.size.height + DPIUtil.floatForDPI(10, surfaceDpi);
			}
			
			float sX = sectionStartX + (i * sectionWidth) + i;
			
			if (!DPIUtil.isPad()) 
				sX = surfaceWidth * i;
			
			// The scroll frame is 20 dp narrower than the section. The content height is the full
			// stacked height, nextY - startTextY, which includes the trailing 10 dp gap.
			section.scroll.setFrame(CGRect.Make(sX, startTextY, sectionWidth - DPIUtil.floatForDPI(20, surfaceDpi), scrollSectionHeight));
			section.scroll.setSize(CGSize.Make(sectionWidth, nextY - startTextY));
			
		}
		
	}
	
}
