/*
 * Shows an overlay of text cells read from the asset timeline.xml: two untitled intro cells
 * followed by one cell per year. Each cell is drawn with OpenGL ES from bitmaps made with Android
 * text layout. start() builds the cells, and timelineIndex picks the current one, which is the
 * cell at list position timelineIndex+2. update() runs every frame: it steps the count of the
 * selected cell up and the counts of the others down (or straight to zero on phones), draws every
 * cell whose count is positive, and frees a cell's textures once its count reaches zero. show(),
 * hide(), setIndex() and reset() only change state that the next update() reads; touches on the
 * strip below the current cell are reported to the listener in handleTouchEnded.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES11;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import penner.easing.Cubic;

public class TimelineText extends GLRenderer {

	private static final String TAG = "UrbanWorld->TimelineText";

	private static final float TIMELINE_TEXT_OPEN_DURATION = 8f;
	private static final float TIMELINE_TEXT_BOX_MORPH = 8f;


	/**
	 * Selects the shown cell: -2 and -1 are the two intro cells and 0 and up are the year cells,
	 * so the list index is timelineIndex+2. It is 0 until reset() sets it to -1 or setIndex()
	 * changes it.
	 */
	private int timelineIndex;


	private boolean boxOpen;
	private CGRect boxRect;
	private CGRect startBoxRect;
	private CGRect endBoxRect;


	/**
	 * Set to true by start(). While true, touches are ignored and update() winds every count back
	 * down.
	 */
	private boolean hidden;
	private float openDuration;
	/**
	 * Frames the overlay has been shown, from 0 up to openDuration. After hide(), update() keeps
	 * drawing until this falls back to 0, then frees every texture.
	 */
	private float openCount;

	/**
	 * update() and handleTouchEnded treat the first two entries as the intro cells, whatever the
	 * XML actually supplied.
	 */
	private ArrayList<TimelineTextCell> cells;

	/**
	 * Listener Interface
	 */
	public interface TimelineTextListener
	{
		/**
		 * Called from handleTouchEnded when the button below a cell at list index 2 or higher was
		 * pressed.
		 */
		void timelineTextBack();
		/**
		 * Called with 0 when the button below either intro cell was pressed.
		 */
		void timelineYearDragged(int index);
	}

	private TimelineTextListener timelineTextListener = null;

	/**
	 * setter for the TimelineTextListener
	 */
	public void setTimelineTextListener(TimelineTextListener timelineTextListener) {
		this.timelineTextListener = timelineTextListener;
	}





	public TimelineText(float surfaceWidth, float surfaceHeight, int surfaceDpi, Context ctx) {
		super(surfaceWidth, surfaceHeight, surfaceDpi, ctx);
	}

	/**
	 * cells is created before the asset is read, so if reading fails the other methods see an
	 * empty list rather than null. The overlay is left hidden.
	 */
	public void start(GL10 gl) {
		ArrayList<String> titles = new ArrayList<String>();
		titles.add("1 CE");
		titles.add("1500");
		titles.add("1820");
		titles.add("1913");
		titles.add("1950");
		titles.add("2000");
		titles.add("2015");
		titles.add("2025");

		hidden = true;

		// With the eight titles this gives 8 + 8 + 1 = 17 frames, the length of every open or
		// close animation.
		openDuration = TIMELINE_TEXT_OPEN_DURATION + titles.size() + 1;

		cells = new ArrayList<TimelineTextCell>();

		// tablet layout: cells placed side by side along the timeline
		final float cellWidth = DPIUtil.floatForDPI(88, this.surfaceDpi);
		final float cellSpacing = DPIUtil.floatForDPI(4, this.surfaceDpi);
		// Centres the row of slots. n slots span n*(cellWidth+cellSpacing) - cellSpacing, so 8
		// slots of 88 plus 4 on a 1024-wide surface span 732 and start at (1024-732)/2 = 146.
		final float startXPos = Math.round((this.surfaceWidth - (titles.size() * (cellWidth + cellSpacing)) + cellSpacing) / 2f);

		Resources res = this.context.getResources();
		AssetManager am = res.getAssets();
		StringBuffer sb;
		try {
			InputStream is = am.open("timeline.xml");
			
			sb = new StringBuffer();
			int c;
			// Reads byte by byte, turning each byte into one char, and drops every value below a
			// space, so newlines and tabs disappear from the XML and from the cell texts.
			while ((c = is.read()) >= 0) {
				if (c >= ' ') {
					sb.append((char)c);
				}
			}
			is.close();
		}
		catch (IOException e) {
			// No cells are added if the asset cannot be read; the list stays empty.
			return;
		}
		
		try {
			InputSource iSource = new InputSource();
			StringReader sr = new StringReader(new String(sb));
			iSource.setCharacterStream(sr);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(iSource);

			TimelineTextCell cell;
			// The intro cells have no title, so they get the shorter height and no clipping, and
			// both are centred on the surface. A missing element skips only that cell.
			NodeList nodeList = document.getElementsByTagName("intro1");
			try {
				Element line = (Element)nodeList.item(0);
				String title = getElementValue(line);

				cell = new TimelineTextCell(title, null, this.surfaceDpi, this.surfaceWidth);
				cells.add(cell);

				cell.rect = CGRect.Make(
						(this.surfaceWidth - cell.rect.size.width)/2f,
						(this.surfaceHeight - cell.rect.size.height)/2f,
						cell.rect.size.width,
						cell.rect.size.height);
			}
			catch (NullPointerException npe) {

			}

			nodeList = document.getElementsByTagName("intro2");
			try {
				Element line = (Element)nodeList.item(0);
				String title = getElementValue(line);

				cell = new TimelineTextCell(title, null, this.surfaceDpi, this.surfaceWidth);
				cells.add(cell);

				cell.rect = CGRect.Make(
						(this.surfaceWidth - cell.rect.size.width)/2f,
						(this.surfaceHeight - cell.rect.size.height)/2f,
						cell.rect.size.width,
						cell.rect.size.height);
			}
			catch (NullPointerException npe) {

			}

			// Each tex element is paired with the title at the same position, so the i-th year
			// label heads the i-th tex text.
			nodeList = document.getElementsByTagName("tex");
			int l = nodeList.getLength();
			for (int i=0; i < l; ++i) {
				try {
					Element line = (Element)nodeList.item(i);
					String title = getElementValue(line);

					cell = new TimelineTextCell(title, titles.get(i), this.surfaceDpi, this.surfaceWidth);
					cells.add(cell);
					
					// On tablets the year cells sit 46dp above the bottom edge under their own
					// slot. The first is aligned to its slot's left edge, the last to its slot's
					// right edge and the rest are centred on their slot.
					if (DPIUtil.isPad()) {
						float xPos;
						if (i==0)
							xPos = startXPos + i*(cellWidth+cellSpacing);
						else if (i==l-1)
							xPos = i*(cellWidth+cellSpacing) + startXPos + cellWidth - cell.rect.size.width;
						else
							xPos = i*(cellWidth+cellSpacing) + startXPos + cellWidth/2f - cell.rect.size.width/2f;
						cell.rect = CGRect.Make(
								xPos,
								this.surfaceHeight - DPIUtil.floatForDPI(46, this.surfaceDpi) - cell.rect.size.height,
								cell.rect.size.width,
								cell.rect.size.height);
					}
					else {
						cell.rect = CGRect.Make(
								(this.surfaceWidth - cell.rect.size.width)/2f,
								(this.surfaceHeight - cell.rect.size.height)/2f,
								cell.rect.size.width,
								cell.rect.size.height);
					}
				}
				catch (NullPointerException npe) {

				}

			}
		}
		catch (ParserConfigurationException e) {

		}
		catch (SAXException e) {

		}
		catch (IOException e) {

		}

	}

	
	/**
	 * Ignored while hidden. Clearing opening on every cell makes update() close the previous cell
	 * on the ease-in curve, and on tablets the new cell cannot begin opening until that one has
	 * finished.
	 */
	public void setIndex(int index) {
		if (!this.hidden) {
			this.timelineIndex = index;
			for (int i=0; i<cells.size(); ++i) {
				cells.get(i).opening = false;
			}
		}
	}
	
	
	/**
	 * Selects the second intro cell (-1 + 2 = 1) and zeroes every count at once, so no closing
	 * animation plays. The textures of zeroed cells are freed on the next frame that update()
	 * draws.
	 */
	public void reset() {
		this.timelineIndex = -1;
		boxOpen = false;
		for (int i=0; i<cells.size(); ++i) {
			TimelineTextCell cell = cells.get(i);
			cell.count = 0;
		}
	}



	/**
	 * On tablets only the intro cells (timelineIndex -2 or -1) accept touches. The button area is
	 * the 50dp strip directly below the current cell's rect, the same strip in which drawCell
	 * centres the button label.
	 */
	public void handleTouchBegan(CGPoint p) {
		if (this.hidden) {
			return;
		}
		
		if (this.timelineIndex >= 0 && DPIUtil.isPad()) {
			return;
		}
		
		if (this.timelineIndex + 2 < 0 && DPIUtil.isPad()) {
			return;
		}

		TimelineTextCell cell = cells.get(this.timelineIndex+2);
		if (cell.rect == null) {
			return;
		}

		CGRect btnRect = CGRect.Make(
				cell.rect.origin.x,
				cell.rect.origin.y + cell.rect.size.height,
				cell.rect.size.width,
				DPIUtil.floatForDPI(50, this.surfaceDpi));

		if (CGRect.ContainsPoint(btnRect, p)) {
			cell.btnDown = true;
		}
		else {
			cell.btnDown = false;
		}
	}


	/**
	 * Repeats the hit test so that dragging off the strip clears the pressed look and dragging
	 * back onto it restores it.
	 */
	public void handleTouchMoved(CGPoint p) {
		if (this.hidden) {
			return;
		}
		
		if (this.timelineIndex >= 0 && DPIUtil.isPad()) {
			return;
		}
		
		if (this.timelineIndex + 2 < 0 && DPIUtil.isPad()) {
			return;
		}

		TimelineTextCell cell = cells.get(this.timelineIndex+2);
		if (cell.rect == null) {
			return;
		}

		CGRect btnRect = CGRect.Make(
				cell.rect.origin.x,
				cell.rect.origin.y + cell.rect.size.height,
				cell.rect.size.width,
				DPIUtil.floatForDPI(50, this.surfaceDpi));

		if (CGRect.ContainsPoint(btnRect, p)) {
			cell.btnDown = true;
		}
		else {
			cell.btnDown = false;
		}
	}


	/**
	 * Runs even while hidden. A pressed intro cell asks for year 0 and any other pressed cell asks
	 * to go back, so a listener must be set whenever a cell can be pressed. Clearing btnDown on
	 * every cell makes each press fire at most once.
	 */
	public void handleTouchEnded() {

		for (int i=0; i<cells.size(); ++i) {
			TimelineTextCell cell = cells.get(i);
			if (cell.btnDown) {
				if (i < 2) {
					this.timelineTextListener.timelineYearDragged(0);
				}
				else {
					this.timelineTextListener.timelineTextBack();
				}

				UWSound.playSound(UWSound.CLICK);
			}
			cell.btnDown = false;
		}

	}




	/**
	 * Tablets step counts by one frame in each direction to get the eased slide; phones use
	 * phoneUpdate instead.
	 */
	public void update(GL10 gl) {
		if (!DPIUtil.isPad())
			phoneUpdate(gl);
		else {
			// Keeps running after hide() until openCount has counted back to 0, which lets the
			// open cell slide out. At 0 every texture is freed and nothing is drawn.
			if (!this.hidden || openCount != 0) {
				if (!this.hidden && openCount < openDuration)
					openCount ++;
				else if (this.hidden && openCount > 0) {
					openCount --;

					if (openCount == 0) {
						for (int i=0; i<cells.size(); ++i) {
							TimelineTextCell cell = cells.get(i);

							if (cell.textTex != null) {
								cell.textTex.remove(gl);
								cell.textTex = null;
							}
							if (cell.titleTex != null) {
								cell.titleTex.remove(gl);
								cell.titleTex = null;
							}
							if (cell.btnTex != null) {
								cell.btnTex.remove(gl);
								cell.btnTex = null;
							}
						}

						return;
					}
				}

				super.update(gl);

				// check animation state
				boolean animate = true;
				for (int i=0; i<cells.size(); ++i) {
					TimelineTextCell cell = cells.get(i);
					if (!cell.opening) {
						if (cell.count > 0)
							animate = false;
					}
				}

				if (hidden) {
					animate = false;
				}

				pushMatrix(true);
				GLES11.glTranslatef(this.currentPoint.x, -this.currentPoint.y, 0f);


				for (int i=0; i<cells.size(); ++i) {
					TimelineTextCell cell = cells.get(i);

					// A hidden overlay or a deselected cell counts down and marks itself as
					// closing. Only the selected cell counts up, and only while animate allows it.
					if (this.hidden && cell.count > 0) {
						cell.count--;
						cell.opening = false;
					}
					else if (this.timelineIndex != i-2 && cell.count > 0) {
						cell.count--;
						cell.opening = false;
					}
					else if (this.timelineIndex == i-2 && cell.count < openDuration && animate) {
						cell.count++;
						cell.opening = true;
					}
					
					// Textures are dropped as soon as a cell is fully closed and drawCell rebuilds
					// them lazily, so the button label is worked out again each time a cell
					// reopens.
					if (cell.count <= 0 && cell.textTex != null) {
						cell.textTex.remove(gl);
						cell.textTex = null;
					}

					if (cell.count <= 0 && cell.titleTex != null) {
						cell.titleTex.remove(gl);
						cell.titleTex = null;
					}

					if (cell.count <= 0 && cell.btnTex != null) {
						cell.btnTex.remove(gl);
						cell.btnTex = null;
					}



					if (cell.count > 0) {


						float offset = 0f;
						// Example with height 100 and openDuration 17: at count 8 the ease-out
						// gives an offset of about 14.8 and the ease-in about 89.6. At count 17
						// this branch is skipped and the offset stays 0.
						if (cell.count < openDuration) {
							// Eases from a full cell height down to 0 as count rises. With the
							// scissor applied, this slides the cell up into view; a closing cell
							// takes the ease-in curve.
							if (!cell.opening)
								offset = Cubic.easeIn(cell.count, cell.rect.size.height, -cell.rect.size.height, openDuration);
							else
								offset = Cubic.easeOut(cell.count, cell.rect.size.height, -cell.rect.size.height, openDuration);
						}



						// need to handle scissor

						CGRect sRect = CGRect.Zero();
						sRect.origin.x = cell.rect.origin.x;
						sRect.size.width = cell.rect.size.width;
						sRect.size.height = cell.rect.size.height;
						// glScissor measures y from the bottom of the surface, so the top-based y
						// is flipped. A cell 100 high at y 500 on a surface 768 high gives 768 -
						// 600 = 168.
						sRect.origin.y = this.surfaceHeight - (cell.rect.origin.y + cell.rect.size.height);

						// Only titled year cells are clipped. The clip is the unmoved cell rect,
						// so the shifted part is cut off, and so is the button strip below the
						// rect.
						if (cell.title != null) {
							GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
							GLES11.glScissor((int) sRect.origin.x, (int) sRect.origin.y, (int) sRect.size.width, (int) sRect.size.height);
						}


						// Year cells slide by the eased offset behind a 75% black backdrop and are
						// drawn fully opaque (2 is clamped to 1 in drawCell). Intro cells stay in
						// place and fade in with count/openDuration, backdrop and button strip
						// included.
						if (i > 1) {
							pushMatrix(true);
							GLES11.glTranslatef(0f, -offset, 0f);

							enableTextures(false);
							GLES11.glColor4f(0f, 0f, 0f, 0.75f);
							drawRect(cell.rect);

							drawCell(cell, 2f, gl);
							
							pushMatrix(false);
						}
						else {
							float alpha = cell.count/openDuration;

							enableTextures(false);
							GLES11.glColor4f(0f, 0f, 0f, 0.75f*alpha);
							drawRect(CGRect.Make(cell.rect.origin.x, cell.rect.origin.y, cell.rect.size.width, cell.rect.size.height));
							drawRect(CGRect.Make(cell.rect.origin.x, cell.rect.origin.y + cell.rect.size.height + 1f, cell.rect.size.width, DPIUtil.floatForDPI(50, surfaceDpi)));

							drawCell(cell, alpha, gl);
						}

						if (cell.title != null) {
							GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
						}
					}
					
				}


				// Matches the pushMatrix(true) before the loop, and restores white so later
				// drawing is untinted.
				pushMatrix(false);
				GLES11.glColor4f(1f, 1f, 1f, 1f);
			}
		}
	}

	
	/**
	 * Counts are not changed here; update() winds them down over the following frames.
	 */
	public void hide() {
		this.hidden = true;


		for (int i=0; i<cells.size(); ++i) {
			TimelineTextCell cell = cells.get(i);
			cell.opening = false;
		}
	}

	public void show() {
		this.hidden = false;
	}
	
	
	
	/**
	 * Phone variant. Hiding zeroes openCount and frees every texture at once, and a deselected
	 * cell drops straight to count 0. The selected cell fades in over openDuration frames behind a
	 * 40% backdrop, without sliding, clipping or waiting for other cells.
	 */
	private void phoneUpdate(GL10 gl) {

		if (!this.hidden || openCount != 0) {
			if (!this.hidden && openCount < openDuration)
				openCount ++;
			else if (this.hidden && openCount > 0) {
				openCount = 0;

				if (openCount == 0) {
					for (int i=0; i<cells.size(); ++i) {
						TimelineTextCell cell = cells.get(i);

						if (cell.textTex != null) {
							cell.textTex.remove(gl);
							cell.textTex = null;
						}
						if (cell.titleTex != null) {
							cell.titleTex.remove(gl);
							cell.titleTex = null;
						}
						if (cell.btnTex != null) {
							cell.btnTex.remove(gl);
							cell.btnTex = null;
						}
					}

					return;
				}
			}



			super.update(gl);



			pushMatrix(true);
			GLES11.glTranslatef(this.currentPoint.x, -this.currentPoint.y, 0f);


			for (int i=0; i<cells.size(); ++i) {
				TimelineTextCell cell = cells.get(i);

				if (this.hidden && cell.count > 0) {
					cell.count = 0;
					cell.opening = false;
				}
				else if (this.timelineIndex != i-2 && cell.count > 0) {
					cell.count = 0;
					cell.opening = false;
				}
				else if (this.timelineIndex == i-2 && cell.count < openDuration) {
					cell.count++;
					cell.opening = true;
				}

				if (cell.count <= 0 && cell.textTex != null) {
					cell.textTex.remove(gl);
					cell.textTex = null;
				}

				if (cell.count <= 0 && cell.titleTex != null) {
					cell.titleTex.remove(gl);
					cell.titleTex = null;
				}

				if (cell.count <= 0 && cell.btnTex != null) {
					cell.btnTex.remove(gl);
					cell.btnTex = null;
				}



				if (cell.count > 0) {
					float alpha = cell.count/openDuration;

					enableTextures(false);
					GLES11.glColor4f(0f, 0f, 0f, 0.4f*alpha);
					drawRect(CGRect.Make(cell.rect.origin.x, cell.rect.origin.y, cell.rect.size.width, cell.rect.size.height));
					drawRect(CGRect.Make(cell.rect.origin.x, cell.rect.origin.y + cell.rect.size.height + 1f, cell.rect.size.width, DPIUtil.floatForDPI(50, surfaceDpi)));

					drawCell(cell, alpha, gl);

				}
			}


			pushMatrix(false);
			GLES11.glColor4f(1f, 1f, 1f, 1f);
		}
	}

	


	/**
	 * Returns the value of the element's first child, normally its text. A null element or one
	 * with no child yields an empty string instead of throwing.
	 */
	private static String getElementValue(Node element) {
		String s = "";
		try {
			s = element.getFirstChild().getNodeValue();
		}
		catch (NullPointerException npe) {

		}

		return s;
	}




	/**
	 * Draws one cell at the given opacity, building each texture on first use; values above 1 are
	 * clamped. The body text uses the same width and paint as TimelineTextCell, so its height fits
	 * the rect worked out there.
	 */
	private void drawCell(TimelineTextCell cell, float opacity, GL10 gl) {
		if (opacity > 1f)
			opacity = 1f;

		if(cell.textTex == null) {
			int tw = (int) DPIUtil.floatForDPI(300,this.surfaceDpi);
			if (!DPIUtil.isPad())
				tw = (int)surfaceWidth - (int) DPIUtil.floatForDPI(40, this.surfaceDpi);
			Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL); 

			TextPaint paint = new TextPaint();
			paint.setAntiAlias(true);
			paint.setTextSize((int)DPIUtil.floatForDPI(13,this.surfaceDpi));
			paint.setTypeface(tf);
			paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
			StaticLayout textLayout = new StaticLayout(cell.text, paint, tw, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

			Bitmap bmp = Bitmap.createBitmap(tw, textLayout.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			textLayout.draw(c);

			cell.textTex = new Texture2D();
			cell.textTex.loadBitmap(bmp, "cell_text", gl);
			bmp.recycle();
		}

		GLES11.glColor4f(0.576f,0.482f,0.686f,opacity);

		// A short 1px rule 34dp below the top sits between the title and the text; untitled cells
		// have no rule.
		if (cell.title != null) {
			drawRect(CGRect.Make(
					cell.rect.origin.x + DPIUtil.floatForDPI(10,this.surfaceDpi),
					cell.rect.origin.y + DPIUtil.floatForDPI(34,this.surfaceDpi),
					DPIUtil.floatForDPI(10,this.surfaceDpi),
					1f));
		}

		GLES11.glColor4f(1f,1f,1f,opacity);

		enableTextures(true);



		float titleOffset = DPIUtil.floatForDPI(15,this.surfaceDpi);
		boolean showTitle = true;
		boolean showButton = true;
		if(cell.title == null) {
			showTitle = false;
			showButton = true;
		}
		if(!DPIUtil.isPad()) {
			showButton = true;
		}

		// Body text is placed 10dp plus titleOffset below the cell top: 25dp without a title and
		// 55dp with one. That 35dp difference matches the 55dp versus 20dp extra height in
		// TimelineTextCell.
		if(showTitle){
			titleOffset = DPIUtil.floatForDPI(45,this.surfaceDpi);

			GLES11.glColor4f(0.576f,0.482f,0.686f,1f);

			if(cell.titleTex == null) {
				Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL); 
				Paint paint = new Paint(); 
				paint.setAntiAlias(true);
				paint.setTextSize((int)DPIUtil.floatForDPI(13,this.surfaceDpi));
				paint.setTypeface(tf);
				paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));

				Rect bounds = new Rect();
				paint.getTextBounds(cell.title, 0, cell.title.length(), bounds);
				// The bitmap is exactly the size of the text bounds. Drawing at (-left, -top) puts
				// the top of the bounds on row 0, because top is negative above the baseline.
				Bitmap bmp = Bitmap.createBitmap(bounds.right-bounds.left, bounds.bottom-bounds.top, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bmp);

				c.drawText(cell.title, -bounds.left, -bounds.top, paint);

				cell.titleTex = new Texture2D();
				cell.titleTex.loadBitmap(bmp, "cell_title", gl);
				bmp.recycle();
			}

			cell.titleTex.drawAtPoint(CGPoint.Make(
					cell.rect.origin.x + DPIUtil.floatForDPI(10,this.surfaceDpi),
					cell.rect.origin.y + DPIUtil.floatForDPI(10,this.surfaceDpi)),gl);
		}

		if(showButton) {
			if(cell.btnTex == null) {
				Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL); 
				Paint paint = new Paint(); 
				paint.setAntiAlias(true);
				paint.setTextSize((int)DPIUtil.floatForDPI(13,this.surfaceDpi));
				paint.setTypeface(tf);

				paint.setColor(Color.argb(0xff, 0x93, 0x7b, 0xaf));

				// The label is fixed when the texture is built: on phones it reads Close once a
				// year cell is current (timelineIndex above -1). It keeps that label until the
				// texture is freed.
				String str = "Start to navigate the timeline";
				if(!DPIUtil.isPad()) {
					str = "Tap to navigate the timeline";
				}
				if(!DPIUtil.isPad() && this.timelineIndex > -1) {
					str = "Close";
				}
				Rect bounds = new Rect();
				paint.getTextBounds(str, 0, str.length(), bounds);
				Bitmap bmp = Bitmap.createBitmap(bounds.right-bounds.left, bounds.bottom-bounds.top, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bmp);

				c.drawText(str, -bounds.left, -bounds.top, paint);

				cell.btnTex = new Texture2D();
				cell.btnTex.loadBitmap(bmp, "cell_btn", gl);
				bmp.recycle();
			}

			float alpha = opacity;

			if(cell.btnDown) {
				// alpha is reduced for the pressed state.
				alpha = alpha/1.5f;
			}

			// Example: a pressed button at full opacity is tinted 1/1.5, about 0.67, in all four
			// channels.
			GLES11.glColor4f(alpha,alpha,alpha,alpha);

			// Centred horizontally in the cell and vertically in the 50dp strip below it, rounded
			// to whole pixels.
			float xPos = cell.rect.origin.x + Math.round((cell.rect.size.width-cell.btnTex.width)/2f);
			float yPos = cell.rect.origin.y + cell.rect.size.height + Math.round((DPIUtil.floatForDPI(50,this.surfaceDpi)-cell.btnTex.height)/2f);
			CGPoint btnP = CGPoint.Make(xPos,yPos);
			cell.btnTex.drawAtPoint(btnP,gl);
		}

		GLES11.glColor4f(opacity,opacity,opacity,opacity);

		cell.textTex.drawAtPoint(CGPoint.Make(
				cell.rect.origin.x + DPIUtil.floatForDPI(10,this.surfaceDpi),
				cell.rect.origin.y + DPIUtil.floatForDPI(10,this.surfaceDpi) + titleOffset),gl);

		GLES11.glColor4f(1f,1f,1f,1f);
	}
}
