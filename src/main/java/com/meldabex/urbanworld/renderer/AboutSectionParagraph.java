package com.meldabex.urbanworld.renderer;

import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;

import javax.microedition.khronos.opengles.GL10;

/**
 * AboutSectionParagraph class
 * This represents a piece of paragraph text in the about page
 */
class AboutSectionParagraph {
	String paragraph;
	CGRect rect;
	Texture2D tex;
	String linkValue = null;
	
	/**
	 * Remove function
	 * @param gl
	 */
	void remove(GL10 gl) {
		// The texture may never have been loaded, so a paragraph without one is skipped.
		if(tex != null)
			tex.remove(gl);
	}
}
