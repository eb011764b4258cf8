/*
 * Per-item state for Menu: layout, label texture, animation and press state.
 */
package com.meldabex.urbanworld.renderer;

import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;

class MenuCell {
	CGRect rect;
	String label;
	Texture2D labelTex;
	float offset;
	float targetOffset;
	int alpha;
	float animCount;
	boolean down;
}
