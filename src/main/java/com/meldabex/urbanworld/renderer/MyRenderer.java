/*
 * Drives each GL frame: one main renderer is drawn first, and a list of interface renderers is
 * drawn on top in list order. Calls that add, remove or switch renderers only queue the work, and
 * the GL thread runs the queued stop and start calls at the next onDrawFrame or onSurfaceCreated,
 * stops before starts. The UpdateListener decides each frame whether to draw and is notified as
 * the frame updates, after the main renderer draws and when the frame ends.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRenderer implements GLSurfaceView.Renderer {

	private int surfaceDpi;

	/**
	 * Called on the GL thread. requiresRender gates each frame, and the rest follow in the order
	 * rendererUpdate, currentRendered, rendererEnded; currentRendered runs only while the main
	 * renderer is shown.
	 */
	public interface UpdateListener {

		void rendererUpdate(GL10 gl);

		boolean requiresRender(GL10 gl);

		void rendererStarted(GL10 gl);

		void currentRendered(GL10 gl);

		void rendererEnded(GL10 gl);

	}

	private float surfaceWidth;
	private float surfaceHeight;
	private ArrayList<GLRenderer> interfaceRenderers;
	private ArrayList<GLRenderer> startRenderers;
	private ArrayList<GLRenderer> stopRenderers;
	private GLRenderer currentRenderer;
	private GLRenderer mainStartRenderer;
	private GLRenderer mainStopRenderer;
	private static final String TAG = "UrbanWorld->MyRenderer";
	private UpdateListener updateListener = null;
	private boolean shouldHideMain;
	private Context context;
	/**
	 * Limits the push-status reset to the first frame that finds a nonzero status.
	 */
	private boolean pushWarned;
	private int viewportY;
	private int viewportOffset;

	public MyRenderer(float width, float height, Context ctx, int dpi) {
		context = ctx;
		surfaceWidth = width;
		surfaceHeight = height;
		surfaceDpi = dpi;
		interfaceRenderers = new ArrayList<GLRenderer>();
		startRenderers = new ArrayList<GLRenderer>();
		stopRenderers = new ArrayList<GLRenderer>();
		pushWarned = false;
	}

	public void setUpdateListener(UpdateListener delegate) {
		updateListener = delegate;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES11.glClearColor(0.02f, 0.13f, 0.22f, 1.0f);

		GLES11.glEnable(GLES11.GL_DITHER);

		// After a new surface all earlier GL objects are gone, so any queued stops and starts are
		// run here, stops first as in onDrawFrame.
		for (int i = 0; i < stopRenderers.size(); i++) {
			GLRenderer rend = stopRenderers.get(i);
			rend.stop(gl);
		}
		stopRenderers.clear();

		for (int i = 0; i < startRenderers.size(); i++) {
			GLRenderer rend = startRenderers.get(i);

			rend.start(gl);
		}
		startRenderers.clear();
		// A listener must already be set by this point, because it is called here without a null
		// check.
		updateListener.rendererStarted(gl);

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The viewport is square, surfaceWidth on each side, and is moved up by viewportY and by
		// the centering offset from onSurfaceChanged.
		GLES11.glViewport(0, -viewportOffset + viewportY, (int) surfaceWidth, (int) surfaceWidth);
		if (updateListener != null) {
			// When the listener declines a frame, queued starts and stops also wait for the next
			// frame that is drawn.
			if (updateListener.requiresRender(gl) == false) {
				return;
			}
			updateListener.rendererUpdate(gl);
		}
		// A main-renderer switch runs the old renderer's stop and then the new one's start, before
		// the interface queues are processed.
		if (mainStopRenderer != null) {
			mainStopRenderer.stop(gl);
			mainStopRenderer = null;
		}
		if (mainStartRenderer != null) {
			mainStartRenderer.start(gl);
			mainStartRenderer = null;
		}

		for (int i = 0; i < stopRenderers.size(); i++) {
			GLRenderer rend = stopRenderers.get(i);
			rend.stop(gl);
		}
		stopRenderers.clear();

		for (int i = 0; i < startRenderers.size(); i++) {
			GLRenderer rend = startRenderers.get(i);
			rend.start(gl);
		}
		startRenderers.clear();
		if (shouldHideMain == false) {

			currentRenderer.update(gl);
			updateListener.currentRendered(gl);
			if (GLRenderer.currentPushStatus() != 0) {
				if (pushWarned == false) {
					GLRenderer.resetPushStatus();
					pushWarned = true;
				}
			}
		}
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();
		GLES11.glDisable(GLES11.GL_DEPTH_TEST);
		// With a 60-degree field of view, an eye at surfaceWidth / 1.154 (about 2 tan 30 degrees)
		// sees exactly surfaceWidth units of the z = 0 plane. For example, 480 units are seen from
		// about 416 away, so interface coordinates map one unit to one viewport pixel.
		GLU.gluPerspective(gl, 60.0f, 1.0f, 0.50f, 2500.0f);
		GLU.gluLookAt(gl, surfaceWidth / 2, surfaceWidth / 2, surfaceWidth / 1.154f, surfaceWidth / 2, surfaceWidth / 2,
				0.0f, 0.0f, 1.0f, 0.0f);
		GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
		GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
		GLES11.glEnable(GLES11.GL_BLEND);
		GLES11.glShadeModel(GLES11.GL_SMOOTH);

		GLES11.glPushMatrix();
		// Shifts interface drawing by surfaceHeight plus the centering offset; the pop after the
		// loop undoes the shift.
		GLES11.glTranslatef(0.0f, surfaceHeight + viewportOffset, 0.0f);

		for (int j = 0; j < interfaceRenderers.size(); j++) {
			GLRenderer rend = interfaceRenderers.get(j);
			rend.update( gl);
			if (GLRenderer.currentPushStatus() != 0) {
				if (pushWarned == false) {
					GLRenderer.resetPushStatus();
					pushWarned = true;
				}
			}
		}
		GLES11.glPopMatrix();
		updateListener.rendererEnded(gl);
	}

	public void captureScreen() {
	}

	/**
	 * The renderer joins the draw list at once, but its start(gl) runs on the GL thread at the
	 * next frame.
	 */
	public void addInterfaceRenderer(GLRenderer renderer) {
		interfaceRenderers.add(renderer);
		startRenderers.add(renderer);
		renderer.startNow();
	}

	/**
	 * The renderer stops being drawn right away; its stop(gl) is queued for the GL thread.
	 */
	public void removeInterfaceRenderer(GLRenderer renderer) {
		interfaceRenderers.remove(renderer);
		stopRenderers.add(renderer);
		renderer.stopNow();
	}

	public void insertInterfaceRenderer(GLRenderer renderer, int index) {
		interfaceRenderers.add(index, renderer);
		startRenderers.add(renderer);
		renderer.startNow();
	}

	/**
	 * The call is ignored when the renderer is already current, or while an earlier switch is
	 * still queued because onDrawFrame has not yet consumed mainStartRenderer or mainStopRenderer.
	 */
	public void setRenderer(GLRenderer renderer) {
		if (renderer != currentRenderer) {
			if (mainStartRenderer == null) {
				if (mainStopRenderer == null) {
					if (currentRenderer != null) {
						mainStopRenderer = currentRenderer;
						currentRenderer.stopNow();
						currentRenderer = renderer;
						mainStartRenderer = renderer;
						currentRenderer.startNow();
					} else {
						currentRenderer = renderer;
						mainStartRenderer = renderer;
						currentRenderer.startNow();
					}
				}
			}
		}

	}

	public GLRenderer renderer() {
		return currentRenderer;
	}

	public void hideRenderer(boolean shouldHide) {
		shouldHideMain = shouldHide;
	}

	public void setFrameYPosition(float yPosition) {
		viewportY = Math.round(yPosition);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// Half the difference between width and height: 800 by 1280 gives -240, so the square
		// viewport starts 240 pixels up.
		viewportOffset = (w - h) / 2;
		GLES11.glViewport(0, -viewportOffset, (int) surfaceWidth, (int) surfaceWidth);
	}

}
