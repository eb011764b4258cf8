/*
 * Keeps the state of a one-line text field that is drawn with OpenGL ES: the typed text, a
 * placeholder shown while nothing is typed, and a grey lowercase predictive string. The mutators
 * only change strings and set dirty flags. update(gl) must run with a GL context; it rebuilds each
 * flagged texture from its string, then draws the predictive text, the typed text and a blinking
 * caret at textPoint. setFrame must be called before the first update, because that is where
 * textPoint is set. Each bitmap is cropped to its glyph bounds, so update shifts a string down by
 * an offset measured in the constructor, chosen by which letters the string contains.
 */
package com.nornenia.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES11;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class OSGLTextField {

	private static final String TAG = "UrbanWorld->OSGLTextField";
	
	private CGRect rect;
	private String placeHolderText;
	private String text;
	private boolean showingPlaceholder;
	/**
	 * Text size in pixels, scaled from 13 by DPIUtil for the screen density; the Paint calls
	 * truncate it to an int.
	 */
	private float textHeight;
	
	private String predictiveText;
	private Texture2D predictiveTex;
	private boolean predictiveRequiresUpdate;
	
	private Texture2D tex;
	private boolean texRequiresUpdate;
	
	/**
	 * Top-left drawing point for both textures; it is set only by setFrame.
	 */
	private CGPoint textPoint;
	/**
	 * Counts update calls while the user is typing, to make the caret blink.
	 */
	private int caretFlash;
	
	/**
	 * Extra downward shift for a string whose tallest glyphs have x-height only: the bound height
	 * of "l" minus that of "o". smallTypeOffset is the same for strings whose tallest glyph is a
	 * dotted "i" or "j".
	 */
	float searchTypeOffset;
	float smallTypeOffset;
	
	
	public OSGLTextField(int screenDensity) {
		
		textHeight = DPIUtil.floatForDPI(13.0f, screenDensity);
		
		// Measure glyph heights to offset text with and without ascenders
		Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize((int)textHeight);
		textPaint.setTypeface(tf);
		textPaint.setColor(Color.argb(255, 255, 255, 255));
		
		Rect textBnds = new Rect();
		textPaint.getTextBounds("o", 0, "o".length(), textBnds);
		int oHeight = textBnds.bottom - textBnds.top;
		
		textBnds = new Rect();
		textPaint.getTextBounds("l", 0, "l".length(), textBnds);
		int lHeight = textBnds.bottom - textBnds.top;
		// For example, if "l" measures 10 px and "o" measures 7 px, text such as "on" is later
		// drawn 3 px lower, so its top lines up with text that has ascenders.
		searchTypeOffset = lHeight - oHeight;
		
		textBnds = new Rect();
		textPaint.getTextBounds("i", 0, "i".length(), textBnds);
		int iHeight = textBnds.bottom - textBnds.top;
		smallTypeOffset = lHeight - iHeight;
	}
	
	public String getTextValue() {
		
		// Returns null rather than the placeholder string, so callers never read the placeholder
		// as input.
		if (showingPlaceholder)
			return null;
		
		return text;
	}
	
	public void updateText(char newTextChar) {
		// The first typed character replaces the placeholder instead of being appended to it; null
		// text is handled the same way.
		if (showingPlaceholder || text == null) {
			showingPlaceholder = false;
			text = String.valueOf(newTextChar);
		} else
			text = text + newTextChar;
		
		// Only marks the texture as stale; the bitmap is rebuilt in the next update(gl), where the
		// GL context is available.
		texRequiresUpdate = true;
	}
	
	public void deleteLastChar() {

        // The placeholder itself can never be deleted. Removing the last character puts the
        // placeholder back if one was set; otherwise text becomes null and update draws nothing.
        // An empty string matches neither branch and is left as it is.
        if(!showingPlaceholder && text != null) {
            if (text.length() == 1) {
                text = null;
                if (placeHolderText != null) {
                    text = placeHolderText;
                    showingPlaceholder = true;
                }
                texRequiresUpdate = true;
            } else if (text.length() > 1) {
                text = text.substring(0, text.length() - 1);
                texRequiresUpdate = true;
            }
        }
	}
	
	public void setFrame(CGRect newRect) {
		rect = newRect;
		
		// Centres the text vertically in the frame. For example, with a height of 44 and a
		// textHeight of 26, y = origin.y + 9.
		float y = rect.origin.y + Math.round((rect.size.height - textHeight) / 2.0f);
		textPoint = CGPoint.Make(rect.origin.x, y);
	}
	
	public CGRect getFrame() {
		return rect;
	}
	
	public void showPlaceholder(String newPlaceHolderText) {
		// The placeholder is stored as well as shown, so that reset and deleteLastChar can restore
		// it later.
		placeHolderText = newPlaceHolderText;
		
		text = newPlaceHolderText;
		predictiveText = null;
		showingPlaceholder = true;
		
		texRequiresUpdate = true;
		predictiveRequiresUpdate = true;
	}
	
	public void reset() {
		text = null;
		if (placeHolderText != null) {
			text = placeHolderText;
			showingPlaceholder = true;
		}
		
		predictiveText = null;
		
		texRequiresUpdate = true;
		predictiveRequiresUpdate = true;
	}
	
	public void updatePredictiveText(String predictiveText) {
		// The predictive string is lowercased, so only the lowercase letters need checking when
		// choosing its offset. Null or empty input clears it.
		if (predictiveText != null && predictiveText.length() > 0)
			this.predictiveText = predictiveText.toLowerCase();
		else
			this.predictiveText = null;
		
		predictiveRequiresUpdate = true;
	}
	
	public void update(GL10 gl) {
		if (texRequiresUpdate) {
			
			// The old texture is removed before a new one is made. Null text leaves no texture,
			// which skips drawing the text and the caret.
			if (tex != null) {
				tex.remove(gl);
				tex = null;
			}
			
			if (text != null) {
				// Used for scaling text to it's best size relative to the DPI
				Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
				Paint textPaint = new Paint();
				textPaint.setAntiAlias(true);
				textPaint.setTextSize((int)textHeight);
				textPaint.setTypeface(tf);
				textPaint.setColor(Color.argb(255, 255, 255, 255));
				
				Rect textBnds = new Rect();
				textPaint.getTextBounds(text, 0, text.length(), textBnds);
				
				// Bitmap is sized to the tight glyph bounds, and drawing is shifted by their
				// negated left and top so the glyphs start at 0,0.
				// Text of spaces alone has empty bounds; the bitmap is kept at least one pixel.
				Bitmap textBMP = Bitmap.createBitmap(Math.max(1, textBnds.right - textBnds.left), Math.max(1, textBnds.bottom - textBnds.top), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(textBMP);
				canvas.drawText(text, -textBnds.left, -textBnds.top, textPaint);
				
				tex = new Texture2D();
				tex.loadBitmap(textBMP, "search_text", gl);
				
				// The bitmap is recycled once loadBitmap returns; this class does not keep it.
				textBMP.recycle();	
			}
			
			texRequiresUpdate = false;
		}
		
		if (predictiveRequiresUpdate) {
			
			if (predictiveTex != null) {
				predictiveTex.remove(gl);
				predictiveTex = null;
			}
			
			if (predictiveText != null) {
				// Used for scaling text to it's best size relative to the DPI
				Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
				Paint textPaint = new Paint();
				textPaint.setAntiAlias(true);
				textPaint.setTextSize((int)textHeight);
				textPaint.setTypeface(tf);
				// Same rebuild as for the text above, but in mid-grey so the suggestion stands
				// apart from the typed text.
				textPaint.setColor(Color.argb(255, 128, 128, 128));
				
				Rect textBnds = new Rect();
				textPaint.getTextBounds(predictiveText, 0, predictiveText.length(), textBnds);
				
				Bitmap textBMP = Bitmap.createBitmap(textBnds.right - textBnds.left, textBnds.bottom - textBnds.top, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(textBMP);
				canvas.drawText(predictiveText, -textBnds.left, -textBnds.top, textPaint);
				
				predictiveTex = new Texture2D();
				predictiveTex.loadBitmap(textBMP, "search_predictive", gl);
				
				textBMP.recycle();	
			}
			
			predictiveRequiresUpdate = false;
		}
		
		float yDiff = 0.0f;
		// The predictive string is drawn only while the user is typing. It is drawn first, so the
		// typed text drawn afterwards at the same point lands on top of it.
		if (predictiveTex != null && !showingPlaceholder) {
			
			yDiff = searchTypeOffset;
			// Offsets: any ascender letter (b d f h k l t) gives 0, otherwise "j" or "i" gives
			// smallTypeOffset, otherwise searchTypeOffset. For example, "to" gives 0, "in" gives
			// smallTypeOffset and "on" gives searchTypeOffset.
			if (predictiveText.contains("b") || predictiveText.contains("d") || predictiveText.contains("f") || predictiveText.contains("h") || predictiveText.contains("k") || predictiveText.contains("l") || predictiveText.contains("t"))
				yDiff = 0.0f;
			else if (predictiveText.contains("j") || predictiveText.contains("i"))
				yDiff = smallTypeOffset;
			
			predictiveTex.drawAtPoint(CGPoint.Make(textPoint.x, textPoint.y + yDiff), gl);
		}
		
		if (tex != null) {
			yDiff = searchTypeOffset;
			if (text.contains("b") || text.contains("d") || text.contains("f") || text.contains("h") || text.contains("k") || text.contains("l") || text.contains("t"))
				yDiff = 0.0f;
			else if (text.contains("j") || text.contains("i"))
				yDiff = smallTypeOffset;
			
			tex.drawAtPoint(CGPoint.Make(textPoint.x, textPoint.y + yDiff), gl);
			
			if (!showingPlaceholder) {
				// The caret shows while the count is 1–29 and hides while it is 30–59, and the
				// count resets at 60, so each blink cycle lasts 60 update calls.
				caretFlash++;
				if (caretFlash < 30) {
					// Texturing is turned off for the plain line and standard alpha blending is
					// used. Afterwards texturing is turned back on and the blend is set to
					// DST_ALPHA/ONE_MINUS_SRC_ALPHA for later drawing.
					GLES11.glDisable(GLES11.GL_TEXTURE_2D);
					GLES11.glBlendFunc(GLES11. GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
					GLES11.glLineWidth(1);
					
					float vertexCoords[] = { textPoint.x + tex.width + 4, -textPoint.y,
												textPoint.x + tex.width + 4, -textPoint.y - tex.height};
					// glVertexPointer needs a direct buffer in native byte order, with 4 bytes for
					// each float.
					ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCoords.length*4);
				    byteBuffer.order(ByteOrder.nativeOrder());
				    FloatBuffer vertices = byteBuffer.asFloatBuffer(); 
					vertices.put(vertexCoords);
					vertices.position(0);
					GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 0, vertices);
				    GLES11.glDrawArrays(GLES11.GL_LINES, 0, 2);
				    
				    GLES11.glEnable(GLES11.GL_TEXTURE_2D);
					GLES11.glBlendFunc(GLES11.GL_DST_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
				}
				
				if (caretFlash >= 60)
					caretFlash = 0;
			}
		}
	}
}
