/*
 * Draws a horizontal row of filter buttons, one per sub-metric of the metric given to makeMetric,
 * each shown as an underline with a label texture, and turns taps into a new selection. start
 * sizes the buttons from the surface width and calls layoutButtons to build their frames and
 * textures, so makeMetric must come first and start must run on the GL thread before update. The
 * touch handlers track the pressed button in downIndex, and handleTouchEnded commits it to
 * selectedIndex, applies the filter through UWData and raises a flag that hasChanged reads once.
 * hide and show only set a flag, and update turns it into a frame-by-frame fade and slide.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES11;
import android.util.FloatMath;

import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataMetric;
import com.meldabex.urbanworld.model.UWDataSubMetric;
import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class MultiFilter extends GLRenderer {
    public CGSize size;

    /**
     * Length of the hide fade in update calls: hideCount moves by one per frame between 0 and this
     * value.
     */
    private static final float MULTI_FILTER_HIDE_DURATION = 10.0f;
    private static final String TAG = "UrbanWorld->MultiFilter";
    private UWDataMetric filterMetric;
    private ArrayList<MultiFilterButton> btns;
    private int selectedIndex;
    private float btnWidth;
    private boolean hidden;
    private float hideCount;
    private float opacity;
    private float hideOffset;
    /**
     * Index of the button under the finger, or -1 for none; the touch handlers never store the
     * selected button here.
     */
    private int downIndex;
    /**
     * Set when a tap picks a new sub-metric, and cleared by the first hasChanged call that sees
     * it.
     */
    private boolean changed;

    public MultiFilter(float w, float h, int dpi, Context ctx) {
        super(w, h, dpi, ctx);
        downIndex = -1;
    }

    @Override
    public void update(GL10 gl) {
        super.update(gl);
        // hideCount steps one unit per frame toward 10 while hidden and toward 0 while shown, so a
        // full fade takes ten frames in either direction.
        if (hidden && hideCount < MULTI_FILTER_HIDE_DURATION) {
            hideCount += 1.0f;
        } else if (!hidden && hideCount > 0) {
            hideCount -= 1.0f;
        }
        // Nothing is drawn once the fade has reached its end; at hideCount 0 the opacity stays 1
        // and the offset stays 0.
        if (!(hideCount >= MULTI_FILTER_HIDE_DURATION)) {
            hideOffset = 0.0f;
            opacity = 1.0f;
            if ((hideCount > 0) && (hideCount < MULTI_FILTER_HIDE_DURATION)) {

                // Penner cubic ease-out from 1 toward 0: at hideCount 5, (5/10 - 1)^3 + 1 = 0.875,
                // so opacity is 1 - 0.875 = 0.125 and the offset is 0.875 of the negative 10-unit
                // value, which makes the fade fast at first.
                opacity = Cubic.easeOut(hideCount, 1.0f, -1.0f,
                        MULTI_FILTER_HIDE_DURATION);
                hideOffset = Cubic.easeOut(hideCount, 0.0f,
                        -DPIUtil.floatForDPI(10.0f, surfaceDpi),
                        MULTI_FILTER_HIDE_DURATION);

            } else if (hideCount == MULTI_FILTER_HIDE_DURATION) {
                opacity = 0.0f;
                hideOffset = DPIUtil.floatForDPI(10.0f, surfaceDpi);
            }
            pushMatrix(true);
            // Moves the drawing origin to currentPoint with y negated; the touch handlers map
            // touches into the same button-local space by subtracting currentPoint.
            GLES11.glTranslatef(currentPoint.x, -currentPoint.y, 0.0f);
            // Underlines are drawn untextured, so texturing stays off until the label pass below.
            enableTextures(false);
            GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            if (opacity > 0) {
                // This push is matched by the pushMatrix(false) further down under the same
                // opacity test, which keeps the matrix stack balanced.
                pushMatrix(true);
                GLES11.glTranslatef(0.0f, -hideOffset, 0.0f);
            }
            for (int i = 0; i < btns.size(); i++) {
                MultiFilterButton btn = btns.get(i);

                // The selected button and the pressed button get a full-strength underline, and
                // the others are drawn at 40 percent of the current opacity.
                if (i == selectedIndex || i == downIndex) {
                    GLES11.glColor4f(1.0f, 1.0f, 1.0f, opacity);
                    drawLine(btn.frame.origin, CGPoint.Make(
                            btn.frame.origin.x + btn.frame.size.width,
                            btn.frame.origin.y), 1.0f);
                } else {
                    GLES11.glColor4f(1.0f, 1.0f, 1.0f, 0.4f * opacity);
                    drawLine(btn.frame.origin, CGPoint.Make(
                            btn.frame.origin.x + btn.frame.size.width,
                            btn.frame.origin.y), 1.0f);
                }
            }
            enableTextures(true);
            for (int i = 0; i < btns.size(); i++) {
                MultiFilterButton btn = btns.get(i);
                if (i == selectedIndex || i == downIndex) {
                    // Both branches tint every channel by opacity so the label fades with the row;
                    // they differ only in texture, the white title or the grey dimmed one.
                    GLES11.glColor4f(opacity, opacity, opacity, opacity);
                    btn.titleTex.drawAtPoint(btn.textPoint, gl);
                } else {
                    GLES11.glColor4f(opacity, opacity, opacity, opacity);
                    btn.dimmedTex.drawAtPoint(btn.textPoint, gl);
                }
            }
            if (opacity > 0) {
                pushMatrix(false);
            }
            pushMatrix(false);
            GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /**
     * Sets the metric whose sub-metrics are shown as filter buttons.
     */
    public void makeMetric(UWDataMetric metric) {
        filterMetric = metric;
    }

    /**
     * Needs filterMetric set by makeMetric. The buttons share the row width: on a phone the row is
     * the surface width less 40 units; on a pad it is 734 units, narrowed whenever that would
     * leave less than 240 units beside it.
     */
    @Override
    public void start(GL10 gl) {
        float totalWidth = DPIUtil.floatForDPI(734.0f, surfaceDpi);
        float btnWidth;

        float btnPadding = DPIUtil.floatForDPI(4.0f, surfaceDpi);
        if (!DPIUtil.isPad()) {
            totalWidth = surfaceWidth - DPIUtil.floatForDPI(40.0f, surfaceDpi);
        } else {
            if (totalWidth + DPIUtil.floatForDPI(240.0f, surfaceDpi) > surfaceWidth) {
                totalWidth = surfaceWidth - DPIUtil.floatForDPI(240.0f, surfaceDpi);
            }
        }

        // Example: a 440-unit row with four sub-metrics gives floor(440/4) = 110, less 4 of
        // padding = 106 per button. A single sub-metric keeps the full width with no padding.
        btnWidth = FloatMath.floor(totalWidth / filterMetric.subMetrics.size());
        if (filterMetric.subMetrics.size() > 1) {
            btnWidth -= btnPadding;
        }
        // The field must be set before layoutButtons runs, because it reads the field for frames
        // and spacing; the touch handlers also use it for hit boxes.
        this.btnWidth = btnWidth;
        ArrayList<String> tmp = new ArrayList<String>();

        for (int i = 0; i < filterMetric.subMetrics.size(); i++) {
            final UWDataSubMetric sMetric = filterMetric.subMetrics.get(i);
            tmp.add(sMetric.label);
        }
        layoutButtons(tmp, gl);
        opacity = 1.0f;
    }

    public void hide() {
        hidden = true;
    }

    public void show() {
        hidden = false;
    }

    public void resetTouch() {
        downIndex = -1;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Read-and-clear: returns true once for each new selection, then false until another tap
     * changes it.
     */
    public boolean hasChanged() {
        boolean result = false;
        if (changed) {
            changed = false;
            result = true;
        }
        return result;
    }

    /**
     * On a phone the title joins the metric label and the selected sub-metric label, e.g. M and S
     * give M - S; a pad shows the metric label alone. selectedIndex must be a valid sub-metric
     * index.
     */
    public String title() {
        String s;
        if (!DPIUtil.isPad()) {
            final UWDataSubMetric sMetric = filterMetric.subMetrics
                    .get(selectedIndex);
            s = filterMetric.label + " - " + sMetric.label;
        } else {
            s = filterMetric.label;
        }

        return s;
    }

    /**
     * Pushes the sub-metric at selectedIndex to UWData as the active filter.
     */
    public void performAction() {
        UWData.setFilter(filterMetric.subMetrics.get(selectedIndex));
    }

    /**
     * Touches are ignored while hidden. Each unselected button's hit box is btnWidth wide and 50
     * units tall, starting 6 units above the underline; where boxes overlap, the later button wins
     * because the loop keeps the last match.
     */
    @Override
    public void handleTouchBegan(CGPoint touch) {
        if (hidden == false) {
            final CGPoint point = CGPoint.Make(touch.x - currentPoint.x,
                    touch.y - currentPoint.y);
            downIndex = -1;
            for (int i = 0; i < btns.size(); i++) {
                if (i != selectedIndex) {
                    final MultiFilterButton btn = btns.get(i);
                    final CGRect btnRect = CGRect.Make(btn.frame.origin.x,
                            btn.frame.origin.y
                                    - DPIUtil.floatForDPI(6.0f, surfaceDpi),
                            btnWidth,
                            DPIUtil.floatForDPI(50.0f, surfaceDpi));

                    if (CGRect.ContainsPoint(btnRect, point)) {
                        downIndex = i;
                    }
                }
            }
        }
    }

    /**
     * Re-runs the hit test on every move, so dragging off a button clears downIndex and releasing
     * there selects nothing.
     */
    @Override
    public void handleTouchMoved(CGPoint touch) {
        if (hidden == false) {
            final CGPoint point = CGPoint.Make(touch.x - currentPoint.x,
                    touch.y - currentPoint.y);
            downIndex = -1;
            for (int i = 0; i < btns.size(); i++) {
                if (i != selectedIndex) {
                    final MultiFilterButton btn = btns.get(i);
                    final CGRect btnRect = CGRect.Make(btn.frame.origin.x,
                            btn.frame.origin.y
                                    - DPIUtil.floatForDPI(6.0f, surfaceDpi),
                            btnWidth,
                            DPIUtil.floatForDPI(50.0f, surfaceDpi));
                    if (CGRect.ContainsPoint(btnRect, point)) {
                        downIndex = i;
                    }
                }
            }
        }
    }

    /**
     * Commits the pressed button. Any downIndex other than -1 is an unselected button, so it
     * becomes the new selection, plays a click, applies the filter and sets changed; when nothing
     * was pressed, downIndex is already -1.
     */
    @Override
    public void handleTouchEnded() {
        int newIndex = selectedIndex;
        for (int i = 0; i < btns.size(); i++) {
            if (i != selectedIndex) {
                if (downIndex == i) {
                    newIndex = i;
                }
            }
        }
        if (newIndex != selectedIndex) {
            UWSound.playSound(UWSound.CLICK);
            selectedIndex = newIndex;
            performAction();
            changed = true;
            downIndex = -1;
        }
    }

    /**
     * Gives the same result as title(): the metric label alone on a pad, otherwise the metric and
     * sub-metric labels joined by " - ".
     */
    public String filterTitle() {
        String s;
        if (!DPIUtil.isPad()) {
            final UWDataSubMetric sMetric = filterMetric.subMetrics
                    .get(selectedIndex);
            s = filterMetric.label + " - " + sMetric.label;
        } else {
            s = filterMetric.label;
        }
        return s;
    }

    /**
     * Builds one button per title, left to right from x 0, each with a white texture and a grey
     * texture drawn from its label. Buttons sit at y 32 units on a pad and at -50 units (half of
     * 100) on a phone.
     */
    private void layoutButtons(ArrayList<String> titles, GL10 gl) {
        btns = new ArrayList<MultiFilterButton>();
        float nextX = 0.0f;
        float yPos = DPIUtil.floatForDPI(32.0f, surfaceDpi);
        float btnPadding = DPIUtil.floatForDPI(4.0f, surfaceDpi);
        if (!DPIUtil.isPad()) {
            yPos = -(DPIUtil.floatForDPI(100.0f, surfaceDpi) / 2.0f);
        }
        for (int i = 0; i < titles.size(); i++) {
            final MultiFilterButton btn = new MultiFilterButton();
            final Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize((int) DPIUtil.floatForDPI(13.0f, surfaceDpi));
            paint.setTypeface(tf);

            paint.setColor(Color.argb(255, 255, 255, 255));
            final Rect bounds = new Rect();

            // The bitmap is cut to the text bounds, and drawing at -left, -top moves the glyphs
            // into it. An empty label gives zero-size bounds, which Bitmap.createBitmap rejects
            // with an exception.
            paint.getTextBounds(titles.get(i), 0, titles.get(i).length(),
                    bounds);
            Bitmap bmp = Bitmap.createBitmap(bounds.right - bounds.left,
                    bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);
            Canvas titleCanvas = new Canvas(bmp);
            titleCanvas.drawText(titles.get(i), -bounds.left, -bounds.top, paint);
            btn.titleTex = new Texture2D();
            btn.titleTex.loadBitmap(bmp, titles.get(i), gl);
            bmp.recycle();

            paint.setColor(Color.argb(255, 106, 124, 136));
            bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom
                    - bounds.top, Bitmap.Config.ARGB_8888);
            Canvas dimmedCanvas = new Canvas(bmp);
            dimmedCanvas.drawText(titles.get(i), -bounds.left, -bounds.top,
                    paint);
            btn.dimmedTex = new Texture2D();
            btn.dimmedTex.loadBitmap(bmp, titles.get(i), gl);
            bmp.recycle();

            // The frame is 1 unit tall because it only marks the underline; the touch hit boxes
            // add their own height.
            btn.frame = CGRect.Make(nextX, yPos, btnWidth, 1.0f);
            btns.add(btn);
            // Centers the label: a 106-unit button with a 40-unit texture gives round(33) = 33
            // from the button's left edge, and the text sits 10 units from the underline's y.
            float xPos = Math.round((btn.frame.size.width - btn.titleTex.width) / 2.0f);
            btn.textPoint = CGPoint.Make(btn.frame.origin.x + xPos,
                    btn.frame.origin.y
                            + DPIUtil.floatForDPI(10.0f, surfaceDpi));
            nextX += btnWidth + btnPadding;
        }
        // Total width leaves out the trailing padding: four 106-unit buttons with padding 4 give
        // nextX 440 and a width of 436.
        size = CGSize.Make(nextX - btnPadding,
                DPIUtil.floatForDPI(32.0f, surfaceDpi));
    }
}
