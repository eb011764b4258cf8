/*
 * Holds one timeline cell: its text, optional year title, layout rect, lazily built textures, and
 * the press and animation state that TimelineText reads and writes directly. Each constructor
 * measures the text with a 13dp Helvetica StaticLayout to size rect at origin (0, 0); TimelineText
 * repositions it afterwards.
 */
package com.meldabex.urbanworld.renderer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

class TimelineTextCell {
	CGRect rect;
	String text;
	Texture2D textTex;
	String title;
	Texture2D titleTex;
	Texture2D btnTex;
	boolean btnDown;
	/**
	 * Frames opened so far: 0 when closed, rising to openDuration in TimelineText.
	 */
	int count;
	/**
	 * True while counting up; it chooses the easing curve and blocks other cells from opening.
	 */
	boolean opening;
	
	/**
	 * Uses a 300dp text width, with the height set to the layout height plus 20dp padding plus
	 * another 20dp.
	 */
	public TimelineTextCell(String aText, int surfaceDpi) {
		this.text = aText;
		
		Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL); 

		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTextSize((int)DPIUtil.floatForDPI(13,surfaceDpi));
		paint.setTypeface(tf);
		paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));

		int tWidth = (int) DPIUtil.floatForDPI(300,surfaceDpi);
		float padding = DPIUtil.floatForDPI(20,surfaceDpi);
		StaticLayout textLayout = new StaticLayout(this.text, paint, tWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		this.rect = CGRect.Make(0f, 0f, tWidth+padding, textLayout.getHeight()+padding);

		this.rect.size.height += DPIUtil.floatForDPI(20,surfaceDpi);
	}

	public TimelineTextCell(String aText, String aTitle, int surfaceDpi, float surfaceWidth) {
		this.text = aText;
		
		Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL); 

		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTextSize((int)DPIUtil.floatForDPI(13,surfaceDpi));
		paint.setTypeface(tf);
		paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));

		int tWidth = (int) DPIUtil.floatForDPI(300,surfaceDpi);
		float padding = DPIUtil.floatForDPI(20,surfaceDpi);
		// On phones the text spans the surface minus 40dp, matching drawCell. A title adds 55dp
		// instead of 20dp, leaving room for the title line above the text.
		if(!DPIUtil.isPad()) {
			tWidth = (int)surfaceWidth - (int) DPIUtil.floatForDPI(40, surfaceDpi);
		}
		StaticLayout textLayout = new StaticLayout(this.text, paint, tWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		this.rect = CGRect.Make(0f, 0f, tWidth+padding, textLayout.getHeight()+padding);

		if (aTitle != null) {
			this.title = aTitle;
			this.rect.size.height += DPIUtil.floatForDPI(55,surfaceDpi);
		}
		else {
			this.rect.size.height += DPIUtil.floatForDPI(20,surfaceDpi);
		}
	}
}
