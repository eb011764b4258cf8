/*
 * A mutable width and height pair with factories and a braced text form, used as a rectangle's
 * size.
 */
package com.nornenia.geom;

public class CGSize {
	
	public float width;
	public float height;
	
	public CGSize(float _width, float _height) {
		width = _width;
		height = _height;
	}
	
	public String log(){	
		return "{"+width+", "+height+"}";
	}
	
	public static CGSize Make(float _width, float _height) {
		return new CGSize(_width, _height);
    }

	public static CGSize Zero(){
		return new CGSize(0, 0);
	}
}
