/*
 * Plain data holder for one named globe region and its textures.
 */
package com.meldabex.urbanworld.renderer;

import com.nornenia.gles.Texture2D;
import com.nornenia.gles.Vertex3D;

class GlobeRegion
{
	String name;
	Vertex3D v;
	float lat,lng;
	float distance;
	float pointSize;
	Texture2D glTex;
	Texture2D hitTex;
}
