/*
 * Draws an OpenGL slide-out menu: a menu icon that, once tapped, reveals a column of labelled
 * cells that wipe downward and slide in one after another, then slide out again on close. Touch
 * handlers mark the pressed icon or cell, and a touch end either opens the menu or turns the
 * pressed cell into the selection, notifying the MenuListener and the analytics Tracker. update()
 * must run once per frame, because every animation advances by one frame-count step per call.
 * start() must run before any other call, since it builds the icon texture, cell textures and
 * layout rectangles.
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

import com.meldabex.urbanworld.analytics.Tracker;
import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class Menu extends GLRenderer {

	private static final String TAG = "UrbanWorld->Menu";

	private final static float MENU_OPEN_DURATION		= 20;
	private final static float MENU_EXIT_DURATION		= 20;
	private final static float MENU_ANIM_DURATION		= 20;
	private final static int MENU_ALPHA_INCR			= 5;

	private final static float MENU_SWIPE_WIDTH			= 100;

	private final static String MENU_ITEM_DATA		= "Explore city data";
	private final static String MENU_ITEM_TIMELINE	= "View economic timelines";
	private final static String MENU_ITEM_TIMELINE_PHONE = "GDP through time";
	private final static String MENU_ITEM_GRAVITY_PHONE = "Economic center of gravity";
	private final static String MENU_ITEM_ABOUT		= "About the data";
	private final static String MENU_ITEM_HELP		= "Using the app";

	public interface MenuListener {

		public void menuOpened();

		public void menuDataSelected();

		public void menuTimelineSelected();

		public void menuAboutSelected();

		public void menuHelpSelected();

		public void menuGravitySelected();

	}

	/**
	 * Icon texture; menuRect centres it on the inset point computed in start().
	 */
	private Texture2D menuTex;

	private float menuWidth;
	private CGRect menuRect;
	private CGRect menuBoxRect;
	private float menuBoxHeight;
	private float swipeWidth;

	private boolean menuOpen;
	/**
	 * Frame counters for the open wipe and the exit slide; each advances by one per update() call.
	 */
	private float openCount;
	private float exitCount;
	private boolean menuDown;
	private float menuCount;

	private boolean exiting;
	/**
	 * Reset to zero each frame and incremented per cell, so cell i begins its exit slide i frames
	 * after the first cell.
	 */
	private float exitNum;

	private float menuScissorHeight;

	/**
	 * One-shot flag read and cleared by requiresClose(); it is true after start() so the first
	 * poll reports a close.
	 */
	private boolean shouldClose;
	/**
	 * Index into menuCells of the chosen item, or -1 before any selection.
	 */
	private int selectedItem;

	private MenuListener menuListener = null;

	private float menuCellHeight;

	private ArrayList<MenuCell> menuCells;

	/**
	 * @param w
	 * @param h
	 * @param dpi
	 * @param ctx
	 */
	public Menu(float w, float h, int dpi, Context ctx) {
		super(w, h, dpi, ctx);
		menuCellHeight = DPIUtil.floatForDPI(50, dpi);
		swipeWidth = DPIUtil.floatForDPI(MENU_SWIPE_WIDTH, dpi);
	}

	/**
	 * @param listener
	 */
	public void setMenuListener(MenuListener listener) {
		menuListener = listener;
	}

	@Override
	public void start(GL10 gl) {

		menuTex = new Texture2D();
		menuTex.loadResource(context, "menu", gl);

		menuWidth = DPIUtil.floatForDPI(317, surfaceDpi);
		if (!DPIUtil.isPad())
			menuWidth = DPIUtil.floatForDPI(280, surfaceDpi);

		ArrayList<String> labels = new ArrayList<String>();
		labels.add(MENU_ITEM_DATA);
		if (!DPIUtil.isPad()) {
			labels.add(MENU_ITEM_TIMELINE_PHONE);
			labels.add(MENU_ITEM_GRAVITY_PHONE);
		} else {
			labels.add(MENU_ITEM_TIMELINE);
		}
		labels.add(MENU_ITEM_ABOUT);
		labels.add(MENU_ITEM_HELP);

		float bX = DPIUtil.floatForDPI(36, surfaceDpi);
		if (!DPIUtil.isPad()) {
			bX = DPIUtil.floatForDPI(20, surfaceDpi);
		}
		float bY = bX;
		// Shifting by half the texture size centres the icon on the inset point, e.g. a 36-unit
		// inset and 40-wide icon give origin 16.
		bX -= Math.round(menuTex.width/2.0f);
		bY -= Math.round(menuTex.height/2.0f);
		menuRect = CGRect.Make(bX, bY, menuTex.width, menuTex.height);

		// bX + half width restores the original inset, so the cells start 40 dp below the icon
		// centre, e.g. 36 + 40 = 76 at a scale of one.
		bY = bX + Math.round(menuTex.width/2.0f) + DPIUtil.floatForDPI(40, surfaceDpi);

		menuCells = new ArrayList<MenuCell>();
		for (int i=0;i<labels.size();i++) {
			MenuCell menuCell = new MenuCell();
			menuCell.animCount = 0;
			menuCell.label = labels.get(i);
			createLabelForCell(menuCell, gl);
			// Rows are spaced cellHeight + 1, leaving a one-unit gap between cell backgrounds.
			menuCell.rect = CGRect.Make(bX+(Math.round(menuTex.width/2.0f)), bY+(i*(menuCellHeight+1)), menuWidth,
					menuCellHeight);
			menuCells.add(menuCell);
		}

		// Five cells on a phone, four on a pad, each with its one-unit gap.
		menuBoxHeight = menuCells.size() * (menuCellHeight+1);
		shouldClose = true;
		selectedItem = -1;
		menuBoxRect = CGRect.Make(bX+(Math.round(menuTex.width/2.0f)), bY, menuWidth,
				menuBoxHeight);
	}

	public void closeMenu() {
		if (menuOpen) {
			UWSound.playSound(UWSound.CLICK);
			exiting = true;
			exitCount = 0;
			for (int i=0;i<menuCells.size();i++) {
				MenuCell cell = menuCells.get(i);
				cell.alpha = 70;
			}

			// Setting exitCount to the full duration makes the next update() finish closing at
			// once.
			if (!DPIUtil.isPad()) { // skip animation
				exitCount = 20;
			}
		}
	}


	/**
	 * @return
	 */
	public boolean requiresClose() {
		boolean close = false;
		if (shouldClose) {
			close = true;
			shouldClose = false;
		}
		return close;
	}

	@Override
	public void update(GL10 gl) {

		super.update(gl);

		// Checked before drawing so that the frame after the exit slide completes already draws
		// the closed icon.
		if (exitCount >= MENU_EXIT_DURATION) {
			exitCount = 0;
			menuOpen = false;
			exiting = false;
			for (int i=0;i<menuCells.size();i++) {
				MenuCell cell = menuCells.get(i);
				cell.down = false;
			}
		}

		pushMatrix(true);

		GLES11.glTranslatef(currentPoint.x, -currentPoint.y, 0);

		enableTextures(false);

		if (menuOpen) {

			boolean startedAnim = false;

			boolean reveal = false;
			if (openCount < MENU_OPEN_DURATION) {
				openCount++;
				reveal = true;
			}

			if (exiting) {
				exitCount += 1;
				exitNum = 0;
			}

			menuScissorHeight = menuBoxHeight;
			if (reveal) { // animating open
				// Penner cubic ease-out grows the visible height from 0 to menuBoxHeight over 20
				// frames, fast at first and slowing at the end.
				menuScissorHeight = Cubic.easeOut(openCount, 0, menuBoxHeight, MENU_OPEN_DURATION);
			}

			float offset = menuBoxRect.origin.y;
			// GL scissor coordinates start at the bottom of the surface, so the top-based box is
			// flipped: height 1000, offset 100, scissor 250 gives y 650.
			float scissorY = surfaceHeight - offset - menuScissorHeight;

			GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
			GLES11.glScissor((int)menuBoxRect.left, (int)scissorY, (int)menuBoxRect.right-(int)menuBoxRect.left,
					(int)menuScissorHeight);

			for (int i=0;i<menuCells.size();i++) {

				MenuCell cell = menuCells.get(i);

				// Alpha is a 0–100 percentage moved 5 per frame, so a full fade takes 20 frames.
				if (exiting && (cell.alpha > 0)) {
					cell.alpha -= MENU_ALPHA_INCR;
				} else if (!exiting && (cell.alpha < 100)) {
					cell.alpha += MENU_ALPHA_INCR;
				}

				// Cells already in motion keep animating; only the first cell with animCount 0 may
				// start this frame, so cell i begins sliding on frame i + 1 and later cells wait
				// at the full swipe offset.
				if (cell.animCount > 0 || !startedAnim) {
					cell.offset = 0;

					if (cell.animCount < MENU_ANIM_DURATION) {
						// only one not-yet-started cell kicks off per frame
						if (cell.animCount == 0) {
							startedAnim = true;
						}

						if (!exiting)
							cell.animCount++;

						// The offset eases from swipeWidth down to 0, and it shortens the cell
						// background from the right.
						cell.offset = Cubic.easeOut(cell.animCount, swipeWidth, -swipeWidth, MENU_ANIM_DURATION);
					}
				} else {
					cell.offset = swipeWidth;
				}


				if (exiting) {
					// Staggers the exit: with exitCount 5, cell 0 uses 5, cell 2 uses 3, and cells
					// with no positive count yet keep their current offset.
					float eCount = exitCount - exitNum;
					if (eCount > 0) {
						cell.offset = Cubic.easeOut(eCount, 0, swipeWidth, MENU_EXIT_DURATION);
					}
					exitNum++;

				}

				// cell bg
				float all = cell.alpha;
				// A pressed cell that is not the current selection is drawn at two thirds of its
				// alpha.
				if (cell.down && (i != selectedItem))
					all = all / 1.5f;

				GLES11.glColor4f(0, 0, 0, 0.4f*(all/100));

				drawRect(CGRect.Make(cell.rect.origin.x, cell.rect.origin.y,
						cell.rect.size.width-cell.offset, cell.rect.size.height));



				// highlight
				if (i == selectedItem || selectedItem == -1) {

					// The phone has one extra item, so phone indices 1 and 2 share the purple that
					// index 1 uses on a pad.
					if (!DPIUtil.isPad()) {

						if (i == 0) {
							GLES11.glColor4f(0, 0.635f, 0.929f, all/100);
						} else if (i == 1 || i == 2) {
							GLES11.glColor4f(0.576f, 0.271f, 0.847f, all/100);
						} else if (i == 3) {
							GLES11.glColor4f(1.0f, 0.565f, 0.0f, all/100);
						} else if (i == 4) {
							GLES11.glColor4f(0.255f, 1.0f, 0.710f, all/100);
						}
					} else {
						if (i == 0) {
							GLES11.glColor4f(0, 0.635f, 0.929f, all/100);
						} else if (i == 1) {
							GLES11.glColor4f(0.576f, 0.271f, 0.847f, all/100);
						} else if (i == 2) {
							GLES11.glColor4f(1.0f, 0.565f, 0.0f, all/100);
						} else if (i == 3) {
							GLES11.glColor4f(0.255f, 1.0f, 0.710f, all/100);
						}
					}

					// The highlight is a one-unit-wide strip at the cell's left edge.
					drawRect(CGRect.Make(cell.rect.origin.x, cell.rect.origin.y,
							1, cell.rect.size.height));
				}
			}

			// cell text

			enableTextures(true);

			for (int i=0;i<menuCells.size();i++) {

				MenuCell cell = menuCells.get(i);

				if (exiting && (exitCount > 10)) {

				} else {
					// Unselected labels render at 80 % brightness, e.g. 0.8 × 70/100 = 0.56.
					float c = 0.8f;

					if (i == selectedItem) {
						c = 1;
					}

					if (selectedItem < 0) { // nothing selected yet
						c = 1;
					}

					float all = cell.alpha;
					if (cell.down && (i != selectedItem))
						all = all / 1.5f;

					c = c * (all/100);

					// Floors label brightness at 0.4 so text stays visible while fading.
					if (c < 0.4f)
						c = 0.4f;

					// The same value goes into all four channels, darkening and fading the white
					// text together.
					GLES11.glColor4f(c, c, c, c);

					cell.labelTex.drawAtPoint(CGPoint.Make(cell.rect.origin.x+DPIUtil.floatForDPI(16, surfaceDpi), cell.rect.origin.y+DPIUtil.floatForDPI(18, surfaceDpi)), gl);
				}
			}

			GLES11.glDisable(GLES11.GL_SCISSOR_TEST);

			GLES11.glColor4f(1, 1, 1, 1);

			menuTex.drawAtPoint(CGPoint.Make(menuRect.left, menuRect.top), gl);

		} else {

			enableTextures(true);

			if (menuDown) {
				GLES11.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
			} else {
				GLES11.glColor4f(1, 1, 1, 1);
			}

			menuTex.drawAtPoint(menuRect.origin, gl);

		}

		pushMatrix(false);

		GLES11.glColor4f(1, 1, 1, 1);

	}


	public void open() {

		UWSound.playSound(UWSound.CLICK);

		menuDown = false;
		menuOpen = true;
		menuCount = 0;
		openCount = 0;
		for (int i=0;i<menuCells.size();i++) {
			MenuCell cell = menuCells.get(i);
			cell.alpha = 0;
			cell.down = false;
			cell.animCount = 0;
		}

		// setMenuListener must have been called first, since the listener is called without a null
		// check.
		menuListener.menuOpened();
	}

	/**
	 * @param p
	 */
	@Override
	public void handleTouchBegan(CGPoint p) {

		// Touch points are shifted by currentPoint to match the translation applied in update().
		CGPoint point = CGPoint.Make(p.x - currentPoint.x, p.y - currentPoint.y);

		if (!menuOpen) {
			// Enlarges the icon hit area by 40 on the left and top and 20 on the right and bottom.
			CGRect aRect = CGRect.Make(menuRect.origin.x-40, menuRect.origin.y-40, menuRect.size.width+60,
					menuRect.size.height+60);
			if (CGRect.ContainsPoint(aRect, point)) {
				menuDown = true;
			}
		} else if ((openCount >= MENU_OPEN_DURATION) && !exiting){
			checkCellHit(point);
		}

		// checkCellHit has already run, so touching the currently selected cell again asks for a
		// close, as does any touch outside the cell column.
		if (CGRect.ContainsPoint(menuBoxRect, point)) {
			shouldClose = false;
			if (selectedItem > -1) {
				MenuCell cell = menuCells.get(selectedItem);
				if (cell.down)
					shouldClose = true;
			}
		} else {  // close the menu
			shouldClose = true;
		}
	}

	/**
	 * @param p
	 */
	@Override
	public void handleTouchMoved(CGPoint p) {

		CGPoint point = CGPoint.Make(p.x - currentPoint.x, p.y - currentPoint.y);

		if (!menuOpen) {
			CGRect aRect = CGRect.Make(menuRect.origin.x-40, menuRect.origin.y-40, menuRect.size.width+60,
					menuRect.size.height+60);
			if (CGRect.ContainsPoint(aRect, point)) {
				menuDown = true;
			} else {
				menuDown = false;
			}
		} else if ((openCount >= MENU_OPEN_DURATION) && !exiting){
			checkCellHit(point);
		}

	}

	@Override
	public void handleTouchEnded() {

		if (!menuOpen && menuDown) {
			UWSound.playSound(UWSound.CLICK);
			menuDown = false;
			menuOpen = true;
			menuCount = 0;
			openCount = 0;
			for (int i=0;i<menuCells.size();i++) {
				MenuCell cell = menuCells.get(i);
				cell.alpha = 0;
				cell.down = false;
				cell.animCount = 0;
			}

			menuListener.menuOpened();
		} else if (menuOpen && (openCount >= MENU_OPEN_DURATION) && !exiting){

			checkCellDown();
		}

	}

	/**
	 * @param p
	 */
	private void checkCellHit(CGPoint p) {
		for (int i=0;i<menuCells.size();i++) {
			MenuCell cell = menuCells.get(i);

			// Leaves down true only for the cell under the point and clears it for all others.
			if (CGRect.ContainsPoint(cell.rect, p)) {
				cell.down = true;

			} else {
				cell.down = false;
			}
		}
	}

	private void checkCellDown() {

		for (int i=0;i<menuCells.size();i++) {
			MenuCell cell = menuCells.get(i);

			// Pressing the already selected cell triggers nothing here.
			if (cell.down && (selectedItem != i)) {

				// dim the previously selected item
				if (selectedItem > -1) {
					MenuCell oldCell = menuCells.get(selectedItem);
					oldCell.alpha = 70;
				}

				selectedItem = i;

				// Labels are compared by reference, which matches because every cell label is one
				// of the constant strings assigned in start().
				if (cell.label == MENU_ITEM_ABOUT) {
					menuListener.menuAboutSelected();
					Tracker.send("section:about");
				} else if ((cell.label == MENU_ITEM_TIMELINE) || (cell.label == MENU_ITEM_TIMELINE_PHONE)) {
					menuListener.menuTimelineSelected();
					Tracker.send("section:timeline");
				} else if (cell.label == MENU_ITEM_DATA) {
					menuListener.menuDataSelected();
					Tracker.send("section:map");
				} else if (cell.label == MENU_ITEM_HELP) {
					menuListener.menuHelpSelected();
					Tracker.send("section:help");
				} else if (cell.label == MENU_ITEM_GRAVITY_PHONE) {
					menuListener.menuGravitySelected();
					Tracker.send("section:gravity");
				}
				// The newly selected cell drops to 70 % alpha and the fade in update() raises it
				// back to 100.
				cell.alpha = 70;
			}
		}
	}

	/**
	 * @param cell
	 * @param gl
	 */
	private void createLabelForCell(MenuCell cell, GL10 gl) {

		Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);

		int txH = (int)DPIUtil.floatForDPI(13, surfaceDpi);
		textPaint.setTextSize(txH);
		textPaint.setTypeface(tf);
		textPaint.setColor(Color.argb(255, 255, 255, 255));

		Rect bounds = new Rect();
		textPaint.getTextBounds(cell.label, 0, cell.label.length(), bounds);

		// The bitmap is sized to the text's bounding box, so each label texture is only as large
		// as its glyphs.
		Bitmap bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top,
				Bitmap.Config.ARGB_8888);
		Canvas c= new Canvas(bmp);
		// Bounds are relative to the baseline origin, with top negative, so drawing at (-left,
		// -top) puts the glyphs' top-left at the bitmap corner.
		c.drawText(cell.label, -bounds.left, -bounds.top, textPaint);

		Texture2D tex = new Texture2D();
		tex.loadBitmap(bmp, cell.label, gl);

		bmp.recycle();

		cell.labelTex = tex;

	}

}
