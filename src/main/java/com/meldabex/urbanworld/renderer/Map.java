/*
 * Renders a pannable, zoomable world map with OpenGL ES 1.1: map tiles, a grid and vignette
 * overlay, and a data layer chosen by MapDataState (ranked region, country and city markers in
 * Explore, light points and region totals in History, animated paths between centres in Center).
 * Touch handlers and the move/show methods only change shared state such as contentOffset,
 * zoomScale, panSpeed, the start/target animation fields and several flags. update(gl) runs once
 * per frame, applies animation, inertia, zoom changes and bounds to that state, and then draws.
 * Zoom is stored as UWData's zoom level and converted to and from a map scale by
 * setZoomLevelForMapScale and getMapScaleForZoomLevel, both bounded below by currentMinLevel. The
 * expected order is doInit, then startNow, then start before the first update; stop frees what
 * start loaded, and textures dropped by methods without a GL handle are queued until the next
 * update.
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
import android.opengl.GLU;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.FloatMath;

import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataCenter;
import com.meldabex.urbanworld.model.UWDataCity;
import com.meldabex.urbanworld.model.UWDataCountry;
import com.meldabex.urbanworld.model.UWDataLight;
import com.meldabex.urbanworld.model.UWDataProvider;
import com.meldabex.urbanworld.model.UWDataRegion;
import com.meldabex.urbanworld.model.UWDataRegionLight;
import com.meldabex.urbanworld.sound.UWSound;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;
import com.nornenia.gles.Texture2D;
import com.nornenia.gles.Vertex3D;
import com.nornenia.gles.VertexBuffer;
import com.nornenia.util.DPIUtil;
import com.nornenia.util.GeoLocation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;
import penner.easing.Linear;

/**
 * Relies on inherited renderer state that is not declared here: surfaceWidth, surfaceHeight,
 * surfaceDpi, context, currentPoint, rendererListener, enableTextures and pushMatrix.
 */
public class Map extends GLRenderer {

	/**
	 * Receives the index of the centre a phone user tapped in Center state.
	 * handleGravityTouchEnded calls it without a null check, so a listener must be set before such
	 * touches arrive.
	 */
	public interface MapPhoneListener {
		public void gravityTextSelected(int index);
	}

	/**
	 * Chooses which data layer update draws and which touch path runs: Explore pans and hit-tests
	 * markers, History draws lights, and Center draws centre paths, with phone touches going to
	 * the gravity handlers.
	 */
	public enum MapDataState {
		Explore,
		History,
		Center
	}

	private static final String TAG = "UrbanWorld->Map";
	/**
	 * Bounds of the zoom curve: getMapScaleForZoomLevel maps UWData zoom levels 0.25 to 1.0 onto
	 * scales from currentMinLevel up to MAX_ZOOM_LEVEL.
	 */
	private static final float MAX_ZOOM_LEVEL = 3.0f;
	private static final float MIN_ZOOM_LEVEL = 0.03f;

	/**
	 * Scale thresholds: at 0.3 and above, cities get labelled markers; from 0.04 up to 0.3,
	 * countries do; below 0.04, regions do. zoomLevel() reports the same three bands.
	 */
	private static final float MAP_CITY_ZOOM_LEVEL = 0.3f;
	private static final float MAP_COUNTRY_ZOOM_LEVEL = 0.04f;
	private static final float MAP_CENTER_ZOOM_LEVEL = 0.0325f;
	private static final float MAP_CENTER_ZOOM_LEVEL_PHONE = 0.0325f;
	/**
	 * Unscaled map-space points that Center state centres on. Each is multiplied by
	 * MAP_CENTER_ZOOM_LEVEL before use, and the phone layout uses the second.
	 */
	private static final CGPoint CENTER_TIMELINE = CGPoint.Make(43000, 15000);
	private static final CGPoint CENTER_TIMELINE_PHONE = CGPoint.Make(47000, 13000);
	private static final float MAP_WORLD_LEVEL = 0.0225f;

	/**
	 * Scales below these values cut the label cap from maxScreen down to minScreen for countries
	 * and cities respectively.
	 */
	private static final float MAP_COUNTRY_ZOOM_ALL = 0.15f;
	private static final float MAP_CITY_ZOOM_ALL = 0.8f;

	private static final float MAP_TRANSITION_ZOOM_LEVEL = 0.04f;

	private static final float MAP_TIMELINE_SCALE = 0.0175f;
	private static final float MAP_TIMELINE_LINE_WIDTH = 1.0f;

	/**
	 * Durations are counted in update calls. moveToDataProvider and showDataProvider lengthen
	 * MAP_ANIM_DURATION in proportion to travel distance.
	 */
	private static final float MAP_ANIM_DURATION = 24.0f;// frames
	private static final float MAP_LINE_DURATION = 10.0f;

	/**
	 * Size of the map in unscaled units. Multiplying by zoomScale gives its size in content
	 * pixels, for example 68088 × 0.03 ≈ 2042.6 wide at the minimum scale.
	 */
	static final float MAP_WIDTH = 68088;
	static final float MAP_HEIGHT = 49908;

	/**
	 * Caps on how many markers get labels at once. Pads use the first pair and phones the second,
	 * as chosen in the constructor.
	 */
	private static final int MAX_ON_SCREEN = 20;
	private static final int MAX_ON_SCREEN_PHONE = 12;
	private static final int MIN_ON_SCREEN = 10;
	private static final int MIN_ON_SCREEN_PHONE = 6;

	private MapPhoneListener phoneListener = null;

	/**
	 * Screen area that the data is framed in. Centring, pinch anchors and the left-edge touch test
	 * all read it, and setScreenArea replaces it.
	 */
	private CGRect activeRect;

	/**
	 * Five size tiers per kind, picked by rank in activeTextureForMarker. Each is loaded in start
	 * and freed in stop.
	 */
	private Texture2D cityActive1;
	private Texture2D cityActive2;
	private Texture2D cityActive3;
	private Texture2D cityActive4;
	private Texture2D cityActive5;

	private Texture2D countryActive1;
	private Texture2D countryActive2;
	private Texture2D countryActive3;
	private Texture2D countryActive4;
	private Texture2D countryActive5;

	private Texture2D continent;

	/**
	 * Unlabelled marker sprites shared by cities and countries, drawn as textured GL points.
	 */
	private Texture2D inactive1;
	private Texture2D inactive2;
	private Texture2D inactive3;
	private Texture2D inactive4;
	private Texture2D inactive5;

	private Texture2D dotTex;

	private Texture2D lightTex;

	/**
	 * Vertex buffer of every ranked city in unscaled coordinates, drawn as plain points when
	 * zoomed out. cityBufferPoints is the number of vertices actually written.
	 */
	private VertexBuffer citiesBuffer;
	private int cityBufferPoints;

	/**
	 * Set by updateCityBuffer, which has no GL handle, and consumed at the start of update, which
	 * rebuilds the buffer with one.
	 */
	private boolean shouldUpdateCityBuffer;

	/**
	 * Assigned by the owner of this renderer. update and takeCompareImage use these textures
	 * without null checks, so they must be set before the first drawn frame.
	 */
	public Texture2D gridTexture;
	public Texture2D vignetteTexture;
	public Texture2D vignetteBorderTexture;
	private CGPoint vignettePoint;

	/**
	 * Current content pixels per map unit. Marker positions are center × zoomScale.
	 */
	private float zoomScale;

	/**
	 * True only during a zoomToDataProvider animation. update then re-anchors the offset around
	 * anchorPoint on every frame instead of interpolating it.
	 */
	private boolean zooming;

	/**
	 * minLevel is the requested zoom floor. currentMinLevel eases toward it in update and is the
	 * floor the scale/level conversions actually use.
	 */
	private float minLevel;
	private float currentMinLevel;

	/**
	 * Textures released by setMapDataState, which has no GL handle. update frees them and clears
	 * the list at the start of the next frame.
	 */
	private ArrayList<Texture2D> removeTextures;

	/**
	 * Ordered list of tile sets with cachedTiles first. drawTiles picks the first one that accepts
	 * the current row count.
	 */
	private ArrayList<GLMapTileSet> tilesets;

	private GLMapTileSet cachedTiles;

	private boolean isNewScale;
	/**
	 * showLabels gates every labelled Explore marker. showRegionLabels gates History's region
	 * circles, totals and names.
	 */
	private boolean showLabels;
	private boolean showRegionLabels;

	// current offset
	private CGPoint contentOffset;
	// anchor point for zoom
	private CGPoint anchorPoint;

	// pinch panning
	private CGPoint panSpeed;
	private CGPoint lastTouch;
	private boolean panning;

	/**
	 * Markers given a label this frame, keyed by name. update clears their mapRendered flags each
	 * frame, and any not drawn again lose their label texture and entry.
	 */
	private HashMap<String, UWDataProvider> renderedMarkers;
	/**
	 * While true, the next newly created marker label plays the LIGHT sound once. Panning,
	 * pinching and disabling labels clear it.
	 */
	private boolean checkAndPlaySelectedSound;
	private UWDataProvider lastProvider;

	/**
	 * Scroll bounds for contentOffset in Explore. They are recomputed whenever the scale changes,
	 * because maxX and maxY depend on the map size.
	 */
	private float minX;
	private float minY;
	private float maxX;
	private float maxY;

	/**
	 * Scale in effect at the last applied zoom change. update compares it with the scale derived
	 * from UWData's zoom level to detect new zooming.
	 */
	private float lastScale;

	/**
	 * Set by move methods. When an animation ends with it false, update clears animProvider and
	 * notifies rendererListener.dataProvidedAnimatedTo.
	 */
	private boolean moving;
	private boolean animating;
	/**
	 * Start and target values interpolated by update over animDuration frames, with animCount
	 * counting the frames done.
	 */
	private float startOffsetX;
	private float startOffsetY;
	private float startScale;
	private float targetOffsetX;
	private float targetOffsetY;
	private float targetScale;
	private float animCount;
	private float animDuration = MAP_ANIM_DURATION; // frames
	private MapDataState dataState;
	/**
	 * One pulse per centre index. drawCenters uses pulses.get(timelineIndex), so at most eight
	 * centres can pulse.
	 */
	private ArrayList<MapPulse> pulses = new ArrayList<MapPulse>();

	// history
	private int historyCircles;

	/**
	 * searchOffset is the current horizontal slide, never positive. It eases toward
	 * -searchOffsetMax while shouldOffsetForSearch is set and back to 0 otherwise.
	 */
	private boolean shouldOffsetForSearch;
	private float searchOffset;
	private float searchOffsetMax;

	// min/max on screen
	private int maxScreen;
	private int minScreen;
	private float mapPaddingTop;
	private float mapPaddingSide;

	/**
	 * Provider currently being moved to. It is drawn and hit-tested regardless of the usual caps,
	 * excluded from the ranked lists, and reset by panning.
	 */
	private UWDataProvider animProvider;

	/**
	 * centerCount steps one per frame toward the selected centre's startCount to play back paths.
	 * timelineIndex selects the step, and -1 turns off drawLights and drawCenters.
	 */
	private float centerCount;
	private int timelineIndex;

	/**
	 * Index of the centre under the finger during a phone gravity touch, or -1 when there is none.
	 */
	private int touchedCenterIndex;
	public boolean touchCenterDisabled;

	/**
	 * Set when an Explore touch begins left of activeRect. That touch then neither pans nor gets
	 * past the move handler.
	 */
	private boolean touchedOutside;

	/**
	 * While set, update still advances state but skips all drawing apart from clearing the screen.
	 */
	private boolean forceHide;

	/**
	 * Set by moveToTimeline and cleared after the next drawn frame. setMapDataState checks it so
	 * it does not start a second timeline move.
	 */
	private boolean shouldLogZoom;

	/**
	 * Requests a one-off upward nudge of 27 dp in the next update after a non-animated
	 * showDataProvider on phones.
	 */
	private boolean needsPhonePixelSet;

	private boolean needsTargetPixelSet;

	public void setMapPhoneListener(MapPhoneListener listener) {
		phoneListener = listener;
	}

	public Map(float width, float height, int dpi, Context context) {
		super(width, height, dpi, context);

		activeRect = CGRect.Make(0, 0, surfaceWidth, surfaceHeight);
		removeTextures = new ArrayList<Texture2D>();
		minLevel = MIN_ZOOM_LEVEL;
		currentMinLevel = minLevel;

		// Eight pulses are pre-built. drawCenters indexes them by centre, so timelineIndex must
		// stay below eight in Center state.
		for (int i = 0; i < 8; i++) {
			MapPulse pulse = new MapPulse();
			pulse.reset();
			pulses.add(pulse);
		}

		panSpeed = CGPoint.Zero();
		lastTouch = CGPoint.Zero();

		// Insets for the marker visibility rectangle and the label caps. Phones get tighter values
		// and fewer labels.
		mapPaddingTop = DPIUtil.floatForDPI(100, dpi);
		mapPaddingSide = DPIUtil.floatForDPI(60, dpi);
		minScreen = MIN_ON_SCREEN;
		maxScreen = MAX_ON_SCREEN;
		if (!DPIUtil.isPad()) {
			mapPaddingTop = DPIUtil.floatForDPI(80, dpi);
			mapPaddingSide = DPIUtil.floatForDPI(20, dpi);
			maxScreen = MAX_ON_SCREEN_PHONE;
			minScreen = MIN_ON_SCREEN_PHONE;
		}

		// Starts with the uncut search slide of 148 dp.
		shouldPhoneSearchCut(false);
	}

