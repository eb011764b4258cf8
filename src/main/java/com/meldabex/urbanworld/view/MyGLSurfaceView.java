/*
 * Hosts the app's OpenGL surface and acts as the controller that ties a globe view, a flat map
 * view and many overlay widgets to touch, pinch, keyboard and data-change events. The constructor
 * builds the widgets and wires their listener callbacks back into this view; rendererStarted then
 * lays them out once the renderer starts. Touch, move, end and pinch events arrive in two steps:
 * an outside call stores the event, and rendererUpdate replays it before updateDisplay runs the
 * per-frame logic, so widget work happens in the render pass. Shared flags such as locked,
 * showData, inCompare and compareSnap carry state between listeners, touch handlers and the frame
 * loop, and locked holds input back while an animation or data load is under way.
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
import android.view.View;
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
import com.meldabex.urbanworld.renderer.Menu;
import com.meldabex.urbanworld.renderer.MultiFilterSelector;
import com.meldabex.urbanworld.renderer.MyRenderer;
import com.meldabex.urbanworld.renderer.Search;
import com.meldabex.urbanworld.renderer.Share;
import com.meldabex.urbanworld.renderer.Spinner;
import com.meldabex.urbanworld.renderer.TimelineSelector;
import com.meldabex.urbanworld.renderer.TimelineText;
import com.meldabex.urbanworld.renderer.TimelineYearSelector;
import com.meldabex.urbanworld.renderer.ZoomSlider;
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

public class MyGLSurfaceView extends GLSurfaceView {
	
	private static final String TAG = "UrbanWorld->MyGLSurfaceView";

	/**
	 * While false, the constructor reserves no height at the bottom, so surfaceHeight equals the
	 * height passed in.
	 */
	private static final boolean TEXT_ACTIVE = false;
	
    /**
     * Which share action is waiting. updateDisplay asks for a screen capture on each frame while
     * it is not None, and rendererEnded acts on it and sets it back to None.
     */
    public enum UWShareRequestType {
		None,
		Facebook,
		Twitter,
		Mail
    }

	/**
	 * Holds the active renderer, globe or map, switched with setRenderer, plus the interface
	 * widgets registered by the add methods; comparing renderer() with globe or map is how the
	 * code tells which view is current.
	 */
	private MyRenderer myRenderer;

	/**
	 * citySelector and secSelector sit at selectorY along the bottom in normal mode;
	 * compareSecSelector is a secondary-metric selector marked as the compare selector and placed
	 * at RightMiddle.
	 */
	private FilterSelector citySelector;
	private FilterSelector secSelector;
	private FilterSelector compareSecSelector;
	
	private FilterHint filterHint;

	private MultiFilterSelector multiSelector;

	private Search search;
	private ZoomSlider zoomSlider;
	private Share share;
	private About about;
	private Menu menu;
	private Spinner spinner;
	private TimelineSelector timelineSelector;
	private TimelineYearSelector timelineYearSelector;
	private TimelineText timelineText;
	private Help help;

	private Loader loader;

	private Map map; 
	/**
	 * Requests a switch to the globe once the open data panel has animated out; dataVisAnimatedOut
	 * carries it out when not in compare mode.
	 */
	private boolean globeSwitch;
	private Globe globe;
	private Compare compare;
	/**
	 * Panel for the current selection. In compare mode it is the right-hand panel, and a new
	 * instance is created each time a comparison starts while the earlier panel moves to
	 * compareDataVis.
	 */
	private DataVis dataVis;

	/**
	 * Set only in compare mode; holds the panel that was open before the comparison, whose
	 * provider the new dataVis compares against.
	 */
	private DataVis compareDataVis;

	/**
	 * selectedArea saved while compare mode works on a second area; compareClosed restores it.
	 */
	private UWDataProvider compareSelectedArea;

	/**
	 * Pending touch end: raised by the first handleTouchEnded call and lowered by rendererUpdate
	 * after the replayed call.
	 */
	private boolean endTouch;

	private boolean inCompare;

	/**
	 * True while a pinch or slider drag changes the zoom; while false, updateDisplay eases a
	 * negative zoom back toward zero and the globe is not turned north.
	 */
	private boolean zooming;

	/**
	 * Pending move and begin points, compared by object identity in the two-step touch handlers.
	 */
	private CGPoint movePoint;

	private CGPoint touchPoint;

	/**
	 * While set, touch begin and move handling, pinch zoom and the per-frame globe/map handoff are
	 * skipped. Animations raise it and their completion callbacks lower it; rendererReady,
	 * dataProvidedAnimatedToShowData and filterChangeComplete are among those that clear it.
	 */
	private boolean locked;
	/**
	 * Receivers registered by addNotificationListeners, kept so removeNotificationListeners can
	 * unregister each one.
	 */
	private final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

	/**
	 * Pinch scale seen on the previous step; handlePinch turns the difference from it into a zoom
	 * step, and the pinch end resets it to 1.
	 */
	private float lastScale;

	/**
	 * Pending pinch, stored by the first handlePinch call and replayed by rendererUpdate.
	 */
	private CGPoint pinchPoint;
	private float pinchScale;

	private boolean pinchEnded;	
	
	/**
	 * Lowered in onPause and raised in onResume; requiresRender returns it and updateDisplay skips
	 * all its frame logic while it is false.
	 */
	private boolean isActive = true;

	/**
	 * True while the data panel is showing, or is about to show, selectedArea; closeData acts only
	 * when it is set.
	 */
	private boolean showData;

	/**
	 * Asks the next frame to snapshot the map to a file, hand it to the data panel as its
	 * background and start the map's compare move.
	 */
	private boolean setDataVisBackground;

	/**
	 * While set, each frame steps the compare divider's snap and moves panels and map with its
	 * drag; it also stops dataVisAnimatedIn from showing selectors.
	 */
	private boolean compareSnap;

	/**
	 * True from the loader's exit animation until closeIntro or the timeline menu item ends the
	 * intro; it blocks pinch zoom and the loader completion check.
	 */
	private boolean inIntro;

	/**
	 * Set while a second comparison slides in; each frame then advances mapTime and eases the map
	 * left until dataVisCompareAnimatedIn clears it.
	 */
	private boolean compareSwitch;

	/**
	 * Asks the next frame to drop the data panel's background image, which needs the GL handle.
	 */
	private boolean removeDataVisBackground;

	/**
	 * Frame count for the compareSwitch ease, reset to 0 when it starts; the ease is given a
	 * duration of 20.
	 */
	private float mapTime;

	private int surfaceDpi;

	/**
	 * Frames counted since an about/help swap began; the other panel appears when the count
	 * reaches 19.
	 */
	private int switchCount;

	/**
	 * aboutHelpSwitch means about is hiding and help follows; helpAboutSwitch is the reverse.
	 */
	private boolean aboutHelpSwitch;

	private boolean helpAboutSwitch;

	private boolean menuOpen;

	private UWShareRequestType shareRequestType;

	private float surfaceWidth;

	private float surfaceHeight;

	/**
	 * Point of the last globe tap, tested against regions by updateDisplay.
	 */
	private CGPoint globeHitPoint;

	private boolean shouldCheckGlobeHit;

	/**
	 * Set by a globe tap so the next updateDisplay, which has the GL handle, runs the hit test; a
	 * touch move lowers it, cancelling the test.
	 */
	private boolean delayGlobeHitCheck;

	/**
	 * Area chosen by a tap, search or favourite; listeners read it when a fly-to finishes and when
	 * opening data.
	 */
	private UWDataProvider selectedArea;

	/**
	 * The slider's vertical position is fixed from the top, while selectorY is measured up from
	 * the bottom of the surface.
	 */
	private float sliderY;

	private float selectorY;

	/**
	 * Region found by the last globe hit test, or null; handleTouchEnded selects it, while a new
	 * touch or any move clears it.
	 */
	private UWDataRegion globeRegion;

	private Context surfaceContext;

	private boolean searchOpen;

	/**
	 * Set once closeIntro runs; until then filterChange locks input without showing the spinner.
	 */
	private boolean menuIntroClosed;

	/**
	 * Set when a tapped globe region is selected, so the globe's fly-to completion zooms the map
	 * into it and opens its data.
	 */
	private boolean globeRegionAnim;

	/**
	 * Set when a typed search resolves while the globe is showing, so a region result is zoomed
	 * into once the globe reaches it.
	 */
	private boolean textSearch;

	/**
	 * While active it takes each touch begin, move and end ahead of every other widget and blocks
	 * pinch zoom.
	 */
	private HomeAlert hAlert;

	private UWDataCountry selectedCountry;

	private UWDataRegion selectedRegion;

	/**
	 * Set when a favourite is picked on the globe, so the fly-to completion zooms in and opens
	 * data whatever kind of area it is.
	 */
	private boolean faveSelected;

	/**
	 * Set when the globe button is pressed in compare mode; compareClosed turns it into
	 * globeSwitch after compare closes.
	 */
	private boolean compareGlobeSwitch;

	/**
	 * Updated by onMeasure from the gap between measured and visible height.
	 */
	private boolean keyboardIsOpen;

	// Set by a tap on the search field, so that tap leaves the field accepting keys.
	private boolean keyboardRequested;
	
    /**
     * width, height and dpi are stored and handed to every widget created here; DPI-scaled offsets
     * come from DPIUtil.floatForDPI.
     */
    public MyGLSurfaceView(Context context, float width, float height, int dpi){
    			
        super(context);
        
        surfaceWidth = width;
        surfaceContext = context;
        surfaceHeight = height - (TEXT_ACTIVE?DPIUtil.floatForDPI(110.f,surfaceDpi):0.f);
        surfaceDpi = dpi;       
        
        // 8 bits for each colour channel and alpha, a 16-bit depth buffer and no stencil; the
        // holder format is set to RGBA_8888 to match.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);		

        // Asks GLSurfaceView to keep the GL context across onPause where the device allows it.
        setPreserveEGLContextOnPause(true);
        
        sliderY = DPIUtil.floatForDPI(150.f,surfaceDpi);
        
        // With the selectors placed from the bottom edge, a taller surface moves them down rather
        // than changing their gap to the edge.
        selectorY = surfaceHeight - DPIUtil.floatForDPI(68.f,surfaceDpi);

        myRenderer = new MyRenderer(surfaceWidth,surfaceHeight,context,surfaceDpi);
        
        // setRenderer starts GLSurfaceView's render thread, which drives myRenderer and the update
        // listener set next.
        setRenderer(myRenderer);

        myRenderer.setUpdateListener(new MyRenderer.UpdateListener() {
            
        	public void currentRendered(GL10 gl) {
        	}

        	// Returning false while paused lets the renderer skip rendering.
        	public boolean requiresRender(GL10 gl) {
            	return isActive;
            }        	

            // Replays stored events in the order pinch, pinch end, touch begin, move, end, calling
            // each handler again with the stored object so its second branch runs, and clears each
            // slot after; then runs the frame logic in updateDisplay.
            public void rendererUpdate(GL10 gl) {
            	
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
            
            // Re-registers the notification receivers, resets zoom to 0, hides the selectors,
            // parks widgets off screen or at their start positions, and initialises the map with
            // the GL handle.
            public void rendererStarted(GL10 gl) {
                addNotificationListeners();
            	zoomSlider.showMap();
                UWData.setZoomLevel(0.f);
                zoomSlider.hide();
                citySelector.hide();
                secSelector.hide();
                multiSelector.hide();
                
                // Centres the year selector horizontally: with width 1080 and a selector width of
                // 480, xPos = (1080 - 480) / 2 = 300.
                float xPos = (surfaceWidth - timelineYearSelector.selectorWidth()) / 2.f;
                timelineYearSelector.moveToPoint(CGPoint.Make(xPos,selectorY),0.f);
                xPos = (surfaceWidth - timelineSelector.selectorWidth()) / 2.f;
                timelineSelector.moveToPoint(CGPoint.Make(xPos,DPIUtil.floatForDPI(36.f,surfaceDpi)),0.f);
                
                map.enableLabels(true);
                
                // Negative offsets put the menu, search bar, filter bar and slider outside the
                // visible area until the intro or menu brings them in.
                menu.moveToPoint(CGPoint.Make(-200.f, 0), 0);
                
                search.moveToPoint(CGPoint.Make(0, -200), 0);
                
                multiSelector.moveToPoint(CGPoint.Make(0.f, -200.f), 0);
                
                zoomSlider.moveToPoint(CGPoint.Make(DPIUtil.floatForDPI(-164.f,surfaceDpi),sliderY), 0);
                zoomSlider.setBaseline(0.f);
                
                // The data panel starts centred and compare starts 100 past the right edge.
                dataVis.moveToPoint(CGPoint.Make(surfaceWidth/2.f,surfaceHeight/2.f), 0.f);
                compare.moveToPoint(CGPoint.Make(surfaceWidth+100.f,surfaceHeight/2.f), 0.f);
                
                map.doInit(gl);
                
            }
            
            // Consumes the pending share request: only Mail leads to shareScreen, which reads the
            // frame through this GL handle; the type returns to None in each case and the slider's
            // drag level is synced with the renderer's zoom.
            public void rendererEnded(GL10 gl) {
                
            	if (shareRequestType == UWShareRequestType.Mail) {
            	    shareScreen(gl);
            	} else if (shareRequestType == UWShareRequestType.Facebook) {
            		
            	} else if (shareRequestType == UWShareRequestType.Twitter) {
            		
            	}
            	
            	shareRequestType = UWShareRequestType.None;
            	
                zoomSlider.setDragLevel(myRenderer.renderer().zoomLevel());
                
            }
        	
        });
		
        // Each add method creates a widget and registers it with myRenderer in this order;
        // addGlobe makes the globe the first active renderer, and rendererStarted uses these
        // widgets.
        addMap();
    	addGlobe();                	
		addLoader();
		addDataVis();
		addCompare();
		addZoomSlider();
		addSelectors();
		addFilters();
		addShare();
		addSpinner();
		addSearch();
		addTimeline();
		addAbout();
		addHelp();
		addMenu();
		
		// Input stays locked until a renderer reports rendererReady or the loader's exit animation
		// ends.
		locked = true;
		
		lastScale = 1.f;
		
        isActive = true;
        
        shareRequestType = UWShareRequestType.None;
        
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int newHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		
		Rect rect = new Rect();
		// The context must be an Activity, since the cast throws a ClassCastException otherwise.
		Activity activity = (Activity) surfaceContext;
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// Example: a measured height of 1700 with a visible frame from 0 to 900 leaves a gap of
		// 800, above 100, so keyboardIsOpen becomes true; a gap of 60 leaves it false.
		int displayHeight = rect.bottom - rect.top;
		
		// a large gap between measured and visible height means the soft keyboard is showing
		if (newHeight - displayHeight > 100) {
			keyboardIsOpen = true;
		} else {
			keyboardIsOpen = false;
		}
		
	}

    /**
     * Keys reach the search field only while it accepts key input; after each edit the
     * autocomplete hint is refreshed from the new text.
     */
    public void keyboardDelete() {
    	if (search.acceptingKeyInput()) {
    		search.keyboardDelete();
    		if (search.getText() != null) {
        		updateAutoCompleteSuggestion(search.getText());
    		}
    	}
	}

	/**
	 * Return runs the typed search through textFieldPressedReturn and then toggles the soft
	 * keyboard; with no text it does nothing.
	 */
	public void keyboardEnter() {
    	if (search.acceptingKeyInput() && search.getText() != null) {
    		textFieldPressedReturn();
    		search.toggleKeyboard();
    	}
	}
        
    public void keyboardCharPress(char c) {
    	if (search.acceptingKeyInput()) {
    		search.keyboardCharPress(c);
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
        this.isActive = active;
    }
		
	/**
	 * Stores the gesture's starting scale so the first pinch step measures its change from there.
	 */
	public void handlePinchStarted(float scale) {
		lastScale = scale;
	}

	/**
	 * Two-step like the touch handlers: the first call only raises pinchEnded; rendererUpdate
	 * calls again while the flag is up, which resets lastScale to 1, ends the renderer's pinch and
	 * clears zooming, and rendererUpdate then lowers the flag.
	 */
	public void handlePinchEnded() {
		if (!pinchEnded) {
			pinchEnded = true;
		} else {
			lastScale = 1.f;
			myRenderer.renderer().handlePinchEnded();
			
			zooming = false;
		}
	}
	
	/**
	 * The first call stores scale and point; the replay from rendererUpdate passes the same point
	 * object and applies the zoom. Zoom changes only when unlocked, outside the intro, with no
	 * home alert, with the map (if current) in Explore state and the compare divider not being
	 * dragged.
	 */
	public void handlePinch(float scale, CGPoint point) {
		
		if (point != pinchPoint) {
			
			pinchScale = scale;
			pinchPoint = point;
			
		} else {					
			
			if (!locked && !inIntro &&
				!hAlert.isActive() &&
				(myRenderer.renderer() != map || map.mapDataState() == Map.MapDataState.Explore) &&
				!compare.consumedTouch()) {
				
				// Any open data panel closes as soon as a pinch starts zooming.
				closeData();
				
				zooming = true;	
				
				// newScale turns the change in pinch scale into a zoom step. For example, with
				// lastScale 1.0, scale 1.2, and floatForDPI returning 20, this gives 1 - (-0.2 /
				// 20) = 1.01, so the zoom rises by 0.01.
				float newScale = 1.f - ((lastScale - scale) / DPIUtil.floatForDPI(10.f,surfaceDpi));
				lastScale = scale;	
				
				myRenderer.renderer().handlePinch(point);
				
				// Adds the step to the shared zoom level. Example: zoom 0.98 with newScale 1.05
				// gives 1.03, which is clamped to 1.
				float newZoom = UWData.zoomLevel() + (newScale - 1.f);
				
				// Only the globe may go below zero, down to -0.015, which updateDisplay eases back
				// once the pinch ends; the map clamps at 0.
				if (newZoom > 1.f) {
					newZoom = 1.f;
				} else if (newZoom < 0.f) {
					
					if (myRenderer.renderer() == globe) {
						
						if (newZoom < -0.015f) {
							newZoom = -0.015f;
						}					
						
					} else {
						newZoom = 0.f;
					}
					
				}
				
				UWData.setZoomLevel(newZoom);
				
			}
			
		}
		
	}

	/**
	 * These receivers are registered on the local broadcast bus in rendererStarted, once for each
	 * new surface, and unregistered when the view leaves its window. Each action name must match
	 * the one sent by the data layer.
	 */
	private void addNotificationListeners() {
		// Clears any earlier set first, so a repeated rendererStarted does not register each
		// receiver twice.
		removeNotificationListeners();
		// Each receiver passes through keep so it is recorded for unregistering; each callback
		// only forwards to the matching private method.
		LocalBroadcastManager.getInstance(surfaceContext).registerReceiver(keep(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				metricDefaultChanged();
			}
		}), new IntentFilter(UWData.UWDATA_DEFAULT_NOTIFICATION));
		
		LocalBroadcastManager.getInstance(surfaceContext).registerReceiver(keep(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				cityLimitChanged();
			}
		}), new IntentFilter(UWData.UWDATA_CITY_LIMIT_NOTIFICATION));
		
		LocalBroadcastManager.getInstance(surfaceContext).registerReceiver(keep(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				filterChangeComplete();
			}
		}), new IntentFilter(UWData.UWDATA_FILTER_CHANGE_COMPLETE_NOTIF));
		
		LocalBroadcastManager.getInstance(surfaceContext).registerReceiver(keep(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				filterChange();
			}
		}), new IntentFilter(UWData.UWDATA_FILTER_CHANGE_NOTIF));
		
		LocalBroadcastManager.getInstance(surfaceContext).registerReceiver(keep(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				updatePie();
			}
		}), new IntentFilter(UWData.UWDATA_UPDATE_PIE_NOTIF));
		
	}

	/**
	 * Records the receiver and returns it unchanged, so registration and bookkeeping happen in one
	 * expression.
	 */
	private BroadcastReceiver keep(BroadcastReceiver receiver) {
		receivers.add(receiver);
		return receiver;
	}

	/**
	 * Unregisters each kept receiver and empties the list; a second call finds the list empty and
	 * does nothing.
	 */
	private void removeNotificationListeners() {
		for (BroadcastReceiver receiver : receivers) {
			LocalBroadcastManager.getInstance(surfaceContext).unregisterReceiver(receiver);
		}
		receivers.clear();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeNotificationListeners();
		super.onDetachedFromWindow();
	}

	/**
	 * Creates the globe, makes it the active renderer, and wires its callbacks: readiness unlocks
	 * input, a pressed area goes through actionDataProviderPressed, and reaching a flown-to area
	 * hands over to the map.
	 */
	private void addGlobe() {
    	
    	globe = new Globe(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
        myRenderer.setRenderer(globe);

        globe.setRendererListener(new GLRenderer.RendererListener() {

			public void rendererReady() {
				locked = false;
			}

			public void dataProviderPressed(UWDataProvider dp) {
				actionDataProviderPressed(dp);
			}

			// The globe has finished flying to selectedArea: open the panel if showData asks for
			// it, then make the map the renderer, giving it the globe's vignette, border and grid
			// textures by assignment.
			public void dataProvidedAnimatedTo() {
				
				if (showData) {
					dataProvidedAnimatedToShowData();
				}
				
				myRenderer.setRenderer(map);
				
				map.vignetteTexture = globe.vignetteTexture;
				map.vignetteBorderTexture = globe.vignetteBorderTexture;
				map.gridTexture = globe.gridTexture;
				
				zoomSlider.showGlobe();
				filterHint.hide();					
				map.showDataProvider(selectedArea,false);
				
				// Cities, countries and areas reached by a globe tap or a favourite are zoomed
				// into with showData set; a region reached by typed search is zoomed too; any
				// other area is only panned to. The flags used here are cleared so the next fly-to
				// starts without them.
				if (selectedArea instanceof UWDataCity ||
					selectedArea instanceof UWDataCountry ||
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
				
				textSearch = false;
				
			}
        });
				
    }

	/**
	 * After the map's fly-to ends, the data panel opens when showData is set, which also unlocks;
	 * otherwise only the lock is released.
	 */
	private void addMap() {
		
		map = new Map(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
        
        map.setRendererListener(new GLRenderer.RendererListener() {

			public void rendererReady() {
				locked = false;
			}

			public void dataProviderPressed(UWDataProvider dp) {
				actionDataProviderPressed(dp);
			}

			public void dataProvidedAnimatedTo() {
				
				if (showData) {
					dataProvidedAnimatedToShowData();
				}
				
				if (!showData) {
					locked = false;
				}
				
			}
        });
				
	}

	/**
	 * Opening the menu hides region labels; with about or help up it only tells that panel,
	 * otherwise it closes data and either parks the slider or, in compare mode, snaps compare
	 * shut.
	 */
	private void addMenu() {
		
		menu = new Menu(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		menu.setMenuListener(new Menu.MenuListener() {
			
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
					
					if (!inCompare) {
						// The DPI-scaled x of -164 parks the slider left of the screen's edge, the
						// same spot rendererStarted uses.
						zoomSlider.moveToPoint(CGPoint.Make(DPIUtil.floatForDPI(-164.f,surfaceDpi),sliderY), 20.f);
						zoomSlider.setBaseline(0.f);
					} else {
						
						// In compare mode the menu closes compare: input locks, compareSnap drives
						// the snap each frame, and the drag is set half a width left of the close
						// drag, e.g. width 1080 and closeDrag 40 give -500; compareClosed finishes
						// the layout.
						locked = true;
						compareSnap = true;
						compare.handleTouchEnded();
						
						secSelector.hide();
						compareSecSelector.hide();
						
						float drag = compare.closeDrag();
						dataVis.setDataProvider(null,null);
						compare.setDrag(-(surfaceWidth / 2.f) + drag);
						compare.snapToClose();						
					}
					
					multiSelector.hide();
					timelineSelector.hide();
					map.enableLabels(false);
					menuOpen = true;
					
				}
				
			}
			
			public void menuGravitySelected() {
			}
			
			// Enters explore mode: ends the intro if still running, may show the home alert, hides
			// about, help and timeline widgets, and brings back the filter bar, selectors, share,
			// search bar and slider.
			public void menuDataSelected() {
				
				if (inIntro) {
					closeIntro();
				} 
				
				showHomeAlert();
				
				filterHint.show();
				
				about.hide(true);
				help.hide(true);
				
				timelineText.hide();
				
				menuOpen = false;
				multiSelector.show();
				share.show();
				menu.closeMenu();
				map.hideRegionLabels(false);
				zoomSlider.moveToPoint(CGPoint.Make (DPIUtil.floatForDPI(36.f,surfaceDpi),sliderY), 20.f);
				zoomSlider.setBaseline(0.f);
				
				map.setMapDataState(Map.MapDataState.Explore);

				citySelector.show();
				secSelector.show();
				
				search.moveToPoint(CGPoint.Zero(), 20.f);
				map.enableLabels(true);
				
				timelineSelector.hide();
				timelineYearSelector.hide();
				
			}
			
			// With help showing, help hides first and updateDisplay shows about 19 frames later,
			// input locked in between; otherwise about shows at once.
			public void menuAboutSelected() {
				
				menuOpen = false;
				share.hide();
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
			
			// Mirror of menuAboutSelected: with about showing, about hides and help appears 19
			// frames later through updateDisplay.
			public void menuHelpSelected() {
				
				menuOpen = false;
				menu.closeMenu();					
				share.hide();
				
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
			
			// Enters history mode. Chosen during the intro, it removes the loader itself, as
			// closeIntro would, so the frame loop's loader check stops.
			public void menuTimelineSelected() {
				
				if (inIntro && loader != null) {
					
					loader.setLoaderListener(null);
					myRenderer.removeInterfaceRenderer(loader);
        			loader = null;

        			inIntro = false;
					
					zoomSlider.show();
					
				    globe.setReady();
				}
				
				map.hideRegionLabels(false);

				about.hide(true);
				help.hide(true);
				
				menuOpen = false;
				menu.closeMenu();					
				map.hideRegionLabels(false);
				
				citySelector.hide();
				
				share.show();
				
				secSelector.hide();
				compareSecSelector.hide();
				
				search.moveToPoint(CGPoint.Make(0, -200),20.f);
				
				// From the globe it first hands over to the map with no selection, as the slider's
				// map button does, then calls moveToTimeline with false; from the map it calls it
				// with true.
				if (myRenderer.renderer() == globe) {

					selectedArea = null;
					myRenderer.setRenderer(map);
					
					map.vignetteTexture = globe.vignetteTexture;
					map.vignetteBorderTexture = globe.vignetteBorderTexture;
					map.gridTexture = globe.gridTexture;

					zoomSlider.showGlobe();

					map.moveToTimeline(false);
					
					filterHint.hide();
					
				} else {
					map.moveToTimeline(true);
				}

				// Resets map index, both timeline selectors and the timeline text; the text index
				// -2 is the same value the GDP timeline item sets.
				showData = false;
				map.setMapDataState(Map.MapDataState.History);
				map.setMapTimelineIndex(-1);
				timelineYearSelector.reset();
				
				timelineSelector.reset();
				timelineSelector.show();
				timelineYearSelector.show();

				timelineText.reset();
				timelineText.show();
				timelineText.setIndex(-2);
				
			}
			
		});
		myRenderer.addInterfaceRenderer(menu);
		
	}
	
	private void showHomeAlert() {
		
		// Reads the MyPreferences store; the alert shows unless a non-empty value is stored under
		// HOME_ALERT_CONSUMPTION.
		SharedPreferences settings = surfaceContext.getSharedPreferences("MyPreferences", Context.MODE_MULTI_PROCESS);

		String alertDismissed = settings.getString(HomeAlert.HOME_ALERT_CONSUMPTION,"");
		
		if (alertDismissed.equals("")) {
		
			hAlert.show();
			
		}
		
	}

	private void addHelp() {
				
		help = new Help(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(help);
		
	}
	
	/**
	 * Opening the search bar closes data and hides the bottom widgets, and in compare mode offsets
	 * the map and hides the slider; selections then close the bar and pass the chosen area to the
	 * current renderer.
	 */
	private void addSearch() {
		
		search = new Search(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(search);
		
		search.setSearchListener(new Search.SearchListener() {
			
			public void searchOpened() {
				
				closeData();
				
				if (inCompare) {
					map.setOffsetForSearch(true);
				}
				
				multiSelector.hide();
				share.hide();
				secSelector.hide();
				citySelector.hide();
				compareSecSelector.hide();
				searchOpen = true;
				map.enableLabels(false);
				search.resetText();
				if (inCompare) {
					zoomSlider.hide();
				}
			}
			
			// The text appears only if the bar is still open when its open animation ends.
			public void searchOpenComplete() {
				
				if (search.isOpen()) {				
					search.showText();
				}
				
			}
			
			// On the map, pans to the whole world; on the globe, stops the running animation.
			public void worldSearchSelected() {
				
				if (myRenderer.renderer() == map) {
					map.moveToWorld();
					
				} else if (myRenderer.renderer() == globe) {
					
					globe.cancelAnimation();
					
				}
				
			}
			
			// On the globe, a region is flown to and the globe's fly-to callback later hands over
			// to the map; a city closes the bar and unlocks without moving; other kinds do
			// nothing. On the map, a city is shown and locks input until the fly-to opens its
			// data, snapping compare to the middle in compare mode; any other kind is only moved
			// to.
			public void dataProviderSearchSelected(UWDataProvider dp) {
				
				if (myRenderer.renderer() == globe) {
					
					selectedArea = dp;

					if (dp instanceof UWDataRegion) {
						 
						myRenderer.renderer().moveToDataProvider(selectedArea);
					
					} else if (dp instanceof UWDataCity) {

						searchOpen = false;
						multiSelector.show();
						share.show();
						secSelector.show();
						
						if (!inCompare) {
							citySelector.show();
						}
						
						search.closeSearch();
						map.setOffsetForSearch(false);
						search.hideText();
						
						locked = false; 
						
					}
					
				} else {
					
					selectedArea = dp;
					
					if (dp instanceof UWDataCity) {
						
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
						
						myRenderer.renderer().showDataProvider(selectedArea, true);
						
						locked = true;
						
						if (myRenderer.renderer() == map) {
							
							showData = true;
							
							if (inCompare) {
								compareSnap = true;
								secSelector.hide();
								zoomSlider.hide();
								compare.snapToMiddle();
							}
							
						}

					} else {
						
						myRenderer.renderer().moveToDataProvider(selectedArea);
						
					}
					
				}
					
			}

			// Like a search pick, but any kind of area is accepted: on the globe it flies there
			// with faveSelected set so the globe callback zooms in and opens data; on the map it
			// is shown directly with showData set.
			public void dataProviderFavouriteSelected(UWDataProvider dp) {

				if (myRenderer.renderer() == globe) {
					
					faveSelected = true;

					selectedArea = dp;
					myRenderer.renderer().moveToDataProvider(selectedArea);
						
					searchOpen = false;
					multiSelector.show();
					share.show();
					secSelector.show();
					
					if (!inCompare) {
						citySelector.show();
					}
					
					search.closeSearch();
					map.setOffsetForSearch(false);
					search.hideText();
					
					locked = true; 
					
				} else {
					
					selectedArea = dp;
					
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
					
					myRenderer.renderer().showDataProvider(selectedArea, true);
					
					locked = true;
					
					if (myRenderer.renderer() == map) {
						
						showData = true;
						
						if (inCompare) {
							compareSnap = true;
							secSelector.hide();
							zoomSlider.hide();
							compare.snapToMiddle();
						}
						
					}

				}
					
				
			}
			
			// Marks the tap as a keyboard request; toggleKeyboard runs only when onMeasure has not
			// seen the keyboard open.
			public void requiresKeyboard() {
				
				keyboardRequested = true;
				if (!keyboardIsOpen) {
					search.toggleKeyboard();
				}
				
			}
			
		});
	    	
	}

	private void addLoader() {
		
		loader = new Loader(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(loader);
        
        // The loader's exit animation unlocks input, opens the menu, places the two bottom
        // selectors at selectorY and starts the intro; the loader stays registered until the intro
        // ends.
        loader.setLoaderListener(new Loader.LoaderListener() {
			
			public void loaderAnimatedOut() {
				locked = false;
	            menu.moveToPoint(CGPoint.Zero(), 20.f);
	            menu.open();
	            citySelector.setFilterPosition(FilterSelector.FilterPosition.Left);
	            citySelector.moveToPoint(CGPoint.Make(0,selectorY),0.f);
	            secSelector.setFilterPosition(FilterSelector.FilterPosition.Right);
	            secSelector.moveToPoint(CGPoint.Make(0,selectorY),0.f);
	            multiSelector.moveToPoint(CGPoint.Make(0,4.f),0.f);

				inIntro = true;
			}
		});

		
	}

	/**
	 * Registers the filter bar, the filter hint and the home alert; handleTouchBegan and the pinch
	 * check consult the home alert first.
	 */
	private void addFilters() {
		
		multiSelector = new MultiFilterSelector(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(multiSelector);		

		filterHint = new FilterHint(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(filterHint);		
		
		hAlert = new HomeAlert(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(hAlert);		
		
	}

	private void addShare() {
		
		share = new Share(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(share);
		
		// Each choice only records the request; capture and sharing happen on later frames through
		// updateDisplay and rendererEnded. The plain share option is handled as Mail.
		share.setShareListener(new Share.ShareListener() {
			
			@Override
			public void shareSelected() {
				shareRequestType = UWShareRequestType.Mail;
			}
			
			public void shareByMailSelected() {
				shareRequestType = UWShareRequestType.Mail;
			}
			
			public void shareByFBSelected() {
				shareRequestType = UWShareRequestType.Facebook;
			}
			
			public void shareByTwitterSelected() {
				shareRequestType = UWShareRequestType.Twitter;
			}
			
		});

	}

	private void addZoomSlider() {
		
		zoomSlider = new ZoomSlider(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
    	myRenderer.addInterfaceRenderer(zoomSlider);		
	    	
	    // Map button: hand over from the globe at its current location with no selection. Globe
	    // button: in compare mode, close compare and defer through compareGlobeSwitch; with data
	    // open, close it and defer through globeSwitch; otherwise switch now.
	    zoomSlider.setZoomSliderListener(new ZoomSlider.ZoomSliderListener() {
			
			public void zoomMapSelected() {
				selectedArea = null;
				GeoLocation location = globe.globeLocation();
				myRenderer.setRenderer(map);

				map.vignetteTexture = globe.vignetteTexture;
				map.vignetteBorderTexture = globe.vignetteBorderTexture;
				map.gridTexture = globe.gridTexture;
				
				zoomSlider.showGlobe();
				filterHint.hide();					
				map.showGeoLocation(location);
				showData = false;
			}
			
			public void zoomGlobeSelected() {
				
				if (inCompare) {
					
					zoomSlider.hide();
					secSelector.hide();
					compareSecSelector.hide();
					locked = false;
					compareSnap = false;
					compare.handleTouchEnded();					
					float drag = compare.closeDrag();
					dataVis.setDataProvider(null,null);
					compare.setDrag(-(surfaceWidth / 2.f) + drag);
					compare.snapToClose();
					compareGlobeSwitch = true;
					
				} else if (showData) {

					selectedArea = null;
					closeData();
					globeSwitch = true;
					
				} else {				
					
					// 0.24 stays under the 0.25 globe-to-map threshold in updateDisplay, so the
					// next frame does not hand straight back to the map; the zoom-out also runs
					// with input locked.
					UWData.setZoomLevel(0.24f);
					
					myRenderer.setRenderer(globe);
					globe.resume();
					globe.showLocation(map.mapPosition());
					
					globe.animateToZoomedOut();
					locked = true;
					
					zoomSlider.showMap();
					showData = false;
				}				
			}
		});

	}

	private void addAbout() {
			
		about = new About(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(about);
		
		about.setAboutListener(new About.AboutListener() {
			
			// Addresses containing @ open a mail chooser with the address as recipient; anything
			// else is parsed as a URI and opened with ACTION_VIEW. Both are logged through Tracker
			// first.
			public void linkSelected(String address) {
				if (address.contains("@")) {
					Tracker.send("email/" + address);
			        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			        emailIntent.setType("plain/text");
			        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
			        surfaceContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} else {
					Tracker.send("web/" + address);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
		        	surfaceContext.startActivity(browserIntent);
				}
			}

		});
		
	}

	/**
	 * The first data panel; its listener comes from newDataVisListener, which compare mode reuses
	 * for each new panel.
	 */
	private void addDataVis() {
		
		dataVis = new DataVis(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		dataVis.showCompareBtn(true);
		myRenderer.addInterfaceRenderer(dataVis);		
		dataVis.setDataVisListener(newDataVisListener());
	    
	}

	private void addCompare() {
		
		compare = new Compare(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(compare);		

		compare.setCompareListener(new Compare.CompareListener() {
			
			// Lays out compare with the divider at a third of the width. Example width 1200:
			// thirdX 400, the map moves to x 200 and draws into the area from 400, 800 wide, and
			// the right panel sits at 900.
			public void compareOpened() {
				
				compareSnap = false;
				locked = false;
				// The comparison starts with the same secondary sub-metric as the main data.
				UWData.setCompareSecSubMetric(UWData.dataSecSubMetric());
				
				float thirdX = Math.round(surfaceWidth/3.f);
				
				compare.moveToPoint(CGPoint.Make(thirdX,surfaceHeight/2.f), 0);
				
				map.moveToPoint(CGPoint.Make(Math.round(thirdX/2.f), 0), 0);
				map.setScreenArea(CGRect.Make(thirdX, 0, surfaceWidth - thirdX, surfaceHeight));
				
				if (!searchOpen) {
					zoomSlider.show();
				}
				
				secSelector.setFilterPosition(FilterSelector.FilterPosition.LeftEdge);
				secSelector.show();
				
				// First opening: the current panel becomes compareDataVis, silenced, locked and
				// moved left, and a new panel that compares against its provider takes the right
				// side.
				if (!inCompare) {
										
					map.enableLabels(true);
										
					compareDataVis = dataVis;
					compareDataVis.setPlaySound(false);
					compareDataVis.showLock(true);
					compareDataVis.removeParent();
					compareDataVis.forceParentCompareMetric(true);
					compareSelectedArea = selectedArea;
					compareDataVis.moveToPoint(CGPoint.Make(-Math.round(thirdX/2.f),surfaceHeight/2.f),0.f);
					
					dataVis = new DataVis(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
					dataVis.showCompareBtn(true);
					dataVis.setCompareProvider(compareDataVis.activeDataProvider());
					dataVis.forceCompareMetric(true);
					dataVis.removeParent();
					dataVis.setDataVisListener(newDataVisListener());
					// The new panel goes in at index 0 of the interface list rather than being
					// appended.
					myRenderer.insertInterfaceRenderer(dataVis, 0);
					
					dataVis.moveToPoint(CGPoint.Make(Math.round(surfaceWidth*3.f/4.f),surfaceHeight/2.f),0.f);
					zoomSlider.moveToPoint(CGPoint.Make(surfaceWidth - DPIUtil.floatForDPI(36.f,surfaceDpi),sliderY), 0);
					// Baseline 0.25 matches the floor updateDisplay holds the map zoom at during
					// compare.
					zoomSlider.setBaseline(0.25f);
					zoomSlider.showButton(false);
					
					selectedArea = null;
					
					inCompare = true;
										
					zoomSlider.setDragLevel(myRenderer.renderer().zoomLevel());
					
				} else {
					
					dataVis.moveToPoint(CGPoint.Make(Math.round(surfaceWidth*3.f/4.f),surfaceHeight/2.f),0.f);
					dataVis.updateDragOffset(0);
					
					if (!dataVis.displaying() && !searchOpen) {
						map.enableLabels(true);
					}
					
				}
				
			}
			
			// The divider rests at half the width: with width 1200, compare sits at 600 and the
			// map at x 300 draws into the area from 600, 600 wide.
			public void compareInMiddle() {
				
				compareSnap = false;
				locked = false;
				compare.moveToPoint(CGPoint.Make(surfaceWidth / 2.f, surfaceHeight / 2.f),0.f);
				map.moveToPoint(CGPoint.Make(Math.round(surfaceWidth / 4.f),0),0.f);
				map.setScreenArea(CGRect.Make(surfaceWidth / 2.f, 0, surfaceWidth / 2.f, surfaceHeight));
				secSelector.setFilterPosition(FilterSelector.FilterPosition.LeftMiddle);
				secSelector.show();
				
			}
			
			// Leaving compare: the right panel is removed, the left one becomes dataVis again with
			// sound, lock, parent and metrics restored, and selectedArea is restored. The
			// full-screen layout returns with data showing, unless a pending globe request or an
			// open menu then empties and hides the panel.
			public void compareClosed() {
				
				if (inCompare) {
					
					selectedArea = compareSelectedArea;
					
					myRenderer.removeInterfaceRenderer(dataVis);
					dataVis = null;
					compareSelectedArea = null;
										
					dataVis = compareDataVis;
					dataVis.setPlaySound(true);
					dataVis.showLock(false);

					dataVis.forceParentCompareMetric(false);
					compareDataVis = null;
					
					dataVis.showParent();
					dataVis.updateMetrics();
					dataVis.showCompareBtn(true);

				}

				map.setScreenArea(CGRect.Make(0, 0, surfaceWidth, surfaceHeight));
				
				inCompare = false;
				compareSnap = false;
				locked = false;
				
				removeDataVisBackground = true;
				dataVis.showParent();
				
				compare.moveToPoint(CGPoint.Make(surfaceWidth, surfaceHeight / 2.f),0.f);
				dataVis.moveToPoint(CGPoint.Make(surfaceWidth/2.f,surfaceHeight/2.f),0.f);
				dataVis.updateDragOffset(0);
				
				map.moveToPoint(CGPoint.Zero(),0.f);
				map.showDataProvider(selectedArea,false);
				// A NullPointerException here, as when selectedArea is null, only skips setting
				// the map zoom.
				try {
					map.setZoomLevelForMapScale(selectedArea.mapZoom());
				} catch(NullPointerException npe) {}
				
				zoomSlider.moveToPoint(CGPoint.Make (DPIUtil.floatForDPI(36.f,surfaceDpi),sliderY), 0.f);
				zoomSlider.setBaseline(0.f);
				zoomSlider.showButton(true);
				
				zoomSlider.setDragLevel(myRenderer.renderer().zoomLevel());
				zoomSlider.show();
				
				share.show();
				
				map.enableLabels(false);
				showData = true;
				
				secSelector.setFilterPosition(FilterSelector.FilterPosition.Middle);
				secSelector.show();
								
				// Turned into globeSwitch so dataVisAnimatedOut switches to the globe after the
				// emptied panel has animated out.
				if (compareGlobeSwitch) {
					
					showData = false;
					
					compareGlobeSwitch = false;
					globeSwitch = true;
					
					dataVis.setDataProvider(null, null);
					dataVis.removeParent();
					
					compare.moveToPoint(CGPoint.Make(surfaceWidth+100.f,surfaceHeight/2.f), 20.f);
					zoomSlider.hide();
					secSelector.hide();
				}
				
				if (menuOpen) {
					
					showData = false;
					
					dataVis.setDataProvider(null, null);
					dataVis.removeParent();
					
					compare.moveToPoint(CGPoint.Make(surfaceWidth+100.f,surfaceHeight/2.f), 20.f);
					zoomSlider.moveToPoint(CGPoint.Make(DPIUtil.floatForDPI(-164.f,surfaceDpi),sliderY), 0);
					zoomSlider.setBaseline(0.f);
					secSelector.hide();
				}
								
			}
			
		});
		
	}
	
	/**
	 * A tap on an area in either view: select and show it animated, and lock until the fly-to
	 * callback runs; showData makes that callback open the panel. In compare mode the divider
	 * snaps to the middle.
	 */
	private void actionDataProviderPressed(UWDataProvider dp) {
		
		selectedArea = dp;
		locked = true;
		map.showDataProvider(selectedArea,true);
		
		showData = true;
		
		if (inCompare) {
			compareSnap = true;
			secSelector.hide();
			zoomSlider.hide();
			compare.snapToMiddle();
		}
		
	}

	/**
	 * Opens the panel for selectedArea after the view has arrived. In compare mode the area also
	 * becomes the left panel's comparison target with the current secondary sub-metric; otherwise
	 * compare is placed at the right edge. Unlocks input at the end.
	 */
	private void dataProvidedAnimatedToShowData() {
		
		map.enableLabels(false);
		
		map.resetAnimProvider();
		
		UWDataProvider cProvider = null;
		
		if (compareDataVis != null) {
			cProvider = compareDataVis.activeDataProvider(); 
		}
		
		dataVis.setDataProvider(selectedArea,cProvider);
		citySelector.hide();
		secSelector.hide();
		
		if (!inCompare) {
			compare.moveToPoint(CGPoint.Make(surfaceWidth,surfaceHeight/2.f), 20.f);
		} else {
			UWData.setCompareSecSubMetric(UWData.dataSecSubMetric());
			compareDataVis.setCompareProvider(selectedArea);
			compareDataVis.updateMetrics();
		}
		locked = false;
		
	}

	private void addSpinner() {
		
		spinner = new Spinner(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(spinner);		
		
	}

	private void addTimeline() {		
		
		timelineText = new TimelineText(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(timelineText);		
		
		timelineText.moveToPoint(CGPoint.Zero(), 0.f);

		// Dragging on the timeline text sets the map's year and keeps the year selector in step;
		// in History mode an index of 0 or more hides the text, otherwise the text takes the
		// index.
		timelineText.setTimelineTextListener(new TimelineText.TimelineTextListener() {
			
			public void timelineYearDragged(int index) {
				
				map.setMapTimelineIndex(index);
				timelineYearSelector.setIndex(index);
				
				if (map.mapDataState() == Map.MapDataState.History && index > -1) {
					timelineText.hide();
				} else {
					timelineText.setIndex(index);
				}
				
			}
			
			public void timelineTextBack() {
				
			}
		});
		
	}

	/**
	 * The two normal selectors start 200 below selectorY until the loader's exit moves them to
	 * selectorY; the compare selector is placed at selectorY directly.
	 */
	private void addSelectors() {
		
		citySelector = new FilterSelector(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);  
		citySelector.makeCities();
		myRenderer.addInterfaceRenderer(citySelector);
		
		citySelector.setFilterPosition(FilterSelector.FilterPosition.Left);
		citySelector.moveToPoint(CGPoint.Make(0,selectorY + 200),0.f);
		
		secSelector = new FilterSelector(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);		
		secSelector.makeSecMetric();
		myRenderer.addInterfaceRenderer(secSelector);
    		
		secSelector.setFilterPosition(FilterSelector.FilterPosition.Right);
		secSelector.moveToPoint(CGPoint.Make(0,selectorY + 200),0.f);
    		
		compareSecSelector = new FilterSelector(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);  
		compareSecSelector.makeSecMetric();		
		compareSecSelector.setCompareSelector();
		myRenderer.addInterfaceRenderer(compareSecSelector);

    		compareSecSelector.setFilterPosition(FilterSelector.FilterPosition.RightMiddle);
		compareSecSelector.moveToPoint(CGPoint.Make(0,selectorY),0.f);
		
		timelineSelector = new TimelineSelector(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
		myRenderer.addInterfaceRenderer(timelineSelector);
		
		timelineSelector.setTimelineSelectorListener(new TimelineSelector.TimelineSelectorListener() {
			
			// Each timeline mode sets its map state, resets the map index to -1 and the year
			// selector, and shows the text; GDP passes -2 to the text and Center -1.
			public void timelineGDPSelected() {
				map.setMapDataState(Map.MapDataState.History);
				map.setMapTimelineIndex(-1);
				timelineYearSelector.reset();
				timelineText.show();
				timelineText.setIndex(-2);
			}
			
			public void timelineCenterSelected() {
				map.setMapDataState(Map.MapDataState.Center);
				map.setMapTimelineIndex(-1);
				timelineYearSelector.reset();
				timelineText.show();
				timelineText.setIndex(-1);
			}
			
		});

		timelineYearSelector = new TimelineYearSelector(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);		
		myRenderer.addInterfaceRenderer(timelineYearSelector);
		
		timelineYearSelector.setTimelineYearSelectorListener(new TimelineYearSelector.TimelineYearSelectorListener() {
			
			// Same rule as a drag on the text: in History mode an index of 0 or more hides the
			// text, otherwise the text takes the index.
			public void timelineYearSelected(int index) {
				map.setMapTimelineIndex(index);

				if (map.mapDataState() == Map.MapDataState.History && index > -1) {
					timelineText.hide();
				} else {
					timelineText.setIndex(index);
				}
			}
		});
    		
	}

	/**
	 * Per-frame logic, skipped while paused, in a fixed order: compare background snapshot, filter
	 * widths, zoom easing and slider zoom, globe/map handoff, loader check, compare animations,
	 * about/help swap, renderer hiding, background removal, share capture and the delayed globe
	 * hit test.
	 */
	private void updateDisplay(GL10 gl) {

        if (isActive) {
	        	        	
			if (setDataVisBackground) {
				
		        // Snapshots the map and writes it as a PNG into an urbanworld folder on external
		        // storage; if opening the file fails, fOut stays null so the write block throws
		        // too and imageFile becomes null.
		        Bitmap bmp = map.takeCompareImage(gl);
				
		        File imageFile = null;
		        OutputStream fOut = null; 
		        
		        try { 
		            File root = new File(Environment.getExternalStorageDirectory()+File.separator+"urbanworld" + File.separator);
		            root.mkdirs();
		            imageFile = new File(root, "datavis_screen.png");             
		            fOut = new FileOutputStream(imageFile); 
		        } catch(Exception e) { 
		        } 
		                        
		        try { 
		            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut); 
		            fOut.flush(); 
		            fOut.close(); 
		        } catch(Exception e) {
		        	// no snapshot was written: the panel gets no background
		        	imageFile = null;
		        }
		        
		        // The bitmap is recycled here, so only the file carries the image to the panel.
		        bmp.recycle();
				
				setDataVisBackground = false;
				
				map.moveToCompare();		
				dataVis.setBackgroundImageFile(imageFile,gl);
												
			}
			
			setFilterWidths();
			
			// Eases a negative globe zoom back to zero by a fifth each frame: -0.015 becomes
			// -0.012, then -0.0096, and so on; only while no pinch or slider drag is active.
			if (!zooming && UWData.zoomLevel() < 0.f) {
				
				float moveZoom = -UWData.zoomLevel() / 5.f;
				UWData.setZoomLevel(UWData.zoomLevel() + moveZoom);
				
			}

			// While the slider is dragged, its ratio sets the zoom each frame and any open data
			// closes.
			if (zoomSlider.isDragging()) {

				closeData();				
								
				zoomSlider.preUpdate();
 				
				zooming = true;
				UWData.setZoomLevel(zoomSlider.zoomRatio());
   				
			}
						
			// Globe to map once unlocked and the zoom reaches 0.25: the zoom is pinned at 0.25 and
			// the map opens at the globe's location with no selection. Turning north happens on
			// each zooming frame whatever the lock.
			if (myRenderer.renderer() == globe) {					
				
				if (zooming) {
					globe.rotateNorthForZoom();
				}
								
				if (!locked) {
					if (UWData.zoomLevel() >= 0.25f) {
						
						UWData.setZoomLevel(0.25f);
						
						selectedArea = null;
						myRenderer.setRenderer(map);
						
						map.vignetteTexture = globe.vignetteTexture;
						map.vignetteBorderTexture = globe.vignetteBorderTexture;
						map.gridTexture = globe.gridTexture;
						
						zoomSlider.showGlobe();
						filterHint.hide();					
						map.showGeoLocation(globe.globeLocation());					

					}
				}
				
			} else if (myRenderer.renderer() == map && !locked) {
				// Map to globe when the zoom drops below 0.25, except in compare mode, where 0.25
				// is held as a floor.
				if (UWData.zoomLevel() < 0.25f) {
					
					if (inCompare) {
						
						UWData.setZoomLevel(0.25f);
						
					} else {
						myRenderer.setRenderer(globe);
						
						globe.resume();
						globe.showLocation(map.mapPosition());
						
						zoomSlider.showMap();
					}
					
				}
			}
			
			// The loader's circle hides once data has fully loaded, the intro is not running and
			// the filter bar is fully hidden; this repeats each frame until the loader is removed.
			if (loader != null && !inIntro && UWData.loadProgress() >= 1.f) {
	            if ((multiSelector.isFullyHidden())) {
	            	appLoaded();
	            }
			}
			
			// With width 1200 the map eases from x 300 toward 200 (300 minus round(1200/12))
			// across the 20-frame duration, while the old left panel moves off screen.
			if (compareSwitch) {
				
				mapTime += 1.f;
				dataVis.compareCut();
				
				compareDataVis.moveOffScreen();
				
				float sixthX = Math.round(surfaceWidth/12.f);
				float xPos = Cubic.easeOut(mapTime,Math.round(surfaceWidth / 4.f),-sixthX,20.f);
											
				map.moveToPoint(CGPoint.Make(xPos, 0.f), 0.f);				
			}
			
			// compareOpened, compareInMiddle and compareClosed all clear compareSnap, so it is
			// checked again after stepping the snap. Normal mode, width 1200, drag -300: panel at
			// 300, compare at 900, map at 450.
			if (compareSnap) {
				
				compare.updateDragSnap();
				
				if (compareSnap) {
					
					float drag = compare.drag();
					
					if (inCompare) {
						compareDataVis.moveToPoint(CGPoint.Make(surfaceWidth/2.f + drag, surfaceHeight/2.f), 0.f);
						dataVis.moveToPoint(CGPoint.Make(surfaceWidth + (drag/2.f), surfaceHeight / 2.f),0.f);
						compareDataVis.updateDragOffset(drag);
					} else {
						dataVis.moveToPoint(CGPoint.Make(surfaceWidth/2.f + drag, surfaceHeight/2.f), 1);
						dataVis.updateDragOffset(drag);
					}
					
					compare.moveToPoint(CGPoint.Make(surfaceWidth + drag, surfaceHeight / 2.f), 0.f);
					map.moveToPoint(CGPoint.Make(surfaceWidth/2.f + drag/2.f, 0),0.f);
							
				}
				
			}
			
			// Counts frames after an about/help swap starts; on the 19th the other panel shows and
			// input unlocks.
			if (aboutHelpSwitch || helpAboutSwitch) {
				
				switchCount++;
					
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
			
			// The current globe or map renderer is hidden while about or help is fully visible.
			boolean hideRenderer = false;
			
			if (about.isFullyVisible() || help.isFullyVisible()) {
				hideRenderer = true;
			}
			
			myRenderer.hideRenderer(hideRenderer);
			
			if (removeDataVisBackground) {
				
				dataVis.setBackgroundImage(null,gl);
				removeDataVisBackground = false;
				
			}
			
			// Requests a capture on each frame until rendererEnded clears the share type.
			if (shareRequestType != UWShareRequestType.None) {
				myRenderer.captureScreen();
			} 
			
			// Runs here because checkHitPoints needs the GL handle; the test happens only if the
			// globe is still current, and the flag is lowered either way.
			if (delayGlobeHitCheck) {
				
				if (myRenderer.renderer() == globe) {
					globeRegion = globe.checkHitPoints(globeHitPoint, gl);
				}
				
				delayGlobeHitCheck = false;
			}
			
        }
        
	}

	private void showMapInterface() {
	    zoomSlider.showGlobe();
		filterHint.hide();					
	}
	
	public void showGlobeInterface() {
        zoomSlider.showMap();
	}

	/**
	 * Two-step: the first call stores the point; the replay from rendererUpdate, passing that same
	 * object, dispatches it unless input is locked. Identity decides the step, so each event needs
	 * a new point object. Priority: home alert, then about, then help, then the normal widgets.
	 */
	public void handleTouchBegan(CGPoint point) {
		
		if (point != touchPoint) {
			
			touchPoint = point;
			
		} else if (!locked) {
			
			globeRegion = null;
			
			if (hAlert.isActive()) {
								
				hAlert.handleTouchBegan(point);
				
			} else if (about.isActive()) {
				
				// About and help take the touch and the menu sees it too; with the menu open, a
				// touch that makes the menu ask to close returns region labels and tells the panel
				// the menu is closed.
				about.handleTouchBegan(point);				

				if (menuOpen) {
					
					menu.handleTouchBegan(point);
					if (menu.requiresClose()) {
						
						menu.closeMenu();
						map.hideRegionLabels(false);
						about.menuOpen(false);
						
					}
					
				} else {
					menu.handleTouchBegan(point);
				}
				
			} else if (help.isActive()) {
				
				help.handleTouchBegan(point);				

				if (menuOpen) {
					
					menu.handleTouchBegan(point);
					if (menu.requiresClose()) {
						
						menu.closeMenu();
						map.hideRegionLabels(false);
						help.menuOpen(false);
						
					}
					
				} else {
					menu.handleTouchBegan(point);
				}
				
			} else {
			
				// The timeline widgets, panels, slider, compare, filter bar, selectors and share
				// get the begin; if share consumes it, the compare selector, search, menu and view
				// do not.
				timelineSelector.handleTouchBegan(point);
				timelineYearSelector.handleTouchBegan(point);
				timelineText.handleTouchBegan(point);
				dataVis.handleTouchBegan(point);
				if (compareDataVis != null) {
					compareDataVis.handleTouchBegan(point);
				}
				zoomSlider.handleTouchBegan(point);	
				compare.handleTouchBegan(point);
				multiSelector.handleTouchBegan(point);
				secSelector.handleTouchBegan(point);
				citySelector.handleTouchBegan(point);
				share.handleTouchBegan(point);
				
				if (!share.consumedTouch()) {
				
					compareSecSelector.handleTouchBegan(point);
					
					// With search open, a tap hides the typed text unless it asked for the
					// keyboard, and closes an open keyboard; if the bar asks to close, the bottom
					// widgets return and the tap also reaches the view.
					if (searchOpen) {
	
						search.handleTouchBegan(point);
	
						if (!keyboardRequested) search.hideText();
						keyboardRequested = false;
						
						if (keyboardIsOpen) {
							search.toggleKeyboard();
						}
						
						if (search.requiresClose()) {
									
	
							searchOpen = false;
	
							multiSelector.show();
	
							secSelector.show();
							share.show();
	
							if (!inCompare) {
								citySelector.show();
							} else {
								zoomSlider.show();
							}

							search.closeSearch();
							search.hideText();
	
							myRenderer.renderer().handleTouchBegan(point);
							
							// The globe hit test waits for updateDisplay, which has the GL handle.
							if (myRenderer.renderer() == globe) {
								
								globeHitPoint = point;
								delayGlobeHitCheck = true;
								
							} else {
								map.handleTouchBegan(point);
							}
							
							map.enableLabels(true);
							map.setOffsetForSearch(false);
	
							menu.handleTouchBegan(point);
						}
						
					} else if (menuOpen) {					
								
						menu.handleTouchBegan(point);
						
						if (menu.requiresClose() && !inIntro) {
							menuOpen = false;
							
							if (map.mapDataState() == Map.MapDataState.Explore) {
								multiSelector.show();
								share.show();
								map.enableLabels(true);
								zoomSlider.moveToPoint(CGPoint.Make (DPIUtil.floatForDPI(36.f,surfaceDpi),sliderY), 20.f);
								zoomSlider.setBaseline(0.f);
							} else {
								timelineSelector.show();
							}
							
							menu.closeMenu();
							map.hideRegionLabels(false);
							
							myRenderer.renderer().handleTouchBegan(point);
							
							if (myRenderer.renderer() == globe) {
								
								globeHitPoint = point;
								delayGlobeHitCheck = true;
								
							}
							search.handleTouchBegan(point);
						}
	
					} else {
						
						search.handleTouchBegan(point);
						menu.handleTouchBegan(point);
	
						myRenderer.renderer().handleTouchBegan(point);
						
						if (myRenderer.renderer() == globe) {
						
							globeHitPoint = point;
							delayGlobeHitCheck = true;
							
						}
						
						
					}
				
				}
				
			}
			
		}
		
	}

	/**
	 * Same two-step scheme as handleTouchBegan. Each move, even when locked, cancels a pending
	 * globe hit test and drops a found region, so a drag on the globe never selects a region.
	 */
	public void handleTouchMoved(CGPoint point) {
		
		if (point != movePoint) {
			
			movePoint = point;
			
		} else {
			
			globeRegion = null;
			delayGlobeHitCheck = false;
		
			if (!locked) {
				
				if (hAlert.isActive()) {
									
					hAlert.handleTouchMoved(point);
					
				} else if (about.isActive()) {
					
					about.handleTouchMoved(point);	
					menu.handleTouchMoved(point);
					
				} else if (help.isActive()) {
					
					help.handleTouchMoved(point);	
					menu.handleTouchMoved(point);
					
				} else {
				
					timelineSelector.handleTouchMoved(point);
					timelineYearSelector.handleTouchMoved(point);
					timelineText.handleTouchMoved(point);
					
					// A drag that started on the data panel or the compare divider stays with it;
					// otherwise the slider comes first, then the filter bar, then the remaining
					// widgets.
					if (dataVis.consumedTouch()) {
						
						dataVis.handleTouchMoved(point);						
						
						if (multiSelector.isDragging()) {
	
							multiSelector.handleTouchMoved(point);
							
						} 
	
					} else if (compare.consumedTouch()) {
						
						compare.handleTouchMoved(point);						
	
					} else {
										
						zoomSlider.handleTouchMoved(point);	
						
						// Slider drag: zoom follows the slider ratio and any open data closes.
						if (zoomSlider.isDragging()) {

							map.playLastSelectedSound(false);
							closeData();
							
						    zooming = true;
						    UWData.setZoomLevel(zoomSlider.zoomRatio());
							
						} else if (multiSelector.isDragging()) {
	
							multiSelector.handleTouchMoved(point);
							
						} else {
						
							multiSelector.handleTouchMoved(point);
							
							secSelector.handleTouchMoved(point);			
							citySelector.handleTouchMoved(point);
							share.handleTouchMoved(point);
	
							if (!share.consumedTouch()) {
								
								compareSecSelector.handleTouchMoved(point);	
								
								// A drag on either metric selector keeps the data panel; any other
								// drag closes it.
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
									
								// An open search bar or menu takes the drag instead of the view.
								if (searchOpen) {									
									search.handleTouchMoved(point);
								} else if (menuOpen) {
									menu.handleTouchMoved(point);
								} else {
								
									myRenderer.renderer().handleTouchMoved(point);
									search.handleTouchMoved(point);
									menu.handleTouchMoved(point);
																															
								}
							
							}
	
						}
						
					}
					
				}
				
			}
		
		}
		
	}

	/**
	 * The first call raises endTouch and discards any begin or move not yet replayed; the replay
	 * from rendererUpdate dispatches the end. The lock is checked only on the last branch, so
	 * overlays, compare and a globe-region tap still get their end while locked.
	 */
	public void handleTouchEnded() {
		
		if (!endTouch) {
			
			endTouch = true;
			movePoint = null;
			touchPoint = null;
			
		} else {
						
			if (hAlert.isActive()) {

				hAlert.handleTouchEnded();
				
			} else if (about.isActive()) {

				about.handleTouchEnded();	
				menu.handleTouchEnded();

			} else	if (help.isActive()) {
				
				help.handleTouchEnded();	
				menu.handleTouchEnded();

			} else {
			
				timelineText.handleTouchEnded();
				
				timelineSelector.handleTouchEnded();
				timelineYearSelector.handleTouchEnded();
				
				// Releasing a compare-divider drag closes compare: the close sound plays, input
				// locks, the drag is set to minus half the width (-600 at width 1200) and
				// compareSnap animates it shut.
				if (compare.consumedTouch()) {
					
					UWSound.playSound(UWSound.CLOSE);
								
					locked = true;
					compareSnap = true;
					compare.handleTouchEnded();
					secSelector.hide();
					compareSecSelector.hide();
					zoomSlider.hide();
					map.enableLabels(false);
					dataVis.setDataProvider(null,null);
					compare.setDrag(-(surfaceWidth / 2.f));
					compare.snapToClose();
					map.resetAnimProvider();
	
				} else {
				
					dataVis.handleTouchEnded();
	
					// A globe tap whose hit test found a region, with no move since, selects it:
					// the bottom widgets return and the view shows it animated, and
					// globeRegionAnim makes the fly-to callback zoom in and open data.
					if (globeRegion != null) {

						UWSound.playSound(UWSound.LIGHT);
						
				        searchOpen = false;
				        multiSelector.show();
				        share.show();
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
						
						zooming = false;
						
						if (!locked) {
	
							boolean searchHandledTouchEnd = false;
							
							// Widgets get the end only when neither the slider nor the filter bar
							// is dragged; a filter-bar drag ends only the filter bar.
							// searchHandledTouchEnd keeps the search bar from getting the end
							// twice, while the slider always gets it.
							if (!zoomSlider.isDragging() && !multiSelector.isDragging()) {
								
								multiSelector.handleTouchEnded();
								
								secSelector.handleTouchEnded();
	
								citySelector.handleTouchEnded();
								share.handleTouchEnded();
								
								compareSecSelector.handleTouchEnded();
	
								myRenderer.renderer().handleTouchEnded();

								search.handleTouchEnded();
								menu.handleTouchEnded();
	
								searchHandledTouchEnd = true;
								
							} else if (!zoomSlider.isDragging()) {
								multiSelector.handleTouchEnded();
							}
							
							zoomSlider.handleTouchEnded();
															
							if (searchOpen && !searchHandledTouchEnd) {
								
								search.handleTouchEnded();
								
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
	
	private boolean consumedTouch() {
		return zoomSlider.isDragging() || multiSelector.isDragging() || searchOpen;
	}
	
	private Bitmap appScreenshot() {

		return null;
		
	}

	/**
	 * Tells each selector to switch to the default metrics; secSelector and compareSecSelector are
	 * null-checked first.
	 */
	private void metricDefaultChanged() {
		
		citySelector.switchDefaultMetrics();
		
		if (secSelector != null) {
			secSelector.switchDefaultMetrics();
		}
		
		if (compareSecSelector != null) {
			compareSecSelector.switchDefaultMetrics();
		}
		
	}
	
	/**
	 * The secondary selectors hide only when the city selector reports that its limit update
	 * changed something.
	 */
	private void cityLimitChanged() {
		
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
	
	/**
	 * Locks input for the length of a filter change; filterChangeComplete must follow to unlock.
	 * The spinner shows only once closeIntro has run and while no panel is displaying.
	 */
	private void filterChange() {
		
		locked = true;
		if (!dataVis.displaying() && menuIntroClosed) {
			spinner.show();
		}
		
	}

	/**
	 * Ends a filter change: unlocks, hides the spinner and refreshes the map's city buffer.
	 */
	private void filterChangeComplete() {
		
		locked = false;
		spinner.hide();
		
		map.updateCityBuffer();
		
	}

	/**
	 * Refreshes the metrics of the main panel and, in compare mode, the left panel as well.
	 */
	private void updatePie() {
		
		dataVis.updateMetrics();
		
		if (compareDataVis != null) {
			compareDataVis.updateMetrics();
		}
		
	}
	
	/**
	 * Does nothing unless showData is set. Empties the panel; outside compare, compare moves 100
	 * past the right edge and the metric selector hides; in compare, compare snaps open and the
	 * right-side widgets hide while compareSnap animates.
	 */
	private void closeData() {
		
		if (showData) {
			
			dataVis.setDataProvider(null,null);
			showData = false;
			
			if (!inCompare) {
				
				compare.moveToPoint(CGPoint.Make(surfaceWidth + 100,surfaceHeight/2.f), 20);
				secSelector.hide();
				
			} else {
					
				compare.snapToOpen();
				compareSnap = true;
				zoomSlider.hide();
				secSelector.hide();
				compareSecSelector.hide();
				share.hide();
				
			}
					
		}
		
	}

	private void submitSearch() {
		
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
	
	/**
	 * Asks the data layer for a completion of the typed text and shows it as the predictive hint.
	 */
	private void updateAutoCompleteSuggestion(String newString) {
		
		String promptText = UWData.searchAutoComplete(newString);
		search.updatePredictiveText(promptText);
		
	}
	
	private void appLoaded() {
		
		loader.hideCircle();

	}
	
	/**
	 * Both bottom selectors get the same measured width: the city selector's width plus, if the
	 * secondary one has width, that width and 40. Example: 200 and 150 give 390; with the
	 * secondary at 0 the result is 200.
	 */
	private void setFilterWidths() {
		
		if (citySelector != null) {
			
			float fullWidth = citySelector.filterWidth();
			
			if (secSelector.filterWidth() > 0) {
				fullWidth += secSelector.filterWidth() + 40;
			}
			
			citySelector.setMeasuredWidth(fullWidth);
			secSelector.setMeasuredWidth(fullWidth);
			
		}
		
	}
	
	/**
	 * Ends the intro from the data menu item: slides in search bar and slider, shows the
	 * selectors, readies the globe and removes the loader so the per-frame loader check stops.
	 */
	private void closeIntro() {
		
		menuIntroClosed = true;
		
		inIntro = false;
		
		search.moveToPoint(CGPoint.Zero(),20.f);
		
		zoomSlider.moveToPoint(CGPoint.Make (DPIUtil.floatForDPI(36.f,surfaceDpi),sliderY), 20.f);
		zoomSlider.show();

		citySelector.show();
		secSelector.show();
		multiSelector.show();
		share.show();
		
		globe.setReady();
		
		if (loader != null) {
			loader.setLoaderListener(null);
			myRenderer.removeInterfaceRenderer(loader);
        	loader = null;
		}

	}

	private void textFieldDidEndEditing(EditText textField) {
		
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

	/**
	 * Logs the query, closes the search bar and restores the bottom widgets, then looks up the
	 * text. A match is shown animated with input locked; on the map its data will open, on the
	 * globe textSearch is set and north-turning disabled; in compare mode the divider snaps to the
	 * middle. No match only closes the bar.
	 */
	private void textFieldPressedReturn() {

		Tracker.send("search:" + search.getText());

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
				zoomSlider.hide();
				compare.snapToMiddle();
				
			}
			
		}
				
	}

	/**
	 * Builds a listener for one panel. Its callbacks read the dataVis and compareDataVis fields
	 * when they run, so after a compare swap they act on whichever panels are current.
	 */
	private DataVis.DataVisListener newDataVisListener() {
		DataVis.DataVisListener aListener = new DataVis.DataVisListener() {
			
			@Override
			public void dataVisCompareSelected() {
				
				Tracker.send("event:compare");
				
				dataVis.showCompareBtn(false);
				UWSound.playSound(UWSound.CLICK);
				
				share.hide();
				
				if (inCompare) {
					
					locked = true;

					secSelector.hide();
					compareSecSelector.hide();
					
					float thirdX = Math.round(surfaceWidth/3.f);
					float twelvethX = Math.round(surfaceWidth / 12.f);
					
					// Example width 1200 with the panel at x 900: the target is 900 - 600 - 100 =
					// 200.
					dataVis.moveToPoint(CGPoint.Make(dataVis.currentPoint.x - (surfaceWidth / 2.f) - twelvethX, surfaceHeight / 2.f),20.f);
					compareDataVis.moveToPoint(CGPoint.Make(-(surfaceWidth / 2.f),surfaceHeight/2.f),20.f);
					compare.moveToPoint(CGPoint.Make(thirdX, surfaceHeight / 2.f),20.f);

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
					zoomSlider.hide();
					share.hide();
					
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
				
				float thirdX = Math.round(surfaceWidth/3.f);
				float sixthX = Math.round(surfaceWidth/6.f);

				dataVis.forceParentCompareMetric(true);
				dataVis.forceCompareMetric(false);
				// The previous selection moves to compareSelectedArea so the right side starts
				// empty.
				compareSelectedArea = selectedArea;
				selectedArea = null;
									
				// Example width 1200: the left panel sits at -200 with drag offset -800, compare
				// at 400 with drag target -800, and the map at 200 draws into the area from 400,
				// 800 wide.
				dataVis.moveToPoint(CGPoint.Make(-sixthX,surfaceHeight/2.f),0.f);				
				dataVis.updateDragOffset(-thirdX*2.f);
				
				myRenderer.removeInterfaceRenderer(compareDataVis);
				compareDataVis = null;
				compareDataVis = dataVis;
				compareDataVis.setPlaySound(false);
				
				dataVis = new DataVis(surfaceWidth,surfaceHeight,surfaceDpi,surfaceContext);
				dataVis.showCompareBtn(true);
				dataVis.setCompareProvider(compareDataVis.activeDataProvider());
				dataVis.forceCompareMetric(true);
				dataVis.removeParent();
				dataVis.setDataVisListener(newDataVisListener());
				myRenderer.insertInterfaceRenderer(dataVis, 0);
				
				dataVis.moveToPoint(CGPoint.Make(Math.round(surfaceWidth*3.f/4.f),surfaceHeight/2.f),0.f);
				
				compare.moveToPoint(CGPoint.Make(thirdX,surfaceHeight/2.f),0.f);
				compare.setDragAmountAndTarget(-thirdX*2.f);
				
				map.moveToPoint(CGPoint.Make(sixthX,0),0.f);
				map.setScreenArea(CGRect.Make(thirdX, 0, surfaceWidth - thirdX, surfaceHeight));
								
				zoomSlider.show();
            
				secSelector.setFilterPosition(FilterSelector.FilterPosition.LeftEdge);
				secSelector.show();
				map.enableLabels(true);
				
				locked = false;
										
			}
			
			@Override
			public void dataVisCloseSelected() {
				closeData();
			}
			
			@Override
			public void segmentSelected(UWDataSubMetric filterType) {
				multiSelector.forceFilterSelection(filterType);
		        UWData.setFilter(filterType);						
			}
			
			@Override
			public void dataVisAnimatedIn(Object obj) {
				
				if (inCompare) {
					if (compareSnap == false && menuOpen == false && searchOpen == false) {
						if (obj == dataVis) {
							if (dataVis.thisDataProvider() != null) {
								compareSecSelector.show();
								share.show();
							}
						}
					}
				} else {
					if (selectedArea != null) {
						secSelector.setFilterPosition(FilterSelector.FilterPosition.Middle);
					}
				}
				
				if (compareSnap == false) {					
					secSelector.show();					
				}
				
			}
			
			@Override
			public void dataVisAnimatedOut() {
				
				if (!inCompare) {
					
					secSelector.setFilterPosition(FilterSelector.FilterPosition.Right);

					if (!searchOpen) {
						secSelector.show();
						citySelector.show();
						
						share.show();
					}
						
					selectedArea = null;
					
				} else {
					
					if (!compareSnap && !searchOpen) {
						secSelector.show();
					}
					
					compareSecSelector.hide();
					
				}
				
				if (globeSwitch && !inCompare) {
					
					globeSwitch = false;
					
	            	UWData.setZoomLevel(0.24f);
	            	
					myRenderer.setRenderer(globe);
					globe.resume();
					
					globe.animateToZoomedOut();
					locked = true;
	            	
	            	zoomSlider.showMap();
					showData = false;
					
					map.enableLabels(true);
					zoomSlider.show();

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
			
		};
		
		return aListener;
	}

	/**
	 * Reads the frame with glReadPixels, converts it to a bitmap, saves it as a PNG in the
	 * urbanworld folder on external storage and opens a share chooser with the file attached;
	 * sharing is skipped if creating or writing the file throws.
	 */
	private void shareScreen(GL10 gl) {
		
		int x = 0;
		int y = 0;
		int w = (int)surfaceWidth;
		int h = (int)surfaceHeight;
		
        // With x and y both 0 the read buffer holds w*h pixels, the same size as bt.
        int b[]=new int[(y+h)*w];
        int bt[]=new int[w*h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, 0, w, y+h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // swap red/blue channels and flip the image vertically
        for(int i=0, k=0; i<h; i++, k++) {
            for(int j=0; j<w; j++) {
                // Example: a pixel read as 0xFF332211 keeps 0xFF002200 and swaps the low and high
                // colour bytes to give 0xFF112233; row i lands in row h-1-i because GL rows start
                // at the bottom.
                int pix=b[i*w+j];
                int pb=(pix>>16)&0xff;
                int pr=(pix<<16)&0xff0000;
                int pix1=(pix&0xff00ff00) | pr | pb;
                bt[(h-k-1)*w+j]=pix1;
            }
        }

        // RGB_565 stores 16 bits per pixel and drops alpha.
        Bitmap screenshot = Bitmap.createBitmap(bt, w, h, Bitmap.Config.RGB_565);
        
		File imageFile = null;
        OutputStream fOut = null;
        Uri outputFileUri = null; 
		boolean doShare = true;
        
        try { 
            File root = new File(Environment.getExternalStorageDirectory()+File.separator+"urbanworld" + File.separator);
            root.mkdirs();
            imageFile = new File(root, "our_urban_world.png");             
            outputFileUri = Uri.fromFile(imageFile); 
            fOut = new FileOutputStream(imageFile); 
        } catch(Exception e) { 
    		doShare = false;
            
        } 
                        
        try { 
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fOut); 
            fOut.flush(); 
            fOut.close(); 
        } catch(Exception e) {
    		doShare = false;
        }
        
        if (doShare && outputFileUri != null) {
        	
    		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    		sharingIntent.setType("image/*");
    		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Our Urban World");
    		sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, outputFileUri);
    		sharingIntent.putExtra(Intent.EXTRA_TEXT, "Have a look at this from Northwind's Urban World app. Get the app here http://urbanworld-app.example/");
    		surfaceContext.startActivity(Intent.createChooser(sharingIntent, "Share image using"));
        	
        }
        
        // The chooser gets the saved file's URI, so the bitmap can be recycled once the PNG is
        // written.
        screenshot.recycle();
                
	}
}
