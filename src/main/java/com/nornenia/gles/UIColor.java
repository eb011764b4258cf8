package com.nornenia.gles;

/**
 * An RGBA colour with each channel from 0 to 1.
 */
public class UIColor 
{
	public float red;
	public float green;
	public float blue;
	public float alpha;
	
	/**
	 * Values are stored as given; nothing clamps them to 0..1.
	 */
	public UIColor(float r, float g, float b, float a)
	{
		red = r;
		green = g;
		blue = b;
		alpha = a;
	}
}