	/**
	 * Advances the History overlay mode, wrapping pads 1→2→1 and phones 1→2→3→1. drawLights hides
	 * the region overlay entirely in pad mode 2 and phone mode 3.
	 */
	public void toggleHistory() {
		historyCircles++;
		if (!DPIUtil.isPad() && historyCircles == 4) {
			historyCircles = 1;
		} else if (historyCircles == 3 && DPIUtil.isPad()) { // pad has 2 options, phone has 3
			historyCircles = 1;
		}
	}

	/**
	 * Sets how far the map slides when offset for search: 188 dp when cut is true, otherwise 148
	 * dp, both scaled by surfaceDpi.
	 */
	public void shouldPhoneSearchCut(boolean cut) {
		if (cut) {
			searchOffsetMax = DPIUtil.floatForDPI(188, surfaceDpi);
		} else {
			searchOffsetMax = DPIUtil.floatForDPI(148, surfaceDpi);
		}
	}

	public void setTouchCenterDisabled(boolean disabled) {
		touchCenterDisabled = disabled;
	}

	public boolean getTouchCenterDisabled() {
		return touchCenterDisabled;
	}

	public void setTargetPixelReset() {
		needsPhonePixelSet = false;
		needsTargetPixelSet = true;
	}

	/**
	 * Builds the base tile set and calls cache on it. This must run before startNow, which puts
	 * cachedTiles first in tilesets and lets drawTiles draw it every frame.
	 */
	public void doInit(GL10 gl) {
		cachedTiles = new GLMapTileSet(1, 4, 5, 39, 11);
		cachedTiles.cache(gl);
	}

	/**
	 * Resets per-session state: a fresh marker registry, the tile set list, the minimum zoom,
	 * default bounds and Explore state. It relies on doInit having created cachedTiles.
	 */
	public void startNow() {
		if (renderedMarkers != null) {
			renderedMarkers.clear();
			renderedMarkers = null;
		}
		renderedMarkers = new HashMap<String, UWDataProvider>();

		tilesets = new ArrayList<GLMapTileSet>();
		tilesets.add(cachedTiles);
		// Constructor arguments are passed unchanged to GLMapTileSet. The order of adds matters
		// because drawTiles takes the first set whose shouldDrawForRows accepts the row count and
		// falls back to the last.
		tilesets.add(new GLMapTileSet(3, 7, 9, 79, 23));
		tilesets.add(new GLMapTileSet(6, 13, 17, 159, 47));
		tilesets.add(new GLMapTileSet(12, 25, 34, 63, 94));
		tilesets.add(new GLMapTileSet(25, 49, 67, 126, 189));
		tilesets.add(new GLMapTileSet(50, 98, 133, 252, 122));
		tilesets.add(new GLMapTileSet(100, 195, 266, 248, 244));

		activeRect = CGRect.Make(0, 0, surfaceWidth, surfaceHeight);

		// Storing the matching zoom level keeps getMapScaleForZoomLevel returning this same scale
		// for as long as currentMinLevel equals MIN_ZOOM_LEVEL.
		zoomScale = MIN_ZOOM_LEVEL;
		setZoomLevelForMapScale(zoomScale);
		lastScale = zoomScale;

		// default anchor point
		anchorPoint = CGPoint.Make(0.5f, 0.5f);

		// A negative minX lets the content slide 36 px past the left edge. maxX puts the map's
		// right edge at the screen's right edge, and maxY also removes 256 × (1 + scale/3), which
		// is 258.56 at scale 0.03.
		minX = -36;
		minY = 0;
		CGSize mapSize = CGSize.Make(MAP_WIDTH * zoomScale, MAP_HEIGHT * zoomScale);
		maxX = mapSize.width - surfaceWidth;
		float mapRatio = (1.0f + zoomScale / 3.0f);
		maxY = mapSize.height - surfaceHeight - 256 * mapRatio;

		dataState = MapDataState.Explore;
	}

	/**
	 * Disables the client state and blending enabled in start, then frees every texture start
	 * loaded, the region labels and the tile manager's contents. start and startNow must have run,
	 * or the remove calls meet nulls. citiesBuffer is kept, so a later start reuses it.
	 */
	public void stop(GL10 gl) {
		GLES11.glDisableClientState(GLES11.GL_VERTEX_ARRAY);
		GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
		enableTextures(false);
		GLES11.glDisable(GLES11.GL_BLEND);

		ArrayList<UWDataRegion> regions = UWData.regionList();
		for (int i = 0; i < regions.size(); i++) {
			UWDataRegion region = regions.get(i);
			region.touchActive = false;
			if (region.labelTex != null) {
				region.labelTex.remove(gl);
				region.labelTex = null;
			}
		}

		tilesets.clear();

		cityActive1.remove(gl);
		cityActive2.remove(gl);
		cityActive3.remove(gl);
		cityActive4.remove(gl);
		cityActive5.remove(gl);
		cityActive1 = null;
		cityActive2 = null;
		cityActive3 = null;
		cityActive4 = null;
		cityActive5 = null;

		countryActive1.remove(gl);
		countryActive2.remove(gl);
		countryActive3.remove(gl);
		countryActive4.remove(gl);
		countryActive5.remove(gl);
		countryActive1 = null;
		countryActive2 = null;
		countryActive3 = null;
		countryActive4 = null;
		countryActive5 = null;

		inactive1.remove(gl);
		inactive2.remove(gl);
		inactive3.remove(gl);
		inactive4.remove(gl);
		inactive5.remove(gl);
		inactive1 = null;
		inactive2 = null;
		inactive3 = null;
		inactive4 = null;
		inactive5 = null;

		continent.remove(gl);
		continent = null;

		renderedMarkers.clear();
		renderedMarkers = null;
		
		GLMapTileManager.empty(gl);

		dotTex.remove(gl);
		dotTex = null;

		lightTex.remove(gl);
		lightTex = null;
	}

	/**
	 * Resets both matrices, enables vertex and texture-coordinate arrays, texturing and blending,
	 * and loads every marker texture centred on its point. This runs again after each stop because
	 * stop frees them.
	 */
	public void start(GL10 gl) {
		GLES11.glMatrixMode(GLES11.GL_PROJECTION);
		GLES11.glLoadIdentity();
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();
		GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
		GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
		enableTextures(true);
		GLES11.glEnable(GLES11.GL_BLEND);

		inactive1 = new Texture2D();
		inactive1.potGravity(Texture2D.Gravity.CenterMiddle);
		inactive1.loadResource(context, "_25", gl);

		inactive2 = new Texture2D();
		inactive2.potGravity(Texture2D.Gravity.CenterMiddle);
		inactive2.loadResource(context, "_75", gl);

		inactive3 = new Texture2D();
		inactive3.potGravity(Texture2D.Gravity.CenterMiddle);
		inactive3.loadResource(context, "_200", gl);

		inactive4 = new Texture2D();
		inactive4.potGravity(Texture2D.Gravity.CenterMiddle);
		inactive4.loadResource(context, "_600", gl);

		inactive5 = new Texture2D();
		inactive5.potGravity(Texture2D.Gravity.CenterMiddle);
		inactive5.loadResource(context, "_2400", gl);

		cityActive1 = new Texture2D();
		cityActive1.potGravity(Texture2D.Gravity.CenterMiddle);
		cityActive1.loadResource(context, "_25_with_line", gl);

		cityActive2 = new Texture2D();
		cityActive2.potGravity(Texture2D.Gravity.CenterMiddle);
		cityActive2.loadResource(context, "_75_with_line", gl);

		cityActive3 = new Texture2D();
		cityActive3.potGravity(Texture2D.Gravity.CenterMiddle);
		cityActive3.loadResource(context, "_200_with_line", gl);

		cityActive4 = new Texture2D();
		cityActive4.potGravity(Texture2D.Gravity.CenterMiddle);
		cityActive4.loadResource(context, "_600_with_line", gl);

		cityActive5 = new Texture2D();
		cityActive5.potGravity(Texture2D.Gravity.CenterMiddle);
		cityActive5.loadResource(context, "_2400_with_line", gl);

		countryActive1 = new Texture2D();
		countryActive1.potGravity(Texture2D.Gravity.CenterMiddle);
		countryActive1.loadResource(context, "_1_with_line", gl);

		countryActive2 = new Texture2D();
		countryActive2.potGravity(Texture2D.Gravity.CenterMiddle);
		countryActive2.loadResource(context, "_2_with_line", gl);

		countryActive3 = new Texture2D();
		countryActive3.potGravity(Texture2D.Gravity.CenterMiddle);
		countryActive3.loadResource(context, "_3_with_line", gl);

		countryActive4 = new Texture2D();
		countryActive4.potGravity(Texture2D.Gravity.CenterMiddle);
		countryActive4.loadResource(context, "_4_with_line", gl);

		countryActive5 = new Texture2D();
		countryActive5.potGravity(Texture2D.Gravity.CenterMiddle);
		countryActive5.loadResource(context, "_5_with_line", gl);

		continent = new Texture2D();
		continent.potGravity(Texture2D.Gravity.CenterMiddle);
		continent.loadResource(context, "continent", gl);

		dotTex = new Texture2D();
		dotTex.potGravity(Texture2D.Gravity.CenterMiddle);
		dotTex.loadResource(context, "dot_map", gl);

		lightTex = new Texture2D();
		lightTex.potGravity(Texture2D.Gravity.CenterMiddle);
		lightTex.loadResource(context, "map_light", gl);

		// Builds the city buffer only on the first start. Later rebuilds go through
		// updateCityBuffer and the flag that update checks.
		if (citiesBuffer == null) {
			createCityBuffer(gl);
		}
	}

	public void updateCityBuffer() {
		shouldUpdateCityBuffer = true;
	}

	public void setMapDataState(MapDataState state) {
		// Records whether the previous state was Center before it is overwritten, so that a Center
		// to History switch can be detected below.
		boolean isCenter = false;
		// Every state change restarts the History overlay mode at 1.
		historyCircles = 1;
		if (dataState == MapDataState.Center) {
			isCenter = true;
		}
		dataState = state;
		if (dataState == MapDataState.History) {
			// Entering History zeroes each light's current value and ring and each region's
			// radius. Region textures go to removeTextures because no GL handle is available here.
			ArrayList<UWDataLight> lights = UWData.lights();
			for (int i = 0; i < lights.size(); i++) {
				UWDataLight light = lights.get(i);
				light.currentVal = 0;
				light.ring = 0;
			}

			ArrayList<UWDataRegionLight> regions = UWData.regionLights();
			for (int i = 0; i < regions.size(); i++) {
				UWDataRegionLight regionLight = regions.get(i);
				if (regionLight.valueTex != null) {
					removeTextures.add(regionLight.valueTex);
					regionLight.valueTex = null;
				}
				if (regionLight.labelTex != null) {
					removeTextures.add(regionLight.labelTex);
					regionLight.labelTex = null;
				}

				regionLight.currentRadius = 0;
			}
		}

		// Moving from Center to History animates to the timeline view. The shouldLogZoom check
		// skips this when moveToTimeline already ran since the last drawn frame.
		if (dataState == MapDataState.History && isCenter == true && shouldLogZoom == false) {
			moveToTimeline(true);
		}

		// Entering Center restarts path playback from frame 0 and resets every pulse.
		if (dataState == MapDataState.Center) {
			centerCount = 0;
			for (int i = 0; i < pulses.size(); i++) {
				MapPulse pulse = pulses.get(i);
				pulse.reset();
			}
		}

		// Entering Explore restores the minimum zoom floor, which currentMinLevel eases back to in
		// update. It also drops the History totals and their textures.
		if (dataState == MapDataState.Explore) {
			minLevel = MIN_ZOOM_LEVEL;
			ArrayList<UWDataRegionLight> regionLights = UWData.regionLights();
			for (int i = 0; i < regionLights.size(); i++) {
				UWDataRegionLight regionLight = regionLights.get(i);
				regionLight.currentVal = 0;
				if (regionLight.labelTex != null) {
					removeTextures.add(regionLight.labelTex);
					regionLight.labelTex = null;
				}
				if (regionLight.valueTex != null) {
					removeTextures.add(regionLight.valueTex);
					regionLight.valueTex = null;
				}
			}
		}

	}

	public void setOffsetForSearch(boolean shouldOffset) {
		shouldOffsetForSearch = shouldOffset;
	}

	public MapDataState mapDataState() {
		return dataState;
	}

	/**
	 * drawLights reads this flag, so passing true hides History's region circles, totals and
	 * names.
	 */
	public void hideRegionLabels(boolean shouldHide) {
		if (shouldHide) {
			showRegionLabels = false;
		} else {
			showRegionLabels = true;
		}
	}

	/**
	 * Draws one frame with the same camera and content transform as update, but without the
	 * currentPoint/search shift, and always with Explore-style markers whatever the state. It then
	 * reads the frame buffer back into a Bitmap, so it must run on the GL context that update
	 * draws to.
	 */
	public Bitmap takeCompareImage(GL10 gl) {
		float osY = (surfaceWidth - surfaceHeight) / 2.0f;

		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();

		GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT); // Clear screen
		GLES11.glClearColor(0.0120f, 0.2160f, 0.3060f, 1.000f);

		float fovy;
		fovy = 60.0f;

		// With a 60° field, aspect 1 and the eye surfaceWidth/1.154 above the centre, the z=0
		// plane shows about surfaceWidth units vertically, since tan 30° × w/1.154 ≈ w/2.
		GLU.gluPerspective(gl, fovy, 1.0f, 0.5f, 2500f);
		GLU.gluLookAt(gl, surfaceWidth / 2.0f, surfaceWidth / 2.0f, surfaceWidth / 1.154f, surfaceWidth / 2.0f, surfaceWidth / 2.0f, 0, 0, 1, 0);

		enableTextures(true);
		pushMatrix(true);

		// Map data grows downward while GL y grows upward. The offset's y is therefore added, and
		// surfaceHeight + osY lifts the content so its top lines up with the view.
		GLES11.glTranslatef(-contentOffset.x, contentOffset.y + surfaceHeight + osY, 0);

