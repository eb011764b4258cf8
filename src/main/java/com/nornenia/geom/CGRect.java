/*
 * A RectF that also keeps origin and size fields. The static tests call update first, so the RectF
 * edges follow any change made directly to origin or size.
 */
package com.nornenia.geom;

import android.graphics.RectF;

public class CGRect extends RectF {
	
	public CGPoint origin;
	public CGSize size;
	
	public CGRect(float x, float y, float width, float height) {
		// RectF takes edges, so x=2 and width=3 give left 2 and right 5.
		super(x, y, x+width, y+height);
		
		this.origin = CGPoint.Make(x, y);
		this.size = CGSize.Make(width, height);
	}
	
	public CGRect copy(){
		return CGRect.Make(origin.x, origin.y, size.width, size.height);
	}
	
	public void update(){
		this.right = origin.x + size.width;
		this.bottom = origin.y + size.height;
		this.left = origin.x;
		this.top = origin.y;
	}
	
	public String log(){	
		return "{"+origin.x+", "+origin.y+", "+size.width+", "+size.height+"}";
	}
	
	public static CGRect Make(float x, float y, float width, float height) {
		return new CGRect(x, y, width, height);
    }

	public static CGRect Zero(){
		return new CGRect(0, 0, 0, 0);
	}
	
	public static boolean ContainsPoint(CGRect rect, CGPoint point){
		rect.update();
		return rect.contains(point.x, point.y);
	}
	
	public static boolean IntersectsRect(CGRect rect1, CGRect rect2){
		rect1.update();
		rect2.update();
		// RectF.intersect shrinks rect1 to the overlap when the two meet, so its edges no longer
		// match origin and size until update runs again.
		return rect1.intersect(rect2);
	}
}
