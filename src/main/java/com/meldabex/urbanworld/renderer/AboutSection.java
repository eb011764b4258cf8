package com.meldabex.urbanworld.renderer;

import com.nornenia.gles.Texture2D;
import com.nornenia.ui.OSScroll;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * AboutSection class
 * This represents a sub-section of the about page
 */
class AboutSection {
	Texture2D titleTex;
	ArrayList<AboutSectionParagraph> paragraphs;
	OSScroll scroll;
	
	/**
	 * Remove function
	 * @param gl
	 */
	void remove(GL10 gl) {
		// The title texture is released unconditionally, so it must be loaded before remove is
		// called.
		titleTex.remove(gl);
		for(int j = 0; j < paragraphs.size(); j++) {
			AboutSectionParagraph aParagraph = paragraphs.get(j);
			aParagraph.remove(gl);
		}
		paragraphs.clear();
		// After this the section cannot be removed again; a second call would fail on the null
		// list.
		paragraphs = null;
	}
}