		// drawTiles
		contentOffset.copy();
		drawTiles(zoomScale, contentOffset, gl);

		// draw grid
		for (float i = contentOffset.x; i < contentOffset.x + surfaceWidth; i += gridTexture.width - 2) {
			for (float j = contentOffset.y; j < contentOffset.y + surfaceHeight; j += gridTexture.height - 2) {
				gridTexture.drawAtPoint(CGPoint.Make(i, j), gl);
			}
		}

		// vignette
		vignetteTexture.drawAtPoint(CGPoint.Make(vignettePoint.x + contentOffset.x, vignettePoint.y + contentOffset.y), gl);

		vignetteBorderTexture.drawInRect(CGRect.Make(contentOffset.x, contentOffset.y, vignettePoint.x, surfaceHeight), gl);
		vignetteBorderTexture.drawInRect(CGRect.Make(vignettePoint.x + contentOffset.x + vignetteTexture.width, contentOffset.y, vignettePoint.x, surfaceHeight), gl);
		vignetteBorderTexture.drawInRect(CGRect.Make(vignettePoint.x + contentOffset.x, contentOffset.y, vignetteTexture.width, vignettePoint.y), gl);
		vignetteBorderTexture.drawInRect(CGRect.Make(vignettePoint.x + contentOffset.x, vignettePoint.y + vignetteTexture.height + contentOffset.y, vignetteTexture.width, vignettePoint.y), gl);

		// Point sprites with coordinate replacement make each GL_POINT draw the bound texture
		// across its glPointSize square, which is how unlabelled markers are drawn.
		GLES11.glTexEnvf(GLES11.GL_POINT_SPRITE_OES, GLES11.GL_COORD_REPLACE_OES, 1.0f);
		GLES11.glEnable(GLES11.GL_POINT_SPRITE_OES);

		drawRegionPoints(zoomScale, contentOffset, gl);
		drawCountryPoints(zoomScale, contentOffset, gl);
		drawCityPoints(zoomScale, contentOffset, gl);
		pushMatrix(false);

		// render to stage
		GLES11.glDisable(GLES11.GL_POINT_SPRITE_OES);
		enableTextures(false);

		// get bitmap of render
		int width = (int) (surfaceWidth);
		int height = (int) (surfaceHeight);
		int screenshotSize = width * height;

		// this is the buffer we're going to use
		ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
		bb.order(ByteOrder.nativeOrder());

		// go ahead and read pixels
		gl.glReadPixels(0, 0, width, height, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, bb);

		// We want to convert our pixel data to a bitmap
		int pixelsBuffer[] = new int[screenshotSize];
		bb.asIntBuffer().get(pixelsBuffer);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		// A negative stride with an offset at the last row flips the image vertically, because
		// glReadPixels returns rows bottom-up.
		bitmap.setPixels(pixelsBuffer, screenshotSize - width, -width, 0, 0, width, height);

		short sBuffer[] = new short[screenshotSize];
		ShortBuffer sb = ShortBuffer.wrap(sBuffer);
		bitmap.copyPixelsToBuffer(sb);

		// Making created bitmap (from OpenGL points) compatible with
		// Android bitmap
		for (int i = 0; i < screenshotSize; ++i) {
			short v = sBuffer[i];
			// The RGBA bytes read as native-order ints end up with red and blue in swapped places
			// on a little-endian device. This swaps the 5-bit red and blue fields of each 565
			// pixel and leaves the 6-bit green alone.
			sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
		}
		sb.rewind();
		bitmap.copyPixelsFromBuffer(sb);

