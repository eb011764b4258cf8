package com.meldabex.urbanworld.renderer;

import com.nornenia.gles.Texture2D;

/**
 * Help section class
 *
 */
class HelpSection
{
	////////////////////
	///* Properties *///
	////////////////////
	
	Texture2D tex; // Texture
	/**
	 * Base asset name; the DPI prefix and .jpg are added on load.
	 */
	String file; // Related file
}
