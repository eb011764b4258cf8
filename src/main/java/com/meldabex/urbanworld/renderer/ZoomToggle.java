/*
 * Draws a single globe-or-map toggle button near the bottom-left corner of the surface and reports
 * taps on it to a listener. update runs a fade-and-slide animation counted in update calls: hide
 * and show only set a flag, and hideCount steps one per call toward 10 when hidden or toward 0
 * when shown. A press inside the 40dp corner square dims the visible button to 0.5, moving out of
 * the square restores it, and handleTouchEnded fires the listener for a dimmed button. start
 * leaves the toggle fully hidden, so nothing is drawn until show is called.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.opengl.GLES11;

import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class ZoomToggle extends GLRenderer {
    private static final String TAG = "UrbanWorld->ZoomToggle";
    /**
     * Length of the hide and show animation, counted in update calls.
     */
    private static final float ZOOM_TOGGLE_HIDE_DURATION = 10.0f;

    /**
     * 0 when fully shown and 10 when fully hidden; the values in between are animation frames.
     */
    private float hideCount;
    private boolean hidden;
    private float hideOffset;

    private boolean globeHidden;
    private boolean mapHidden;

    private Texture2D globeTex;
    private float globeOpacity;
    CGRect globeRect;

    private Texture2D mapTex;
    private float mapOpacity;
    CGRect mapRect;

    private ZoomToggleListener zoomToggleListener;

    public interface ZoomToggleListener {
        public void zoomToggleGlobeSelected();
        public void zoomToggleMapSelected();
    }

    public void setZoomToggleListener(ZoomToggleListener listener) {
        zoomToggleListener = listener;
    }

    public ZoomToggle(float surfaceWidth, float surfaceHeight, int surfaceDpi, Context appContext) {
        super(surfaceWidth, surfaceHeight, surfaceDpi, appContext);
        zoomToggleListener = null;
    }

    @Override
    public void stop(GL10 gl10) {

    }

    @Override
    public void start(GL10 gl10) {
        globeTex = new Texture2D();
        globeTex.loadResource(context, "globe", gl10);

        globeHidden = true;
        globeOpacity = 1.0f;

        mapTex = new Texture2D();
        mapTex.loadResource(context, "flat_map", gl10);

        mapHidden = false;
        mapOpacity = 1.0f;

        // Starting at the end of the hide animation means update draws nothing until show is
        // called.
        hideCount = ZOOM_TOGGLE_HIDE_DURATION;
        hidden = true;
    }

    @Override
    public void update(GL10 gl10) {
        super.update(gl10);

        // Nothing to draw once fully hidden
        if (!(hidden && hideCount >= ZOOM_TOGGLE_HIDE_DURATION)) {
            // The count moves before the frame is drawn, so the first frame after show from fully
            // hidden uses 9.
            if (hidden && hideCount < ZOOM_TOGGLE_HIDE_DURATION) {
                hideCount++;
            } else if (!hidden && hideCount > 0.0) {
                hideCount--;
            }

            hideOffset = 0.0f;
            float hideOpacity = 1.0f;

            // Mid-animation values ease out: alpha falls from 1 to 0 and the offset grows from 0
            // to 10dp as hideCount goes from 0 to 10. For example, a hideCount of 5 gives 1 -
            // 0.875 = 0.125 alpha. At 0, the defaults give full alpha and no offset.
            if (hideCount > 0.0f && hideCount < ZOOM_TOGGLE_HIDE_DURATION) {
                hideOpacity = Cubic.easeOut(hideCount, 1.0f, -1.0f, ZOOM_TOGGLE_HIDE_DURATION);
                hideOffset = Cubic.easeOut(hideCount, 0.0f, DPIUtil.floatForDPI(10.0f, surfaceDpi), ZOOM_TOGGLE_HIDE_DURATION);
            } else if (hideCount == ZOOM_TOGGLE_HIDE_DURATION) {
                hideOpacity = 0.0f;
                hideOffset = DPIUtil.floatForDPI(10.0f, surfaceDpi);
            }

            pushMatrix(true);
            // Slides the button by hideOffset along y while it fades.
            GLES11.glTranslatef(0, -hideOffset, 0);

            enableTextures(true);

            if (!globeHidden) {
                float globePosX = DPIUtil.floatForDPI(20.0f, surfaceDpi);
                globePosX -= globeTex.width / 2.0f;
                // The globe is centred 20dp above the bottom edge and 20dp from the left, as the
                // map is, in the middle of the shared 40dp touch square.
                float globePosY = surfaceHeight - DPIUtil.floatForDPI(20.0f, surfaceDpi);
                globePosY -= globeTex.height / 2.0f;

                // The press alpha and the animation alpha multiply; a pressed button at 0.5 with a
                // hide alpha of 0.125 draws at 0.0625. White is restored afterwards.
                if (globeOpacity < 1.0f || hideOpacity < 1.0f) {
                    GLES11.glColor4f(globeOpacity * hideOpacity, globeOpacity * hideOpacity, globeOpacity * hideOpacity, globeOpacity * hideOpacity);
                    globeTex.drawAtPoint(CGPoint.Make(globePosX, globePosY), gl10);
                    GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                } else {
                    globeTex.drawAtPoint(CGPoint.Make(globePosX, globePosY), gl10);
                }
            }

            if (!mapHidden) {
                float mapPosX = DPIUtil.floatForDPI(20.0f, surfaceDpi);
                mapPosX -= mapTex.width / 2.0f;
                // Same placement as the globe, so both buttons fill the one slot.
                float mapPosY = surfaceHeight - DPIUtil.floatForDPI(20.0f, surfaceDpi);
                mapPosY -= mapTex.height / 2.0f;

                if (mapOpacity < 1.0f || hideOpacity < 1.0f) {
                    GLES11.glColor4f(mapOpacity * hideOpacity, mapOpacity * hideOpacity, mapOpacity * hideOpacity, mapOpacity * hideOpacity);
                    mapTex.drawAtPoint(CGPoint.Make(mapPosX, mapPosY), gl10);
                    GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                } else {
                    mapTex.drawAtPoint(CGPoint.Make(mapPosX, mapPosY), gl10);
                }
            }

            pushMatrix(false);
        }
    }

    public void hide() {
        hidden = true;
    }

    public void show() {
        hidden = false;
    }

    public void showMap() {
        globeHidden = true;
        mapHidden = false;
    }

    public void showGlobe() {
        globeHidden = false;
        mapHidden = true;
    }

    @Override
    public void handleTouchBegan(CGPoint position) {
        // Touches are ignored as soon as hide is called, even while the fade-out is still visible.
        if (!hidden) {
            CGPoint touch = CGPoint.Make(position.x - currentPoint.x, position.y - currentPoint.y);

            float buttonOffset = DPIUtil.floatForDPI(40.0f, surfaceDpi);
            // The hit area is the 40dp square at x 0, running from surfaceHeight - 40dp, which
            // holds the button drawn centred 20dp in from that corner.
            CGRect interactiveRect = CGRect.Make(0.0f, surfaceHeight - buttonOffset, buttonOffset, buttonOffset);

            if (!mapHidden && CGRect.ContainsPoint(interactiveRect, touch)) {
                mapOpacity = 0.5f;
            }

            if (!globeHidden && CGRect.ContainsPoint(interactiveRect, touch)) {
                globeOpacity = 0.5f;
            }
        }
    }

    @Override
    public void handleTouchMoved(CGPoint position) {
        if (!hidden) {
            CGPoint touch = CGPoint.Make(position.x - currentPoint.x, position.y - currentPoint.y);

            float buttonOffset = DPIUtil.floatForDPI(40.0f, surfaceDpi);
            CGRect interactiveRect = CGRect.Make(0.0f, surfaceHeight - buttonOffset, buttonOffset, buttonOffset);

            if (!mapHidden) {
                if (CGRect.ContainsPoint(interactiveRect, touch)) {
                    mapOpacity = 0.5f;
                } else {
                    mapOpacity = 1.0f;
                }
            }

            if (!globeHidden) {
                if (CGRect.ContainsPoint(interactiveRect, touch)) {
                    globeOpacity = 0.5f;
                } else {
                    globeOpacity = 1.0f;
                }
            }
        }
    }

    @Override
    public void handleTouchEnded() {
        if (!hidden) {
            // The map is checked first, so at most one listener call happens per touch; the
            // listener is called without a null check, so one must be set before a tap ends.
            if (mapOpacity != 1.0f) {
                zoomToggleListener.zoomToggleMapSelected();
                UWSound.playSound(UWSound.CLICK);
            } else if (globeOpacity != 1.0f) {
                zoomToggleListener.zoomToggleGlobeSelected();
                UWSound.playSound(UWSound.CLICK);
            }

            mapOpacity = 1.0f;
            globeOpacity = 1.0f;
        }
    }
}
