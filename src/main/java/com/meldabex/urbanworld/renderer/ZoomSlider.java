/*
 * Draws and drives a vertical zoom slider on an OpenGL surface: a faint track, a coloured thumb
 * line with a dot, arrow buttons above and below the track, and a globe or map button above the
 * top arrow. start loads the textures, lays out the rectangles in local coordinates relative to
 * currentPoint and subscribes to zoom broadcasts, which move the thumb through zoomUpdate; stop
 * drops that subscription. The touch handlers share the dragging, arrow-down and button-opacity
 * state. A thumb drag, or preUpdate while an arrow is held, moves the thumb and sets zoomLevel,
 * which zoomRatio maps into the range from the baseline to 1. A press on the globe or map button
 * dims it, and handleTouchEnded reports the tap to the listener.
 */
package com.meldabex.urbanworld.renderer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLES11;
import android.support.v4.content.LocalBroadcastManager;

import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import javax.microedition.khronos.opengles.GL10;

public class ZoomSlider extends GLRenderer {
    private static final String TAG = "UrbanWorld->ZoomSlider";
    private BroadcastReceiver zoomReceiver;

    private float thumbRed, thumbGreen, thumbBlue;

    /**
     * Thumb position as a fraction of its travel, 0 at the track start (y = 0) and 1 at the far
     * end; only dragging and preUpdate write it.
     */
    private float zoomLevel;
    /**
     * Zoom value that corresponds to the thumb at 0; zoomRatio and zoomUpdate both scale between
     * it and 1.
     */
    private float lowValue;
    private float thumbHeight;
    private float zoomHeight;

    private boolean globeHidden;
    private boolean mapHidden;
    private boolean isHidden;

    private Texture2D globeTex;
    /**
     * Holds both alpha and pressed state: 0.5 while a touch rests on the globe button and 1
     * otherwise, and handleTouchEnded treats any value other than 1 as a tap.
     */
    private float globeOpacity;
    CGRect globeRect;

    private Texture2D mapTex;
    /**
     * Plays the same pressed-state and alpha role as globeOpacity, for the map button.
     */
    private float mapOpacity;
    CGRect mapRect;

    private Texture2D dotTex;

    private CGRect thumbRect;

    private CGPoint lastTouch;
    private boolean dragging;

    private Texture2D topArrowTex;
    private boolean topArrowDown;
    CGRect topArrowRect;

    private Texture2D bottomArrowTex;
    private boolean bottomArrowDown;
    CGRect bottomArrowRect;

    private boolean shouldShowButton;

    /**
     * Starts at 0, so a first setDragLevel(0) returns early; start has already applied the level-0
     * colour.
     */
    private int currentDragLevel;

    private ZoomSliderListener zoomSliderListener;

    public interface ZoomSliderListener {
        public void zoomGlobeSelected();
        public void zoomMapSelected();
    }

    public void setZoomSliderListener(ZoomSliderListener listener) {
        zoomSliderListener = listener;
    }

    public ZoomSlider(float surfaceWidth, float surfaceHeight, int surfaceDpi, Context appContext) {
        super(surfaceWidth, surfaceHeight, surfaceDpi, appContext);
        zoomSliderListener = null;
    }

