package com.meldabex.urbanworld.renderer;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;

import javax.microedition.khronos.opengles.GL10;

/**
 * FilterSelectorButton class
 * This represents a button that exists in the metric selector
 */
class FilterSelectorButton {
	Texture2D titleTex;
	Texture2D dimmedTex;
	CGRect frame;
	CGPoint textPoint;
	String btnLabel;
	int index;

	void remove(GL10 gl) {
		// Both textures are released without a null check, so both must be loaded.
		titleTex.remove(gl);
		dimmedTex.remove(gl);
	}
}
