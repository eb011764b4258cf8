/*
 * Holds one option's bright and dimmed title textures and frame.
 */
package com.meldabex.urbanworld.renderer;

import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;

class TimelineSelectorButton {

	Texture2D	titleTex;

	Texture2D	dimmedTex;

	CGRect		frame;

}
