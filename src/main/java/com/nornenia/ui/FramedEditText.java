/*
 * Lets an EditText be positioned from a CGRect by converting its origin and size to the integer
 * left, top, right and bottom edges that setFrame takes.
 */
package com.nornenia.ui;

import android.content.Context;
import android.widget.EditText;

import com.nornenia.geom.CGRect;

public class FramedEditText extends EditText {
	
	public FramedEditText(Context ctx) {
		super(ctx);
		
	}
	
	public void setViewFrame(CGRect rect) {
		setFrame((int)rect.origin.x, (int)rect.origin.y, (int)rect.origin.x + (int)rect.size.width, (int)rect.origin.y + (int)rect.size.height);
	}
}