    @Override
    public void stop(GL10 gl10) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(zoomReceiver);
    }

    @Override
    public void start(GL10 gl10) {
        // The track length leaves 250dp of the surface for the arrows, the button and the margins;
        // every other position is measured from the track start at y = 0.
        zoomHeight = surfaceHeight - DPIUtil.floatForDPI(250.0f, surfaceDpi);
        thumbHeight = DPIUtil.floatForDPI(48.0f, surfaceDpi);

        topArrowTex = new Texture2D();
        topArrowTex.loadResource(context, "top_arrow", gl10);
        // Centred on x = 0, with its origin placed 20dp plus its own height before the track
        // start.
        topArrowRect = CGRect.Make(-Math.round(topArrowTex.width / 2.0f), -DPIUtil.floatForDPI(20.0f, surfaceDpi) - topArrowTex.height,
                topArrowTex.width, topArrowTex.height);

        bottomArrowTex = new Texture2D();
        bottomArrowTex.loadResource(context, "bottom_arrow", gl10);
        // Mirrors the top arrow: its origin sits 20dp past the track end.
        bottomArrowRect = CGRect.Make(-Math.round(bottomArrowTex.width / 2.0f), zoomHeight + DPIUtil.floatForDPI(20.0f, surfaceDpi),
                bottomArrowTex.width, bottomArrowTex.height);

        dotTex = new Texture2D();
        dotTex.loadResource(context, "dot", gl10);

        globeTex = new Texture2D();
        globeTex.loadResource(context, "globe", gl10);

        // Stacked beyond the top arrow: from the arrow's origin it steps back by one arrow height,
        // a 20dp gap and the globe's own height. The map rectangle uses the same formula, so both
        // buttons share one slot and showGlobe or showMap picks which one is live.
        globeRect = CGRect.Make(-Math.round(globeTex.width / 2.0f), topArrowRect.origin.y - topArrowTex.height - DPIUtil.floatForDPI(20.0f, surfaceDpi) - globeTex.height, globeTex.width, globeTex.height);
        // The map button is the one shown first.
        globeHidden = true;
        globeOpacity = 1.0f;

        mapTex = new Texture2D();
        mapTex.loadResource(context, "flat_map", gl10);
        mapRect = CGRect.Make(-Math.round(mapTex.width / 2.0f), topArrowRect.origin.y - topArrowTex.height - DPIUtil.floatForDPI(20.0f, surfaceDpi) - mapTex.height, mapTex.width, mapTex.height);
        mapHidden = false;
        mapOpacity = 1.0f;

        // Width 1 matches the one-pixel thumb line; the touch handler widens it into a larger hit
        // box.
        thumbRect = CGRect.Make(0.0f, 0.0f, 1.0f, thumbHeight);

        // Same colour as drag level 0 in setDragLevel.
        setDragColour(0.216f, 0.827f, 0.776f);
        shouldShowButton = true;

        // The receiver is registered on every start and unregistered in stop.
        LocalBroadcastManager.getInstance(context).registerReceiver(zoomReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                zoomUpdate();
            }
        }, new IntentFilter(UWData.UWDATA_ZOOM_NOTIF));
    }

    @Override
    public void update(GL10 gl10) {
        if (!isHidden) {
            super.update(gl10);

            pushMatrix(true);
            // Moves the origin to currentPoint so that every rectangle below is drawn in
            // slider-local coordinates.
            GLES11.glTranslatef(currentPoint.x, -currentPoint.y, 0);

            enableTextures(false);

            GLES11.glColor4f(1.0f, 1.0f, 1.0f, 0.4f);

            drawLine(CGPoint.Zero(), CGPoint.Make(0.0f, zoomHeight), 1.0f);

            GLES11.glColor4f(thumbRed, thumbGreen, thumbBlue, 1.0f);

            drawLine(thumbRect.origin, CGPoint.Make(thumbRect.origin.x, thumbRect.origin.y + thumbRect.size.height), 1.0f);

            GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            enableTextures(true);

            // The dot is centred on x = 0 and on the thumb's midpoint, rounded to whole pixels.
            dotTex.drawAtPoint(CGPoint.Make(Math.round(-dotTex.width / 2.0f), thumbRect.origin.y + (thumbHeight / 2.0f) - Math.round(dotTex.height / 2.0f)), gl10);

            if (!globeHidden && shouldShowButton) {
                // Below full opacity, colour and alpha are scaled by the same factor to give the
                // dimmed pressed look; white is restored so that the arrow draws after it are
                // unaffected.
                if (globeOpacity < 1.0f) {
                    GLES11.glColor4f(globeOpacity, globeOpacity, globeOpacity, globeOpacity);
                    globeTex.drawAtPoint(globeRect.origin, gl10);
                    GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                } else {
                    globeTex.drawAtPoint(globeRect.origin, gl10);
                }
            }

            if (!mapHidden && shouldShowButton) {
                if (mapOpacity < 1.0f) {
                    GLES11.glColor4f(mapOpacity, mapOpacity, mapOpacity, mapOpacity);
                    mapTex.drawAtPoint(mapRect.origin, gl10);
                    GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                } else {
                    mapTex.drawAtPoint(mapRect.origin, gl10);
                }
            }

            topArrowTex.drawAtPoint(topArrowRect.origin, gl10);
            bottomArrowTex.drawAtPoint(bottomArrowRect.origin, gl10);

            pushMatrix(false);
        }
    }

    public void preUpdate() {
        /**
         * manually update zoom level by holding on arrows
         */
        float arrowJump = 0.0f;

        // The top arrow wins when both are held. Each call moves the thumb one unit, so an arrow
        // held across 60 calls moves it 60 units.
        if (topArrowDown) {
            arrowJump = -1.0f;
        } else if (bottomArrowDown) {
            arrowJump = 1.0f;
        }

        float newThumbY = thumbRect.origin.y + arrowJump;

        // Clamps to the travel range [0, zoomHeight - thumbHeight] before converting to a
        // fraction; for example, with a travel of 400, a y of 100 gives a zoomLevel of 0.25.
        if (newThumbY < 0) {
            newThumbY = 0.0f;
        } else if (newThumbY > zoomHeight - thumbHeight) {
            newThumbY = zoomHeight - thumbHeight;
        }

        zoomLevel = newThumbY / (zoomHeight - thumbHeight);
        thumbRect.origin.y = newThumbY;
    }

    // Show buttons
    public void showButton(boolean show) {
        shouldShowButton = show;
    }

    // Completely hide the entire ZoomSlider
    public void hide() {
        isHidden = true;
    }

    public void show() {
        isHidden = false;
    }

    // Sets the lowest zoom ratio and repositions the tick
    public void setBaseline(float baseline) {
        lowValue = baseline;

        zoomUpdate();
    }

    // Levels 0, 1 and 2 each use their own thumb colour
    public void setDragLevel(int level) {
        // A repeated call with the same level returns early; a level outside 0 to 2 is stored but
        // leaves the colour unchanged.
        if (level != currentDragLevel) {
            currentDragLevel = level;

            if (currentDragLevel == 0) {
                setDragColour(0.216f, 0.827f, 0.776f);
            } else if (currentDragLevel == 1) {
                setDragColour(1.0f, 0.784f, 0.051f);
            } else if (currentDragLevel == 2) {
                setDragColour(1.0f, 0.302f, 0.302f);
            }
        }
    }

    public boolean isDragging() {
        // Counts a held arrow as dragging, so moving by arrow reports the same as moving the thumb
        // by hand.
        return (dragging || topArrowDown || bottomArrowDown);
    }

    // Conversion function between tick position and map ratio
    // Value ranges from the baseline to 1.0f
    public float zoomRatio() {
        // For example, a baseline of 0.2 and a zoomLevel of 0.5 give 0.2 + 0.5 × 0.8 = 0.6.
        return lowValue + (zoomLevel * (1.0f - lowValue));
    }

    // Show the map button
    public void showMap() {
        globeHidden = true;
        mapHidden = false;
    }

    // Show the globe button
    public void showGlobe() {
        globeHidden = false;
        mapHidden = true;
    }

    private void setDragColour(float r, float g, float b) {
        thumbRed = r;
        thumbGreen = g;
        thumbBlue = b;
    }

    /**
     * Does the inverse of zoomRatio: it reads the global zoom from UWData, raises negatives to 0
     * and places the thumb at the matching point of its travel. With a baseline of 0.2 and a zoom
     * of 0.6, the fraction is 0.4 / 0.8 = 0.5, so the thumb goes halfway. Only the thumb moves;
     * zoomLevel keeps its old value until the next drag or preUpdate.
     */
    private void zoomUpdate() {
        float currentZoom = UWData.zoomLevel();
        if (currentZoom < 0.0f) {
            currentZoom = 0.0f;
        }

        float zoomRatio = (currentZoom - lowValue) / (1.0f - lowValue);
        float zoomPos = zoomRatio * (zoomHeight - thumbRect.size.height);

        thumbRect.origin.y = zoomPos;
    }

    @Override
    public void handleTouchBegan(CGPoint position) {
        if (!isHidden) {
            float thumbOffset = DPIUtil.floatForDPI(10.0f, surfaceDpi);
            // Converts the touch to slider-local coordinates so it can be tested against the
            // stored rectangles.
            CGPoint touch = CGPoint.Make(position.x - currentPoint.x, position.y - currentPoint.y);

            // Builds a hit box around the one-wide thumb: 40dp wide starting 20dp to its left, and
            // extended 20dp past each end, so the thin line is easy to grab.
            CGRect interactiveThumbRect = CGRect.Make(thumbRect.origin.x - (2 * thumbOffset), thumbRect.origin.y - (2 * thumbOffset),
                    4 * thumbOffset, thumbRect.size.height + (4 * thumbOffset));

            // dragging is set only here and cleared only in handleTouchEnded.
            if (CGRect.ContainsPoint(interactiveThumbRect, touch)) {
                dragging = true;
            }

            // Stored so that handleTouchMoved can take its vertical delta from this position.
            lastTouch = touch;

            // The arrows respond only when the touch did not grab the thumb. Each arrow's box is
            // padded by 10dp on every side, and a hit plays a click.
            if (!dragging) {
                CGRect topArrowTouchRect = CGRect.Make(topArrowRect.origin.x - thumbOffset, topArrowRect.origin.y - thumbOffset,
                        topArrowRect.size.width + (2 * thumbOffset), topArrowRect.size.height + (2 * thumbOffset));

                if (CGRect.ContainsPoint(topArrowTouchRect, touch)) {
                    topArrowDown = true;

                    UWSound.playSound(UWSound.CLICK);
                } else {
                    topArrowDown = false;
                }

                CGRect bottomArrowTouchRect = CGRect.Make(bottomArrowRect.origin.x - thumbOffset, bottomArrowRect.origin.y - thumbOffset,
                        bottomArrowRect.size.width + (2 * thumbOffset), bottomArrowRect.size.height + (2 * thumbOffset));

                if (CGRect.ContainsPoint(bottomArrowTouchRect, touch)) {
                    bottomArrowDown = true;

                    UWSound.playSound(UWSound.CLICK);
                } else {
                    bottomArrowDown = false;
                }
            }

            // Pressing the visible button only dims it; whether it counts as a tap is decided when
            // the touch ends.
            if (!mapHidden && shouldShowButton) {
                CGRect interactiveMapRect = CGRect.Make(mapRect.origin.x - thumbOffset, mapRect.origin.y - thumbOffset,
                        mapRect.size.width + (2 * thumbOffset), mapRect.size.height + (2 * thumbOffset));

                if (CGRect.ContainsPoint(interactiveMapRect, touch)) {
                    mapOpacity = 0.5f;
                }
            }

            if (!globeHidden && shouldShowButton) {
                CGRect interactiveGlobeRect = CGRect.Make(globeRect.origin.x - thumbOffset, globeRect.origin.y - thumbOffset,
                        globeRect.size.width + (2 * thumbOffset), globeRect.size.height + (2 * thumbOffset));

                if (CGRect.ContainsPoint(interactiveGlobeRect, touch)) {
                    globeOpacity = 0.5f;
                }
            }
        }
    }

    @Override
    public void handleTouchMoved(CGPoint position) {
        if (!isHidden) {
            CGPoint touch = CGPoint.Make(position.x - currentPoint.x, position.y - currentPoint.y);
            // Moves the thumb by the vertical touch delta, clamped as in preUpdate. For example, a
            // thumb at 100 and a 30-unit move give 130, and zoomLevel is recomputed from the new
            // position.
            if (dragging) {
                float delta = touch.y - lastTouch.y;

                float newThumbY = thumbRect.origin.y + delta;

                if (newThumbY < 0) {
                    newThumbY = 0.0f;
                } else if (newThumbY > zoomHeight - thumbRect.size.height) {
                    newThumbY = zoomHeight - thumbRect.size.height;
                }

                zoomLevel = newThumbY / (zoomHeight - thumbRect.size.height);
                thumbRect.origin.y = newThumbY;
            } else {
                float thumbOffset = DPIUtil.floatForDPI(10.0f, surfaceDpi);

                if (!mapHidden && shouldShowButton) {
                    CGRect interactiveMapRect = CGRect.Make(mapRect.origin.x - thumbOffset, mapRect.origin.y - thumbOffset,
                            mapRect.size.width + (2 * thumbOffset), mapRect.size.height + (2 * thumbOffset));

                    if (CGRect.ContainsPoint(interactiveMapRect, touch)) {
                        mapOpacity = 0.5f;
                    } else {
                        mapOpacity = 1.0f;
                    }
                }

                if (!globeHidden && shouldShowButton) {
                    CGRect interactiveGlobeRect = CGRect.Make(globeRect.origin.x - thumbOffset, globeRect.origin.y - thumbOffset,
                            globeRect.size.width + (2 * thumbOffset), globeRect.size.height + (2 * thumbOffset));

                    if (CGRect.ContainsPoint(interactiveGlobeRect, touch)) {
                        globeOpacity = 0.5f;
                    } else {
                        globeOpacity = 1.0f;
                    }
                }

                CGRect topArrowTouchRect = CGRect.Make(topArrowRect.origin.x - thumbOffset, topArrowRect.origin.y - thumbOffset,
                        topArrowRect.size.width + (2 * thumbOffset), topArrowRect.size.height + (2 * thumbOffset));

                if (CGRect.ContainsPoint(topArrowTouchRect, touch)) {
                    topArrowDown = true;
                } else {
                    topArrowDown = false;
                }

                CGRect bottomArrowTouchRect = CGRect.Make(bottomArrowRect.origin.x - thumbOffset, bottomArrowRect.origin.y - thumbOffset,
                        bottomArrowRect.size.width + (2 * thumbOffset), bottomArrowRect.size.height + (2 * thumbOffset));

                if (CGRect.ContainsPoint(bottomArrowTouchRect, touch)) {
                    bottomArrowDown = true;
                } else {
                    bottomArrowDown = false;
                }
            }

            // Updated on every move, not only during drags, so each delta is measured from the
            // previous event.
            lastTouch = touch;
        }
    }

    @Override
    public void handleTouchEnded() {
        if (!isHidden) {
            dragging = false;

            // The map is checked first, so at most one listener call happens per touch. The
            // listener is called without a null check, so one must be set before a button tap can
            // end.
            if (mapOpacity != 1.0f && shouldShowButton) {
                zoomSliderListener.zoomMapSelected();
                UWSound.playSound(UWSound.CLICK);
            } else if (globeOpacity != 1.0f && shouldShowButton) {
                zoomSliderListener.zoomGlobeSelected();
                UWSound.playSound(UWSound.CLICK);
            }

            // Clears every pressed state so the next touch starts from nothing held.
            mapOpacity = 1.0f;
            globeOpacity = 1.0f;
            topArrowDown = false;
            bottomArrowDown = false;
        }
    }
}
