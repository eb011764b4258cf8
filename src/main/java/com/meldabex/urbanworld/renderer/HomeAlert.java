/*
 * Shows a one-time notice as a dimmed, centered panel of wrapped text with a "Close" strip beneath
 * it, drawn through OpenGL ES 1.1. start builds the text cell and centers it, and show turns the
 * alert on. While it is showing, update draws it each frame and creates the text and button
 * textures on first use. The touch began and moved handlers track whether the finger is over the
 * strip; touch ended hides the alert and stores a preference flag if the finger was released
 * there. start must run before any touch or update call made while showing, because they all read
 * cell.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES11;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import javax.microedition.khronos.opengles.GL10;

public class HomeAlert extends GLRenderer {
	private static final String TAG = "UrbanWorld->HomeAlert";
	
	/**
	 * Set by start; it carries the text, the panel rect, the lazily built textures and the pressed
	 * flag.
	 */
	private TimelineTextCell cell;
	/**
	 * False until show is called, and cleared only by a release on the Close strip.
	 */
	private boolean isShowing;

	public HomeAlert(float width, float height, int dpi, Context context) {
		super(width, height, dpi, context);
	}

	/**
	 * Preference key under which handleTouchEnded stores "1" once the user closes the alert.
	 */
	public static final String HOME_ALERT_CONSUMPTION="HomeAlertConsumption";
	@Override
	public void start(GL10 gl) {
		String text="You can now view consumption data by age group and by city. Swipe the top metrics left or right to select.";
		cell = new TimelineTextCell(text, surfaceDpi);
		
		// The cell's own size is kept and only its origin moves to center it; for example, on an
		// 800x600 surface a 320x200 cell lands at (240, 200).
		cell.rect = CGRect.Make((surfaceWidth-cell.rect.size.width)/2, (surfaceHeight-cell.rect.size.height)/2, cell.rect.size.width, cell.rect.size.height);
	}
	
	public boolean isActive() {
		return this.isShowing;
	}
	
	public void show(){
		isShowing=true;
	}

	@Override
	public void handleTouchBegan(CGPoint point) {
		if(isShowing){
			// The hit area is the strip directly below the panel: same x and width, and a height
			// of 50 scaled by DPIUtil for the surface density.
			CGRect btnRect = CGRect.Make(cell.rect.origin.x, cell.rect.origin.y+cell.rect.size.height, cell.rect.size.width, DPIUtil.floatForDPI(50, surfaceDpi));
			if(CGRect.ContainsPoint(btnRect, point)) {
				cell.btnDown = true;
			}else {
				cell.btnDown = false;
			}
		}
	}
	
	@Override
	public void handleTouchMoved(CGPoint point) {
		if(isShowing){
			// Re-testing on every move makes sliding off the strip clear the pressed state, so
			// lifting outside does not close the alert.
			CGRect btnRect = CGRect.Make(cell.rect.origin.x, cell.rect.origin.y+cell.rect.size.height, cell.rect.size.width, DPIUtil.floatForDPI(50, surfaceDpi));
			if(CGRect.ContainsPoint(btnRect, point)) {
				cell.btnDown = true;
			}else {
				cell.btnDown = false;
			}
		}
	}
	
	@Override
	public void handleTouchEnded() {
		if(isShowing){
			// Only a release that ends while the strip is pressed closes and persists; any other
			// release just clears the pressed state.
			if(cell.btnDown) {
				isShowing=false;
				// Mode 4 is the value of Context.MODE_MULTI_PROCESS.
				SharedPreferences prefs=this.context.getSharedPreferences("MyPreferences", 4);
				SharedPreferences.Editor editor=prefs.edit();
				editor.putString(HOME_ALERT_CONSUMPTION,"1");
				// commit writes synchronously on the thread that delivered the touch.
				editor.commit();
			}
			
			cell.btnDown = false;
		}
	}
	
	@Override
	public void update(GL10 gl) {
		if(isShowing){
			pushMatrix(true);
			
			// Offsets the whole alert by currentPoint, with y negated for the GL axis.
			GLES11.glTranslatef(currentPoint.x, -currentPoint.y, 0);
	
			CGRect sRect = CGRect.Zero();
			sRect.origin.x = cell.rect.origin.x;
			sRect.size.width = cell.rect.size.width;
			sRect.size.height = cell.rect.size.height;
			sRect.origin.y = (surfaceHeight - (cell.rect.origin.y + cell.rect.size.height));
			
			enableTextures(false);
			// Black at 75% opacity, drawn untextured, behind the panel and the strip; the strip
			// starts one unit below the panel, which leaves a thin gap.
			GLES11.glColor4f(0f, 0f, 0f, 0.75f);
			drawRect(CGRect.Make(cell.rect.origin.x, cell.rect.origin.y, cell.rect.size.width, cell.rect.size.height));
			drawRect(CGRect.Make(cell.rect.origin.x, cell.rect.origin.y+cell.rect.size.height+1, cell.rect.size.width, DPIUtil.floatForDPI(50, surfaceDpi)));
	
			drawCell(this.cell, 1, gl);
	
			// Pairs with the pushMatrix(true) call above.
			pushMatrix(false);
	
			GLES11.glColor4f(1f, 1f, 1f, 1f);
		}
	}


	/**
	 * Builds each texture once and caches it on the cell, then draws the Close label centered in
	 * the strip and the text inset at (10, 30) scaled; a pressed strip is drawn dimmer.
	 */
	private void drawCell(TimelineTextCell cell, float alpha, GL10 gl) {

		// Top text
		if(cell.textTex == null) {
			// Wrap width of the text, 300 scaled, so long text grows downward rather than
			// sideways.
			int tw =(int)DPIUtil.floatForDPI(300, surfaceDpi);

			Typeface tf= Typeface.create("Helvetica", Typeface.NORMAL);
			TextPaint paint = new TextPaint();
			paint.setAntiAlias(true);
			paint.setTextSize( (int)DPIUtil.floatForDPI(13, surfaceDpi));
			paint.setTypeface(tf);
			paint.setColor(Color.argb(255, 255, 255, 255) );

			StaticLayout textLayout = new StaticLayout(cell.text, paint, tw, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
			// The bitmap height comes from the layout, so the texture fits exactly the wrapped
			// lines.
			Bitmap bmp = Bitmap.createBitmap(tw, textLayout.getHeight(), Bitmap.Config.ARGB_8888);		
			Canvas canvas = new Canvas(bmp);
			textLayout.draw(canvas);	

			cell.textTex = new Texture2D();
			cell.textTex.loadBitmap(bmp, "cell_text", gl);
			bmp.recycle();	
		}

		enableTextures(true);


		float titleOffset = DPIUtil.floatForDPI(20, surfaceDpi);

		// Button bottom
		if(cell.btnTex == null) {

			Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize( (int)DPIUtil.floatForDPI(13, surfaceDpi));
			paint.setTypeface(tf);
			paint.setColor(Color.argb(255, 0, 158, 235) );

			String text = "Close";
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);

			// The bitmap is sized to the tight glyph bounds; drawing at (-left, -top) moves the
			// bounds' top-left corner to (0, 0), since top is negative above the baseline.
			Bitmap bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);		
			Canvas canvas = new Canvas(bmp);
			canvas.drawText(text, -bounds.left, -bounds.top, paint);

			cell.btnTex = new Texture2D();
			cell.btnTex.loadBitmap(bmp, "cell_btn", gl);
			bmp.recycle();

		}

		float btnAlpha = alpha;
		// Pressed state dims the button to two thirds.
		if(cell.btnDown) btnAlpha /= 1.5f;
		GLES11.glColor4f(btnAlpha, btnAlpha, btnAlpha, btnAlpha);
		// Centers the label in the panel width and in the 50-scaled strip height; for example, a
		// width of 320 and a label 40 wide give x = origin + 140.
		float xPos	= cell.rect.origin.x + Math.round((cell.rect.size.width - cell.btnTex.width) / 2);
		float yPos 	= cell.rect.origin.y + cell.rect.size.height + Math.round((DPIUtil.floatForDPI(50, surfaceDpi) - cell.btnTex.height) / 2);
		CGPoint btnP= CGPoint.Make(xPos, yPos);
		cell.btnTex.drawAtPoint(btnP, gl);

		GLES11.glColor4f(alpha, alpha, alpha, alpha);
		// Inset 10 from the left and 10 + titleOffset (20) from the top, both scaled.
		cell.textTex.drawAtPoint(CGPoint.Make(cell.rect.origin.x + DPIUtil.floatForDPI(10, surfaceDpi), cell.rect.origin.y + DPIUtil.floatForDPI(10, surfaceDpi) + titleOffset), gl);

		// remember to set the opacity back to full or 1
		GLES11.glColor4f(1f, 1f, 1f, 1f);

	}

}
