/*
 * Draws a spinner texture that rotates about the surface centre and fades in after a delay. show
 * arms a 20-frame delay and resets alpha to 0. update counts that delay down without drawing, then
 * raises alpha 0.05 per frame while shown or lowers it 0.2 per frame once hidden, turning 30
 * degrees per frame. It stops drawing when a hidden spinner's alpha reaches 0.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.opengl.GLES11;

import com.nornenia.geom.CGPoint;
import com.nornenia.gles.Texture2D;

import javax.microedition.khronos.opengles.GL10;

public class Spinner extends GLRenderer {

	private Texture2D	spinnerTex;

	private CGPoint		spinPoint;
	private float		rotation, alpha;
	private int			delay;
	private boolean		hidden;

	public Spinner(float width, float height, int dpi, Context context) {
		super(width, height, dpi, context);
	}

	@Override
	public void start(GL10 gl) {
		spinnerTex = new Texture2D();
		spinnerTex.loadResource(context, "spinner", gl);

		float xPos = Math.round((surfaceWidth - spinnerTex.width) / 2f);
		float yPos = Math.round((surfaceHeight - spinnerTex.height) / 2f);

		spinPoint = CGPoint.Make(xPos, yPos);
		
		hidden = true;
		
	}

	@Override
	public void update(GL10 gl) {

		if (!hidden && delay > 0) {
			delay--;
		} else {
			// Calling hide during the delay leaves alpha at 0, so the spinner never appears.
			if (hidden && alpha <= 0) return;

			if (hidden && alpha > 0) alpha -= 0.2f;
			if (!hidden && alpha < 1) alpha += 0.05f;

			rotation -= 30f;

			GLES11.glColor4f(alpha, alpha, alpha, alpha);

			enableTextures(true);

			pushMatrix(true);

				GLES11.glTranslatef(surfaceWidth / 2f, -surfaceHeight / 2f, 0f);
				GLES11.glRotatef(rotation, 0, 0, 1);
				// Offsetting by half the size puts the texture's centre at the rotation origin.
				spinnerTex.drawAtPoint(CGPoint.Make(-spinnerTex.width / 2f, -spinnerTex.height / 2f), gl);

			pushMatrix(false);

			GLES11.glColor4f(1f, 1f, 1f, 1f);
			enableTextures(false);
		}
	}

	public void show() {
		hidden = false;
		delay = 20;
		alpha = 0;
	}

	public void hide() {
		hidden = true;
	}
}
