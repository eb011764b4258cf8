/*
 * Holds the per-row state of a search list entry: its data source, bounds, label texture and
 * animation values. remove frees the label texture if one was loaded.
 */
package com.meldabex.urbanworld.renderer;

import com.meldabex.urbanworld.model.UWDataProvider;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;

import javax.microedition.khronos.opengles.GL10;

class SearchCell {
	UWDataProvider data;
	CGRect rect;
	Texture2D labelTex;
	float targetOffset;
	float targetRectY;
	int alpha;
	float offset;
	boolean heading;
	boolean down;
	boolean hidden;
	boolean selected;
	boolean shouldDelete;
	float deleteOffset;
	float animCount;
	float selectedOffset;

	void remove(GL10 gl) {
		if (labelTex != null) {
			labelTex.remove(gl);
		}
	}
}
