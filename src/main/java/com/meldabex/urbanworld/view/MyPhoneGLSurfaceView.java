/*
 * Drives the phone layout of a GL view that shows a globe and a flat map, with overlays for data
 * panels, filters, search, menu, timeline and a side-by-side compare mode, all drawn through one
 * MyRenderer that holds the active scene renderer plus a list of interface renderers. Touch and
 * pinch entry points only store their input in fields; the renderer's rendererUpdate callback then
 * replays each stored input through the same method, where identity with the stored field marks
 * the replay, and finally runs updateDisplay. Widget listeners and local broadcast receivers
 * change shared flags such as locked, showData, inCompare, compareSnap and clickState.
 * updateDisplay and the touch handlers read those flags to swap between globe and map, animate the
 * compare split and slide the frame for open selectors. locked is set when an animation or data
 * load starts and cleared by the callback that ends it, and touch began and moved do nothing while
 * it is set.
 */
package com.meldabex.urbanworld.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.EditText;

import com.meldabex.urbanworld.analytics.Tracker;
import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataCity;
import com.meldabex.urbanworld.model.UWDataCountry;
import com.meldabex.urbanworld.model.UWDataProvider;
import com.meldabex.urbanworld.model.UWDataRegion;
import com.meldabex.urbanworld.model.UWDataSubMetric;
import com.meldabex.urbanworld.renderer.About;
import com.meldabex.urbanworld.renderer.Compare;
import com.meldabex.urbanworld.renderer.DataVis;
import com.meldabex.urbanworld.renderer.FilterHint;
import com.meldabex.urbanworld.renderer.FilterSelector;
import com.meldabex.urbanworld.renderer.GLRenderer;
import com.meldabex.urbanworld.renderer.Globe;
import com.meldabex.urbanworld.renderer.Help;
import com.meldabex.urbanworld.renderer.HomeAlert;
import com.meldabex.urbanworld.renderer.Loader;
import com.meldabex.urbanworld.renderer.Map;
import com.meldabex.urbanworld.renderer.Map.MapDataState;
import com.meldabex.urbanworld.renderer.Menu;
import com.meldabex.urbanworld.renderer.MultiFilterSelector;
import com.meldabex.urbanworld.renderer.MyRenderer;
import com.meldabex.urbanworld.renderer.Search;
import com.meldabex.urbanworld.renderer.Share;
import com.meldabex.urbanworld.renderer.Spinner;
import com.meldabex.urbanworld.renderer.TimelineText;
import com.meldabex.urbanworld.renderer.TimelineYearSelector;
import com.meldabex.urbanworld.renderer.ZoomToggle;
import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.util.DPIUtil;
import com.nornenia.util.GeoLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class MyPhoneGLSurfaceView extends GLSurfaceView {

    private static final String TAG = "UrbanWorld->MyPhoneGLSurfaceView";

    /**
     * Number of updateDisplay passes a selector slide takes. clickCount moves by one per pass
     * between 0 and this value, and touches reach an open selector only when clickCount equals it
     * exactly.
     */
    private static final float CLICK_OPEN_DURATION = 10.0f;

    private static final boolean TEXT_ACTIVE = false;

    /**
     * Read by the update listener's requiresRender and checked first in updateDisplay; onResume
     * sets it and onPause clears it.
     */
    private boolean isActive = true;
    private float surfaceWidth;
    private float surfaceHeight;
    private int surfaceDpi;
    private Context surfaceContext;
    /**
     * Vertical offset, 27 converted for surfaceDpi, added to every data panel and compare handle y
     * position so they sit below the surface's vertical centre.
     */
    private float dataVisYOffset;

    private Globe globe;
    private Map map;
    private Loader loader;
    private Search search;
    private About about;
    private Help help;
    private Share share;
    private Spinner spinner;
    private ZoomToggle zoom;
    private DataVis dataVis;
    private Compare compare;
    private DataVis compareDataVis;
    private Menu menu;
    private TimelineText timelineText;

    private FilterSelector citySelector;
    private MultiFilterSelector multiSelector;
    private FilterSelector secSelector;
    private FilterSelector compareSecSelector;
    /**
     * The filter selector that opened FilterSelect; while that state lasts, touch began, moved and
     * ended go only to it, so it must be set before clickState changes.
     */
    private FilterSelector currentClickSelector;
    /**
     * Set when a text search selects a provider while the globe is active, so the globe's
     * animated-to callback zooms into a region instead of just moving to it; cleared in that
     * callback.
     */
    private boolean textSearch;

    private MyRenderer myRenderer;
    /**
     * One of this pair is set when the menu picks About while Help is showing, or the reverse.
     * updateDisplay counts switchCount to 19 before showing the target panel and clearing both.
     */
    private boolean aboutHelpSwitch;
    private boolean helpAboutSwitch;
    private boolean menuOpen;
    private boolean searchOpen;
    /**
     * Input gate: touch began and moved are ignored while it is true, and touch ended skips its
     * general dispatch. It is set as an animation or filter change starts and cleared by the
     * callback or frame check that ends it.
     */
    private boolean locked;
    /**
     * Exactly the receivers registered by addNotificationListeners, kept so
     * removeNotificationListeners can unregister those and no others.
     */
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    /**
     * Requests handled in updateDisplay, where a GL handle is available: set… asks for a map
     * snapshot to back the data panel, remove… clears that background.
     */
    private boolean removeDataVisBackground;
    private boolean setDataVisBackground;
    /**
     * Scale reported by the previous pinch step; handlePinch turns the change since then into a
     * zoom delta and stores the new value.
     */
    private float lastScale;
    /**
     * Doubles as a mailbox and a phase marker: the first handlePinchEnded sets it, the replay from
     * rendererUpdate sees it set and resets the zoom state, then rendererUpdate clears it.
     */
    private boolean pinchEnded;
    /**
     * Pending pinch waiting for rendererUpdate; null means none. pinchScale travels with it.
     */
    private CGPoint pinchPoint;
    private float pinchScale;
    /**
     * Pending touch-began point for rendererUpdate to replay; null means none. movePoint plays the
     * same role for moves.
     */
    private CGPoint touchPoint;
    private CGPoint movePoint;
    /**
     * Pending touch-ended request; the first handleTouchEnded sets it and rendererUpdate clears it
     * after the replay.
     */
    private boolean endTouch;
    /**
     * Tells whichever renderer finishes animating to selectedArea that the data panel should open;
     * closeData clears it once the panel is emptied.
     */
    private boolean showData;
    /**
     * True while the compare handle is snapping; updateDisplay then positions the panels and map
     * from compare.drag() each pass, and closeData does nothing.
     */
    private boolean compareSnap;
    /**
     * True from a second compare request while already comparing until dataVisCompareAnimatedIn;
     * updateDisplay slides the map using mapTime as the frame count.
     */
    private boolean compareSwitch;
    /**
     * Chain for leaving compare straight to the globe: set by the zoom toggle, turned into
     * globeSwitch by compareClosed, and acted on by dataVisAnimatedOut once the panel has gone.
     */
    private boolean compareGlobeSwitch;
    private float mapTime;

    /**
     * True from compareOpened until compareClosed. compareDataVis is non-null over almost the same
     * span and is what decides whether the zoom toggle may show.
     */
    private boolean inCompare;
    /**
     * Set by pinch steps and cleared at pinch end or touch end. While true, updateDisplay rotates
     * the globe north and does not ease a negative zoom level back.
     */
    private boolean zooming;
    private boolean shouldCheckGlobeHit;
    /**
     * Touch-began point saved for the globe hit test, which runs in updateDisplay because
     * checkHitPoints needs the GL handle.
     */
    private CGPoint globeHitPoint;
    /**
     * Region found by the delayed globe hit test. A touch move clears it, so only a tap without
     * movement selects the region on touch end.
     */
    private UWDataRegion globeRegion;
    /**
     * The provider shown or being animated to. In compare mode the left panel's provider moves to
     * compareSelectedArea and this holds the right one.
     */
    private UWDataProvider selectedArea;
    private UWDataProvider compareSelectedArea;
    private UWDataCountry selectedCountry;
    private TimelineYearSelector timelineYearSelector;
    /**
     * Measured in onMeasure from the window's visible frame; the search code toggles the keyboard
     * based on it.
     */
    private boolean keyboardIsOpen;
    // Set by a tap on the search field, so that tap leaves the field accepting keys.
    private boolean keyboardRequested;
    /**
     * Set by the share widget. While not None, updateDisplay asks for a screen capture each pass,
     * and rendererEnded acts on it and resets it.
     */
    private UWShareRequestType shareRequestType;
    /**
     * Which overlay owns the screen; any state but Normal slides the whole frame and routes
     * touches to a single widget.
     */
    private PhoneClickState clickState;
    /**
     * Slide progress between 0 and CLICK_OPEN_DURATION, stepped once per updateDisplay pass.
     */
    private float clickCount;
    /**
     * Frame offset reached while opening, reused as the start of the ease back when clickState
     * returns to Normal.
     */
    private float clickCurrentY;

    /**
     * True from the loader's animated-out callback until closeIntro or the timeline menu item ends
     * the intro; while true, a menu tap-away does not close the menu.
     */
    private boolean inIntro;
    private int splashRemove;

    /**
     * Passes counted during an About/Help swap; the swap completes at 19.
     */
    private int switchCount;

    private FilterHint filterHint;

    /**
     * Set on touch began over the globe so the next updateDisplay runs the GL hit test; touch
     * moved and the test itself clear it.
     */
    private boolean delayGlobeHitCheck;

    /**
     * Set only by closeIntro; filterChange shows the spinner only after that.
     */
    private boolean menuIntroClosed;

    private HomeAlert hAlert;

    /**
     * True while the timeline text opened from a gravity label is showing; a menu tap-away then
     * restores that text instead of the year selector.
     */
    private boolean inTimelineText;

    /**
     * Set when a tapped globe region is selected, so the globe's animated-to callback zooms into
     * the region and shows its data.
     */
    private boolean globeRegionAnim;

    /**
     * Set by a favourite picked on the globe with the same effect as globeRegionAnim; cleared in
     * the globe's animated-to callback.
     */
    private boolean faveSelected;

    /**
     * Requests a switch to the globe once the data panel finishes animating out; performed and
     * cleared in dataVisAnimatedOut.
     */
    private boolean globeSwitch;

    private UWDataRegion selectedRegion;

    private boolean inTransition;

    /**
     * Creates the renderer and every widget. Listeners wired here reach fields assigned later,
     * which works because they run only after construction.
     */
    public MyPhoneGLSurfaceView(Context context, float width, float height, int dpi) {
        super(context);
        surfaceWidth = width;
        surfaceContext = context;
        surfaceHeight = height;
        surfaceDpi = dpi;

        // Requests 8 bits per colour and alpha channel, a 16-bit depth buffer and no stencil,
        // matching the RGBA_8888 surface format set next.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.getHolder().setFormat(PixelFormat.RGBA_8888);

        // Asks GLSurfaceView to keep the EGL context, and with it the loaded textures, across
        // onPause where the device allows it.
        setPreserveEGLContextOnPause(true);

        dataVisYOffset = DPIUtil.floatForDPI(27, surfaceDpi);

        myRenderer = new MyRenderer(surfaceWidth, surfaceHeight, context, surfaceDpi);
        setRenderer(myRenderer);

        // Callbacks into this view from MyRenderer. rendererUpdate drains the input fields and
        // then runs updateDisplay, so all widget and renderer work happens inside that pass with
        // its GL handle.
        myRenderer.setUpdateListener(new MyRenderer.UpdateListener() {
            @Override
            public boolean requiresRender(GL10 gl) {
                return isActive;
            }

            @Override
            public void rendererUpdate(GL10 gl) {
                // Order matters: pinch, pinch end, touch began, moved and ended are replayed in
                // that order before updateDisplay. Each field is cleared after its replay so the
                // same input is never applied twice.
                if (pinchPoint != null) {
                    handlePinch(pinchScale, pinchPoint);
                    pinchPoint = null;
                }
                if (pinchEnded) {
                    handlePinchEnded();
                    pinchEnded = false;
                }
                if (touchPoint != null) {
                    handleTouchBegan(touchPoint);
                    touchPoint = null;
                }
                if (movePoint != null) {
                    handleTouchMoved(movePoint);
                    movePoint = null;
                }
                if (endTouch) {
                    handleTouchEnded();
                    endTouch = false;
                }
                updateDisplay(gl);
            }

            @Override
            public void currentRendered(GL10 gl) {
            }

            @Override
            public void rendererStarted(GL10 gl) {
                // Receivers are registered here rather than in the constructor;
                // addNotificationListeners drops any earlier set first, so a repeated start does
                // not double them.
                addNotificationListeners();
                zoom.showMap();//just make sure initial visiblility is true.
                UWData.setZoomLevel(0);
                zoom.hide();
                citySelector.hide();
                secSelector.hide();
                multiSelector.hide();
                // Centres the year selector horizontally; for a 1080-wide surface and a 600-wide
                // selector, xPos = (1080 - 600) / 2 = 240.
                float xPos = (surfaceWidth - timelineYearSelector.selectorWidth())/ 2.0f;

                timelineYearSelector.moveToPoint(CGPoint.Make(xPos, surfaceHeight - 66), 0);
                map.enableLabels(true);
                // Menu, search and multi selector start off screen by 200 and the compare handle
                // starts 100 past the right edge; later calls slide them in.
                menu.moveToPoint(CGPoint.Make(-200, 0), 0);
                search.moveToPoint(CGPoint.Make(0, -200), 0);
                multiSelector.moveToPoint(CGPoint.Make(0, -200), 0);
                dataVis.moveToPoint(CGPoint.Make(surfaceWidth / 2.0f, surfaceHeight / 2.0f
                        + dataVisYOffset), 0);
                compare.moveToPoint(CGPoint.Make(surfaceWidth + 100, surfaceHeight / 2.0f
                        + dataVisYOffset), 0);

                // Map GL setup is the last step, after every widget has been placed.
                map.doInit(gl);
            }

            @Override
            public void rendererEnded(GL10 gl) {
                // Only Mail, which shareSelected also requests, produces a screenshot; Facebook
                // and Twitter requests are reset without output.
                if (shareRequestType == UWShareRequestType.Mail) {
                    shareScreen(gl);
                } else if (shareRequestType == UWShareRequestType.Facebook) {
                } else if (shareRequestType == UWShareRequestType.Twitter) {
                }
                shareRequestType = UWShareRequestType.None;
            }

        });
        // Each add method creates a widget and registers it with myRenderer, so myRenderer must
        // exist first and the call order fixes the order of the interface renderer list.
        addMap();
        addGlobe();
        addLoader();
        addDataVis();
        addCompare();
        addZoomToggle();
        addSelectors();
        addFilters();
        addShare();
        addSpinner();
        addSearch();
        addTimeline();
        addAbout();
        addHelp();
        addMenu();

        // Input stays blocked until the globe reports ready or the loader finishes animating out.
        locked = true;
        lastScale = 1.0f;

        isActive = true;
        shareRequestType = UWShareRequestType.None;
        clickState = PhoneClickState.Normal;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Treats the keyboard as open when the measured height exceeds the visible display frame
        // by more than 100 pixels; e.g. 1920 measured against an 1100 frame differs by 820, so it
        // counts as open. surfaceContext must be an Activity for this cast.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Rect rect = new Rect();
        Activity activity = (Activity)surfaceContext;
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int displayHeight = rect.bottom - rect.top;
        if (height - displayHeight > 100) {
            keyboardIsOpen = true;
        } else {
            keyboardIsOpen = false;
        }
    }

    /**
     * Key events from outside reach the search field only while it accepts key input; after each
     * edit the autocomplete suggestion is refreshed from the new text.
     */
    public void keyboardDelete(){
        if(search.acceptingKeyInput()) {
            search.keyboardDelete();
            if (search.getText() != null) {
                updateAutoCompleteSuggestion(search.getText());
            }
        }
    }

    /**
     * Return runs the full search submit, which closes the search overlay, and then toggles the
     * keyboard closed.
     */
    public void keyboardEnter(){
        if(search.acceptingKeyInput()) {
            if (search.getText() != null) {
                textFieldPressedReturn();
                search.toggleKeyboard();
            }
        }
    }

    public void keyboardCharPress(char thisKey) {
        if(search.acceptingKeyInput()) {
            search.keyboardCharPress(thisKey);
            if (search.getText() != null) {
                updateAutoCompleteSuggestion(search.getText());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActive(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setActive(false);
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Records the starting scale so the first pinch step measures its change from it; ignored
     * while a selector overlay is open.
     */
    public void handlePinchStarted(float scale) {
        if (clickState == PhoneClickState.Normal) {
            lastScale = scale;
        }
    }

    public void handlePinchEnded() {
        if (clickState == PhoneClickState.Normal) {
            // First call only raises the flag for rendererUpdate; the replay, which finds the flag
            // already set, resets lastScale to 1, ends the renderer's pinch and clears zooming.
            if (!pinchEnded) {
                pinchEnded = true;
            } else {
                lastScale = 1.0f;
                myRenderer.renderer().handlePinchEnded();
                zooming = false;
            }

        }
    }

    public void handlePinch(float scale, CGPoint location) {
        if (clickState == PhoneClickState.Normal) {
            // Identity test: a point other than the stored one is only stored, and rendererUpdate
            // passes the stored pinchPoint back, so the second call runs the zoom. A newer pinch
            // before the replay replaces the stored scale and point.
            if (location != pinchPoint) {
                pinchScale = scale;
                pinchPoint = location;
            } else {
                // Zoom is refused while locked, in the intro, under the home alert, while the
                // compare handle holds the touch, or on the map outside Explore state.
                if (!locked && !inIntro && !hAlert.isActive() &&
                        (myRenderer.renderer() != map || map.mapDataState() == MapDataState.Explore) &&
                        !compare.consumedTouch()) {
                    closeData();
                    zooming = true;
                    // The zoom delta is a fifth of the scale change: with lastScale 1.0 and scale
                    // 1.5, localScale = -0.1, newScale = 1.1, so the zoom level rises by 0.1.
                    float localScale = (lastScale - scale) / 5.0f;
                    float newScale = 1 - localScale;
                    lastScale = scale;
                    myRenderer.renderer().handlePinch(location);
                    float zoomLevel = UWData.zoomLevel() + (newScale - 1.0f);
                    // The level is capped at 1. Below 0 the globe may overshoot down to -0.015,
                    // which updateDisplay eases back once zooming stops, while the map is held at
                    // 0.
                    if (zoomLevel > 1) {
                        zoomLevel = 1;
                    } else if (zoomLevel < 0) {
                        if (myRenderer.renderer() == globe) {
                            if (zoomLevel < -0.015f) {
                                zoomLevel = -0.015f;
                            }
                        } else {
                            zoomLevel = 0;
                        }
                    }
                    UWData.setZoomLevel(zoomLevel);
                }
            }
        }
    }

    /**
     * All receivers use the local broadcast bus. Each call to this method registers them again,
     * once the earlier ones are unregistered; they go when the view leaves its window.
     */
    private void addNotificationListeners() {
        removeNotificationListeners();
        //default metrics changed
        LocalBroadcastManager.getInstance(surfaceContext).registerReceiver(
                keep(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        metricDefaultChanged();
                    }
                }), new IntentFilter(UWData.UWDATA_DEFAULT_NOTIFICATION));

        //city limit changed
        LocalBroadcastManager.getInstance(surfaceContext).registerReceiver(
                keep(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        cityLimitChanged();
                    }
                }), new IntentFilter(UWData.UWDATA_CITY_LIMIT_NOTIFICATION));
        //filter change complete
        LocalBroadcastManager.getInstance(surfaceContext).registerReceiver(
                keep(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        filterChangeComplete();
                    }
                }), new IntentFilter(UWData.UWDATA_FILTER_CHANGE_COMPLETE_NOTIF));

        //filter change
        LocalBroadcastManager.getInstance(surfaceContext).registerReceiver(
                keep(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        filterChange();
                    }
                }), new IntentFilter(UWData.UWDATA_FILTER_CHANGE_NOTIF));

        //update pie chart
        LocalBroadcastManager.getInstance(surfaceContext).registerReceiver(
                keep(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        updatePie();
                    }
                }), new IntentFilter(UWData.UWDATA_UPDATE_PIE_NOTIF));
    }

    /**
     * Records the receiver for later removal and returns it, so registration and bookkeeping
     * happen in one expression.
     */
    private BroadcastReceiver keep(BroadcastReceiver receiver) {
        receivers.add(receiver);
        return receiver;
    }

    private void removeNotificationListeners() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(surfaceContext).unregisterReceiver(receiver);
        }
        // Cleared after unregistering so the next addNotificationListeners starts from an empty
        // list.
        receivers.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass detaches so no broadcast reaches a view that has left
        // its window.
        removeNotificationListeners();
        super.onDetachedFromWindow();
    }

    private void addGlobe() {
        globe = new Globe(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        // The globe is the first scene renderer. Later switches go through myRenderer.setRenderer,
        // and the map is handed the globe's vignette, vignette border and grid textures at each
        // globe-to-map switch.
        myRenderer.setRenderer(globe);
        Log.d(TAG, "setRenderer globe 3");

        globe.setRendererListener(new GLRenderer.RendererListener() {
            @Override
            public void dataProvidedAnimatedTo() {
                // showData is read before this callback changes it, so a panel requested earlier
                // opens before the switch to the map.
                if (showData) {
                    dataProvidedAnimatedToShowData();
                }
                myRenderer.setRenderer(map);
                Log.d(TAG, "setRenderer map 1");
                map.vignetteTexture = globe.vignetteTexture;
                map.vignetteBorderTexture = globe.vignetteBorderTexture;
                map.gridTexture = globe.gridTexture;
                zoom.showGlobe();
                filterHint.hide();
                map.showDataProvider(selectedArea, false);
                map.setTargetPixelReset();
                // Cities, countries, a tapped globe region or a favourite get a zoom and an open
                // data panel; a region picked by text search gets the same; any other provider is
                // only moved to without data.
                if (selectedArea instanceof UWDataCity || selectedArea instanceof UWDataCountry ||
                        globeRegionAnim || faveSelected) {
                    showData = true;
                    globeRegionAnim = false;
                    faveSelected = false;
                    map.zoomToDataProvider(selectedArea);
                } else if (selectedArea instanceof UWDataRegion && textSearch) {
                    showData = true;
                    globeRegionAnim = false;
                    map.zoomToDataProvider(selectedArea);
                } else {
                    map.moveToDataProvider(selectedArea);
                }
                // Reset on every arrival so a text search affects one globe animation only.
                textSearch = false;
            }

            @Override
            public void dataProviderPressed(UWDataProvider dp) {
                actionDataProviderPressed(dp);
            }

            @Override
            public void rendererReady() {
                locked = false;
            }
        });
    }

    private void addMap() {
        map = new Map(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        map.setRendererListener(new GLRenderer.RendererListener() {
            @Override
            public void dataProvidedAnimatedTo() {
                // Both branches unlock, since dataProvidedAnimatedToShowData clears locked itself
                // once the panel is given its provider.
                if (showData) {
                    dataProvidedAnimatedToShowData();
                }
                if (!showData) {
                    locked = false;
                }
            }

            @Override
            public void dataProviderPressed(UWDataProvider dp) {
                actionDataProviderPressed(dp);
            }

            @Override
            public void rendererReady() {
                locked = false;
            }
        });

        map.setMapPhoneListener(new Map.MapPhoneListener() {
            @Override
            public void gravityTextSelected(int index) {
                timelineYearSelector.hide();
                share.hide();
                timelineText.show();
                timelineText.setIndex(index);
                inTimelineText = true;
            }
        });
    }

    private void addMenu() {
        menu = new Menu(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        menu.setMenuListener(new Menu.MenuListener() {
            @Override
            public void menuOpened() {
                map.hideRegionLabels(true);
                if (about.isActive()) {
                    about.menuOpen(true);
                    menuOpen = true;
                } else if (help.isActive()) {
                    help.menuOpen(true);
                    menuOpen = true;
                } else {
                    closeData();
                    // In compare mode the handle snaps closed from its current drag offset minus
                    // half the width. compareClosed then sees menuOpen and leaves the panel empty.
                    if (inCompare) {
                        locked = true;
                        compareSnap = true;
                        compare.handleTouchEnded();
                        secSelector.hide();
                        compareSecSelector.hide();
                        float drag = compare.closeDrag();
                        dataVis.shouldReduceTextSize(false);
                        dataVis.setDataProvider(null, null);
                        compare.setDrag(-(surfaceWidth / 2.0f) + drag);
                        compare.snapToClose();
                    }
                    multiSelector.hide();
                    map.enableLabels(false);
                    menuOpen = true;
                    secSelector.hide();
                    zoom.hide();
                    if (inCompare) {
                        compareSecSelector.hide();
                    } else {
                        citySelector.hide();
                    }
                    if (myRenderer.renderer() == map) {
                        if (map.mapDataState() != MapDataState.Explore) {
                            timelineYearSelector.hide();
                            timelineText.hide();
                        }
                        // Taps on the map centre are disabled while the menu is open in Center
                        // state; closing the menu through a tap-away clears this again when not in
                        // timeline text.
                        if (map.mapDataState() == MapDataState.Center && !map.touchCenterDisabled) {
                            map.touchCenterDisabled = true;
                        }
                    }
                }
            }

            @Override
            public void menuAboutSelected() {
                menuOpen = false;
                share.hide();
                zoom.hide();
                menu.closeMenu();
                map.hideRegionLabels(true);
                map.setMapTimelineIndex(-1);

                if (help.isActive()) {
                    switchCount = 0;
                    help.hide(false);
                    helpAboutSwitch = true;
                    locked = true;
                } else {
                    about.show(true);
                }
            }

            @Override
            public void menuDataSelected() {

                if (inIntro) {
                    closeIntro();
                }
                showHomeAlert();
                about.hide(true);
                help.hide(true);
                timelineText.hide();
                menuOpen = false;
                multiSelector.show();
                share.show();
                zoom.show();
                filterHint.show();
                menu.closeMenu();
                map.hideRegionLabels(false);
                map.setMapDataState(MapDataState.Explore);
                citySelector.show();
                secSelector.show();
                search.moveToPoint(CGPoint.Zero(), 20);
                map.enableLabels(true);

                timelineYearSelector.hide();

                // From the map, the view goes back to the globe at zoom 0.24. That is just under
                // the 0.25 level at which updateDisplay would switch the globe back to the map,
                // and the view stays locked until the globe reports ready.
                if (myRenderer.renderer() == map) {
                    UWData.setZoomLevel(0.24f);
                    myRenderer.setRenderer(globe);
                    Log.d(TAG, "setRenderer globe 4");
                    globe.resume();
                    globe.showLocation(GeoLocation.Make(0, 0));
                    globe.animateToZoomedOut();
                    locked = true;
                    zoom.showMap();
                    showData = false;
                }

            }

            @Override
            public void menuGravitySelected() {

                // Already on the map in History or Center state, this only resets the timeline to
                // index -1 and returns. Only the Center branch re-enables centre taps.
                if (myRenderer.renderer() == map) {
                    if (map.mapDataState() == MapDataState.History) {
                        map.setMapDataState(MapDataState.Center);
                        map.setMapTimelineIndex(-1);
                        timelineYearSelector.reset();
                        timelineYearSelector.show();
                        timelineText.show();
                        timelineText.setIndex(-1);
                        timelineYearSelector.shouldShowToggle(false);
                        menuOpen = false;
                        menu.closeMenu();
                        map.hideRegionLabels(false);
                        share.show();
                        about.hide(true);
                        help.hide(true);
                        return;
                    } else if (map.mapDataState() == MapDataState.Center) {
                        map.setMapTimelineIndex(-1);
                        timelineYearSelector.reset();
                        timelineYearSelector.show();
                        timelineText.show();
                        timelineText.setIndex(-1);
                        timelineYearSelector.shouldShowToggle(false);
                        menuOpen = false;
                        menu.closeMenu();
                        map.hideRegionLabels(false);
                        share.show();
                        about.hide(true);
                        help.hide(true);
                        map.setTouchCenterDisabled(false);
                        return;
                    }
                }
                if (inIntro) {
                    closeIntro();
                }
                about.hide(true);
                help.hide(true);
                menuOpen = false;
                menu.closeMenu();
                map.hideRegionLabels(false);
                citySelector.hide();
                share.show();
                zoom.hide();
                secSelector.hide();
                compareSecSelector.hide();

                search.moveToPoint(CGPoint.Make(0, -200), 20);
                if (myRenderer.renderer() == globe) {
                    selectedArea = null;
                    // Switching from the globe drops the selected area and shares the globe's
                    // textures with the map before it becomes the scene.
                    map.vignetteTexture = globe.vignetteTexture;
                    map.vignetteBorderTexture = globe.vignetteBorderTexture;
                    map.gridTexture = globe.gridTexture;

                    myRenderer.setRenderer(map);
                    Log.d(TAG, "setRenderer map 2");
                    zoom.showGlobe();
                    filterHint.hide();
                }

                // Full entry into Center state: map centred on (0, 0), animated to the gravity
                // view, no data panel, timeline reset with its toggle hidden.
                map.showGeoLocation(GeoLocation.Make(0, 0));
                map.moveToGravity(true);
                showData = false;
                map.setMapDataState(MapDataState.Center);
                map.setMapTimelineIndex(-1);
                timelineYearSelector.reset();
                timelineYearSelector.show();
                timelineText.reset();
                timelineText.show();
                timelineText.setIndex(-1);
                timelineYearSelector.shouldShowToggle(false);
            }

            @Override
            public void menuTimelineSelected() {
                // Ends the intro without closeIntro, so the Explore controls stay hidden; the
                // loader is detached from its listener and the renderer list before being dropped.
                if (inIntro && loader != null) {
                    loader.setLoaderListener(null);
                    myRenderer.removeInterfaceRenderer(loader);
                    loader = null;
                    inIntro = false;
                    globe.setReady();
                }

                boolean shouldAnimate = true;
                // Coming from About or Help the map jumps to the timeline without animating, since
                // those panels covered it.
                if (about.isActive() || help.isActive()) {
                    shouldAnimate = false;
                    Log.d(TAG, "about or help is active");
                }
                map.hideRegionLabels(false);
                about.hide(true);
                help.hide(true);
                menuOpen = false;
                menu.closeMenu();
                map.hideRegionLabels(false);
                citySelector.hide();
                share.show();
                zoom.hide();
                secSelector.hide();
                compareSecSelector.hide();

                search.moveToPoint(CGPoint.Make(0, -200), 20);
                // From the globe, the switch to the map and its texture handoff happen first, and
                // the move to the timeline is not animated.
                if (myRenderer.renderer() == globe) {
                    selectedArea = null;
                    myRenderer.setRenderer(map);
                    Log.d(TAG, "setRenderer map 3");
                    map.vignetteTexture = globe.vignetteTexture;
                    map.vignetteBorderTexture = globe.vignetteBorderTexture;
                    map.gridTexture = globe.gridTexture;

                    zoom.showGlobe();
                    filterHint.hide();
                    map.moveToTimeline(false);
                } else {
                    map.moveToTimeline(shouldAnimate);
                }
                showData = false;
                map.setMapDataState(MapDataState.History);
                map.setMapTimelineIndex(-1);
                timelineYearSelector.reset();
                timelineYearSelector.show();
                timelineText.reset();
                timelineText.show();
                // The timeline text index is -2 on this path, where the gravity path passes -1;
                // the year selector toggle is shown only here.
                timelineText.setIndex(-2);
                timelineYearSelector.shouldShowToggle(true);
            }

            @Override
            public void menuHelpSelected() {
                menuOpen = false;
                menu.closeMenu();
                share.hide();
                zoom.hide();
                map.hideRegionLabels(true);
                map.setMapTimelineIndex(-1);

                if (about.isActive()) {
                    switchCount = 0;
                    about.hide(false);
                    aboutHelpSwitch = true;
                    locked = true;
                } else {
                    help.show(true);
                }
            }
        });
        myRenderer.addInterfaceRenderer(menu);
    }

    private void showHomeAlert() {
        // The alert is shown when the key is missing, since the lookup's default then passes the
        // equality check; any other stored value suppresses it.
        SharedPreferences settings = surfaceContext.getSharedPreferences("MyPreferences", Context.MODE_MULTI_PROCESS);
        String alertDismissed = settings.getString(HomeAlert.HOME_ALERT_CONSUMPTION, "");
        if (alertDismissed.equals("")) {
            hAlert.show();
        }
    }

    private void addHelp() {
        help = new Help(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(help);
    }

    private void addSearch() {
        search = new Search(surfaceWidth, surfaceHeight, surfaceDpi,surfaceContext);
        myRenderer.addInterfaceRenderer(search);
        search.setSearchListener(new Search.SearchListener() {
            @Override
            public void searchOpened() {
                closeData();
                map.setOffsetForSearch(true);
                if (compareDataVis != null) {
                    compareDataVis.shouldPhoneSearchCut(true);
                    compare.shouldPhoneSearchCut(true);
                    compareSecSelector.shouldPhoneSearchCut(true);
                    secSelector.shouldPhoneSearchCut(true);
                    map.shouldPhoneSearchCut(true);
                }
                menu.moveToPoint(CGPoint.Make(-200, 0), 10);

                multiSelector.hide();
                share.hide();
                zoom.hide();
                secSelector.hide();
                citySelector.hide();
                compareSecSelector.hide();
                searchOpen = true;
                map.enableLabels(false);
                search.resetText();
            }

            @Override
            public void dataProviderSearchSelected(final UWDataProvider dataProvider) {
                if (myRenderer.renderer() == globe) {
                    selectedArea = dataProvider;
                    // On the globe a region is flown to with search still open. A city closes the
                    // search overlay and unlocks but does not move the globe in this branch, and
                    // other provider types only update selectedArea.
                    if (selectedArea instanceof UWDataRegion) {
                        myRenderer.renderer().moveToDataProvider(selectedArea);
                    } else if (selectedArea instanceof UWDataCity) {
                        if (compareDataVis != null) {
                            compareDataVis.shouldPhoneSearchCut(false);
                            compare.shouldPhoneSearchCut(false);
                            compareSecSelector.shouldPhoneSearchCut(false);
                            secSelector.shouldPhoneSearchCut(false);
                            map.shouldPhoneSearchCut(false);
                        } else {
                            zoom.show();
                        }
                        searchOpen = false;
                        multiSelector.show();
                        share.show();
                        secSelector.show();
                        if (!inCompare) {
                            citySelector.show();
                        }
                        search.closeSearch();
                        menu.moveToPoint(CGPoint.Zero(), 10);
                        map.setOffsetForSearch(false);
                        search.hideText();
                        locked = false;
                    }
                } else {
                    selectedArea = dataProvider;
                    if (selectedArea instanceof UWDataCity) {
                        if (compareDataVis != null) {
                            compareDataVis.shouldPhoneSearchCut(false);
                            compare.shouldPhoneSearchCut(false);
                            compareSecSelector.shouldPhoneSearchCut(false);
                            secSelector.shouldPhoneSearchCut(false);
                            map.shouldPhoneSearchCut(false);
                        } else {
                            zoom.show();
                        }
                        searchOpen = false;
                        multiSelector.show();
                        share.show();
                        secSelector.show();
                        if (!inCompare) {
                            citySelector.show();
                        }
                        map.enableLabels(true);
                        search.closeSearch();
                        menu.moveToPoint(CGPoint.Zero(), 10);
                        map.setOffsetForSearch(false);
                        search.hideText();
                        myRenderer.renderer().showDataProvider(selectedArea, true);
                        locked = true;
                        if (myRenderer.renderer() == map) {
                            showData = true;
                            if (inCompare) {
                                compareSnap = true;
                                secSelector.hide();
                                compare.snapToMiddle();
                            }
                        }
                    } else {
                        // Non-city providers on the map are only moved to, with search left open.
                        myRenderer.renderer().moveToDataProvider(selectedArea);
                    }
                }
            }

            @Override
            public void dataProviderFavouriteSelected(final UWDataProvider dataProvider) {
                if (myRenderer.renderer() == globe) {
                    if (compareDataVis != null) {
                        compareDataVis.shouldPhoneSearchCut(false);
                        compare.shouldPhoneSearchCut(false);
                        compareSecSelector.shouldPhoneSearchCut(false);
                        secSelector.shouldPhoneSearchCut(false);
                        map.shouldPhoneSearchCut(false);
                    } else {
                        zoom.show();
                    }
                    faveSelected = true;
                    selectedArea = dataProvider;
                    myRenderer.renderer().moveToDataProvider(selectedArea);
                    searchOpen = false;
                    multiSelector.show();
                    share.show();
                    secSelector.show();
                    if (!inCompare) {
                        citySelector.show();
                    }
                    search.closeSearch();
                    menu.moveToPoint(CGPoint.Zero(), 10);
                    map.setOffsetForSearch(false);
                    search.hideText();
                    locked = true;
                } else {
                    if (compareDataVis != null) {
                        compareDataVis.shouldPhoneSearchCut(false);
                        compare.shouldPhoneSearchCut(false);
                        compareSecSelector.shouldPhoneSearchCut(false);
                        secSelector.shouldPhoneSearchCut(false);
                        map.shouldPhoneSearchCut(false);
                    } else {
                        zoom.show();
                    }
                    selectedArea = dataProvider;
                    searchOpen = false;
                    multiSelector.show();
                    share.show();
                    secSelector.show();
                    if (!inCompare) {
                        citySelector.show();
                    }
                    map.enableLabels(true);
                    search.closeSearch();
                    menu.moveToPoint(CGPoint.Zero(), 10);
                    map.setOffsetForSearch(false);
                    search.hideText();
                    myRenderer.renderer().showDataProvider(selectedArea, true);
                    locked = true;
                    if (myRenderer.renderer() == map) {
                        showData = true;
                        if (inCompare) {
                            compareSnap = true;
                            secSelector.hide();
                            compare.snapToMiddle();
                        }
                    }
                }
            }

            @Override
            public void requiresKeyboard() {
                keyboardRequested = true;
                if(!keyboardIsOpen) {
                    search.toggleKeyboard();
                }
            }

            @Override
            public void worldSearchSelected() {
                if (myRenderer.renderer() == map) {
                    map.moveToWorld();
                } else if (myRenderer.renderer() == globe) {
                    globe.cancelAnimation();
                }
            }

            @Override
            public void searchOpenComplete() {
                if (search.isOpen()) {
                    search.showText();
                }
            }
        });
    }

    private void addLoader() {
        loader = new Loader(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(loader);
        loader.setLoaderListener(new Loader.LoaderListener() {
            @Override
            public void loaderAnimatedOut() {
                locked = false;
                menu.moveToPoint(CGPoint.Zero(), 20);
                menu.open();
                citySelector.setFilterPosition(FilterSelector.FilterPosition.Left);
                citySelector.moveToPoint(CGPoint.Make(0, surfaceHeight - DPIUtil.floatForDPI(20, surfaceDpi)), 0);
                secSelector.setFilterPosition(FilterSelector.FilterPosition.Right);
                secSelector.moveToPoint(CGPoint.Make(0, surfaceHeight - DPIUtil.floatForDPI(20, surfaceDpi)), 0);
                multiSelector.moveToPoint(CGPoint.Make(0, 4), 0);
                inIntro = true;
            }
        });
    }

    private void addFilters() {
        multiSelector = new MultiFilterSelector(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(multiSelector);
        multiSelector.setMultiFilterSelectorPhone(new MultiFilterSelector.MultiFilterSelectorPhoneListener() {
            @Override
            public void multiFilterSelected() {
                clickCount = 0;
                clickState = PhoneClickState.MultiSelect;
                multiSelector.hide();
                share.hide();
                zoom.hide();
                menu.moveToPoint(CGPoint.Make(-100, 0), 10);
                search.moveToPoint(CGPoint.Make(100, 0), 10);
            }

            @Override
            public void multiFilterUnselected() {
                // clickCount is left at its open value so updateDisplay eases the frame back, and
                // touches are ignored until it reaches 0.
                clickState = PhoneClickState.Normal;
                multiSelector.show();
                share.show();
                if (compareDataVis == null) {
                    zoom.show();
                }
                menu.moveToPoint(CGPoint.Zero(), 10);
                search.moveToPoint(CGPoint.Zero(), 10);
            }
        });
        filterHint = new FilterHint(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(filterHint);

        hAlert = new HomeAlert(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(hAlert);
    }

    private void addShare() {
        share = new Share(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(share);
        share.setShareListener(new Share.ShareListener() {
            @Override
            public void shareByTwitterSelected() {
                shareRequestType = UWShareRequestType.Twitter;
            }

            @Override
            public void shareByFBSelected() {
                shareRequestType = UWShareRequestType.Facebook;
            }

            @Override
            public void shareByMailSelected() {
                shareRequestType = UWShareRequestType.Mail;
            }

            @Override
            public void shareSelected() {
                shareRequestType = UWShareRequestType.Mail;
            }
        });
    }

    private void addZoomToggle() {
        zoom = new ZoomToggle(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(zoom);
        zoom.setZoomToggleListener(new ZoomToggle.ZoomToggleListener() {
            @Override
            public void zoomToggleMapSelected() {
                selectedArea = null;
                myRenderer.setRenderer(map);
                Log.d(TAG, "setRenderer map 4");
                map.vignetteTexture = globe.vignetteTexture;
                map.vignetteBorderTexture = globe.vignetteBorderTexture;
                map.gridTexture = globe.gridTexture;
                zoom.showGlobe();
                filterHint.hide();
                map.showGeoLocation(GeoLocation.Make(0, 0));
                showData = false;
            }

            @Override
            public void zoomToggleGlobeSelected() {
                // In compare mode the handle is snapped closed and compareGlobeSwitch is set.
                // compareClosed turns that into globeSwitch, and dataVisAnimatedOut then moves to
                // the globe.
                if (inCompare) {
                    zoom.hide();
                    secSelector.hide();
                    compareSecSelector.hide();
                    locked = false;
                    compareSnap = false;
                    compare.handleTouchEnded();

                    float drag = compare.closeDrag();
                    dataVis.shouldReduceTextSize(false);
                    dataVis.setDataProvider(null, null);
                    compare.setDrag(-(surfaceWidth / 2.0f) + drag);
                    compare.snapToClose();
                    compareGlobeSwitch = true;
                } else {
                    // With a panel showing, the globe switch waits for the panel to animate out
                    // through globeSwitch. Without one the switch happens now at zoom 0.24,
                    // starting from the map's position.
                    if (showData) {
                        selectedArea = null;
                        closeData();
                        globeSwitch = true;
                    } else {
                        UWData.setZoomLevel(0.24f);
                        myRenderer.setRenderer(globe);
                        Log.d(TAG, "setRenderer globe 5");
                        globe.resume();
                        globe.showLocation(map.mapPosition());
                        globe.animateToZoomedOut();
                        locked = true;
                        zoom.showMap();
                        showData = false;
                    }
                }
            }
        });
    }

    private void addAbout() {
        about = new About(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(about);
        about.setAboutListener(new About.AboutListener() {
            @Override
            public void linkSelected(String link) {
                // A link containing "@" is treated as an e-mail address and opens a mail chooser.
                // Anything else is parsed as a URI and opened with ACTION_VIEW, and each branch
                // logs a tracker event first.
                if (link.contains("@")) {
                    Tracker.send("email/" + link);
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {link});
                    surfaceContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } else {
                    Tracker.send("web/" + link);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    surfaceContext.startActivity(browserIntent);
                }
            }
        });
    }

    private void addDataVis() {
        dataVis = new DataVis(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        dataVis.showCompareBtn(true);
        myRenderer.addInterfaceRenderer(dataVis);
        // Every DataVis gets its own listener from newDataVisListener. The listeners act on the
        // current fields rather than on the panel that owns them.
        dataVis.setDataVisListener(newDataVisListener());
    }

    private void addCompare() {
        compare = new Compare(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(compare);
        compare.setCompareListener(new Compare.CompareListener() {
            @Override
            public void compareClosed() {
                // Leaving compare promotes the left panel back to the main panel. The right panel
                // is removed from the renderer and the left one gets back sound, its lock-free
                // state and full numbers, and its area becomes selectedArea again.
                if (inCompare) {
                    selectedArea = compareSelectedArea;
                    myRenderer.removeInterfaceRenderer(dataVis);
                    dataVis = null;
                    compareSelectedArea = null;
                    dataVis = compareDataVis;
                    dataVis.setPlaySound(true);
                    dataVis.shouldShortenMillion(false);
                    dataVis.showLock(false);
                    dataVis.forceParentCompareMetric(false);
                    compareDataVis = null;
                    dataVis.showParent();
                    dataVis.updateMetrics();
                    dataVis.showCompareBtn(true);
                }
                // The map gets the whole surface back and the panel is centred again, with the
                // compare handle at the right edge.
                map.setScreenArea(CGRect.Make(0, 0, surfaceWidth, surfaceHeight));
                inCompare = false;
                compareSnap = false;
                locked = false;
                removeDataVisBackground = true;
                dataVis.showParent();
                compare.moveToPoint(CGPoint.Make(surfaceWidth, surfaceHeight / 2.0f
                        + dataVisYOffset), 0);
                dataVis.moveToPoint(CGPoint.Make(surfaceWidth / 2.0f, surfaceHeight / 2.0f
                        + dataVisYOffset), 0);
                dataVis.updateDragOffset(0);
                map.moveToPoint(CGPoint.Zero(), 0);
                map.showDataProvider(selectedArea, false);
                try {
                    map.setZoomLevelForMapScale(selectedArea.mapZoom());
                } catch (NullPointerException exception) {
                    // invalid data provider. just ignore
                }
                share.show();
                zoom.show();
                map.enableLabels(false);
                showData = true;
                secSelector.setFilterPosition(FilterSelector.FilterPosition.Middle);
                secSelector.show();

                // Requested from the zoom toggle: the panel is emptied and globeSwitch is left for
                // dataVisAnimatedOut to carry out.
                if (compareGlobeSwitch) {
                    showData = false;
                    compareGlobeSwitch = false;
                    globeSwitch = true;
                    dataVis.setDataProvider(null, null);
                    dataVis.removeParent();
                    compare.moveToPoint(CGPoint.Make(surfaceWidth + 100, surfaceHeight / 2.0f
                            + dataVisYOffset), 20);
                    secSelector.hide();
                }
                // When the menu opened the close, the panel is emptied too and the metric selector
                // stays hidden.
                if (menuOpen) {
                    showData = false;
                    dataVis.setDataProvider(null, null);
                    dataVis.removeParent();
                    compare.moveToPoint(CGPoint.Make(surfaceWidth + 100, surfaceHeight / 2.0f
                            + dataVisYOffset), 20);
                    secSelector.hide();
                }
            }

            @Override
            public void compareOpened() {
                compareSnap = false;
                locked = false;
                UWData.setCompareSecSubMetric(UWData.dataSecSubMetric());
                // Splits at a third of the width. For 1080: thirdX = 360, the handle sits at 360,
                // the map shifts right by 180 and its screen area runs from x 360 with width 720.
                float thirdX = Math.round(surfaceWidth / 3.0f);
                compare.moveToPoint(CGPoint.Make(thirdX, surfaceHeight / 2.0f
                        + dataVisYOffset), 0);
                map.moveToPoint(CGPoint.Make(Math.round(thirdX / 2.0f), 0), 0);
                map.setScreenArea(CGRect.Make(thirdX, 0, surfaceWidth - thirdX, surfaceHeight));
                secSelector.setFilterPosition(FilterSelector.FilterPosition.LeftEdge);
                secSelector.show();
                // On first entry the current panel becomes the left compare panel, parked at -180
                // for a 1080 width. A new panel for the second area is built at round(1080 * 3 /
                // 4) = 810 and inserted at index 0 of the interface list, and selectedArea is
                // cleared for the next pick.
                if (!inCompare) {
                    map.enableLabels(true);
                    compareDataVis = dataVis;
                    compareDataVis.setPlaySound(false);
                    compareDataVis.showLock(true);
                    compareDataVis.shouldShortenMillion(true);
                    compareDataVis.removeParent();
                    compareDataVis.forceParentCompareMetric(true);
                    compareSelectedArea = selectedArea;
                    compareDataVis.moveToPoint(CGPoint.Make(-Math.round(thirdX / 2.0f),
                            surfaceHeight / 2.0f + dataVisYOffset), 0);

                    dataVis = new DataVis(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
                    dataVis.showCompareBtn(true);
                    dataVis.shouldShortenMillion(true);
                    dataVis.shouldReduceTextSize(true);
                    dataVis.setCompareProvider(compareDataVis.activeDataProvider());
                    dataVis.forceCompareMetric(true);
                    dataVis.removeParent();
                    dataVis.setDataVisListener(newDataVisListener());

                    myRenderer.insertInterfaceRenderer(dataVis, 0);
                    dataVis.moveToPoint(CGPoint.Make(
                            Math.round(surfaceWidth * 3.0f / 4.0f),
                            surfaceHeight / 2.0f + dataVisYOffset), 0);
                    selectedArea = null;
                    inCompare = true;
                } else {
                    // Re-opening while already comparing only re-centres the right panel; labels
                    // return if it shows nothing and search is closed.
                    dataVis.moveToPoint(CGPoint.Make(
                            Math.round(surfaceWidth * 3.0f / 4.0f),
                            surfaceHeight / 2.0f + dataVisYOffset), 0);
                    dataVis.updateDragOffset(0);
                    if (!dataVis.displaying() && !searchOpen) {
                        map.enableLabels(true);
                    }
                }
            }

            @Override
            public void compareInMiddle() {
                compareSnap = false;
                locked = false;

                compare.moveToPoint(CGPoint.Make(surfaceWidth / 2.0f, surfaceHeight / 2.0f
                        + dataVisYOffset), 0);

                map.moveToPoint(CGPoint.Make(Math.round(surfaceWidth / 4.0f), 0), 0);

                map.setScreenArea(CGRect.Make(surfaceWidth / 2.0f, 0, surfaceWidth / 2.0f, surfaceHeight));

                secSelector.setFilterPosition(FilterSelector.FilterPosition.LeftMiddle);
                secSelector.show();

            }
        });
    }

    /**
     * Shared by the globe and map press callbacks: locks input, animates the map to the provider
     * and sets showData so the animated-to callback opens the panel; in compare mode the handle
     * snaps to the middle first.
     */
    private void actionDataProviderPressed(final UWDataProvider dp) {
        selectedArea = dp;
        locked = true;
        map.showDataProvider(selectedArea, true);
        showData = true;

        if (inCompare) {
            compareSnap = true;
            secSelector.hide();
            compare.snapToMiddle();
        }
    }

    /**
     * Called when the renderer arrives at selectedArea with showData set. It fills the main panel,
     * passing the left panel's provider when comparing, and hides the bottom selectors. In compare
     * mode the left panel is refreshed against the new area; outside it the handle moves to the
     * right edge. Input unlocks at the end.
     */
    private void dataProvidedAnimatedToShowData() {
        map.enableLabels(false);
        map.resetAnimProvider();

        UWDataProvider cProvider = null;
        if (compareDataVis != null) {
            cProvider = compareDataVis.activeDataProvider();
        }
        dataVis.setDataProvider(selectedArea, cProvider);
        citySelector.hide();
        secSelector.hide();
        if (!inCompare) {
            compare.moveToPoint(CGPoint.Make(surfaceWidth, surfaceHeight / 2.0f
                    + dataVisYOffset), 20);
        } else {
            UWData.setCompareSecSubMetric(UWData.dataSecSubMetric());
            compareDataVis.setCompareProvider(selectedArea);
            compareDataVis.updateMetrics();
        }
        locked = false;
    }

    private void addSpinner() {
        spinner = new Spinner(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(spinner);
    }

    private void addTimeline() {
        timelineText = new TimelineText(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(timelineText);
        timelineText.moveToPoint(CGPoint.Zero(), 0);

        timelineText.setTimelineTextListener(new TimelineText.TimelineTextListener() {
            @Override
            public void timelineYearDragged(int index) {
                map.setMapTimelineIndex(index);
                timelineYearSelector.setIndex(index);
                if (index > -1) {
                    map.setTouchCenterDisabled(false);
                }

                if (map.mapDataState() == MapDataState.History && index > -1) {
                    timelineText.hide();
                } else {
                    timelineText.hide();
                }
            }

            @Override
            public void timelineTextBack() {
                timelineText.hide();
                share.show();
                timelineYearSelector.show();
                inTimelineText = false;
                map.touchCenterDisabled = false;
            }
        });
    }

    private void addSelectors() {
        citySelector = new FilterSelector(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        citySelector.makeCities();
        myRenderer.addInterfaceRenderer(citySelector);
        citySelector.setFilterPosition(FilterSelector.FilterPosition.Left);
        // Both bottom selectors start 200 below their resting height; loaderAnimatedOut later
        // moves them up.
        citySelector.moveToPoint(CGPoint.Make(0,
                surfaceHeight - DPIUtil.floatForDPI(20, surfaceDpi) + 200), 0);
        citySelector.setFilterSelectorPhoneListener(new FilterSelector.FilterSelectorPhoneListener() {
            @Override
            public void filterSelected() {
                clickCount = 0;
                clickState = PhoneClickState.FilterSelect;
                currentClickSelector = citySelector;
                multiSelector.hide();
                if (inCompare) {
                    compareSecSelector.hide();
                } else {
                    citySelector.hide();
                }
                secSelector.hide();
                share.hide();
                zoom.hide();
                menu.moveToPoint(CGPoint.Make(-100, 0), 10);
                search.moveToPoint(CGPoint.Make(100, 0), 10);
            }

            @Override
            public void filterUnselected() {
                currentClickSelector = null;
                clickState = PhoneClickState.Normal;
                multiSelector.show();
                share.show();
                if (compareDataVis == null) {
                    zoom.show();
                }
                if (inCompare) {
                    compareSecSelector.show();
                } else {
                    // Outside compare, the city selector returns only when no area is selected,
                    // since an open panel takes its place.
                    if (selectedArea == null) {
                        citySelector.show();
                    }
                }
                secSelector.show();
                menu.moveToPoint(CGPoint.Zero(), 10);
                search.moveToPoint(CGPoint.Zero(), 10);
            }
        });

        secSelector = new FilterSelector(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        secSelector.makeSecMetric();
        myRenderer.addInterfaceRenderer(secSelector);
        secSelector.setFilterPosition(FilterSelector.FilterPosition.Right);
        secSelector.moveToPoint(CGPoint.Make(0, surfaceHeight - 66 + 200), 0);
        secSelector.setFilterSelectorPhoneListener(new FilterSelector.FilterSelectorPhoneListener() {
            @Override
            public void filterSelected() {
                clickCount = 0;
                clickState = PhoneClickState.FilterSelect;
                currentClickSelector = secSelector;
                multiSelector.hide();
                if (inCompare) {
                    compareSecSelector.hide();
                } else {
                    citySelector.hide();
                }
                secSelector.hide();
                share.hide();
                zoom.hide();
                menu.moveToPoint(CGPoint.Make(-100, 0), 10);
                search.moveToPoint(CGPoint.Make(100, 0), 10);
            }

            @Override
            public void filterUnselected() {
                currentClickSelector = null;
                clickState = PhoneClickState.Normal;
                multiSelector.show();
                share.show();
                if (compareDataVis == null) {
                    zoom.show();
                }
                if (inCompare) {
                    compareSecSelector.show();
                } else {
                    if (selectedArea == null) {
                        citySelector.show();
                    }
                }
                secSelector.show();
                menu.moveToPoint(CGPoint.Zero(), 10);
                search.moveToPoint(CGPoint.Zero(), 10);
            }
        });

        compareSecSelector = new FilterSelector(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        compareSecSelector.makeSecMetric();
        compareSecSelector.setCompareSelector();
        myRenderer.addInterfaceRenderer(compareSecSelector);
        compareSecSelector.setFilterPosition(FilterSelector.FilterPosition.RightMiddle);
        compareSecSelector.moveToPoint(CGPoint.Make(0, surfaceHeight - DPIUtil.floatForDPI(20, surfaceDpi)), 0);
        compareSecSelector.setFilterSelectorPhoneListener(new FilterSelector.FilterSelectorPhoneListener() {
            @Override
            public void filterSelected() {

                clickCount = 0;
                clickState = PhoneClickState.FilterSelect;
                currentClickSelector = compareSecSelector;
                multiSelector.hide();
                if (inCompare) {
                    compareSecSelector.hide();
                } else {
                    citySelector.hide();
                }
                secSelector.hide();
                share.hide();
                zoom.hide();
                menu.moveToPoint(CGPoint.Make(-100, 0), 10);
                search.moveToPoint(CGPoint.Make(100, 0), 10);
            }

            @Override
            public void filterUnselected() {

                currentClickSelector = null;
                clickState = PhoneClickState.Normal;
                multiSelector.show();
                share.show();
                if (compareDataVis == null) {
                    zoom.show();
                }
                if (inCompare) {
                    compareSecSelector.show();
                } else {
                    if (selectedArea == null) {
                        citySelector.show();
                    }
                }
                secSelector.show();
                menu.moveToPoint(CGPoint.Zero(), 10);
                search.moveToPoint(CGPoint.Zero(), 10);
            }
        });

        timelineYearSelector = new TimelineYearSelector(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
        myRenderer.addInterfaceRenderer(timelineYearSelector);
        timelineYearSelector.setTimelineYearSelectorListener(new TimelineYearSelector.TimelineYearSelectorListener() {
            @Override
            public void timelineYearSelected(int index) {
                map.setMapTimelineIndex(index);
                if (map.mapDataState() == MapDataState.History && index > -1) {
                    timelineText.hide();
                } else {
                    timelineText.hide();
                }
            }
        });

        timelineYearSelector.setTimelineYearSelectorPhoneListener(new TimelineYearSelector.TimelineYearSelectorPhoneListener() {
            // Opening the year picker slides the frame down like a filter selector; closing lets
            // updateDisplay ease it back.
            @Override
            public void timelineYearSelected() {

                clickCount = 0;
                clickState = PhoneClickState.TimelineYearSelect;
                share.hide();
                zoom.hide();
                timelineYearSelector.hide();
                menu.moveToPoint(CGPoint.Make(-100, 0), 10);
            }

            @Override
            public void timelineYearUnselected() {

                clickState = PhoneClickState.Normal;
                share.show();
                if (compareDataVis == null) {
                    zoom.show();
                }
                timelineYearSelector.show();
                menu.moveToPoint(CGPoint.Zero(), 10);
            }

            @Override
            public void timelineCircleToggled() {
                map.toggleHistory();
            }
        });
    }

    /**
     * Runs once per render pass after input replay. It advances the selector slide, handles
     * snapshot and background requests, keeps zoom in range and flips globe and map at zoom 0.25.
     * It also drives the compare animations and the About/Help swap, requests share captures and
     * runs the delayed globe hit test.
     */
    private void updateDisplay(GL10 gl) {
        if (!isActive) {
            return;
        }
        if (clickState == PhoneClickState.MultiSelect) {
            // Penner cubic ease-out from 0 towards -100 (DPI-scaled) over 10 steps: after step 1
            // the offset is 0.271 of the way, after step 10 it is all the way, so the frame slides
            // up.
            if (clickCount < CLICK_OPEN_DURATION) {
                clickCount++;

                clickCurrentY = Cubic.easeOut(clickCount, 0,
                        -DPIUtil.floatForDPI(100, surfaceDpi), CLICK_OPEN_DURATION);
                myRenderer.setFrameYPosition(clickCurrentY);
            }
        }
        // Filter and year pickers use the same curve with a positive 100, sliding the frame down
        // instead.
        if (clickState == PhoneClickState.FilterSelect || clickState == PhoneClickState.TimelineYearSelect) {
            if (clickCount < CLICK_OPEN_DURATION) {
                clickCount++;
                clickCurrentY = Cubic.easeOut(clickCount, 0,
                        DPIUtil.floatForDPI(100, surfaceDpi), CLICK_OPEN_DURATION);
                myRenderer.setFrameYPosition(clickCurrentY);
            }
        }
        // Easing back reuses the offset reached while opening as the full range, so the frame
        // returns to 0 from wherever the slide stopped, in as many steps as it opened.
        if (clickState == PhoneClickState.Normal) {
            if (clickCount > 0) {
                clickCount--;
                float pos = Cubic.easeOut(clickCount, 0, clickCurrentY, CLICK_OPEN_DURATION);
                myRenderer.setFrameYPosition(pos);
            }
        }
        // The snapshot is taken here because takeCompareImage needs the GL handle. If the
        // directory or stream cannot be created, fOut stays null and the write below fails into
        // its catch.
        if (setDataVisBackground) {
            Bitmap bmp = map.takeCompareImage(gl);
            File imageFile = null;
            OutputStream fOut = null;
            try {
                File root = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "urbanworld" + File.separator);

                root.mkdirs();
                imageFile = new File(root, "datavis_screen.png");
                fOut = new FileOutputStream(imageFile);
            } catch (Exception e) {
            }
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (Exception e) {
                // no snapshot was written: the panel gets no background
                imageFile = null;
            }
            bmp.recycle();
            setDataVisBackground = false;
            // The map moves to its compare layout only after the snapshot, so the captured image
            // shows the layout before the move.
            map.moveToCompare();
            dataVis.setBackgroundImageFile(imageFile, gl);
        }

        // Recomputed every pass because the selectors' widths change with their content.
        setFilterWidths();

        // Eases a negative zoom back towards 0 by a fifth per pass: -0.015 becomes -0.012, then
        // -0.0096, shrinking by a factor of 0.8 each time.
        if (!zooming) {
            if (UWData.zoomLevel() < 0.0f) {
                float zoomLevel = -UWData.zoomLevel() / 5.0f;
                UWData.setZoomLevel(UWData.zoomLevel() + zoomLevel);
            }
        }

        // Reaching zoom 0.25 on the globe, when unlocked, switches to the map at the globe's
        // location, clamping the level to 0.25 and dropping the selection.
        if (myRenderer.renderer() == globe) {
            if (zooming) {
                globe.rotateNorthForZoom();
            }
            if (!locked) {
                if (UWData.zoomLevel() >= 0.25f) {
                    UWData.setZoomLevel(0.25f);
                    selectedArea = null;
                    myRenderer.setRenderer(map);
                    Log.d(TAG, "setRenderer map 5");
                    map.vignetteTexture = globe.vignetteTexture;
                    map.vignetteBorderTexture = globe.vignetteBorderTexture;
                    map.gridTexture = globe.gridTexture;
                    zoom.showGlobe();
                    filterHint.hide();
                    map.showGeoLocation(globe.globeLocation());
                }
            }
        } else if (myRenderer.renderer() == map) {
            // Falling below 0.25 on the map returns to the globe, except in compare, where the
            // level is held at 0.25, and in History or Center state, where nothing happens.
            if (!locked) {
                if (UWData.zoomLevel() < 0.25f) {
                    if (inCompare) {
                        UWData.setZoomLevel(0.25f);
                    } else if (map.mapDataState() == MapDataState.History
                            || map.mapDataState() == MapDataState.Center) {

                    } else {
                        myRenderer.setRenderer(globe);
                        Log.d(TAG, "setRenderer globe 1");
                        globe.resume();
                        globe.showLocation(map.mapPosition());
                        zoom.showMap();
                    }
                }
            }
        }
        // Asks the loader to hide its circle on every pass once data is fully loaded and the multi
        // selector is hidden. The calls stop when loaderAnimatedOut sets inIntro or the loader is
        // dropped.
        if (loader != null && !inIntro && UWData.loadProgress() >= 1.0f &&
                multiSelector.isFullyHidden()) {
            appLoaded();
        }
        //if we are animating out data vis to open compare, temp hide this
        if (compareSwitch) {
            mapTime += 1.0f;
            dataVis.compareCut();
            compareDataVis.moveOffScreen();
            float sixthX = Math.round(surfaceWidth / 12.0f);
            // The map eases from a quarter of the width leftwards by a twelfth over 20 passes; for
            // 1080 it goes from 270 to 180, the x that dataVisCompareAnimatedIn then sets.
            float xPos = Cubic.easeOut(mapTime, Math.round(surfaceWidth / 4.0f), -sixthX, 20);
            map.moveToPoint(CGPoint.Make(xPos, 0), 0);
        }
        //if compare is dragging
        if (compareSnap) {
            compare.updateDragSnap();
            // Checked again after updateDragSnap, so positions are not written from the drag if
            // the snap ended during that call.
            if (compareSnap) {
                float drag = compare.drag();
                if (inCompare) {
                    // Everything follows the drag. For 1080 and drag -540 outside compare, the
                    // panel goes to 0, the handle to 540 and the map to 540 + (-270) = 270.
                    compareDataVis.moveToPoint(CGPoint.Make(surfaceWidth / 2.0f + drag, surfaceHeight / 2.0f
                            + dataVisYOffset), 0);
                    dataVis.moveToPoint(CGPoint.Make(surfaceWidth + (drag / 2.0f), surfaceHeight / 2.0f
                            + dataVisYOffset), 0);
                    compareDataVis.updateDragOffset(drag);
                } else {
                    dataVis.moveToPoint(CGPoint.Make(surfaceWidth / 2.0f + drag, surfaceHeight / 2.0f
                            + dataVisYOffset), 1);
                    dataVis.updateDragOffset(drag);
                }
                compare.moveToPoint(CGPoint.Make(surfaceWidth + drag, surfaceHeight / 2.0f
                        + dataVisYOffset), 0);

                map.moveToPoint(CGPoint.Make(surfaceWidth / 2.0f + (drag / 2), 0), 0);
            }
        }
        if (aboutHelpSwitch || helpAboutSwitch) {
            switchCount++;
            // Pass 19 ends the About/Help swap: the target panel opens without animation and input
            // unlocks.
            if (switchCount == 19) {
                if (aboutHelpSwitch) {
                    help.show(false);
                } else if (helpAboutSwitch) {
                    about.show(false);
                }
                aboutHelpSwitch = false;
                helpAboutSwitch = false;
                locked = false;
            }
        }
        boolean hideRenderer = false;
        // The scene renderer is told to hide while About or Help fully covers the screen.
        if (about.isFullyVisible() || help.isFullyVisible()) {
            hideRenderer = true;
        }
        myRenderer.hideRenderer(hideRenderer);
        if (removeDataVisBackground) {
            dataVis.setBackgroundImage(null, gl);
            removeDataVisBackground = false;
        }

        // Capture is requested on every pass until rendererEnded resets the request type.
        if (shareRequestType != UWShareRequestType.None) {
            myRenderer.captureScreen();
        }

        if (delayGlobeHitCheck) {
            if (myRenderer.renderer() == globe) {
                // The hit test only runs if the globe is still the scene; the flag is cleared
                // either way so it fires at most once per tap.
                globeRegion = globe.checkHitPoints(globeHitPoint, gl);
            }
            delayGlobeHitCheck = false;
        }
    }

    private void showMapInterface() {
        zoom.showGlobe();
        filterHint.hide();
    }

    public void showGlobeInterface() {
        zoom.showMap();
    }

    /**
     * Touch-began dispatch. A point other than the stored one is only stored; the replay from
     * rendererUpdate passes the stored point back and is routed by alert, click state, About/Help,
     * search and menu, in that order.
     */
    public void  handleTouchBegan(CGPoint location) {
        if (location != touchPoint) {
            touchPoint = location;
        } else {

            if (!locked) {
                if (hAlert.isActive()) {
                    hAlert.handleTouchBegan(location);
                } else {
                    // With a selector open, touches wait for the slide to finish, since clickCount
                    // must equal CLICK_OPEN_DURATION.
                    if (clickState == PhoneClickState.MultiSelect) {
                        if (clickCount == CLICK_OPEN_DURATION) {
                            multiSelector.handleTouchBegan(location);
                        }
                    } else if (clickState == PhoneClickState.FilterSelect) {
                        if (clickCount == CLICK_OPEN_DURATION) {
                            currentClickSelector.handleTouchBegan(location);
                        }
                    } else if (clickState == PhoneClickState.TimelineYearSelect) {
                        if (clickCount == CLICK_OPEN_DURATION) {
                            timelineYearSelector.handleTouchBegan(location);
                        }
                    } else {
                        // In Normal state a non-zero clickCount means the frame is still easing
                        // back, so the touch is dropped.
                        if (!(clickCount > 0 && clickState == PhoneClickState.Normal)) {
                            globeRegion = null;
                            if (about.isActive()) {
                                about.handleTouchBegan(location);
                                if (menuOpen) {
                                    menu.handleTouchBegan(location);
                                    if (menu.requiresClose()) {
                                        menu.closeMenu();
                                        map.hideRegionLabels(false);
                                        about.menuOpen(false);
                                    }
                                } else {
                                    menu.handleTouchBegan(location);
                                }
                            } else if (help.isActive()) {
                                help.handleTouchBegan(location);
                                if (menuOpen) {
                                    menu.handleTouchBegan(location);
                                    if (menu.requiresClose()) {
                                        menu.closeMenu();
                                        map.hideRegionLabels(false);
                                        help.menuOpen(false);
                                    }
                                } else {
                                    menu.handleTouchBegan(location);
                                }
                            } else {
                                // Every always-present widget sees the touch first; if the share
                                // widget takes it, nothing below does.
                                timelineYearSelector.handleTouchBegan(location);
                                timelineText.handleTouchBegan(location);
                                dataVis.handleTouchBegan(location);
                                if (compareDataVis != null) {
                                    compareDataVis.handleTouchBegan(location);
                                }
                                compare.handleTouchBegan(location);
                                multiSelector.handleTouchBegan(location);
                                secSelector.handleTouchBegan(location);
                                citySelector.handleTouchBegan(location);
                                share.handleTouchBegan(location);

                                if (share.consumedTouch()) {

                                } else {
                                    zoom.handleTouchBegan(location);
                                    compareSecSelector.handleTouchBegan(location);

                                    // A tap while searching hides the text unless the same tap
                                    // asked for the keyboard, then clears that request and closes
                                    // the keyboard if onMeasure found it open.
                                    if (searchOpen) {
                                        search.handleTouchBegan(location);
                                        if (!keyboardRequested) search.hideText();
                                        keyboardRequested = false;
                                        if(keyboardIsOpen){
                                            search.toggleKeyboard();
                                        }
                                        // A tap outside the search overlay closes it, restores the
                                        // controls and passes the same point on to the scene, with
                                        // the globe hit test deferred to updateDisplay.
                                        if (search.requiresClose()) {
                                            searchOpen = false;
                                            if (compareDataVis != null) {
                                                compareDataVis.shouldPhoneSearchCut(false);
                                                compare.shouldPhoneSearchCut(false);
                                                compareSecSelector.shouldPhoneSearchCut(false);
                                                secSelector.shouldPhoneSearchCut(false);
                                                map.shouldPhoneSearchCut(false);
                                            } else {
                                                zoom.show();
                                            }
                                            multiSelector.show();
                                            secSelector.show();
                                            share.show();
                                            if (!inCompare) {
                                                citySelector.show();
                                            }
                                            search.closeSearch();
                                            search.hideText();
                                            menu.moveToPoint(CGPoint.Zero(), 10);
                                            myRenderer.renderer().handleTouchBegan(location);
                                            if (myRenderer.renderer() == globe) {
                                                globeHitPoint = location;
                                                delayGlobeHitCheck = true;
                                            } else {
                                                map.handleTouchBegan(location);
                                            }
                                            map.enableLabels(true);
                                            map.setOffsetForSearch(false);
                                            menu.handleTouchBegan(location);
                                        }
                                    } else if (menuOpen) {
                                        menu.handleTouchBegan(location);
                                        if (menu.requiresClose()) {
                                            // During the intro a tap-away does not close the menu.
                                            if (inIntro) {
                                            } else {
                                                menuOpen = false;
                                                // Closing the menu restores the Explore controls, or
                                                // on the map in another state the year selector. The
                                                // timeline text is also shown if no year is picked
                                                // or the timeline text was already open.
                                                if (map.mapDataState() == MapDataState.Explore) {
                                                    multiSelector.show();
                                                    share.show();
                                                    if (compareDataVis == null) {
                                                        zoom.show();
                                                    }
                                                    secSelector.show();
                                                    if (inCompare) {
                                                        compareSecSelector.show();
                                                    } else {
                                                        citySelector.show();
                                                    }
                                                    map.enableLabels(true);
                                                } else if (myRenderer.renderer() == map &&
                                                        map.mapDataState() != MapDataState.Explore) {
                                                    if (!inTimelineText) {
                                                        map.touchCenterDisabled = false;
                                                        timelineYearSelector.show();
                                                        if (timelineYearSelector.currentIndex() == -1) {
                                                            timelineText.show();
                                                        }
                                                    } else {
                                                        timelineText.show();
                                                    }
                                                }
                                                menu.closeMenu();
                                                if ((myRenderer.renderer() != map || map.mapDataState() == MapDataState.Explore)
                                                        && compareDataVis == null) {
                                                    zoom.show();
                                                }
                                                map.hideRegionLabels(false);
                                                myRenderer.renderer().handleTouchBegan(location);
                                                if (myRenderer.renderer() == globe) {
                                                    globeHitPoint = location;
                                                    delayGlobeHitCheck = true;
                                                }
                                                search.handleTouchBegan(location);
                                            }
                                        }
                                    } else {
                                        search.handleTouchBegan(location);
                                        menu.handleTouchBegan(location);
                                        // With no overlay open the touch reaches search, menu and
                                        // the scene; on the globe the point is kept for the hit
                                        // test.
                                        myRenderer.renderer().handleTouchBegan(location);
                                        if (myRenderer.renderer() == globe) {
                                            globeHitPoint = location;
                                            delayGlobeHitCheck = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same store-then-replay identity test as handleTouchBegan.
     */
    public void  handleTouchMoved(CGPoint location) {
        if (location != movePoint) {
            movePoint = location;
        } else {
            // Any move cancels a pending globe tap, so dragging the globe never selects a region.
            globeRegion = null;
            delayGlobeHitCheck = false;
            if (!locked) {
                if (hAlert.isActive()) {
                    hAlert.handleTouchMoved(location);
                } else {
                    if (clickState == PhoneClickState.MultiSelect) {
                        if (clickCount == CLICK_OPEN_DURATION) {
                            multiSelector.handleTouchMoved(location);
                        }
                    } else if (clickState == PhoneClickState.FilterSelect) {
                        if (clickCount == CLICK_OPEN_DURATION) {
                            currentClickSelector.handleTouchMoved(location);
                        }
                    } else if (clickState == PhoneClickState.TimelineYearSelect) {
                        if (clickCount == CLICK_OPEN_DURATION) {
                            timelineYearSelector.handleTouchMoved(location);
                        }
                    } else {
                        if (!(clickCount > 0 && clickState == PhoneClickState.Normal)) {
                            if (about.isActive()) {
                                about.handleTouchMoved(location);
                                menu.handleTouchMoved(location);
                            } else if (help.isActive()) {
                                help.handleTouchMoved(location);
                                menu.handleTouchMoved(location);
                            } else {

                                timelineYearSelector.handleTouchMoved(location);
                                timelineText.handleTouchMoved(location);

                                // Widgets holding a drag take priority: the data panel, which also
                                // keeps feeding a dragging multi selector, then the compare
                                // handle, then the multi selector alone.
                                if (dataVis.consumedTouch()) {
                                    dataVis.handleTouchMoved(location);
                                    if (multiSelector.isDragging()) {
                                        multiSelector.handleTouchMoved(location);
                                    }
                                } else if (compare.consumedTouch()) {
                                    compare.handleTouchMoved(location);
                                } else if (multiSelector.isDragging()) {
                                    multiSelector.handleTouchMoved(location);
                                } else {
                                    multiSelector.handleTouchMoved(location);
                                    secSelector.handleTouchMoved(location);
                                    citySelector.handleTouchMoved(location);
                                    share.handleTouchMoved(location);

                                    if (share.consumedTouch()) {

                                    } else {
                                        zoom.handleTouchMoved(location);
                                        compareSecSelector.handleTouchMoved(location);

                                        // A free move closes the data panel unless one of the
                                        // metric selectors is handling it.
                                        boolean shouldCloseData = true;
                                        if (secSelector.consumedTouch()) {
                                            shouldCloseData = false;
                                        }
                                        if (compareSecSelector.consumedTouch()) {
                                            shouldCloseData = false;
                                        }
                                        if (shouldCloseData) {
                                            closeData();
                                        }

                                        if (searchOpen) {
                                            search.handleTouchMoved(location);
                                        } else if (menuOpen) {
                                            menu.handleTouchMoved(location);
                                        } else {
                                            myRenderer.renderer().handleTouchMoved(location);
                                            search.handleTouchMoved(location);
                                            menu.handleTouchMoved(location);
                                        }
                                    }
                                }
                            }

                        }
                    }

                }
            }
        }
    }

    /**
     * The first call marks the end and drops any began or moved point not yet replayed; the
     * replay, with endTouch already set, does the work.
     */
    public void  handleTouchEnded() {
        if (!endTouch) {
            endTouch = true;
            movePoint = null;
            touchPoint = null;
        } else {

            if (hAlert.isActive()) {
                hAlert.handleTouchEnded();
            } else {
                if (clickState == PhoneClickState.MultiSelect) {
                    if (clickCount == CLICK_OPEN_DURATION) {
                        multiSelector.handleTouchEnded();
                    }
                } else if (clickState == PhoneClickState.FilterSelect) {
                    if (clickCount == CLICK_OPEN_DURATION) {
                        currentClickSelector.handleTouchEnded();
                    }
                } else if (clickState == PhoneClickState.TimelineYearSelect) {
                    if (clickCount == CLICK_OPEN_DURATION) {
                        timelineYearSelector.handleTouchEnded();
                    }
                } else {
                    if (!(clickCount > 0 && clickState == PhoneClickState.Normal)) {
                        if (about.isActive()) {
                            about.handleTouchEnded();
                            menu.handleTouchEnded();
                        } else if (help.isActive()) {
                            help.handleTouchEnded();
                            menu.handleTouchEnded();
                        } else {
                            timelineText.handleTouchEnded();
                            timelineYearSelector.handleTouchEnded();
                            // Releasing the compare handle closes compare: it snaps shut from
                            // minus half the width, locking input until the compare callbacks
                            // unlock it.
                            if (compare.consumedTouch()) {
                                UWSound.playSound(UWSound.CLOSE);
                                locked = true;
                                compareSnap = true;
                                compare.handleTouchEnded();
                                secSelector.hide();
                                compareSecSelector.hide();
                                map.enableLabels(false);
                                if (compareDataVis != null) {
                                    compareDataVis.shouldReduceTextSize(false);
                                }
                                dataVis.setDataProvider(null, null);
                                compare.setDrag(-(surfaceWidth / 2.0f));
                                compare.snapToClose();
                                map.resetAnimProvider();
                            } else {
                                dataVis.handleTouchEnded();
                                // A region found by the hit test is selected here; globeRegionAnim
                                // makes the globe's animated-to callback zoom into it and show its
                                // data.
                                if (globeRegion != null) {
                                    UWSound.playSound(UWSound.LIGHT);
                                    searchOpen = false;
                                    multiSelector.show();
                                    share.show();
                                    zoom.show();
                                    secSelector.show();
                                    if (!inCompare) {
                                        citySelector.show();
                                    }
                                    selectedArea = globeRegion;
                                    myRenderer.renderer().showDataProvider(selectedArea, true);
                                    locked = true;
                                    globeRegionAnim = true;
                                    globeRegion = null;
                                } else {
                                    // The release always ends a pinch zoom, even when input is
                                    // locked.
                                    zooming = false;
                                    if (!locked) {
                                        boolean searchHandledTouchEnd = false;
                                        // While the multi selector is dragging only it gets the
                                        // release. Otherwise all widgets, the scene, search and
                                        // menu get it, and searchHandledTouchEnd stops search from
                                        // getting a second call.
                                        if (!multiSelector.isDragging()) {
                                            multiSelector.handleTouchEnded();
                                            secSelector.handleTouchEnded();
                                            citySelector.handleTouchEnded();
                                            share.handleTouchEnded();
                                            zoom.handleTouchEnded();
                                            compareSecSelector.handleTouchEnded();
                                            myRenderer.renderer().handleTouchEnded();
                                            search.handleTouchEnded();
                                            menu.handleTouchEnded();
                                            searchHandledTouchEnd = true;
                                        } else {
                                            multiSelector.handleTouchEnded();
                                        }
                                        if (searchOpen) {
                                            if (!searchHandledTouchEnd) {
                                                search.handleTouchEnded();
                                            }
                                        }
                                        if (menuOpen) {
                                            menu.handleTouchEnded();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean consumedTouch() {
        // True while the multi selector is dragging or search is open.
        return multiSelector.isDragging() || searchOpen;
    }

    private Bitmap appScreenshot() {
        return null;
    }

    private void metricDefaultChanged() {
        // Broadcast handler: all three selectors switch to the default metrics; the two metric
        // selectors are null-checked.
        citySelector.switchDefaultMetrics();
        if (secSelector != null) {
            secSelector.switchDefaultMetrics();
        }
        if (compareSecSelector != null) {
            compareSecSelector.switchDefaultMetrics();
        }
    }

    private void cityLimitChanged() {
        // The metric selectors hide for the city update only when the city selector reports that
        // its limit changed.
        boolean shouldUpdate = citySelector.updateCityLimit();
        if (shouldUpdate) {
            if (secSelector != null) {
                secSelector.hideForCityUpdate();
            }
            if (compareSecSelector != null) {
                compareSecSelector.hideForCityUpdate();
            }
        }
    }

    private void filterChange() {
        // Input stays locked until filterChangeComplete. The spinner appears only when no panel is
        // showing and the intro has been closed.
        locked = true;
        if (!dataVis.displaying() && menuIntroClosed) {
            spinner.show();
        }
    }

    private void filterChangeComplete() {
        // Ends the lock begun by filterChange and rebuilds the map's city buffer for the new
        // filter.
        locked = false;
        spinner.hide();
        map.updateCityBuffer();

    }

    private void updatePie() {
        // Both panels refresh so left and right stay in step with the data.
        dataVis.updateMetrics();
        if (compareDataVis != null) {
            compareDataVis.updateMetrics();
        }
    }

    private void closeData() {
        // Does nothing unless a panel is showing and no compare snap is running. Outside compare
        // it empties the panel and moves the handle 100 past the right edge; in compare it snaps
        // the handle open and hides the controls.
        if (showData) {
            if (!compareSnap) {
                dataVis.setDataProvider(null, null);
                showData = false;
                if (!inCompare) {
                    compare.moveToPoint(CGPoint.Make(surfaceWidth + 100, surfaceHeight / 2.0f
                            + dataVisYOffset), 20);
                    secSelector.hide();
                } else {
                    compare.snapToOpen();
                    compareSnap = true;
                    secSelector.hide();
                    compareSecSelector.hide();
                    share.hide();
                    zoom.hide();
                }
            }
        }
    }

    /**
     * Closes the search overlay and restores the controls, then shows the provider matching the
     * text, if any, and locks input until it is reached. On the map showData is set whether or not
     * a match was found.
     */
    private void submitSearch() {
        if (compareDataVis != null) {
            compareDataVis.shouldPhoneSearchCut(false);
            compare.shouldPhoneSearchCut(false);
            compareSecSelector.shouldPhoneSearchCut(false);
            secSelector.shouldPhoneSearchCut(false);
            map.shouldPhoneSearchCut(false);
        } else {
            zoom.show();
        }
        searchOpen = false;
        multiSelector.show();
        share.show();
        secSelector.show();
        if (!inCompare) {
            citySelector.show();
        }
        map.enableLabels(true);
        menu.moveToPoint(CGPoint.Zero(), 10);
        search.closeSearch();
        map.setOffsetForSearch(false);
        search.hideText();

        UWDataProvider dp = UWData.searchDataProvider(search.getText());
        if (dp != null) {
            closeData();
            map.enableLabels(true);
            myRenderer.renderer().showDataProvider(dp, true);
            locked = true;
        }
        if (myRenderer.renderer() == map) {
            showData = true;
        }
    }

    private void updateAutoCompleteSuggestion(String searchText) {
        // The suggestion comes from UWData for the current text and replaces what the search field
        // shows.
        String txt = UWData.searchAutoComplete(searchText);
        search.updatePredictiveText(txt);
    }


    private void appLoaded() {
        // Starts the loader's exit; its animated-out callback then begins the intro.
        loader.hideCircle();
    }

    private void setFilterWidths() {
        // Both bottom selectors get one shared width: the city width plus, when the metric
        // selector has width, its width and a gap of 40. For example 300 + 200 + 40 = 540.
        if (citySelector != null) {
            float fullWidth = citySelector.filterWidth();
            if (secSelector.filterWidth() > 0) {
                fullWidth += secSelector.filterWidth() + 40;
            }
            citySelector.setMeasuredWidth(fullWidth);
            secSelector.setMeasuredWidth(fullWidth);
        }
    }

    private void closeIntro() {
        // Marks the intro as done, which lets filterChange show the spinner, brings in the Explore
        // controls, readies the globe and detaches the loader.
        menuIntroClosed = true;
        inIntro = false;
        search.moveToPoint(CGPoint.Zero(), 20);
        citySelector.show();
        secSelector.show();
        multiSelector.show();
        share.show();
        zoom.show();
        globe.setReady();
        if (loader != null) {
            loader.setLoaderListener(null);
            myRenderer.removeInterfaceRenderer(loader);
            loader = null;
        }
    }

    private void textFieldDidEndEditing(EditText txt) {

        search.showPlaceholder();
        searchOpen = false;
        multiSelector.show();
        share.show();
        secSelector.show();
        if (!inCompare) {
            citySelector.show();
        }
        map.enableLabels(true);
        search.closeSearch();
        map.setOffsetForSearch(false);
        search.hideText();
    }

    private void textFieldPressedReturn() {

        Tracker.send("search:" + search.getText());
        if (compareDataVis != null) {
            compareDataVis.shouldPhoneSearchCut(false);
            compare.shouldPhoneSearchCut(false);
            compareSecSelector.shouldPhoneSearchCut(false);
            secSelector.shouldPhoneSearchCut(false);
            map.shouldPhoneSearchCut(false);
        } else {
            zoom.show();
        }
        searchOpen = false;
        multiSelector.show();
        share.show();
        secSelector.show();
        if (!inCompare) {
            citySelector.show();
        }
        map.enableLabels(true);
        search.closeSearch();
        menu.moveToPoint(CGPoint.Zero(), 10);
        map.setOffsetForSearch(false);
        search.hideText();

        UWDataProvider dp = UWData.searchDataProvider(search.getText());
        if (dp != null) {
            selectedArea = dp;
            myRenderer.renderer().showDataProvider(selectedArea, true);
            locked = true;
            if (myRenderer.renderer() == map) {
                showData = true;
            } else {
                textSearch = true;
                globe.disableNorth();
            }
            if (inCompare) {
                compareSnap = true;
                secSelector.hide();
                compare.snapToMiddle();
            }
        }
    }

    /**
     * Builds a fresh listener for each DataVis; both callers set it on a newly made or initial
     * panel.
     */
    private DataVis.DataVisListener newDataVisListener() {
        DataVis.DataVisListener aListener = new DataVis.DataVisListener() {
            @Override
            public void dataVisAnimatedOut() {
                // Outside compare the metric selector returns to the right and the controls come
                // back unless search or the menu is open; the selection is cleared. In compare
                // only the metric selectors are updated, and the metric one waits while snapping
                // or searching.
                if (!inCompare) {
                    secSelector.setFilterPosition(FilterSelector.FilterPosition.Right);
                    if (!searchOpen && !menuOpen) {
                        secSelector.show();
                        if (!inCompare) {
                            citySelector.show();
                        }
                        share.show();
                        if (compareDataVis == null) {
                            zoom.show();
                        }
                    }
                    selectedArea = null;
                } else {
                    if (!compareSnap && !searchOpen) {
                        secSelector.show();
                    }
                    compareSecSelector.hide();
                }
                // Performs a globe switch requested while a panel was showing, at zoom 0.24 so
                // updateDisplay does not bounce back to the map, locking until the globe is ready.
                if (globeSwitch && !inCompare) {
                    globeSwitch = false;
                    UWData.setZoomLevel(0.24f);
                    myRenderer.setRenderer(globe);
                    Log.d(TAG, "setRenderer globe 2");
                    globe.resume();
                    globe.animateToZoomedOut();
                    locked = true;
                    zoom.showMap();
                    showData = false;
                    map.enableLabels(true);
                    dataVis.showParent();

                } else {
                    if (!searchOpen && !menuOpen) {
                        map.playLastSelectedSound(true);
                        map.enableLabels(true);
                    }
                    if (menuOpen) {
                        dataVis.showParent();
                    }
                }
            }

            @Override
            public void dataVisAnimatedIn(Object source) {
                // In compare, the compare-side selector and share return only when the right panel
                // has animated in with a provider and no snap, menu or search is active. Outside
                // compare, the metric selector is centred when an area is selected.
                if (inCompare) {
                    if (!compareSnap && !menuOpen && !searchOpen) {
                        if (source == dataVis) {
                            if (dataVis.thisDataProvider() != null) {
                                compareSecSelector.show();
                                share.show();
                                if (compareDataVis == null) {
                                    zoom.show();
                                }
                            }
                        }
                    }
                } else {
                    if (selectedArea != null) {
                        secSelector.setFilterPosition(FilterSelector.FilterPosition.Middle);
                    }
                }
                // The metric selector stays hidden while a filter selector owns the screen or the
                // handle is snapping.
                if (!compareSnap && clickState != PhoneClickState.FilterSelect) {
                    secSelector.show();
                }
            }

            @Override
            public void segmentSelected(UWDataSubMetric newDataSubMetric) {
                multiSelector.forceFilterSelection(newDataSubMetric);
                UWData.setFilter(newDataSubMetric);
            }

            @Override
            public void dataVisCloseSelected() {
                closeData();
            }

            @Override
            public void dataVisCompareSelected() {
                Tracker.send("event:compare");
                dataVis.showCompareBtn(false);
                dataVis.shouldReduceTextSize(true);
                UWSound.playSound(UWSound.CLICK);
                share.hide();
                zoom.hide();
                // Comparing a third area: the right panel slides left by half plus a twelfth of
                // the width, e.g. 810 - 540 - 90 = 180 for 1080. The left panel leaves to -540,
                // the handle goes to 360, and a map snapshot plus compareSwitch start the map
                // slide.
                if (inCompare) {
                    locked = true;

                    secSelector.hide();
                    compareSecSelector.hide();
                    float thirdX = Math.round(surfaceWidth / 3.0f);
                    float twelvethX = Math.round(surfaceWidth / 12.0f);
                    dataVis.moveToPoint(CGPoint.Make(dataVis.currentPoint.x - (surfaceWidth / 2.0f) -
                                    twelvethX,
                            surfaceHeight / 2.0f + dataVisYOffset), 20);

                    compareDataVis.moveToPoint(CGPoint.Make(-(surfaceWidth / 2.0f),
                            surfaceHeight / 2.0f + dataVisYOffset), 20);
                    compare.moveToPoint(CGPoint.Make(thirdX, surfaceHeight / 2.0f
                            + dataVisYOffset), 20);

                    setDataVisBackground = true;
                    compareDataVis.scissorCut();
                    dataVis.showLock(true);
                    compareSwitch = true;
                    mapTime = 0;
                } else {
                    locked = true;
                    compareSnap = true;
                    secSelector.hide();
                    compareSecSelector.hide();
                    share.hide();
                    zoom.hide();
                    map.enableLabels(false);

                    if (!inCompare) {
                        setDataVisBackground = true;
                        compare.snapToOpen();
                        citySelector.setShowAll();
                    }
                }
            }

            @Override
            public void dataVisCompareAnimatedIn() {
                compareSwitch = false;
                float thirdX = Math.round(surfaceWidth / 3.0f);
                float sixthX = Math.round(surfaceWidth / 6.0f);
                dataVis.forceParentCompareMetric(true);
                dataVis.forceCompareMetric(false);
                compareSelectedArea = selectedArea;
                selectedArea = null;
                dataVis.moveToPoint(CGPoint.Make(-sixthX, surfaceHeight / 2.0f
                        + dataVisYOffset), 0);
                dataVis.updateDragOffset(-(thirdX * 2));
                myRenderer.removeInterfaceRenderer(compareDataVis);
                compareDataVis = null;
                compareDataVis = dataVis;
                compareDataVis.shouldShortenMillion(true);
                compareDataVis.setPlaySound(false);
                dataVis = new DataVis(surfaceWidth, surfaceHeight, surfaceDpi, surfaceContext);
                dataVis.showCompareBtn(true);
                dataVis.shouldShortenMillion(true);
                dataVis.shouldReduceTextSize(true);
                dataVis.setCompareProvider(compareDataVis.activeDataProvider());
                dataVis.forceCompareMetric(true);
                dataVis.removeParent();
                dataVis.setDataVisListener(newDataVisListener());

                myRenderer.insertInterfaceRenderer(dataVis, 0);
                dataVis.moveToPoint(CGPoint.Make(Math.round(surfaceWidth * 3.0f / 4.0f),
                        surfaceHeight / 2.0f), 0);

                compare.moveToPoint(CGPoint.Make(thirdX, surfaceHeight / 2.0f
                        + dataVisYOffset), 0);
                compare.setDragAmountAndTarget(-(thirdX * 2));

                map.moveToPoint(CGPoint.Make(sixthX, 0), 0);

                map.setScreenArea(CGRect.Make(thirdX, 0, surfaceWidth - thirdX, surfaceHeight));
                secSelector.setFilterPosition(FilterSelector.FilterPosition.LeftEdge);
                secSelector.show();
                map.enableLabels(true);
                locked = false;
            }
        };
        return aListener;
    }

    /**
     * Normal leaves touches to the general dispatch; each other state slides the frame and sends
     * touches to one widget.
     */
    public enum PhoneClickState {
        Normal,
        MultiSelect,
        FilterSelect,
        TimelineYearSelect
    }

    /**
     * What the share widget last asked for; None means no capture is pending.
     */
    public enum UWShareRequestType {
        None,
        Facebook,
        Twitter,
        Mail
    }

    /**
     * Reads the whole surface with glReadPixels, reorders the pixels into a bitmap, writes it as
     * PNG to external storage and offers it through a send chooser. It runs only from
     * rendererEnded, which supplies the GL handle.
     */
    private void shareScreen(GL10 gl) {
        int screenShotX = 0;
        int screenShotY = 0;
        //take screenshot code
        int mapWidth = (int) surfaceWidth;
        int mapHeight = (int) surfaceHeight;
        // With screenShotY at 0 both buffers hold exactly width × height pixels; for 1080 × 1920
        // that is 2,073,600 ints each.
        int b[] = new int[(screenShotY + mapHeight) * (mapWidth)];
        int bt[] = new int[mapWidth * mapHeight];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(screenShotX, 0, mapWidth, screenShotY + mapHeight, GL10.GL_RGBA,
                GL10.GL_UNSIGNED_BYTE, ib);
        // OpenGL rows run bottom-up in RGBA order: flip vertically and swap red and blue
        for (int i = screenShotX, k = 0; i < mapHeight; i++, k++) {
            for (int j = 0; j < mapWidth; j++) {
                int pix = b[i * mapWidth + j];
                // Keeps the bytes under mask 0xff00ff00 and swaps the other two: 0xFF112233 gives
                // pb = 0x11 and pr = 0x330000, so the result is 0xFF332211. Row i of b is written
                // to row mapHeight - 1 - k of bt.
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                bt[(mapHeight - k - 1) * mapWidth + j] = pix1;
            }
        }
        // RGB_565 keeps no alpha, so the shared image is opaque.
        Bitmap screenshot = Bitmap.createBitmap(bt, mapWidth, mapHeight, Bitmap.Config.RGB_565);
        File imageFile = null;
        OutputStream fOut = null;
        Uri outputFileUri = null;
        boolean doShare = true;
        // doShare ends up true only if both the file open and the PNG write succeed; a failure in
        // either leaves it false and nothing is sent.
        try {
            File root = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "urbanworld" + File.separator);

            root.mkdirs();
            imageFile = new File(root, "our_urban_world.png");
            outputFileUri = Uri.fromFile(imageFile);
            fOut = new FileOutputStream(imageFile);
        } catch (Exception e) {
            doShare = false;
        }
        try {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            doShare = false;
        }
        if (doShare) {
            if (outputFileUri != null) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("image/*");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Our Urban World");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        "Have a look at this from Example Co's Urban World app. Get the app here http://urbanworld.example/app");
                surfaceContext.startActivity(Intent.createChooser(sharingIntent, "Share image using"));
            }
        }

        // The chooser receives the file URI, not the bitmap, so the bitmap is recycled once the
        // intent has been started or skipped.
        screenshot.recycle();
    }
}
