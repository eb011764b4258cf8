/*
 * A PointF with static factories, a braced text form and a copy that builds a new point.
 */
package com.nornenia.geom;

import android.graphics.PointF;

public class CGPoint extends PointF {
	
	public CGPoint(float _x, float _y) {
		super(_x, _y);
	}

	public String log(){	
		// For x=1, y=2.5 this gives {1.0, 2.5}.
		return "{"+x+", "+y+"}";
	}
	
	public CGPoint copy(){
		return CGPoint.Make(x, y);
	}

	public static CGPoint Make(float _x, float _y){
		return new CGPoint(_x, _y);
	}

	public static CGPoint Zero(){
		return new CGPoint(0, 0);
	}
}