		return bitmap;

	}

	/**
	 * Reports 2 at city scale (0.3 and up), 1 at country scale (0.04 up to 0.3) and 0 below that.
	 */
	public int zoomLevel() {
		if (zoomScale >= MAP_CITY_ZOOM_LEVEL) {
			return 2;
		} else if (zoomScale >= MAP_COUNTRY_ZOOM_LEVEL) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Turning labels off also cancels any pending selection sound.
	 */
	public void enableLabels(boolean labels) {
		showLabels = labels;
		if (!labels) {
			checkAndPlaySelectedSound = false;
		}
	}

	/**
	 * Arms or disarms the one-off LIGHT sound that showMarker plays when it next creates a label
	 * texture.
	 */
	public void playLastSelectedSound(boolean should) {
		checkAndPlaySelectedSound = should;
		if (should && lastProvider != null) {
			// need to play sound now
		}
	}

	/**
	 * Stores the step that drawLights and drawCenters read. In Center state it also animates to
	 * the timeline centre at MAP_CENTER_ZOOM_LEVEL, shifted a further 173 px. The index must be
	 * valid for both the centre list and the pulses.
	 */
	public void setMapTimelineIndex(int n) {
		timelineIndex = n;

		if (dataState == MapDataState.Center) {
			startOffsetX = contentOffset.x;
			startOffsetY = contentOffset.y;

			startScale = zoomScale;
			animating = true;

			animCount = 0;
			animDuration = MAP_ANIM_DURATION;// frames
			panSpeed = CGPoint.Zero();

			CGPoint cPoint = CENTER_TIMELINE;
			if (!DPIUtil.isPad()) {
				cPoint = CENTER_TIMELINE_PHONE;
			}

			targetOffsetX = cPoint.x * MAP_CENTER_ZOOM_LEVEL;
			targetOffsetY = cPoint.y * MAP_CENTER_ZOOM_LEVEL;
			targetOffsetX -= (surfaceWidth - activeRect.origin.x) / 2.0f + currentPoint.x + 173;
			targetOffsetY -= activeRect.size.height / 2.0f;

			targetScale = MAP_CENTER_ZOOM_LEVEL;
			lastScale = zoomScale;

			// contentOffset jumps to the target here, but while animating update rewrites each
			// axis from the start and target values, so the visible move still begins at the old
			// offset.
			contentOffset.x = targetOffsetX;
			contentOffset.y = targetOffsetY;
			animDuration = Math.round(MAP_ANIM_DURATION);

			animCount = 0;
			moving = true;
			animating = true;
			animProvider = null;
		}

	}

	public void resetAnimProvider() {
		animProvider = null;
	}

	public void hide() {
		forceHide = true;
	}

	public void show() {
		forceHide = false;
	}

	/**************************************
	 * Events
	 **************************************/
	public void handlePinch(CGPoint end) {
		checkAndPlaySelectedSound = false;
		lastProvider = null;
		if (dataState == MapDataState.Explore) {
			anchorPoint = CGPoint.Make((end.x - activeRect.origin.x) / activeRect.size.width, end.y / activeRect.size.height);
		}
	}

	/**
	 * Restores the centre anchor and stops any pan or inertia when a pinch ends.
	 */
	public void handlePinchEnded() {
		if (dataState == MapDataState.Explore) {
			anchorPoint = CGPoint.Make(0.5f, 0.5f);
			panning = false;
			panSpeed = CGPoint.Zero();
		}
	}

	/**
	 * Phones in Center state hit-test centres. In Explore this records where the touch began and
	 * stops inertia, and touches left of activeRect are marked so they never pan.
	 */
	public void handleTouchBegan(CGPoint pt) {
		if (dataState == MapDataState.Center && !DPIUtil.isPad()) {
			handleGravityTouchBegan(pt);
		} else {
			if (dataState == MapDataState.Explore) {
				if (pt.x < activeRect.origin.x) {
					touchedOutside = true;
				} else {
					touchedOutside = false;
				}
				panning = false;
				panSpeed = CGPoint.Zero();
				lastTouch = pt;
			}

		}
	}

	public void handleTouchMoved(CGPoint pt) {
		if (dataState == MapDataState.Center && !DPIUtil.isPad()) {
			handleGravityTouchMoved(pt);
		} else {

			if (dataState == MapDataState.Explore && !touchedOutside) {
				if (!panning) {
					// don't start panning until user has moved a bit
					float minChange = DPIUtil.floatForDPI(5, surfaceDpi);
					float xChange = Math.abs(lastTouch.x-pt.x);
					float yChange = Math.abs(lastTouch.y-pt.y);
					if (xChange < minChange && yChange < minChange){
						return;
					}
					else{
						// Resetting lastTouch here makes the first pan step zero, so the map does
						// not jump by the distance the finger travelled to pass the dead zone.
						lastTouch = pt;
					}
				}
				checkAndPlaySelectedSound = false;
				lastProvider = null;
				// The last frame's finger movement becomes panSpeed, which update keeps applying
				// as inertia after release.
				panSpeed = CGPoint.Make(lastTouch.x - pt.x, lastTouch.y - pt.y);
				contentOffset = CGPoint.Make(contentOffset.x + panSpeed.x, contentOffset.y + panSpeed.y);
				lastTouch = pt;
				panning = true;
				animProvider = null;

				isNewScale = false;
			}
		}
	}

	public void handleTouchEnded() {
		if (dataState == MapDataState.Center && !DPIUtil.isPad()) {
			handleGravityTouchEnded();
		} else {

			if (dataState == MapDataState.Explore) {
				touchedOutside = false;
				// Only a touch that never became a pan counts as a tap for marker selection.
				if (!panning) {
					float searchHack = 0;
					if (searchOffset < 0) {
						// When the map is slid for search, the 50 px term corrects the tap
						// position.
						searchHack = 50;
					}
					float padding = DPIUtil.floatForDPI(30.0f, surfaceDpi);
					// A 60 dp square around the touch, moved into content coordinates by undoing
					// currentPoint.x and searchOffset from update's outer translate.
					CGRect cursorRect = CGRect.Make(lastTouch.x - padding - currentPoint.x - searchOffset + searchHack, lastTouch.y - padding, padding * 2, padding * 2);
					
					UWDataProvider dp = null;

					ArrayList<UWDataRegion> regions = UWData.regionList();
					for (int i = 0; i < regions.size(); i++) {
						UWDataRegion region = regions.get(i);
						// Only markers labelled this frame (touchActive) or the animated provider
						// can be hit. Within a list the last match wins, and regions are checked
						// before countries, which are checked before cities.
						if (region.touchActive || region == animProvider) {
							CGPoint p = CGPoint.Make(region.center.x * zoomScale, region.center.y * zoomScale);
							p.x -= contentOffset.x;
							p.y -= contentOffset.y;

							if (CGRect.ContainsPoint(cursorRect, p)) {
								dp = region;
							}
						}
					}

					if (dp == null) {
						ArrayList<UWDataCountry> countries = UWData.countryList();
						for (int i = 0; i < countries.size(); i++) {
							UWDataCountry country = countries.get(i);
							if (country.touchActive || country == animProvider) {
								CGPoint p = CGPoint.Make(country.center.x * zoomScale, country.center.y * zoomScale);
								p.x -= contentOffset.x;
								p.y -= contentOffset.y;

								if (CGRect.ContainsPoint(cursorRect, p)) {
									dp = country;
								}
							}
						}
					}

					if (dp == null) {
						ArrayList<UWDataCity> cities = UWData.cityList();
						for (int i = 0; i < cities.size(); i++) {
							UWDataCity city = cities.get(i);
							if (city.touchActive || city == animProvider) {
								CGPoint p = CGPoint.Make(city.center.x * zoomScale, city.center.y * zoomScale);
								p.x -= contentOffset.x;
								p.y -= contentOffset.y;

								if (CGRect.ContainsPoint(cursorRect, p)) {
									dp = city;
								}
							}
						}
					}

					// A hit plays the LIGHT sound, reports the provider to the renderer listener
					// and remembers it as lastProvider.
					if (dp != null) {
						UWSound.playSound(UWSound.LIGHT);
						rendererListener.dataProviderPressed(dp);
						lastProvider = dp;
					}
				}
				panning = false;
			}
		}
	}

	/**
	 * True while the current touch is panning the map.
	 */
	public boolean consumedTouch() {
		return (panning);
	}

	/**************************************
	 * Animation
	 **************************************/

	public void setScreenArea(CGRect rect) {
		activeRect = rect;
	}

	/**
	 * Animates only the scale, to dp.mapZoom(), since the start and target offsets match. Setting
	 * zooming makes update shift the offset around anchorPoint on each frame so the anchor stays
	 * put.
	 */
	public void zoomToDataProvider(UWDataProvider dp) {
		zooming = true;

		animProvider = dp;
		startScale = zoomScale;
		targetScale = dp.mapZoom();

		animating = true;
		animCount = 0;
		animDuration = MAP_ANIM_DURATION; // frames

		startOffsetX = contentOffset.x;
		startOffsetY = contentOffset.y;
		targetOffsetX = contentOffset.x;
		targetOffsetY = contentOffset.y;
	}

	public void moveToCompare() {
		// Snaps the zoom level to the floor and reads the scale back, so zoomScale agrees with
		// what getMapScaleForZoomLevel returns on later frames.
		setZoomLevelForMapScale(minLevel);
		zoomScale = getMapScaleForZoomLevel(); 

		CGPoint center = CGPoint.Make(32162.477f, 20954.000f);
		// Centres a fixed map point using the full surface width and activeRect's height.
		contentOffset = CGPoint.Make(center.x * zoomScale, center.y * zoomScale);
		contentOffset.x -= surfaceWidth / 2.0f;
		contentOffset.y -= activeRect.size.height / 2.0f;

		lastScale = zoomScale;
	}

	/**
	 * Animates to the Center view point at MAP_CENTER_ZOOM_LEVEL and raises minLevel to that
	 * scale, so zooming out stops there. Resetting centerCount restarts path playback.
	 */
	public void moveToGravity(boolean animate) {
		float cZoom = MAP_CENTER_ZOOM_LEVEL;

		CGPoint cPoint = CENTER_TIMELINE;
		if (!DPIUtil.isPad()) {
			cPoint = CENTER_TIMELINE_PHONE;
		}
		startOffsetX = contentOffset.x;
		startOffsetY = contentOffset.y;
		startScale = zoomScale;
		animating = true;
		animCount = 0;
		animDuration = MAP_ANIM_DURATION;// frames
		panSpeed = CGPoint.Zero();
		targetOffsetX = cPoint.x * cZoom;
		targetOffsetY = cPoint.y * cZoom;
		targetOffsetX -= (surfaceWidth - activeRect.origin.x) / 2.0f + currentPoint.x;
		targetOffsetY -= activeRect.size.height / 2.0f;
		targetScale = cZoom;

		minLevel = cZoom;

		lastScale = zoomScale;

		animDuration = Math.round(MAP_ANIM_DURATION);

		animCount = 0;
		moving = true;
		animating = true;
		animProvider = null;

		centerCount = 0;
	}

	/**
	 * With animate, this runs a timed move to the timeline view at MAP_TIMELINE_SCALE. Without it,
	 * the view jumps there and both floors are set at once, so currentMinLevel does not ease.
	 * Either way the zoom floor becomes the timeline scale.
	 */
	public void moveToTimeline(boolean animate) {
		if (animate) {
			startOffsetX = contentOffset.x;
			startOffsetY = contentOffset.y;

			startScale = zoomScale;
			animating = true;

			animCount = 0;
			animDuration = MAP_ANIM_DURATION;// frames
			panSpeed = CGPoint.Zero();

			CGPoint cPoint = CGPoint.Make(34500, 20954);

			targetOffsetX = cPoint.x * MAP_TIMELINE_SCALE;
			targetOffsetY = cPoint.y * MAP_TIMELINE_SCALE;
			targetOffsetX -= (surfaceWidth - activeRect.origin.x) / 2.0f + currentPoint.x;
			targetOffsetY -= activeRect.size.height / 2.0f;

			targetScale = MAP_TIMELINE_SCALE;
			minLevel = MAP_TIMELINE_SCALE;
			lastScale = zoomScale;

			contentOffset.x = targetOffsetX;
			contentOffset.y = targetOffsetY;
			animDuration = Math.round(MAP_ANIM_DURATION);

			animCount = 0;
			moving = true;
			animating = true;
			animProvider = null;
		} else {
			zoomScale = MAP_TIMELINE_SCALE;

			minLevel = MAP_TIMELINE_SCALE;
			currentMinLevel = minLevel;

			CGPoint center = CGPoint.Make(34500.000f, 20954.000f);
			contentOffset = CGPoint.Make(center.x * zoomScale, center.y * zoomScale);
			contentOffset.x -= activeRect.size.width / 2.0f;
			contentOffset.y -= activeRect.size.height / 2.0f;

			animating = false;
			// animCount is set to the full duration along with clearing animating, so the counter
			// matches a finished animation.
			animCount = Math.round(MAP_ANIM_DURATION);
		}
		shouldLogZoom = true;
	}

	/**
	 * Animates back to the minimum scale, centred on a fixed map point. minLevel is left
	 * unchanged.
	 */
	public void moveToWorld() {
		startOffsetX = contentOffset.x;
		startOffsetY = contentOffset.y;

		startScale = zoomScale;
		animating = true;

		animCount = 0;
		animDuration = MAP_ANIM_DURATION;// frames
		panSpeed = CGPoint.Zero();

		CGPoint cPoint = CGPoint.Make(32162.477f, 24954);

		targetOffsetX = cPoint.x * MIN_ZOOM_LEVEL;
		targetOffsetY = cPoint.y * MIN_ZOOM_LEVEL;
		targetOffsetX -= (surfaceWidth - activeRect.origin.x) / 2.0f + currentPoint.x;
		targetOffsetY -= activeRect.size.height / 2.0f;

		targetScale = MIN_ZOOM_LEVEL;
		lastScale = zoomScale;

		contentOffset.x = targetOffsetX;
		contentOffset.y = targetOffsetY;
		animDuration = Math.round(MAP_ANIM_DURATION);

		animCount = 0;
		moving = true;
		animating = true;
		animProvider = null;
	}

	/**
	 * Converts the centre of activeRect into latitude and longitude. Longitude is linear in x;
	 * latitude is the arcsine of the distance above the map's middle over half the map height. A y
	 * at the middle gives 0°, and y = 0 gives 90°.
	 */
	public GeoLocation mapPosition() {
		// get loc
		float xPos = contentOffset.x + activeRect.size.width / 2.0f;
		float yPos = contentOffset.y + activeRect.size.height / 2.0f;
		CGSize mapSize = CGSize.Make(zoomScale * MAP_WIDTH, zoomScale * MAP_HEIGHT);
		CGPoint origin = CGPoint.Make(mapSize.width / 2.0f, mapSize.height / 2.0f);

		// make sure pt is in bounds
		if (yPos < 0) {
			yPos = 0;
		}

		if (yPos > mapSize.height) {
			yPos = mapSize.height;
		}

		float worldCoordinatePerLonDegree = mapSize.width / 360.0f;
		float worldCoordinateLatRange = mapSize.height / 2.0f;

		// map touch to coordinate

		float lng = (xPos - origin.x) / worldCoordinatePerLonDegree;
		double latRadians = Math.asin(((double) origin.y - yPos) / worldCoordinateLatRange);
		double dLat = Math.toDegrees(latRadians);

		return GeoLocation.Make((float) dLat, lng);
	}

	/**
	 * Euclidean distance in the units of the points passed in.
	 */
	public static float distanceBetweenPoints(CGPoint p, CGPoint c) {
		float dX = Math.abs(p.x - c.x);
		float dY = Math.abs(p.y - c.y);
		float sumOfSquares = (dX * dX) + (dY * dY);
		float distance = FloatMath.sqrt(sumOfSquares);
		return distance;
	}

	public void moveToDataProvider(UWDataProvider dp) {
		// Returns without moving when dp is null, because calling mapZoom on it throws the caught
		// NullPointerException.
		try {
			dp.mapZoom();
		} catch (NullPointerException npe) {
			return;
		}

		startOffsetX = contentOffset.x;
		startOffsetY = contentOffset.y;

		startScale = zoomScale;
		animating = true;

		animCount = 0;
		animDuration = MAP_ANIM_DURATION;// frames
		panSpeed = CGPoint.Zero();

		// Targets dp's zoom and places its centre by removing half the width right of
		// activeRect.origin.x plus currentPoint.x, and half of activeRect's height.
		targetOffsetX = dp.center.x * dp.mapZoom();
		targetOffsetY = dp.center.y * dp.mapZoom();
		targetOffsetX -= (surfaceWidth - activeRect.origin.x) / 2.0f + currentPoint.x;
		targetOffsetY -= activeRect.size.height / 2.0f;

		targetScale = dp.mapZoom();
		lastScale = zoomScale;

		contentOffset.x = targetOffsetX;
		contentOffset.y = targetOffsetY;

		// Longer trips take longer: the duration adds one frame per 200 px between the current
		// offset and the provider at the current scale, so 2000 px gives 24 + 10 = 34 frames.
		float distance = distanceBetweenPoints(CGPoint.Make(startOffsetX, startOffsetY), CGPoint.Make(dp.center.x * startScale, dp.center.y * startScale));
		animDuration = Math.round(MAP_ANIM_DURATION + distance / 200);

		animCount = 0;
		moving = true;
		animating = true;
		// moving stays true, so at the end update neither clears animProvider nor calls
		// dataProvidedAnimatedTo. The provider stays drawn and selectable.
		animProvider = dp;
	}

	/**
	 * Jumps without animation to a latitude and longitude at the zoom floor. It projects them into
	 * unscaled map units with the projection below and the fixed constants, then centres the
	 * result in activeRect.
	 */
	public void showGeoLocation(GeoLocation location) {

		float mapOffsetX = 0.027633697f;
		float mapOffsetY = 0.000000000f;
		float quarterPi = (float) (Math.PI / 4);

		float lon = (float) Math.toRadians(location.longitude);
		float lat = (float) Math.toRadians(location.latitude);
		float x = lon;
		// Miller's projection: y = 1.25 log(tan(pi/4 + 0.4 lat)), 0 at the equator.
		float y = 1.25f * (float) Math.log((float) Math.tan(quarterPi + 0.4f * lat));
		x = 34044.000f + 10836.541f * x - MAP_WIDTH * mapOffsetX;
		y = 24954.000f - 10833.492f * y - MAP_HEIGHT * mapOffsetY;

		// The zoom is set first because the offset below is scaled by zoomScale.
		zoomScale = minLevel;
		setZoomLevelForMapScale(minLevel);

		contentOffset = CGPoint.Make(zoomScale * x, zoomScale * y);
		contentOffset.x -= activeRect.size.width / 2.0f;
		contentOffset.y -= activeRect.size.height / 2.0f;

		lastScale = zoomScale;
	}

	/**
	 * Without animation, a provider is centred at country scale and a null provider centres a
	 * fixed point at the current zoom level. With animation, update interpolates to the provider's
	 * own zoom, and moving is cleared so that dataProvidedAnimatedTo fires when the animation
	 * ends.
	 */
	public void showDataProvider(UWDataProvider dp, boolean animate) {
		if (!animate) {
			if (dp != null) {
				zoomScale = MAP_COUNTRY_ZOOM_LEVEL;
				setZoomLevelForMapScale(MAP_COUNTRY_ZOOM_LEVEL);

				contentOffset = CGPoint.Make(dp.center.x * zoomScale, dp.center.y * zoomScale);
				contentOffset.x -= activeRect.size.width / 2.0f;
				contentOffset.y -= activeRect.size.height / 2.0f;
				if (!DPIUtil.isPad()) {
					// On phones, update applies a 27 dp upward nudge on the next frame.
					needsPhonePixelSet = true;
				}

			} else {
				zoomScale = getMapScaleForZoomLevel();

				CGPoint center = CGPoint.Make(32162.477f, 24954.000f);
				contentOffset = CGPoint.Make(center.x * zoomScale, center.y * zoomScale);
				contentOffset.x -= activeRect.size.width / 2.0f;
				contentOffset.y -= activeRect.size.height / 2.0f;
			}

			lastScale = zoomScale;
		} else {
			animProvider = dp;
			startOffsetX = contentOffset.x;
			startOffsetY = contentOffset.y;

			startScale = zoomScale;
			animating = true;
			moving = false;

			animCount = 0;

			animDuration = MAP_ANIM_DURATION;// frames

			panSpeed = CGPoint.Zero();

			if (dp != null) {
				targetScale = dp.mapZoom();
				// Cities never zoom the map out: when the current scale exceeds the city's
				// mapZoom, the current scale is kept.
				if (dp instanceof UWDataCity && targetScale < getMapScaleForZoomLevel()) {
					targetScale = getMapScaleForZoomLevel();
				}

				targetOffsetX = dp.center.x * targetScale;
				targetOffsetY = dp.center.y * targetScale;
				targetOffsetX -= (surfaceWidth - activeRect.origin.x) / 2.0f + currentPoint.x;
				targetOffsetY -= activeRect.size.height / 2.0f;
				
				if (!DPIUtil.isPad()) {
					// The phone layout shifts the target up by 27 dp, matching the
					// needsPhonePixelSet nudge used by the non-animated path.
					targetOffsetY -= DPIUtil.floatForDPI(27, surfaceDpi);
				}

				lastScale = zoomScale;

				contentOffset.x = targetOffsetX;
				contentOffset.y = targetOffsetY;

				// The duration grows by one frame per 200 px of travel, measured at the starting
				// scale, as in moveToDataProvider.
				float distance = distanceBetweenPoints(CGPoint.Make(startOffsetX, startOffsetY), CGPoint.Make(dp.center.x * startScale, dp.center.y * startScale));
				animDuration = Math.round(MAP_ANIM_DURATION + distance / 200);
			} else {
				CGPoint center = CGPoint.Make(32162.477f, 24954.000f);

				center = CGPoint.Make(center.x * zoomScale, center.y * zoomScale);
				center.x -= activeRect.size.width / 2.0f + currentPoint.x;
				center.y -= activeRect.size.height / 2.0f;

				targetOffsetX = center.x;
				targetOffsetY = center.y;
			}
		}
	}

	/**
	 * Restarts the frame counter, so update replays an animation using whatever start and target
	 * values are currently stored.
	 */
	public void animateToScale(float zTarget) {
		animating = true;
		animCount = 0;
	}

	/**************************************
	 * Render
	 **************************************/
	public void update(GL10 gl) {
		// Rebuilds the city buffer here, where a GL handle exists, when updateCityBuffer asked for
		// it.
		if (shouldUpdateCityBuffer) {
			createCityBuffer(gl);
			shouldUpdateCityBuffer = false;
		}

		// The vignette's centred position is computed once, on the first frame after
		// vignetteTexture is assigned.
		if (vignettePoint == null && vignetteTexture != null) {
			float xPos = Math.round((surfaceWidth - vignetteTexture.width) / 2);
			float yPos = Math.round((surfaceHeight - vignetteTexture.height) / 2);

			vignettePoint = CGPoint.Make(xPos, yPos);
		}

		for (int i = 0; i < removeTextures.size(); i++) {
			Texture2D tex = removeTextures.get(i);
			tex.remove(gl);
		}
		removeTextures.clear();

		super.update(gl);

		// The floor moves a third of the way each frame and snaps within 0.00001. For example,
		// 0.03 toward 0.0325 first moves by about 0.00083.
		if (currentMinLevel != minLevel) {
			currentMinLevel += (minLevel - currentMinLevel) / 3.0f;
			if (Math.abs(currentMinLevel - minLevel) < 0.00001f) {
				currentMinLevel = minLevel;
			}
		}

		// reset rendered flags
		for (String key : renderedMarkers.keySet()) {
			UWDataProvider dp = renderedMarkers.get(key);
			dp.mapRendered = false;
			dp.overMax = false;
		}

		// animate offset if necessary
		if (animating) {
			animCount++;
			// Eases the frame number itself, and the linear interpolations below then follow that
			// eased time. With 24 frames, frame 6 maps to 1.5 (6.25% of the way) and frame 12 to
			// 12 (half way).
			float count = Cubic.easeInOut(animCount, 0, animDuration, animDuration);

			// Scale is interpolated through the zoom level, so zoomScale follows on the next zoom
			// check instead of being set directly.
			if (startScale != targetScale) {
				float newScale = Linear.easeNone(count, startScale, targetScale - startScale, animDuration);
				setZoomLevelForMapScale(newScale);
			}

			if (startOffsetX != targetOffsetX) {
				float x = Linear.easeNone(count, startOffsetX, targetOffsetX - startOffsetX, animDuration);
				contentOffset.x = x;
			}

			if (startOffsetY != targetOffsetY) {
				float y = Linear.easeNone(count, startOffsetY, targetOffsetY - startOffsetY, animDuration);
				contentOffset.y = y;
			}

			// check if this animation is over
			if (animCount == animDuration) {
				startOffsetX = targetOffsetX;
				startOffsetY = targetOffsetY;

				startScale = targetScale;
				// Reads the scale back from the stored zoom level so that zoomScale and UWData
				// agree when the animation ends.
				zoomScale = getMapScaleForZoomLevel();

				if (zooming) {
					zooming = false;
					updateOffsetForZoomChange(zoomScale - lastScale);
				}
				lastScale = zoomScale;

				CGSize nMapSize = CGSize.Make(MAP_WIDTH * zoomScale, MAP_HEIGHT * zoomScale);
				maxX = nMapSize.width - surfaceWidth;
				float mapRatio = 1 + zoomScale / 3;
				maxY = nMapSize.height - surfaceHeight - 256 * mapRatio;
				// Only animations started with moving false, that is showDataProvider(dp, true)
				// and zoomToDataProvider, notify the listener and drop animProvider.
				if (!moving) {
					animProvider = null;
					rendererListener.dataProvidedAnimatedTo();
				}
				panSpeed = CGPoint.Zero();

				animating = false;
				moving = false;
			}
		}

		// handle pan inertia
		if (!panning && !animating) {
			// Inertia decays by 10% per frame, so a release speed of 20 px gives 18, then 16.2,
			// and so on.
			panSpeed = CGPoint.Make(panSpeed.x * 0.9f, panSpeed.y * 0.9f);
			contentOffset = CGPoint.Make(contentOffset.x + panSpeed.x, contentOffset.y + panSpeed.y);
		}

		float newScale = getMapScaleForZoomLevel();

		// History keeps the timeline scale: whenever the scale differs, the branch below only
		// resyncs lastScale and leaves zoomScale alone, so pinch zoom has no effect.
		if (!animating && dataState == MapDataState.History && zoomScale != MAP_TIMELINE_SCALE) {
			newScale = MAP_TIMELINE_SCALE;
		}

		// handle reset of zoom
		if (lastScale != newScale) {
			if (!animating && dataState == MapDataState.History) {
				isNewScale = true;
				lastScale = zoomScale;
			} else {

				// update our offset if necessary
				if (!animating || zooming) {
					updateOffsetForZoomChange(newScale - zoomScale);
				}

				zoomScale = newScale;
				lastScale = newScale;
				isNewScale = true;
			}
		}

		// constrain screen
		if (!animating && dataState == MapDataState.Explore) {
			if ((contentOffset.x < minX) || (contentOffset.x > maxX)) {
				// swipe
				if (panning) {
					// Past a bound while dragging, the last step is undone and replayed at a
					// quarter strength, which makes the edge resist.
					contentOffset = CGPoint.Make(contentOffset.x - panSpeed.x, contentOffset.y);
					panSpeed.x *= 0.25f;
					contentOffset = CGPoint.Make(contentOffset.x + panSpeed.x, contentOffset.y);
				} else {
					// constrain
					if (contentOffset.x < minX) {
						// After release, an out-of-bounds offset moves a third of the way back
						// each frame. For example, x = −66 against minX −36 becomes −56.
						contentOffset = CGPoint.Make(contentOffset.x + (minX - contentOffset.x) / 3, contentOffset.y);
					}
					if (contentOffset.x > maxX) {
						contentOffset = CGPoint.Make(contentOffset.x + (maxX - contentOffset.x) / 3, contentOffset.y);
					}
				}
			}
			if ((contentOffset.y < minY) || (contentOffset.y > maxY)) {
				// swipe
				if (panning) {
					contentOffset = CGPoint.Make(contentOffset.x, contentOffset.y - panSpeed.y);
					panSpeed.y *= 0.25f;
					contentOffset = CGPoint.Make(contentOffset.x, contentOffset.y + panSpeed.y);
				} else {
					// constrain
					if (contentOffset.y < minY) {
						contentOffset = CGPoint.Make(contentOffset.x, contentOffset.y + (minY - contentOffset.y) / 3);
					}
					if (contentOffset.y > maxY) {
						contentOffset = CGPoint.Make(contentOffset.x, contentOffset.y + (maxY - contentOffset.y) / 3);
					}
				}
			}
		}

		// Applies the one-off phone nudge requested by a non-animated showDataProvider.
		if (needsPhonePixelSet) {
			contentOffset.y -= DPIUtil.floatForDPI(27, surfaceDpi);
			needsPhonePixelSet = false;
		}

		// Gap between the square the camera shows and the surface height. It is used to align the
		// content's top edge.
		float osY = (surfaceWidth - surfaceHeight) / 2.0f;
		float dist = 60.0f;

		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();

		GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT); // Clear screen
		GLES11.glClearColor(0.0120f, 0.2160f, 0.3060f, 1.000f);

		if (!forceHide) {// intro, don't draw
			// searchOffset slides a third of the remaining distance per frame and is rounded to
			// whole pixels. On the way back it snaps to 0 once within 2 px.
			if (shouldOffsetForSearch && searchOffset > -searchOffsetMax) {
				searchOffset += (-searchOffsetMax - searchOffset) / 3.0f;
				searchOffset = Math.round(searchOffset);
			} else if (!shouldOffsetForSearch && searchOffset < 0.0f) {
				searchOffset += -searchOffset / 3.0f;
				if (searchOffset >= -2.0f) {
					searchOffset = 0.0f;
				}
				searchOffset = Math.round(searchOffset);
			}

			GLU.gluPerspective(gl, dist, 1.0f, 0.5f, 2500f);
			GLU.gluLookAt(gl, surfaceWidth / 2.0f, surfaceWidth / 2.0f, surfaceWidth / 1.154f, surfaceWidth / 2.0f, surfaceWidth / 2.0f, 0, 0, 1, 0);

			// The outer matrix shifts everything by currentPoint and searchOffset, and the inner
			// one applies the content offset. Each pushMatrix(true) is matched by a
			// pushMatrix(false) below.
			pushMatrix(true);

			GLES11.glTranslatef(currentPoint.x + searchOffset, -currentPoint.y, 0);

			enableTextures(true);

			pushMatrix(true);

			GLES11.glTranslatef(-contentOffset.x, contentOffset.y + surfaceHeight + osY, 0);

			// drawTiles
			contentOffset.copy();
			drawTiles(zoomScale, contentOffset, gl);

			// draw grid
			float phoneTileOffset = 0.0f;
			if (!DPIUtil.isPad()) {
				phoneTileOffset = searchOffset;
			}
			// Stepping two units less than the texture size makes neighbouring grid copies overlap
			// by two units.
			for (float i = contentOffset.x; i < contentOffset.x + surfaceWidth; i += gridTexture.width - 2) {
				for (float j = contentOffset.y; j < contentOffset.y + surfaceHeight; j += gridTexture.height - 2) {
					gridTexture.drawAtPoint(CGPoint.Make(i - phoneTileOffset, j), gl);
				}
			}

			// vignette
			vignetteTexture.drawAtPoint(CGPoint.Make(vignettePoint.x + contentOffset.x - phoneTileOffset, vignettePoint.y + contentOffset.y), gl);

			vignetteBorderTexture.drawInRect(CGRect.Make(contentOffset.x - phoneTileOffset, contentOffset.y, vignettePoint.x, surfaceHeight), gl);
			vignetteBorderTexture.drawInRect(CGRect.Make(vignettePoint.x + contentOffset.x - phoneTileOffset + vignetteTexture.width, contentOffset.y, vignettePoint.x, surfaceHeight), gl);
			vignetteBorderTexture.drawInRect(CGRect.Make(vignettePoint.x + contentOffset.x - phoneTileOffset, contentOffset.y, vignetteTexture.width, vignettePoint.y), gl);
			vignetteBorderTexture.drawInRect(CGRect.Make(vignettePoint.x + contentOffset.x - phoneTileOffset, vignettePoint.y + vignetteTexture.height + contentOffset.y, vignetteTexture.width, vignettePoint.y), gl);

			GLES11.glTexEnvf(GLES11.GL_POINT_SPRITE_OES, GLES11.GL_COORD_REPLACE_OES, 1.0f);
			GLES11.glEnable(GLES11.GL_POINT_SPRITE_OES);

			if (dataState == MapDataState.Explore) {
				drawRegionPoints(zoomScale, contentOffset, gl);
				drawCountryPoints(zoomScale, contentOffset, gl);
				drawCityPoints(zoomScale, contentOffset, gl);

				CGRect.Make(contentOffset.x + (mapPaddingSide) * 2.0f, -contentOffset.y - surfaceHeight + (mapPaddingTop) * 2.0f, surfaceWidth - (mapPaddingSide) * 4.0f, surfaceHeight - (mapPaddingTop) * 4.0f);

				// Stale names are collected first and removed afterwards, because removing entries
				// while iterating keySet would break the iteration.
				ArrayList<String> removed = new ArrayList<String>();

				for (String key : renderedMarkers.keySet()) {
					UWDataProvider dp = renderedMarkers.get(key);
					if (!dp.mapRendered) {
						removed.add(dp.name);
						if (dp.labelTex != null) {
							dp.labelTex.remove(gl);
							dp.labelTex = null;
						}
					}
				}
				for (int i = 0; i < removed.size(); i++) {
					if (renderedMarkers.containsKey(removed.get(i))) {
						renderedMarkers.remove(removed.get(i));
					}
				}
			} else if (dataState == MapDataState.History) {
				drawLights(zoomScale, contentOffset, gl);
			} else if (dataState == MapDataState.Center) {
				drawCenters(zoomScale, contentOffset);
			}

			pushMatrix(false);

			// render to stage
			GLES11.glDisable(GLES11.GL_POINT_SPRITE_OES);
			enableTextures(false);

			pushMatrix(false);

			// Clears the guard at the end of the first drawn frame after moveToTimeline.
			if (shouldLogZoom) {
				shouldLogZoom = false;
			}
		}
	}

	/**
	 * Wraps the string to width pixels using StaticLayout. The bitmap is that wide and as tall as
	 * the laid-out lines, and it is recycled once uploaded into a new texture.
	 */
	private Texture2D createMultilineLabel(String str, float fontSize, int width, GL10 gl) {
		Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);

		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTextSize((int) DPIUtil.floatForDPI(fontSize, surfaceDpi));
		paint.setTypeface(tf);
		paint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));

		StaticLayout textLayout = new StaticLayout(str, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

		// Create bitmap and canvas to draw to
		Bitmap texture = Bitmap.createBitmap(width, textLayout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas texCanvas = new Canvas(texture);

		// Draw the text
		textLayout.draw(texCanvas);

		// Create a texture from the bitmap
		Texture2D tex = new Texture2D();
		tex.loadBitmap(texture, str, gl);
		texture.recycle();

		return tex;
	}

	/**
	 * Sizes the bitmap to the string's tight text bounds and draws at (−left, −top) so the glyphs
	 * start at the bitmap's origin. The string must produce non-empty bounds, since
	 * Bitmap.createBitmap rejects a zero width or height.
	 */
	private Texture2D createLabel(String str, float fontSize, GL10 gl) {
		Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize((int) DPIUtil.floatForDPI(fontSize, surfaceDpi));
		paint.setTypeface(tf);
		paint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));

		Rect bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);

		// Create bitmap and canvas to draw to
		Bitmap texture = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);
		Canvas texCanvas = new Canvas(texture);

		// Draw the text
		texCanvas.drawText(str, -bounds.left, -bounds.top, paint);

		// Create a texture from the bitmap
		Texture2D tex = new Texture2D();
		tex.loadBitmap(texture, str, gl);
		texture.recycle();

		return tex;
	}

	/**
	 * Converts a scale to a zoom level: 0.25 + 0.75 × cbrt((scale − floor) / (3 − floor)). With
	 * floor 0.03, scale 0.3 gives cbrt(0.27/2.97) ≈ 0.45 and a level of about 0.587. The scale
	 * should not fall below currentMinLevel, because Math.pow returns NaN for a negative base with
	 * a fractional exponent.
	 */
	public void setZoomLevelForMapScale(float mapScale) {
		double value = mapScale;
		double min = currentMinLevel;
		double range = MAX_ZOOM_LEVEL - currentMinLevel;
		double factor = 1;
		double dRatio = Math.pow(((value - min) * factor), 1.0d / 3.0d) / Math.pow(range, 1.0d / 3.0d);
		float ratio = (float) dRatio;
		float zoomLevel = 0.25f + 0.75f * ratio;
		UWData.setZoomLevel(zoomLevel);
	}

	/**
	 * Inverse of setZoomLevelForMapScale through a cubic ease-in: level 0.587 gives a ratio of
	 * 0.45, and floor + 2.97 × 0.45³ ≈ 0.3. The round trip holds only while currentMinLevel stays
	 * unchanged between the two calls.
	 */
	private float getMapScaleForZoomLevel() {
		float ratio = (UWData.zoomLevel() - 0.25f) / 0.75f;
		float scale = Cubic.easeIn(ratio, currentMinLevel, MAX_ZOOM_LEVEL - currentMinLevel, 1);

		return scale;
	}

	/**
	 * Picks the labelled sprite by rank. Cities use the bands 1–25, 26–75, 76–200, 201–600 and
	 * beyond, countries use the cut-offs 26, 71, 106 and 141, and regions share one texture.
	 * Position 0 counts as the lowest tier, so city rank 80 gets cityActive3.
	 */
	private Texture2D activeTextureForMarker(UWDataProvider m) {
		if (m instanceof UWDataCity) {
			if (m.dataVisuals.position == 0) {
				return cityActive5;
			} else if (m.dataVisuals.position < 26) {
				return cityActive1;
			} else if (m.dataVisuals.position < 76) {
				return cityActive2;
			} else if (m.dataVisuals.position < 201) {
				return cityActive3;
			} else if (m.dataVisuals.position < 601) {
				return cityActive4;
			} else {
				return cityActive5;
			}
		} else if (m instanceof UWDataCountry) {
			if (m.dataVisuals.position < 26) {
				return countryActive1;
			} else if (m.dataVisuals.position < 71) {
				return countryActive2;
			} else if (m.dataVisuals.position < 106) {
				return countryActive3;
			} else if (m.dataVisuals.position < 141) {
				return countryActive4;
			} else {
				return countryActive5;
			}
		} else if (m instanceof UWDataRegion) {
			return continent;
		}
		return null;
	}

	/**
	 * Same rank bands as activeTextureForMarker, but cities and countries share the inactive
	 * sprites, and regions get null because they are never drawn unlabelled.
	 */
	private Texture2D inactiveTextureForMarker(UWDataProvider m) {
		if (m instanceof UWDataCity) {
			if (m.dataVisuals.position == 0) {
				return inactive5;
			} else if (m.dataVisuals.position < 26) {
				return inactive1;
			} else if (m.dataVisuals.position < 76) {
				return inactive2;
			} else if (m.dataVisuals.position < 201) {
				return inactive3;
			} else if (m.dataVisuals.position < 601) {
				return inactive4;
			} else {
				return inactive5;
			}
		} else if (m instanceof UWDataCountry) {
			if (m.dataVisuals.position < 26) {
				return inactive1;
			} else if (m.dataVisuals.position < 71) {
				return inactive2;
			} else if (m.dataVisuals.position < 106) {
				return inactive3;
			} else if (m.dataVisuals.position < 141) {
				return inactive4;
			} else {
				return inactive5;
			}
		}
		return null;
	}

	/**
	 * Returns the sprite's actualWidth, which showMarker uses as the point size and to centre the
	 * sprite on the marker.
	 */
	private float activeSizeForMarker(UWDataProvider m) {
		if (m instanceof UWDataCity) {
			if (m.dataVisuals.position == 0) {
				return cityActive5.actualWidth;
			} else if (m.dataVisuals.position < 26) {
				return cityActive1.actualWidth;
			} else if (m.dataVisuals.position < 76) {
				return cityActive2.actualWidth;
			} else if (m.dataVisuals.position < 201) {
				return cityActive3.actualWidth;
			} else if (m.dataVisuals.position < 601) {
				return cityActive4.actualWidth;
			} else {
				return cityActive5.actualWidth;
			}
		} else if (m instanceof UWDataCountry) {
			if (m.dataVisuals.position < 26) {
				return countryActive1.actualWidth;
			} else if (m.dataVisuals.position < 71) {
				return countryActive2.actualWidth;
			} else if (m.dataVisuals.position < 106) {
				return countryActive3.actualWidth;
			} else if (m.dataVisuals.position < 141) {
				return countryActive4.actualWidth;
			} else {
				return countryActive5.actualWidth;
			}
		} else if (m instanceof UWDataRegion) {
			return continent.actualWidth;
		} else {
			return 0;
		}
	}

	private float inactiveSizeForMarker(UWDataProvider m) {
		if (m instanceof UWDataCity) {
			if (m.dataVisuals.position == 0) {
				return inactive5.actualWidth;
			} else if (m.dataVisuals.position < 26) {
				return inactive1.actualWidth;
			} else if (m.dataVisuals.position < 76) {
				return inactive2.actualWidth;
			} else if (m.dataVisuals.position < 201) {
				return inactive3.actualWidth;
			} else if (m.dataVisuals.position < 601) {
				return inactive4.actualWidth;
			} else {
				return inactive5.actualWidth;
			}
		} else if (m instanceof UWDataCountry) {
			if (m.dataVisuals.position < 26) {
				return inactive1.actualWidth;
			} else if (m.dataVisuals.position < 71) {
				return inactive2.actualWidth;
			} else if (m.dataVisuals.position < 106) {
				return inactive3.actualWidth;
			} else if (m.dataVisuals.position < 141) {
				return inactive4.actualWidth;
			} else {
				return inactive5.actualWidth;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Labels are 13 for cities ranked 1–75, countries ranked below 71 and regions, and 11 for
	 * other ranked markers. Unknown provider types get 0.
	 */
	private float labelFontSizeForMarker(UWDataProvider m) {
		float fontSize = 11;
		if (m instanceof UWDataCity) {
			if (m.dataVisuals.position == 0) {
				// keeps the default size
			} else if (m.dataVisuals.position < 26) {
				fontSize = 13;
			} else if (m.dataVisuals.position < 76) {
				fontSize = 13;
			}
		} else if (m instanceof UWDataCountry) {
			if (m.dataVisuals.position < 26) {
				fontSize = 13;
			} else if (m.dataVisuals.position < 71) {
				fontSize = 13;
			}
		} else if (m instanceof UWDataRegion) {
			fontSize = 13;
		} else {
			fontSize = 0;
		}
		return fontSize;
	}

	/**
	 * Draws every light for the selected timeline step as 1 px dim points and 2 px bright points.
	 * Unless hidden, it then draws each region's circle, leader line, name and animated total.
	 */
	private void drawLights(float scale, CGPoint p, GL10 gl) {
		if (timelineIndex != -1) {
			ArrayList<UWDataLight> lights = UWData.lights();
			int brightCount = 0;
			int dimCount = 0;
			for (int i = 0; i < lights.size(); i++) {
				UWDataLight light = lights.get(i);

				// Steps 1 to 7 pick the matching value, and any other index, including 0, falls
				// back to val0.
				int val = light.val0;
				if (timelineIndex == 1) {
					val = light.val1;
				} else if (timelineIndex == 2) {
					val = light.val2;
				} else if (timelineIndex == 3) {
					val = light.val3;
				} else if (timelineIndex == 4) {
					val = light.val4;
				} else if (timelineIndex == 5) {
					val = light.val5;
				} else if (timelineIndex == 6) {
					val = light.val6;
				} else if (timelineIndex == 7) {
					val = light.val7;
				}

				light.currentVal = val;

				if (light.currentVal == 100) {
					brightCount++;
				}

				if (light.currentVal > 0) {
					dimCount++;
				}
			}

			// 4 byte size of float, 2 coords per vertex
			ByteBuffer dimBB = ByteBuffer.allocateDirect(dimCount * 2 * 4);
			dimBB.order(ByteOrder.nativeOrder());

			FloatBuffer dimBuffer = dimBB.asFloatBuffer();

			// 4 byte size of float, 2 coords per vertex
			ByteBuffer brightBB = ByteBuffer.allocateDirect(brightCount * 2 * 4);
			brightBB.order(ByteOrder.nativeOrder());

			FloatBuffer brightBuffer = brightBB.asFloatBuffer();

			for (int i = 0; i < lights.size(); i++) {
				UWDataLight light = lights.get(i);

				if (light.currentVal == 100) {
					brightBuffer.put(light.center.x * scale);
					brightBuffer.put(-light.center.y * scale);
				}

				if (light.currentVal > 0) {
					dimBuffer.put(light.center.x * scale);
					dimBuffer.put(-light.center.y * scale);
				}
			}

			enableTextures(false);

			dimBuffer.position(0);
			// Later steps are brighter: step 0 gives a ratio of 0.3, so dim alpha 0.075 and bright
			// 0.15; step 7 gives 1.0, so 0.25 and 0.5.
			float ratio = (timelineIndex + 3.0f) / 10.0f;
			GLES11.glColor4f(1, 1, 1, 0.25f * ratio);
			GLES11.glPointSize(1);
			GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 0, dimBuffer);
			GLES11.glDrawArrays(GLES11.GL_POINTS, 0, dimCount);

			brightBuffer.position(0);
			GLES11.glColor4f(1, 1, 1, 0.5f * ratio);
			GLES11.glPointSize(2);
			GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 0, brightBuffer);
			GLES11.glDrawArrays(GLES11.GL_POINTS, 0, brightCount);

			if (showRegionLabels) {
				// Phones skip the overlay in mode 3 and pads skip it in mode 2. In those modes
				// only the colour and texturing are reset.
				if ((DPIUtil.isPad() || historyCircles != 3) && (!DPIUtil.isPad() || historyCircles != 2)) {
					ArrayList<UWDataRegionLight> regions = UWData.regionLights();
					for (int i = 0; i < regions.size(); i++) {
						UWDataRegionLight regionLight = regions.get(i);

						CGPoint point = CGPoint.Make(regionLight.center.x * scale, regionLight.center.y * scale);
						int val = regionLight.radius0;
						if (timelineIndex == 1) {
							val = regionLight.radius1;
						} else if (timelineIndex == 2) {
							val = regionLight.radius2;
						} else if (timelineIndex == 3) {
							val = regionLight.radius3;
						} else if (timelineIndex == 4) {
							val = regionLight.radius4;
						} else if (timelineIndex == 5) {
							val = regionLight.radius5;
						} else if (timelineIndex == 6) {
							val = regionLight.radius6;
						} else if (timelineIndex == 7) {
							val = regionLight.radius7;
						}

						if (!DPIUtil.isPad()) {
							// Phone circles use two thirds of the radius, truncated, so 90 becomes
							// 60.
							val = (int) (val / 1.5f);
						}

						// full animation
						if (Math.round(regionLight.currentRadius) != val) {
							float xMove = (val - regionLight.currentRadius) / 5.0f;

							regionLight.currentRadius += xMove;
							regionLight.currentRadius = Math.round(regionLight.currentRadius);

						}

						// Pads always draw the arc. Phones draw a thin outline in mode 1, and in
						// mode 2 force the radius to 0 so the label drops onto the dot.
						if (DPIUtil.isPad()) {
							drawLineArc((int) regionLight.currentRadius * 2, regionLight.currentRadius, point, 0, 360, 0.000f, 0.910f, 0.839f, 1.000f);
						} else {
							if (historyCircles == 1) {
								// draw circle
								GLES11.glColor4f(0.000f, 0.910f, 0.839f, 0.5f);
								GLES11.glLineWidth(DPIUtil.floatForDPI(1, surfaceDpi));
								drawCircleBorder(120, regionLight.currentRadius, point);
							} else if (historyCircles == 2) {
								// no circle
								regionLight.currentRadius = 0;
							}
						}

						GLES11.glColor4f(1, 1, 1, 1);
						// draw line
						drawLine(point, CGPoint.Make(point.x, point.y - regionLight.currentRadius - DPIUtil.floatForDPI(41, surfaceDpi)), 1);
					}

					GLES11.glColor4f(1, 1, 1, 1);
					enableTextures(true);
					for (int i = 0; i < regions.size(); i++) {
						UWDataRegionLight regionLight = regions.get(i);
						// The vertex stores GL-space y (negated and rounded), and the label
						// positions below negate it back.
						Vertex3D v = new Vertex3D(Math.round(regionLight.center.x * scale), -Math.round(regionLight.center.y * scale), 0);
						int val = regionLight.val0;
						if (timelineIndex == 1) {
							val = regionLight.val1;
						} else if (timelineIndex == 2) {
							val = regionLight.val2;
						} else if (timelineIndex == 3) {
							val = regionLight.val3;
						} else if (timelineIndex == 4) {
							val = regionLight.val4;
						} else if (timelineIndex == 5) {
							val = regionLight.val5;
						} else if (timelineIndex == 6) {
							val = regionLight.val6;
						} else if (timelineIndex == 7) {
							val = regionLight.val7;
						}

						// animate the growing number
						if (regionLight.currentVal != val) {
							float move = ((float) val - regionLight.currentVal) / 3.0f;
							if (Math.abs(move) < 10) {
								regionLight.currentVal = val;
							} else {
								regionLight.currentVal += Math.round(move);
							}

							// draws text
							NumberFormat formatter = new DecimalFormat("###,###,###");
							// Totals are shown in billions, so 12345 formats as 12 billion. Values
							// under 1 use the pattern with up to two decimals, so 750 keeps 0.75.
							double moneyVal = regionLight.currentVal / 1000.0;
							if (moneyVal < 1) {
								formatter = new DecimalFormat("###,###,###.##");
							}
							String numberString = "$" + formatter.format(moneyVal) + " billion";
							if (regionLight.valueTex != null) {
								regionLight.valueTex.remove(gl);
							}

							float valueFontSize = 13;
							if (!DPIUtil.isPad()) {
								valueFontSize = 11;
							}
							regionLight.valueTex = createLabel(numberString, valueFontSize, gl);
						}

						// Region names are rendered once and kept until a state change queues them
						// for removal. Phones wrap them at 80 dp.
						if (regionLight.labelTex == null) {
							if (DPIUtil.isPad()) {
								regionLight.labelTex = createLabel(regionLight.name, 13, gl);
							} else {
								regionLight.labelTex = createMultilineLabel(regionLight.name, 11, (int) DPIUtil.floatForDPI(80, surfaceDpi), gl);
							}
						}

						// The name sits 4 dp right of the point at the leader line's end, with the
						// total directly beneath it.
						CGPoint texPoint = CGPoint.Make(v.x + DPIUtil.floatForDPI(4, surfaceDpi), -v.y - DPIUtil.floatForDPI(41, surfaceDpi) - regionLight.currentRadius);
						CGPoint valPoint = CGPoint.Make(texPoint.x, texPoint.y + regionLight.labelTex.height);
						regionLight.labelTex.drawAtPoint(texPoint, gl);

						// Pads in mode 1, and any device in modes 1 or 2, draw the total and a dot
						// centred on the region point. The pad dot is shifted one further pixel
						// left.
						if (DPIUtil.isPad() && historyCircles == 1) {
							regionLight.valueTex.drawAtPoint(valPoint, gl);
							dotTex.drawAtPoint(CGPoint.Make(v.x - dotTex.width / 2.0f - 1, -v.y - dotTex.height / 2.0f), gl);
						} else if (historyCircles == 2 || historyCircles == 1) {
							regionLight.valueTex.drawAtPoint(valPoint, gl);
							dotTex.drawAtPoint(CGPoint.Make(v.x - dotTex.width / 2.0f, -v.y - dotTex.height / 2.0f), gl);
						}
					}

				} else {
					GLES11.glColor4f(1, 1, 1, 1);
					enableTextures(true);
				}
			}
		}
	}

	/**
	 * Below city scale, draws all buffered cities as faint points. Otherwise it ranks the cities
	 * inside the padded view, labels the best ones up to the cap and draws the rest as small
	 * sprites. The animated city is always drawn first.
	 */
	private void drawCityPoints(float scale, CGPoint p, GL10 gl) {
		if (animProvider != null && animProvider instanceof UWDataCity) {
			Texture2D activeTexture = activeTextureForMarker(animProvider);
			float activeSize = activeSizeForMarker(animProvider);

			float fontSize = labelFontSizeForMarker(animProvider);
			showMarker(animProvider, scale, fontSize, activeSize, activeTexture, gl);
		}

		CGRect.Make(p.x, p.y, surfaceWidth, surfaceHeight);
		CGRect vRect = CGRect.Make(p.x + mapPaddingSide, p.y + mapPaddingTop, surfaceWidth - mapPaddingSide * 2, surfaceHeight - mapPaddingTop * 2);

		int visibleCities = UWData.cityCount();
		// With non-default data, only cities ranked within UWData.metricCities() are eligible.
		if (!UWData.usingDefaults() && visibleCities > UWData.metricCities()) {
			visibleCities = UWData.metricCities();
		}

		ArrayList<UWDataCity> cities = UWData.cityList();

		// The buffer stores unscaled coordinates, so glScalef applies zoomScale. Texturing is off
		// so the points draw as plain 1 px dots at half alpha.
		if (scale < MAP_CITY_ZOOM_LEVEL) {
			// zoomed out: draw all cities as plain points from the vertex buffer
			pushMatrix(true);
			GLES11.glScalef(scale, scale, scale);
			enableTextures(false);
			GLES11.glColor4f(1, 1, 1, 0.5f);
			GLES11.glPointSize(1);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, citiesBuffer.getBufferName());
			GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, 0);
			GLES11.glDrawArrays(GLES11.GL_POINTS, 0, cityBufferPoints);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

			pushMatrix(false);
			GLES11.glColor4f(1, 1, 1, 1);
			enableTextures(true);

		} else {

			ArrayList<UWDataCity> tmp = new ArrayList<UWDataCity>();
			for (int i = 0; i < cities.size(); i++) {
				UWDataCity city = cities.get(i);
				if (city != animProvider) {
					Vertex3D v = new Vertex3D(city.center.x * scale, city.center.y * scale, 0);

					// Only cities whose scaled position lies in the padded view and whose rank is
					// within the visible count are candidates. Every other city stops being
					// touchable.
					if (CGRect.ContainsPoint(vRect, CGPoint.Make(v.x, v.y)) && city.dataVisuals.position <= visibleCities) {
						tmp.add(city);
					} else {
						city.touchActive = false;
					}
				}
			}

			// sort tmp
			Collections.sort(tmp, new CompareProviders());

			// At the maximum scale the maxScreen cap is lifted, and below 0.8 the cap drops to
			// minScreen. For example, a phone with 30 candidates at scale 0.5 labels 6.
			int max = tmp.size();
			if (max > maxScreen && zoomScale != MAX_ZOOM_LEVEL) {
				max = maxScreen;
			}
			if (max > minScreen && zoomScale < MAP_CITY_ZOOM_ALL) {
				max = minScreen;
			}
			for (int i = 0; i < tmp.size(); i++) {
				UWDataCity city = tmp.get(i);
				Vertex3D v = new Vertex3D(city.center.x * scale, city.center.y * scale, 0);
				Texture2D activeTexture = activeTextureForMarker(city);
				Texture2D inactiveTexture = inactiveTextureForMarker(city);
				float activeSize = activeSizeForMarker(city);
				float inactiveSize = inactiveSizeForMarker(city);

				float fontSize = labelFontSizeForMarker(city);
				boolean showCity = false;
				// A city gets a label only if it is within the cap, labels are on, city data
				// exists, no provider is animating and it has a positive line length.
				if (i < max && showLabels && UWData.hasCityData() && animProvider == null && city.dataVisuals.lineLength > 0) {
					showCity = showMarker(city, scale, fontSize, activeSize, activeTexture, gl);
				}

				if (!showCity) {
					// draw 1 point
					city.touchActive = false;
					city.overMax = true;
					// The plain sprite is skipped for a city that still holds a label texture from
					// an earlier frame.
					if (city.labelTex == null) {
						float[] vf = new float[] { v.x, -v.y, v.z };

						// 4 byte size of float, 3 coords per vertex
						ByteBuffer vBuf = ByteBuffer.allocateDirect(vf.length * 4);
						vBuf.order(ByteOrder.nativeOrder());

						FloatBuffer pointBuffer = vBuf.asFloatBuffer();
						pointBuffer.put(vf);
						pointBuffer.position(0);

						GLES11.glPointSize(inactiveSize);
						GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, inactiveTexture.get_texture_name());
						GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, pointBuffer);
						GLES11.glDrawArrays(GLES11.GL_POINTS, 0, 1);
					}
				}
			}
		}
	}

	/**
	 * Draws a labelled marker and registers it for this frame: it sets mapRendered and
	 * touchActive, records it in renderedMarkers and creates the label texture if none exists. It
	 * always returns true.
	 */
	private boolean showMarker(UWDataProvider m, float scale, float fontSize, float activeSize, Texture2D activeTexture, GL10 gl) {
		// Markers are keyed by name, so two providers with the same name share one entry and the
		// first one stays registered.
		if (!renderedMarkers.containsKey(m.name)) {
			renderedMarkers.put(m.name, m);
		}

		m.mapRendered = true;
		Vertex3D v = new Vertex3D(m.center.x * scale, m.center.y * scale, 0);
		m.touchActive = true;

		GLES11.glPointSize(activeSize);

		if (m.labelTex == null) {
			m.labelTex = createLabel(m.name, fontSize, gl);

			// A pending selection sound plays when a newly created label first appears, and is
			// then disarmed.
			if (checkAndPlaySelectedSound) {
				lastProvider = null;
				checkAndPlaySelectedSound = false;
				UWSound.playSound(UWSound.LIGHT);
			}
		}

		// The label sits 4 dp right of the marker and half the sprite's height above its centre.
		CGPoint texPoint = CGPoint.Make(v.x + DPIUtil.floatForDPI(4, surfaceDpi), v.y - activeTexture.height / 2.0f);
		float[] vf = new float[] { v.x, -v.y, v.z };

		// 4 byte size of float, 3 coords per vertex
		ByteBuffer vBuf = ByteBuffer.allocateDirect(vf.length * 4);
		vBuf.order(ByteOrder.nativeOrder());

		FloatBuffer pointBuffer = vBuf.asFloatBuffer();
		pointBuffer.put(vf);
		pointBuffer.position(0);

		activeTexture.drawAtPoint(CGPoint.Make(v.x - activeSize / 2.0f, v.y - activeSize / 2.0f), gl);
		m.labelTex.drawAtPoint(texPoint, gl);
		return true;
	}

	/**
	 * Orders providers by ascending rank, so rank 1 comes first. Ties return 0, and
	 * Collections.sort keeps tied items in list order.
	 */
	private class CompareProviders implements Comparator<UWDataProvider> {
		public int compare(UWDataProvider a, UWDataProvider b) {
			if (a.dataVisuals.position < b.dataVisuals.position) {
				return -1;
			} else if (a.dataVisuals.position > b.dataVisuals.position) {
				return 1;
			}
			return 0;
		}

	}

	/**
	 * An animated region is the only region drawn. Otherwise, below country scale with labels on,
	 * every region inside the padded view gets a label with no cap; at country scale and above,
	 * all regions stop being touchable.
	 */
	private void drawRegionPoints(float scale, CGPoint p, GL10 gl) {
		if (animProvider != null && animProvider instanceof UWDataRegion) {
			showMarker(animProvider, scale, 13, continent.actualWidth, continent, gl);
		} else {
			ArrayList<UWDataRegion> regions = UWData.regionList();
			if (scale >= MAP_COUNTRY_ZOOM_LEVEL) {
				// hide points
				for (int i = 0; i < regions.size(); i++) {
					UWDataRegion region = regions.get(i);
					region.touchActive = false;
				}
			} else if (!showLabels) {
				// deactivate all but the animated provider
				for (int i = 0; i < regions.size(); i++) {
					UWDataRegion region = regions.get(i);
					if (region != animProvider) {
						region.touchActive = false;
					}
				}
			} else {
				CGRect vRect = CGRect.Make(p.x + mapPaddingSide, p.y + mapPaddingTop, surfaceWidth - mapPaddingSide * 2.0f, surfaceHeight - mapPaddingTop * 2.0f);

				for (int i = 0; i < regions.size(); i++) {
					UWDataRegion region = regions.get(i);
					Vertex3D v = new Vertex3D(region.center.x * scale, region.center.y * scale, 0);
					if (CGRect.ContainsPoint(vRect, CGPoint.Make(v.x, v.y))) {
						showMarker(region, scale, 13, continent.actualWidth, continent, gl);
					}
				}
			}
		}
	}

	/**
	 * Countries get labels only between 0.04 and 0.3 inclusive, and only when cityFilterActive, in
	 * rank order and up to the caps. An animated country is always drawn and touchable.
	 */
	private void drawCountryPoints(float scale, CGPoint p, GL10 gl) {
		if (animProvider != null && animProvider instanceof UWDataCountry) {
			Texture2D activeTexture = activeTextureForMarker(animProvider);
			float activeSize = activeSizeForMarker(animProvider);

			float fontSize = labelFontSizeForMarker(animProvider);
			animProvider.touchActive = true;
			showMarker(animProvider, scale, fontSize, activeSize, activeTexture, gl);
		}
		ArrayList<UWDataCountry> countries = UWData.countryList();
		if (scale > MAP_CITY_ZOOM_LEVEL || scale < MAP_COUNTRY_ZOOM_LEVEL) {
			// hide points
			for (int i = 0; i < countries.size(); i++) {
				UWDataCountry country = countries.get(i);
				if (country != animProvider) {
					country.touchActive = false;
				}
			}
		} else {

			CGRect.Make(p.x, p.y, surfaceWidth, surfaceHeight);
			CGRect vRect = CGRect.Make(p.x + mapPaddingSide, p.y + mapPaddingTop, surfaceWidth - mapPaddingSide * 2.0f, surfaceHeight - mapPaddingTop * 2.0f);

			ArrayList<UWDataCountry> tmp = new ArrayList<UWDataCountry>();
			for (int i = 0; i < countries.size(); i++) {
				UWDataCountry country = countries.get(i);
				if (country != animProvider) {
					Vertex3D v = new Vertex3D(country.center.x * scale, country.center.y * scale, 0);

					if (CGRect.ContainsPoint(vRect, CGPoint.Make(v.x, v.y)) && country.cityFilterActive) {
						tmp.add(country);
					} else {
						country.touchActive = false;
					}
				}
			}

			// sort tmp
			Collections.sort(tmp, new CompareProviders());

			// Caps at maxScreen and, below scale 0.15, at minScreen. For example, a pad with 25
			// candidates at 0.1 labels 10.
			int max = tmp.size();
			if (max > maxScreen) {
				max = maxScreen;
			}

			// fewer markers when zoomed out
			if (max > minScreen && zoomScale < MAP_COUNTRY_ZOOM_ALL) {
				max = minScreen;
			}
			for (int i = 0; i < tmp.size(); i++) {
				UWDataCountry country = tmp.get(i);
				Vertex3D v = new Vertex3D(country.center.x * scale, country.center.y * scale, 0);
				Texture2D activeTexture = activeTextureForMarker(country);
				Texture2D inactiveTexture = inactiveTextureForMarker(country);
				float activeSize = activeSizeForMarker(country);
				float inactiveSize = inactiveSizeForMarker(country);

				float fontSize = labelFontSizeForMarker(country);
				boolean showCountry = false;
				if (i < max && showLabels && animProvider == null) {
					showCountry = showMarker(country, scale, fontSize, activeSize, activeTexture, gl);
				}

				if (!showCountry) {
					// draw 1 point
					country.touchActive = false;
					country.overMax = true;
					if (country.labelTex == null) {
						float[] vf = new float[] { v.x, -v.y, v.z };

						// 4 byte size of float, 3 coords per vertex
						ByteBuffer vBuf = ByteBuffer.allocateDirect(vf.length * 4);
						vBuf.order(ByteOrder.nativeOrder());

						FloatBuffer pointBuffer = vBuf.asFloatBuffer();
						pointBuffer.put(vf);
						pointBuffer.position(0);

						GLES11.glPointSize(inactiveSize);
						GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, inactiveTexture.get_texture_name());
						GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, pointBuffer);
						GLES11.glDrawArrays(GLES11.GL_POINTS, 0, 1);
					}
				}
			}

		}
	}

	/**
	 * Plays back the centres up to the selected step. Each started centre gets a dot; the selected
	 * one gets a pulse and the others a faint ring; and each draws its path, growing over time,
	 * toward the next centre. Phones skip drawing while touches are disabled.
	 */
	private void drawCenters(float scale, CGPoint p) {
		if (timelineIndex != -1 && (DPIUtil.isPad() || touchCenterDisabled == false)) {
			enableTextures(false);
			int drawnPulse = 0;
			ArrayList<UWDataCenter> centers = UWData.centers();

			// timelineIndex must be a valid index into the centre list. centerCount moves one
			// frame per update toward that centre's startCount, so playback can also run backward.
			UWDataCenter lastCenter = centers.get(timelineIndex);
			float targetCount = lastCenter.startCount;
			if (centerCount < targetCount) {
				centerCount++;
			} else if (centerCount > targetCount) {
				centerCount--;
			}

			for (int i = 0; i < centers.size(); i++) {
				UWDataCenter c = centers.get(i);
				c.touchActive = false;
				// A centre becomes active and touchable once playback reaches its startCount.
				float currentCount = centerCount - c.startCount;
				if (currentCount >= 0) {
					c.touchActive = true;
					float duration = c.endCount - c.startCount;

					CGPoint s1 = c.locations.get(0);
					CGPoint p1 = CGPoint.Make(s1.x * scale, s1.y * scale);

					GLES11.glLineWidth(DPIUtil.floatForDPI(2, surfaceDpi));
					GLES11.glColor4f(1, 1, 1, 1);
					drawArc(24, 2, p1, 0, 360);
					if (i == timelineIndex) {

						// draw pulse
						MapPulse pulse = pulses.get(i);
						GLES11.glLineWidth(DPIUtil.floatForDPI(6, surfaceDpi));
						GLES11.glColor4f(1, 1, 1, 0.1f);
						drawArc(48, DPIUtil.floatForDPI(12, surfaceDpi), p1, 0, 360);

						pulse.step();

						drawnPulse = i;
						GLES11.glLineWidth(1);
						// Each pulse ring is drawn only after it grows past 12 in radius.
						if (pulse.pulse1Radius > 12) {
							GLES11.glColor4f(0.627f, 0.525f, 0.741f, pulse.pulse1Alpha);
							drawCircleBorder(120, DPIUtil.floatForDPI(pulse.pulse1Radius, surfaceDpi), p1);
						}
						if (pulse.pulse2Radius > 12) {
							GLES11.glColor4f(0.627f, 0.525f, 0.741f, pulse.pulse2Alpha);
							drawCircleBorder(120, DPIUtil.floatForDPI(pulse.pulse2Radius, surfaceDpi), p1);
						}
						if (pulse.pulse3Radius > 12) {
							GLES11.glColor4f(0.627f, 0.525f, 0.741f, pulse.pulse3Alpha);
							drawCircleBorder(120, DPIUtil.floatForDPI(pulse.pulse3Radius, surfaceDpi), p1);
						}
					} else {
						GLES11.glColor4f(0.627f, 0.525f, 0.741f, 0.25f);
						drawCircleBorder(120, DPIUtil.floatForDPI(14, surfaceDpi), p1);
					}

					if (currentCount > duration) {
						currentCount = duration;
					}

					// animate points
					GLES11.glColor4f(1, 1, 1, 1);

					// The last centre has no following centre, so no path is drawn from it.
					if (i < centers.size() - 1) {
						GLES11.glColor4f(1, 1, 1, 1);
						float x = p1.x;
						float y = p1.y;
						float lWidth = DPIUtil.floatForDPI(1, surfaceDpi);
						// The duration is split evenly across the locations, with the remainder
						// given to the final leg. For example, a duration of 100 over 3 locations
						// gives steps of 33 and a last leg of 34.
						int animStep = (int) Math.floor(duration / c.locations.size());
						int lastStep = (int) (duration - animStep * (c.locations.size() - 1.0f));
						for (int j = 0; j < c.locations.size(); j++) {
							int thisCount = (int) (currentCount - j * animStep);

							// thisCount is how far the playback is into leg j. Finished legs are
							// drawn whole, and the current leg is interpolated along its length.
							if (thisCount > animStep && j < c.locations.size() - 1) {
								// segment complete: draw full line to the next point
								CGPoint s2 = c.locations.get(j + 1);
								CGPoint p2 = CGPoint.Make(s2.x * scale, s2.y * scale);

								drawLine(CGPoint.Make(x, y), p2, lWidth);
								x = p2.x;
								y = p2.y;
							} else if (thisCount > 0 && j < c.locations.size() - 1) {
								// draw line to next point with animCount
								CGPoint s2 = c.locations.get(j + 1);
								CGPoint p2 = CGPoint.Make(s2.x * scale, s2.y * scale);
								float targetX = Linear.easeNone(thisCount, x, p2.x - x, animStep);
								float targetY = Linear.easeNone(thisCount, y, p2.y - y, animStep);

								drawLine(CGPoint.Make(x, y), CGPoint.Make(targetX, targetY), lWidth);
								x = targetX;
								y = targetY;
							} else if (thisCount > 0 && j == c.locations.size() - 1) {
								if (thisCount > lastStep) {
									thisCount = lastStep;
								}
								// draw line toward the next center
								UWDataCenter nextCenter = centers.get(i + 1);
								CGPoint s2 = nextCenter.locations.get(0);
								CGPoint p2 = CGPoint.Make(s2.x * scale, s2.y * scale);
								float targetX = Linear.easeNone(thisCount, x, p2.x - x, animStep);
								float targetY = Linear.easeNone(thisCount, y, p2.y - y, animStep);
								drawLine(CGPoint.Make(x, y), CGPoint.Make(targetX, targetY), lWidth);
							}
						}
					}
				}
			}

			// reset pulses
			for (int i = drawnPulse + 1; i < pulses.size(); i++) {
				MapPulse pulse = pulses.get(i);
				pulse.reset();
			}

			GLES11.glColor4f(1, 1, 1, 1);
			enableTextures(true);
		}

	}

	/**
	 * Keeps the map point under anchorPoint fixed while the scale changes. The method finds that
	 * point as a fraction of the map, re-projects it at the new scale and shifts the offset by the
	 * difference. For example, pixel 1000 at scale 0.03 is 0.49 of the width, and at 0.06 it is
	 * pixel 2000, so the offset grows by 1000.
	 */
	private void updateOffsetForZoomChange(float zoomChange) {
		if (zoomChange != 0) {
			// map point under the anchor
			CGPoint currentCenter = CGPoint.Make((currentPoint.x + contentOffset.x) + (anchorPoint.x) * (surfaceWidth - activeRect.origin.x), (contentOffset.y + anchorPoint.y * activeRect.size.height));
			CGSize mapSize = CGSize.Make(zoomScale * MAP_WIDTH, zoomScale * MAP_HEIGHT);
			CGPoint centerPoint = CGPoint.Make(currentCenter.x / mapSize.width, currentCenter.y / mapSize.height);

			// center point at new scale
			CGSize newMapSize = CGSize.Make((zoomScale + zoomChange) * MAP_WIDTH, (zoomScale + zoomChange) * MAP_HEIGHT);
			CGPoint newCenterPoint = CGPoint.Make(centerPoint.x * newMapSize.width, centerPoint.y * newMapSize.height);

			CGPoint offset = CGPoint.Make((newCenterPoint.x - currentCenter.x), (newCenterPoint.y - currentCenter.y));

			// assign scrolled offset
			contentOffset = CGPoint.Make(contentOffset.x + offset.x, contentOffset.y + offset.y);

			// new bounds
			maxX = newMapSize.width - surfaceWidth;
			float mapRatio = (1.0f + zoomScale / 3.0f);
			maxY = newMapSize.height - surfaceHeight - 256 * mapRatio;
		}
	}

	/**
	 * The cached base set is always drawn first without its flag. The first other set that accepts
	 * the row count is then drawn over it, or the last set when none does, all between
	 * startTileRequests and endTileRequests.
	 */
	private void drawTiles(float scale, CGPoint p, GL10 gl) {
		GLMapTileManager.startTileRequests(gl);

		cachedTiles.drawForScale(scale, p, false, surfaceWidth, surfaceHeight, gl);

		CGSize mapSize = CGSize.Make(MAP_WIDTH * scale, MAP_HEIGHT * scale);

		CGSize tileSize = CGSize.Make(mapSize.width / 256.0f, mapSize.height / 256.0f);
		// Row count of 256 px tiles at this scale. For example, scale 0.03 gives 49908 × 0.03 /
		// 256 ≈ 5.85, so 6 rows.
		int numRows = (int) (FloatMath.ceil(tileSize.height));

		for (int i = 0; i < tilesets.size(); i++) {
			GLMapTileSet tileset = tilesets.get(i);
			boolean shouldDraw = tileset.shouldDrawForRows(numRows);
			if (shouldDraw) {
				if (tileset != cachedTiles) {
					tileset.drawForScale(scale, p, true, surfaceWidth, surfaceHeight, gl);
				}
				GLMapTileManager.endTileRequests(gl);
				return;
			}
		}

		GLMapTileSet tileset = tilesets.get(tilesets.size() - 1);
		tileset.drawForScale(scale, p, true, surfaceWidth, surfaceHeight, gl);
		GLMapTileManager.endTileRequests(gl);
	}

	/**
	 * Replaces the vertex buffer with one vertex per city ranked 1 to UWData.cityCount(), unscaled
	 * and with y negated for GL. The point count is kept for glDrawArrays.
	 */
	private void createCityBuffer(GL10 gl) {
		if (citiesBuffer != null) {
			citiesBuffer.remove(gl);
			citiesBuffer = null;
		}

		// fill citiesBuffer
		ArrayList<UWDataCity> cities = UWData.cityList();

		// 4 byte size of float, 3 coords per vertex
		ByteBuffer bb = ByteBuffer.allocateDirect((cities.size() + 1) * 3 * 4);
		bb.order(ByteOrder.nativeOrder());

		FloatBuffer pointBuffer = bb.asFloatBuffer();
		cityBufferPoints = 0;

		int max = UWData.cityCount();

		for (int i = 0; i < cities.size(); i++) {
			UWDataCity city = cities.get(i);
			if (city.dataVisuals.position > 0 && city.dataVisuals.position <= max) {
				pointBuffer.put(city.center.x);
				pointBuffer.put(-city.center.y);
				pointBuffer.put(0f);
				cityBufferPoints++;
			}
		}

		pointBuffer.position(0);

		citiesBuffer = new VertexBuffer(pointBuffer, gl);

	}

	/**
	 * Finds the last active centre within a 40 dp square around the touch, comparing in content
	 * pixels by adding contentOffset to the touch. Moves repeat this search, so the centre under
	 * the finger when it lifts is the one chosen.
	 */
	private void handleGravityTouchBegan(CGPoint pt) {
		if (touchCenterDisabled == false) {
			touchedCenterIndex = -1;
			float aPadding = DPIUtil.floatForDPI(20, surfaceDpi);
			CGRect cursorRect = CGRect.Make(pt.x - aPadding + contentOffset.x, pt.y + contentOffset.y - aPadding, aPadding * 2, aPadding * 2);

			CGPoint gPoint;
			ArrayList<UWDataCenter> centers = UWData.centers();
			for (int i = 0; i < centers.size(); i++) {
				UWDataCenter c = centers.get(i);
				CGPoint s = c.locations.get(0);
				gPoint = CGPoint.Make(s.x * zoomScale, s.y * zoomScale);

				if (c.touchActive && CGRect.ContainsPoint(cursorRect, gPoint)) {
					touchedCenterIndex = i;
				}
			}
		}
	}

	private void handleGravityTouchMoved(CGPoint pt) {
		if (touchCenterDisabled == false) {
			touchedCenterIndex = -1;
			float aPadding = DPIUtil.floatForDPI(20, surfaceDpi);
			CGRect cursorRect = CGRect.Make(pt.x - aPadding + contentOffset.x, pt.y + contentOffset.y - aPadding, aPadding * 2, aPadding * 2);

			CGPoint gPoint;
			ArrayList<UWDataCenter> centers = UWData.centers();
			for (int i = 0; i < centers.size(); i++) {
				UWDataCenter c = centers.get(i);
				CGPoint s = c.locations.get(0);
				gPoint = CGPoint.Make(s.x * zoomScale, s.y * zoomScale);

				if (c.touchActive && CGRect.ContainsPoint(cursorRect, gPoint)) {
					touchedCenterIndex = i;
				}
			}
		}
	}

	/**
	 * Reports the chosen centre and disables further centre touches, which also stops phone
	 * drawing in drawCenters, until the owner calls setTouchCenterDisabled(false).
	 */
	private void handleGravityTouchEnded() {
		if (touchCenterDisabled == false && touchedCenterIndex > -1) {
			phoneListener.gravityTextSelected(touchedCenterIndex);
			touchCenterDisabled = true;
			touchedCenterIndex = -1;
		}
	}

}
