/*
 * Draws an interactive globe with OpenGL ES 1.1. Each frame, update() moves the zoom and rotation
 * state forward a step, then draws a background gradient, the textured sphere, a flat overlay
 * (grid, vignette, lighting), a line from the centre for each city and the region markers. Touch
 * handlers store a drag delta in moveSize, and update turns it into a small rotation of
 * currentCalculatedMatrix; the moveTo* methods and resetGlobeRotation instead fill start and
 * finish quaternions, which update blends over 25 frames. checkHitPoints redraws the globe with a
 * flat colour per region and reads the pixel under the finger to pick a region. startNow creates
 * the region list, start fills it and loads GL resources, and both must run before update.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES11;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.FloatMath;

import com.meldabex.urbanworld.model.UWData;
import com.meldabex.urbanworld.model.UWDataCity;
import com.meldabex.urbanworld.model.UWDataProvider;
import com.meldabex.urbanworld.model.UWDataRegion;
import com.meldabex.urbanworld.model.UWDataVisuals;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;
import com.nornenia.gles.CATransform3D;
import com.nornenia.gles.Matrix3D;
import com.nornenia.gles.Quaternion3D;
import com.nornenia.gles.Texture2D;
import com.nornenia.gles.Vector3D;
import com.nornenia.gles.Vertex3D;
import com.nornenia.gles.VertexBuffer;
import com.nornenia.util.DPIUtil;
import com.nornenia.util.GeoLocation;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

/**
 * Sits on GLRenderer, which supplies surface size, dpi, context, rendererListener, pushMatrix and
 * enableTextures; every method that takes a GL10 expects the GL thread with a current context.
 */
public class Globe extends GLRenderer {
	
	private final static String TAG = "UrbanWorld->Globe";

	/**
	 * Zoom (in UWData's scale) that a fly-to animation climbs toward; it also bounds the climb in
	 * update.
	 */
	private final static float GLOBE_ANIMATION_ZOOM_LEVEL = 0.25f;
	/**
	 * animStep grows by this each frame, so a full animation from 0 to 1 takes 25 frames.
	 */
	private final static float GLOBE_ANIMATION_INCREMENT = 0.04f;
    /**
     * Resting zoomLevel once the intro ends; also the base that UWData's zoom is added to and the
     * divisor for marker scaling.
     */
    final static float GLOBE_MIN_ZOOM_LEVEL = 0.65f;
    /**
     * Gives the 0.75 span (1.75 minus 1.00) used to shrink marker radius at high zoom; the formula
     * in update reaches this value when UWData zoom is 0.25.
     */
    private final static float GLOBE_MAX_ZOOM_LEVEL = 1.75f;
    /**
     * Starting zoomLevel while data loads; the intro zooms from here up to GLOBE_MIN_ZOOM_LEVEL.
     */
    private final static float GLOBE_LOAD_LEVEL = 0.48f;
	
	private Texture2D bgTexture;
	private Texture2D lightingTexture;
	private Texture2D earthTexture;
	public Texture2D gridTexture;
	public Texture2D vignetteTexture;
	public Texture2D vignetteBorderTexture;
	
	private FloatBuffer floatBuffer;

    /**
     * Rotation at the start of a fly-to; update blends it with finish by the eased animStep.
     */
    private Quaternion3D start;
    private Quaternion3D finish;
    
    /**
     * Model-view rotation of the globe, loaded before the sphere, lines and markers are drawn and
     * read back by globeLocation.
     */
    private CATransform3D currentCalculatedMatrix;
    
    /**
     * Runs from 0 to 1 during a fly-to; a value of 1 or more means no quaternion animation is
     * running.
     */
    private float animStep;
    private boolean animate;
    private boolean animatingIn;
    /**
     * Frames spent in the intro, capped at GLOBE_ANIM_IN_DURATION; it is never reset, so the intro
     * runs once per instance.
     */
    private float animInCount;
    private static final int GLOBE_ANIM_IN_DURATION = 48;
    
    private boolean isResuming;
    
    private CGPoint lastTouch;
    /**
     * Per-frame rotation request, one value per screen axis; its length is the angle in degrees
     * turned each frame when no fly-to is running.
     */
    private CGSize moveSize;
    private boolean dragging;
    /**
     * While true, update multiplies moveSize by 0.95 each frame so the spin fades after a drag.
     */
    private boolean decreaseMove;
    
    private static final int GLOBE_DATAPOINTVERTS = 2657;
    private static final int SPHERE_POLY_COUNT = 840;
    
    private boolean animationStarted;
    
    private boolean moving;
    /**
     * Set by a touch after the intro; while set and idle is enabled, idleCount rises each frame
     * until a north-up reset fires.
     */
    private boolean requiresReset;
    private int idleCount;
    private static final int GLOBE_RESET_TIME = 400;
    private boolean idleReset;
    
    private boolean showMarkers;
    
    private boolean firstRun = false;
    
    private boolean resetForZoom;
    
    private boolean zoomingOut;
    
    private float zoomIncrements;
    
    /**
     * Set when any region texture is wider than the GL point-size limit; every marker is then
     * drawn as a textured quad instead of a point sprite.
     */
    private boolean pointSpriteUnavailable;
    private boolean idleDisabled;
    
    private float zoomLevel;
    
    private VertexBuffer globeVertsBuffer;
    private VertexBuffer globeCoordBuffer;
    private VertexBuffer globeNormsBuffer;
    
    /**
     * Aspect correction for the globe and gradient scale, so the globe keeps its size relative to
     * screen height.
     */
    private float scaleOffset;
    
    private ArrayList<GlobeRegion> regions;
    
    /**
     * Factor applied to marker quads when point sprites cannot be used; set from dpi in the
     * constructor.
     */
    private float pointTargetScale;
    
    /**
     * Upper limit of GL_ALIASED_POINT_SIZE_RANGE on this device.
     */
    private float maxPointSize;
    
    private CGPoint vignettePoint;
    
    /**
     * Largest region texture width, used to normalise quad radius; set only when
     * pointSpriteUnavailable is true.
     */
    private float maxRegionPs;
    private float maxRegionPsScale;
	
	/**
	 * Only stores sizes and scale factors; no GL call happens here, so textures and buffers wait
	 * for start.
	 */
	public Globe(float width, float height, int dpi, Context context) {
		super(width, height, dpi, context);
		// For example 768x1024 gives (1024/768)/0.75 ≈ 1.78, and a surface with height/width of
		// 0.75 gives 1.0.
		scaleOffset = (height / width) / 0.75f;
		
		// Point target scale is inversely proportional to density (e.g. 160 gives 2.67, 320 gives
		// 1.33); other densities take the same rule.
		if (dpi == 120) {
			pointTargetScale = 3.5555556f;
		} else if (dpi == 160) {
			pointTargetScale = 2.6666667f;
		} else if (dpi == 240) {
			pointTargetScale = 1.7777778f;
		} else if (dpi == 320) {
			pointTargetScale = 1.3333334f;
		} else if (dpi == 213) {
			pointTargetScale = 2.0f;
		} else {
			// Same rule for any density not listed, e.g. 480 gives 426.67/480 ≈ 0.89.
			pointTargetScale = 426.66667f / dpi;
		}
	}
	
	/**
	 * Frees the background, lighting and region textures and empties regions; the sphere buffers
	 * and overlay textures stay alive, since firstRun keeps start from loading them again.
	 */
	@Override
	public void stop(GL10 gl) {
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        enableTextures(false);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_SMOOTH);
        gl.glDisable(GL10.GL_CULL_FACE);
        
        bgTexture.remove(gl);
        bgTexture = null;
        
        lightingTexture.remove(gl);
        lightingTexture = null;
        
        for (int i = 0; i < regions.size(); i++) {
        	GlobeRegion gRegion = regions.get(i);
        	
        	gRegion.glTex.remove(gl);
        	gRegion.glTex = null;
        	
        	gRegion.hitTex.remove(gl);
        	gRegion.hitTex = null;
        }
        
        regions.clear();
	}

	/**
	 * Resets per-session state before start; only the first call sets up the intro, because
	 * firstRun is already true after the first start.
	 */
	@Override
	public void startNow() {
		currentCalculatedMatrix = CATransform3D.Identity();
		regions = new ArrayList<GlobeRegion>();
		
		animate = false;
        moving = false;
        idleReset = false;
        animStep = 1.0f;
        
        if (firstRun == false) {
        	zoomLevel = GLOBE_LOAD_LEVEL;
    		animatingIn = true;
    		// The small negative width makes the globe spin slowly during loading, as update turns
    		// moveSize into rotation.
    		moveSize = CGSize.Make(-0.1f, 0);
        }
        
	}

	/**
	 * Needs startNow to have created regions first. It loads textures and sets GL state; the
	 * sphere buffers and overlay textures are built only on the first call.
	 */
	@Override
	public void start(GL10 gl) {        
		float[] sizes = new float[2];
		// sizes[1] is the largest aliased point size; a region texture wider than that cannot be
		// drawn as a point sprite.
		GLES11.glGetFloatv(GLES11.GL_ALIASED_POINT_SIZE_RANGE, sizes, 0);
		maxPointSize = sizes[1];
		
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        enableTextures(true);
        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glShadeModel(GL10.GL_SMOOTH);
        
        bgTexture = new Texture2D();
        bgTexture.loadResource(context, "globe_gradient", gl);
        
        lightingTexture = new Texture2D();
        lightingTexture.loadAsset(context, "lighting.png", gl);
        
        //Create the regions, load textures, positions onto globe
        for (int i = 0; i < UWData.regionList().size(); i++) {
        	UWDataRegion region = UWData.regionList().get(i);
        	
        	// Resource names come from the region name: lower case, spaces to underscores, commas
        	// removed; a "_phone" suffix is added on non-pad devices and "_hit" comes before it
        	// for the hit-test texture.
        	String imageName = region.name.toLowerCase().replace(" ", "_").replace(",", "");
        	
        	GlobeRegion gRegion = new GlobeRegion();
        	gRegion.lat = (float)region.latitude;
        	gRegion.lng = (float)region.longitude;
        	gRegion.name = region.name;
        	
        	String phoneExt = "";
    		if (!DPIUtil.isPad()) {
    			phoneExt = "_phone";
    		}
    		
        	gRegion.glTex = new Texture2D();
    		gRegion.glTex.potGravity(Texture2D.Gravity.CenterMiddle);
    		gRegion.glTex.loadResource(context, imageName + phoneExt, gl);
        	
    		gRegion.hitTex = new Texture2D();
        	gRegion.hitTex.potGravity(Texture2D.Gravity.CenterMiddle);
        	gRegion.hitTex.loadResource(context, imageName + "_hit" + phoneExt, gl);
        	
        	// A marker's drawn size in pixels is its texture's real width.
        	gRegion.pointSize = gRegion.glTex.actualWidth;
        	
        	if (gRegion.pointSize > maxPointSize) {
        		pointSpriteUnavailable = true;
        	}
        	
        	regions.add(gRegion);
        }
        
        // A single oversized texture switches every region to quads, and the quad maths then
        // divides by the largest width found here.
        if (pointSpriteUnavailable) {
        	maxRegionPs = 0.00f;
        	for (int i = 0; i < regions.size(); i++) {
        		GlobeRegion gRegion = regions.get(i);
        				
        		if (gRegion.pointSize > maxRegionPs) {
        			maxRegionPs = gRegion.pointSize;
        		}
        	}
        	
        	if (DPIUtil.isPad()) {
        		maxRegionPsScale = 1.00f;
        	} else {
        		maxRegionPsScale = 0.65f;
        	}
        }
        
		// One-time load: these textures and the three vertex buffers live across stop/start and
		// are not freed in stop.
		if (firstRun == false) {
			firstRun = true;
			
			earthTexture = new Texture2D();
			earthTexture.loadAsset(context, "globe_tex.png", gl);
			
			gridTexture = new Texture2D();
			gridTexture.loadAsset(context, "pixel_grid.png", gl);
			
			vignetteTexture = new Texture2D();
			vignetteTexture.loadResource(context, "vignette", gl);
			
			vignetteBorderTexture = new Texture2D();
			vignetteBorderTexture.loadAsset(context, "vignette_bg.png", gl);
			
			// Centres the vignette on the surface, e.g. a 1024 surface and a 900 texture give x =
			// 62; the border strips later fill the 62-pixel margins.
			float xPos = Math.round((surfaceWidth - (vignetteTexture.width))/2.0f);
			float yPos = Math.round((surfaceHeight - (vignetteTexture.height))/2.0f);
			vignettePoint = CGPoint.Make(xPos, yPos);
        	
            // Each array is copied into a direct native-order buffer (4 bytes per float), as GL
            // requires, then uploaded through VertexBuffer.
            ByteBuffer byteBuf = ByteBuffer.allocateDirect(EarthVertex.VALUES.length * 4);
            byteBuf.order(ByteOrder.nativeOrder());  
            FloatBuffer fbuffer = byteBuf.asFloatBuffer();
            fbuffer.put(EarthVertex.VALUES);
            fbuffer.position(0);
            
            globeVertsBuffer = new VertexBuffer(fbuffer, gl);
            
            byteBuf = ByteBuffer.allocateDirect(EarthCoords.VALUES.length * 4);
            byteBuf.order(ByteOrder.nativeOrder());  
            fbuffer = byteBuf.asFloatBuffer();
            fbuffer.put(EarthCoords.VALUES);
            fbuffer.position(0);
            
            globeCoordBuffer = new VertexBuffer(fbuffer, gl);
            
            byteBuf = ByteBuffer.allocateDirect(EarthNormals.VALUES.length * 4);
            byteBuf.order(ByteOrder.nativeOrder());  
            fbuffer = byteBuf.asFloatBuffer();
            fbuffer.put(EarthNormals.VALUES);
            fbuffer.position(0);
            
            globeNormsBuffer = new VertexBuffer(fbuffer, gl);
		}
	}
	
	/**
	 * One frame: work out zoom and rotation, draw the gradient and sphere, switch to a perspective
	 * camera for the flat overlay, then draw lines and markers on the globe's matrix again. The
	 * listener is told about a finished fly-to only at the end.
	 */
	@Override
	public void update(GL10 gl) {
        boolean shouldSendAnimatedIn = false;
        
        // Each frame takes a fifth off UWData's zoom (0.25, 0.2, 0.16, ...) and snaps to 0 below
        // 0.0005; the next frame after that calls rendererReady.
        if (zoomingOut) {
        	if (UWData.zoomLevel() <= 0.0f) {
        		rendererListener.rendererReady();
        		zoomingOut = false;
        	} else {
        		float zLevel = UWData.zoomLevel();
        		zLevel -= zLevel / 5.0f;
        		
        		if (zLevel < 0.0005f) {
        			zLevel = 0.00f;
        		}
        		
        		UWData.setZoomLevel(zLevel);
        	}
        }
        
        if (decreaseMove) {
        	moveSize.width *= 0.95f;
        	moveSize.height *= 0.95f;
        }
        
        // The intro zoom follows load progress (0.48 plus 0.17 times progress) but is capped by a
        // 48-frame cubic ease, so fast loading cannot make it jump.
        if (animatingIn) {
        	float incrementalZoom = GLOBE_LOAD_LEVEL + ((GLOBE_MIN_ZOOM_LEVEL - GLOBE_LOAD_LEVEL) * UWData.loadProgress());
    		float duration = GLOBE_ANIM_IN_DURATION;

    		if (animInCount < duration) {
        		animInCount += 1.0f;
        		
        		float maxZoom = Cubic.easeOut(animInCount, GLOBE_LOAD_LEVEL, GLOBE_MIN_ZOOM_LEVEL - GLOBE_LOAD_LEVEL, duration);
        		
        		if (incrementalZoom > maxZoom) {
        			incrementalZoom = maxZoom;
        		}
        	}

        	zoomLevel = incrementalZoom;

        	// The intro ends only when loading is complete and the full 48 frames have passed.
        	if (UWData.loadProgress() >= 1.0f && animInCount >= duration) {
	        	zoomLevel = GLOBE_MIN_ZOOM_LEVEL;
	    		animatingIn = false;
        	}
        } else {
        	// Maps UWData zoom onto the globe: 0 gives 0.65, and 0.25 gives 0.65 + 0.25 × 4.4 =
        	// 1.75, the maximum.
        	zoomLevel = GLOBE_MIN_ZOOM_LEVEL + (UWData.zoomLevel() * 4.0f * 1.1f);
        }
        
        if (requiresReset && !idleDisabled) {
        	idleCount ++;
        }
        
        // Reached either after 400 idle frames or at once through rotateNorthForZoom;
        // resetGlobeRotation itself does nothing while moving or already resetting.
        if (idleCount >= GLOBE_RESET_TIME) {
        	resetGlobeRotation();
        }

        CATransform3D newMatrix = CATransform3D.Identity();
        
        if (!animate) {
        	// dist is the rotation angle in degrees. With a zero moveSize it is 0, so the
        	// divisions below give NaN.
        	float dist = FloatMath.sqrt(moveSize.width * moveSize.width + moveSize.height * moveSize.height);
            // Builds the rotation axis by combining the normalised drag components with pairs of
            // elements from the current matrix.
            float vx = moveSize.width/dist * currentCalculatedMatrix.m12 + moveSize.height/dist * currentCalculatedMatrix.m11;
            float vy = moveSize.width/dist * currentCalculatedMatrix.m22 + moveSize.height/dist * currentCalculatedMatrix.m21;
            float vz = moveSize.width/dist * currentCalculatedMatrix.m32 + moveSize.height/dist * currentCalculatedMatrix.m31;
            
            float[] matrix = currentCalculatedMatrix.matrix();
            Matrix.rotateM(matrix, 0, dist, vx, vy, vz);
            
            newMatrix.update(matrix);
            
            // Comparisons with NaN are false, so a NaN result (e.g. from a zero moveSize) fails
            // this test and the previous matrix is kept.
            if (newMatrix.m11 >= -100.0f && newMatrix.m11 <= 100.0f)
            	currentCalculatedMatrix = newMatrix;

        } else if (animStep < 1.0f) {
        	
        	 // A user fly-to also zooms in step by step toward 0.25; an idle reset leaves zoom
        	 // alone.
        	 if (UWData.zoomLevel() < GLOBE_ANIMATION_ZOOM_LEVEL && idleReset != true) {
            	 UWData.setZoomLevel(UWData.zoomLevel() + zoomIncrements);
            	 
            	 if (UWData.zoomLevel() > GLOBE_ANIMATION_ZOOM_LEVEL) {
            		 UWData.setZoomLevel(GLOBE_ANIMATION_ZOOM_LEVEL);
            	 }
             }
        	 
            animStep = animStep + GLOBE_ANIMATION_INCREMENT;
        	
            // Eases the linear step so the rotation speeds up and slows down; NLERP blends the two
            // orientations by that fraction.
            float eased = Cubic.easeInOut(animStep, 0.0f, 1.0f, 1.00f);
            
            Quaternion3D animation = Quaternion3D.MakeWithNLERP(start, finish, eased);
            
            float[] matrix = newMatrix.matrix();
            Matrix3D.SetUsingQuaternion3D(matrix, animation);
            
            newMatrix.update(matrix);
            
        	currentCalculatedMatrix = newMatrix;
			
        	// When the fly-to ends, the drag spin is cleared; only a user-started fly-to asks for
        	// the dataProvidedAnimatedTo notice.
        	if (animStep >= 1.0f) {
				animate = false;
				
				if (idleReset != true) {
					shouldSendAnimatedIn = true;
				}
				
				moving = false;
				idleReset = false;
				moveSize = CGSize.Zero();
			}
		}
  
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
        //Set the clear colour
        gl.glClearColor(0.02f, 0.13f, 0.22f, 1.0f);
        
        //Enable culling
        gl.glEnable(GL10.GL_CULL_FACE);
        
        //Disable depth testing - allows for background to be drawn first
        gl.glDisable(GL10.GL_DEPTH_TEST);
        
        //Enable texturing
        gl.glEnable(GL10.GL_TEXTURE_2D);
        
        float scale;
        
        float bgZoom = zoomLevel;
        
        // The gradient is drawn in unit-like coordinates, so it is scaled by zoom and aspect, e.g.
        // zoom 0.65 with offset 1 gives 0.0026.
        scale = bgZoom * 0.004f;
        scale *= scaleOffset;

        //Draw the background gradient
        pushMatrix(true);
        
        gl.glScalef(scale, scale, scale);
        
        bgTexture.drawAtPoint(CGPoint.Make((-bgTexture.width)/2.0f, -bgTexture.height/2.0f), gl);
		
        pushMatrix(false);
        
        // Texturing is turned off so the lines below draw as plain colour; depth testing goes back
        // on for the 3D parts.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        
        enableTextures(false);
		gl.glEnable(GL10.GL_DEPTH_TEST);
        
        int counter = 0;
        
        // Fixed-size scratch buffer for the city lines, rebuilt every frame; once it fills, the
        // overflow catch stops any further city being counted.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(63792);
        byteBuf.order(ByteOrder.nativeOrder());  
        FloatBuffer lineBufForDrawing = byteBuf.asFloatBuffer();
        
		if (showMarkers) {
			ArrayList<UWDataCity> cityList = UWData.cityList();
			
	        for (int i = 0; i < cityList.size(); i++) {
	        	UWDataCity city = cityList.get(i);
	        	
	        	UWDataVisuals dp = city.dataVisuals;
	        	
	        	// Each frame the drawn length closes a tenth of the gap to its target, e.g. 0
	        	// toward 50 goes 5, 9.5, 13.55; after resume it jumps straight to the target.
	        	float currentLineLength = dp.currentLineLength;
	        	float difference = dp.lineLength - currentLineLength;
	        	float increment = difference / 10.0f;
	        	currentLineLength += increment;
	        	
	        	if (isResuming) {
	        		currentLineLength = dp.lineLength;
	        	}
	        	
	        	dp.currentLineLength = currentLineLength;
	        	
	         	// Cities shorter than 1 are skipped; each drawn city adds a segment from the
	         	// origin (two vertices) to its tip.
	         	if (currentLineLength >= 1.0f) {
		        	try {
		        		lineBufForDrawing.put(0.0f);
		        		lineBufForDrawing.put(0.0f);
		        		lineBufForDrawing.put(0.0f);
		         	
		                // 57.2958 is degrees per radian. Longitude is moved back 90 degrees to
		                // match vertexForLatitude's placement.
		                float lat = ((float) dp.latitude/57.2958f);
		                float lon = (float)dp.longitude;
		                float latRad = (lon-90)/57.2958f;
		                
		                // Tip radius runs from 0.5 at length 0 to 1.0 at length 100.
		                float radius = 0.5f + (currentLineLength/100) * 0.5f;
		                
		                float x = radius * FloatMath.cos(lat) *  FloatMath.cos(latRad);
		                float y = radius * FloatMath.sin(lat);
		                float z = radius * FloatMath.cos(lat) * FloatMath.sin(latRad);
		                
		                lineBufForDrawing.put(x);
		                lineBufForDrawing.put(y);
		                lineBufForDrawing.put(z);
		                
		                counter += 2;
		        	}
		             catch (BufferOverflowException e) {}
	         	}
	        }
		}
        
        lineBufForDrawing.position(0);

        isResuming = false;
        
		gl.glEnable(GL10.GL_DEPTH_TEST);
 		
		// The sphere gets the same rotation as the lines and markers, plus the zoom-and-aspect
		// scale.
		gl.glLoadMatrixf(currentCalculatedMatrix.buffer());
		
		float earthScale = zoomLevel * scaleOffset;
		gl.glScalef(earthScale, earthScale, earthScale);
        
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, earthTexture.get_texture_name());
		
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, globeVertsBuffer.getBufferName());    
    	GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, 0);
    	
    	GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, globeCoordBuffer.getBufferName());    
    	GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, 0);
    	
    	GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, globeNormsBuffer.getBufferName());    
    	GLES11.glNormalPointer(GLES11.GL_FLOAT, 0, 0);
    	
    	// The sphere is stored as separate triangles: 840 × 3 vertices from the bound VBOs.
    	gl.glDrawArrays(GL10.GL_TRIANGLES, 0, SPHERE_POLY_COUNT * 3);
    	
    	GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);    
		
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        // With a 60-degree field of view, an eye distance of W/1.154 makes the visible height at z
        // = 0 equal surfaceWidth (half-height W/1.154 × tan 30° ≈ W/2), centred at (W/2, W/2), so
        // the overlay can be laid out in pixels.
        GLU.gluPerspective(gl, 60, 1, 0.5f, 2500);
        GLU.gluLookAt(gl, surfaceWidth/2, surfaceWidth/2, surfaceWidth/1.154f, surfaceWidth/2, surfaceWidth/2, 0, 0, 1, 0);
		
        gl.glDisable(GL10.GL_DEPTH_TEST);
        
		pushMatrix(true);
        //Draw background texture
        gl.glTranslatef(0,surfaceHeight + (surfaceWidth - surfaceHeight)/2, 0);
        
        // Grid tiles step by their size minus 2, so neighbours overlap by two pixels.
        for (float x = 0; x < surfaceWidth; x += (gridTexture.width - 2)) {
        	for (float y = 0; y < surfaceHeight; y += (gridTexture.height - 2)) {
        		gridTexture.drawAtPoint(CGPoint.Make(x, y), gl);
        	}
        }
        
        vignetteTexture.drawAtPoint(vignettePoint, gl);
        
        // Four strips (left, right, top, bottom) fill the margins between the centred vignette and
        // the surface edges.
        vignetteBorderTexture.drawInRect(CGRect.Make(0, 0, vignettePoint.x, surfaceHeight), gl);
        vignetteBorderTexture.drawInRect(CGRect.Make(vignettePoint.x + vignetteTexture.width, 0, vignettePoint.x, surfaceHeight), gl);
        vignetteBorderTexture.drawInRect(CGRect.Make(vignettePoint.x, 0, vignetteTexture.width, vignettePoint.y), gl);
        vignetteBorderTexture.drawInRect(CGRect.Make(vignettePoint.x, vignettePoint.y + vignetteTexture.height, vignetteTexture.width, vignettePoint.y), gl);
        
        // Same pixel width as the touch test in handleTouchBegan, so the lighting overlay covers
        // the globe's disc.
        float globeWidth = (surfaceWidth / 2) * (zoomLevel * scaleOffset);
        
        lightingTexture.drawInRect(CGRect.Make((surfaceWidth / 2) - (globeWidth / 2), (surfaceHeight / 2) - (globeWidth / 2), globeWidth, globeWidth), gl);
        
        pushMatrix(false);
        
        //Draw lines
        gl.glEnable(GL10.GL_DEPTH_TEST);
		
		// Resets both matrices and reloads the globe rotation and scale, undoing the perspective
		// camera, so the lines and markers line up with the sphere drawn before.
		gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        gl.glLoadMatrixf(currentCalculatedMatrix.buffer());
 
        float overlayScale = zoomLevel * scaleOffset;
        gl.glScalef(overlayScale, overlayScale, overlayScale);
        
        enableTextures(false);
		
        if (showMarkers) {
        	gl.glLineWidth(1.0f);
	        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	
	        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lineBufForDrawing);
	        // counter holds two vertices per drawn city, never more than the number of full
	        // segments put in the buffer.
	        gl.glDrawArrays(GL10.GL_LINES, 0, counter);
        }

        enableTextures(true);
        
        // Markers appear only after setReady, after the intro and above zoom 0.5.
        if (zoomLevel > 0.50f && !animatingIn && showMarkers) {
        	float zScale = 0.75f;
        	
        	// Above zoom 1 the marker radius shrinks as zoom rises: percent = 1 − (1.75 − z)/0.75,
        	// so z = 1.0 keeps 0.75 and z = 1.75 gives 0.75 − 0.18 = 0.57.
        	if (zoomLevel > 1.00f) {
        		float cmpLevel = GLOBE_MAX_ZOOM_LEVEL - zoomLevel;
    			float div = 0.75f;
    			float percent = cmpLevel / div;
        		percent = 1.00f - percent;
        		zScale -= 0.18f * percent;
        	}
        	
        	// Point-sprite path: each region is one point with its texture spread over the sprite;
        	// depth writes are off so markers do not hide one another.
        	if (pointSpriteUnavailable == false) {
        		gl.glTexEnvf(GLES11.GL_POINT_SPRITE_OES, GLES11.GL_COORD_REPLACE_OES, GL10.GL_TRUE);
                gl.glEnable(GLES11.GL_POINT_SPRITE_OES);
        		gl.glDepthMask(false);
        		
        		for (int i = 0; i < regions.size(); i++) {
            		GlobeRegion gRegion = regions.get(i);
            		
            		Vertex3D vertex = vertexForLatitude(gRegion.lat, gRegion.lng, zScale);
        			gRegion.v = vertex;

                    // Each marker gets its own one-vertex direct buffer, filled from the same
                    // vertex stored in gRegion.v.
                    float[] pV = new float[]{vertex.x, vertex.y, vertex.z};
                    
                    ByteBuffer vBuf = ByteBuffer.allocateDirect(pV.length * 4);
                    vBuf.order(ByteOrder.nativeOrder());
                    FloatBuffer pointBuffer = vBuf.asFloatBuffer();
                    pointBuffer.put(pV);
                    pointBuffer.position(0);
                    
                    gl.glPointSize(gRegion.pointSize);
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, gRegion.glTex.get_texture_name());
                    
                    if (gRegion.pointSize > maxPointSize) {
                    	gl.glBindTexture(GL10.GL_TEXTURE_2D,  0);
                    }
                    
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, pointBuffer);
                    gl.glDrawArrays(GL10.GL_POINTS, 0, 1);
        		}
        		
        		gl.glDepthMask(true);
        		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        		gl.glDisable(GLES11.GL_POINT_SPRITE_OES);
        	} else {
        		// Quad path: square quads are built from the camera's up and right vectors so they
        		// always face the viewer.
        		gl.glDepthMask(false);
        		
        		Vertex3D up = Matrix3D.upVector(currentCalculatedMatrix.matrix());
        		Vertex3D right = Matrix3D.rightVector(currentCalculatedMatrix.matrix());
        		
        		Vertex3D upPlusRight	= Vertex3D.Add(right, up);
        		Vertex3D upMinusRight	= Vertex3D.Subtract(right, up);
        		
        		for (int i = 0; i < regions.size(); i++) {
            		GlobeRegion gRegion = regions.get(i);
            		
            		// Dividing zScale by pointSize/maxRegionPs and later multiplying by
            		// personalScale (which grows with pointSize) cancels out: every quad centre
            		// sits at 3 × zScale × maxRegionPs × pointTargetScale / (surfaceWidth ×
            		// maxRegionPsScale), while the quad's size follows its own pointSize.
            		float psOffset = gRegion.pointSize / maxRegionPs;
            		
            		Vertex3D vertex = vertexForLatitude(gRegion.lat, gRegion.lng, zScale / psOffset);
            		
            		float sizeOfPoint = gRegion.pointSize / surfaceWidth;
            		float personalScale = sizeOfPoint * pointTargetScale;
            		
            		// finalScale is 1 at the resting zoom of 0.65. It multiplies the centre and
            		// divides the size, so zoom only changes positions through the model-view
            		// scale applied earlier.
            		float finalScale = zoomLevel / GLOBE_MIN_ZOOM_LEVEL;
            		personalScale = personalScale / finalScale;
            		
            		float psScale = 3.0f * finalScale;
            		Vertex3D scaledVertex = Vertex3D.Scale(vertex, psScale);
            		
            		gRegion.v = vertex;
            		
            		personalScale = personalScale / maxRegionPsScale;
            		
            		// Corners are centre ± (right ± up), all scaled by personalScale; the strip
            		// order bl, br, tl, tr forms two triangles.
            		Vertex3D tl = Vertex3D.Scale(Vertex3D.Subtract(scaledVertex, upMinusRight), personalScale);
        			Vertex3D tr = Vertex3D.Scale(Vertex3D.Add(scaledVertex, upPlusRight), personalScale);
        			Vertex3D br = Vertex3D.Scale(Vertex3D.Add(scaledVertex, upMinusRight), personalScale);
        			Vertex3D bl = Vertex3D.Scale(Vertex3D.Subtract(scaledVertex, upPlusRight), personalScale);

            		float[] texCoords = new float[8];

        			// v runs from 1 at the bottom corners to 0 at the top corners, matching the
        			// strip order below.
        			texCoords[0] = 0;    texCoords[1] = 1;
        			texCoords[2] = 1;    texCoords[3] = 1;
        			texCoords[4] = 0;    texCoords[5] = 0;
        			texCoords[6] = 1;    texCoords[7] = 0;
        			
        			ByteBuffer coordBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
        	        coordBuf.order(ByteOrder.nativeOrder());
        	        FloatBuffer coordBuffer = coordBuf.asFloatBuffer();
        	        coordBuffer.put(texCoords);
        	        coordBuffer.position(0);
            		
        			float[] pV = new float[12];
        			
        			pV[0] = bl.x;    pV[1] = bl.y;    pV[2] = bl.z;
        			pV[3] = br.x;    pV[4] = br.y;    pV[5] = br.z;
        			pV[6] = tl.x;    pV[7] = tl.y;    pV[8] = tl.z;
        			pV[9] = tr.x;    pV[10] = tr.y;    pV[11] = tr.z;
        			
        			ByteBuffer vBuf = ByteBuffer.allocateDirect(pV.length * 4);
                    vBuf.order(ByteOrder.nativeOrder());
                    FloatBuffer vertexBuffer = vBuf.asFloatBuffer();
                    vertexBuffer.put(pV);
                    vertexBuffer.position(0);
                    
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, gRegion.glTex.get_texture_name());
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordBuffer);
                    
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            	}
        		
                gl.glDepthMask(true);
        	}
        }
 
        enableTextures(false);
		
		// Re-enables idle resets and tells the listener once a user fly-to has finished and
		// nothing else is moving.
		if (shouldSendAnimatedIn && moving == false) {
			idleDisabled = false;
			rendererListener.dataProvidedAnimatedTo();
		}
	}
	
	/**
	 * True while a drag that began on the globe disc is in progress.
	 */
	public boolean consumedTouch() {
		return dragging;
	}
	
	/**
	 * Forces a north-up reset on the next frame by filling the idle counter; it is ignored until a
	 * touch clears resetForZoom.
	 */
	public void rotateNorthForZoom() {
		if (resetForZoom != true) {
			resetForZoom = true;
			idleCount = GLOBE_RESET_TIME;
		}
	}
	
	/**
	 * update then shrinks UWData's zoom each frame and calls rendererReady once it reaches 0.
	 */
	public void animateToZoomedOut() {
		zoomingOut = true;
	}
	
	/**
	 * Draws the globe and markers again, with each region in its identifying colour or hit
	 * texture, into the current framebuffer, then reads the single pixel under p. It returns the
	 * region whose RGB matches exactly, or null.
	 */
	public UWDataRegion checkHitPoints(CGPoint p, GL10 gl) {
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
        //Set the clear colour
        gl.glClearColor(0.02f, 0.13f, 0.22f, 1.0f);
        
        //Enable culling
        gl.glEnable(GL10.GL_CULL_FACE);
        
        gl.glDisable(GL10.GL_DEPTH_TEST);
        
        enableTextures(true);
        gl.glEnable(GL10.GL_DEPTH_TEST);
		
        gl.glLoadMatrixf(currentCalculatedMatrix.buffer());
		
        
		// Same rotation, scale and marker placement as update, so hit shapes sit where the visible
		// markers were drawn.
		float earthScale = zoomLevel * scaleOffset;
		gl.glScalef(earthScale, earthScale, earthScale);
		
		enableTextures(true);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, earthTexture.get_texture_name());
		
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, globeVertsBuffer.getBufferName());    
    	GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, 0);
    	
    	GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, globeCoordBuffer.getBufferName());    
    	GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, 0);
    	
    	GLES11.glNormalPointer(GLES11.GL_FLOAT, 0, 0);
    	
    	GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, globeNormsBuffer.getBufferName());
    	
    	gl.glDrawArrays(GL10.GL_TRIANGLES, 0, SPHERE_POLY_COUNT * 3);
    	
    	GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);    
        
        if (zoomLevel > 0.50f && !animatingIn && showMarkers) {
        	float zScale = 0.75f;
        	
        	if (zoomLevel > 1.00f) {
        		float cmpLevel = GLOBE_MAX_ZOOM_LEVEL - zoomLevel;
    			float div = 0.75f;
    			float percent = cmpLevel / div;
        		percent = 1.00f - percent;
        		zScale -= 0.18f * percent;
        	}
        	
        	if (pointSpriteUnavailable == false) {
        		gl.glTexEnvf(GLES11.GL_POINT_SPRITE_OES, GLES11.GL_COORD_REPLACE_OES, GL10.GL_TRUE);
                gl.glEnable(GLES11.GL_POINT_SPRITE_OES);
        		gl.glDepthMask(false);
                
                for (int i = 0; i < regions.size(); i++) {
                	// Relies on regions having the same order and size as UWData.regionList(), as
                	// start built it.
                	UWDataRegion region = UWData.regionList().get(i);
                	GlobeRegion gRegion = regions.get(i);
                	
                	Vertex3D vertex = vertexForLatitude(gRegion.lat, gRegion.lng, zScale);
        			gRegion.v = vertex;
        			
        			float[] pV = new float[]{vertex.x, vertex.y, vertex.z};
        			
        			ByteBuffer vBuf = ByteBuffer.allocateDirect(pV.length * 4);
        			vBuf.order(ByteOrder.nativeOrder());
        			FloatBuffer pointBuffer = vBuf.asFloatBuffer();
        			pointBuffer.put(pV);
        			pointBuffer.position(0);
        			
        			// On pads the hit texture is drawn; on phones a plain square of DPI-scaled
        			// size 64 is drawn in the region's RGB with no texture, so the read-back pixel
        			// holds that colour.
        			if (DPIUtil.isPad()) {
        				gl.glPointSize(gRegion.pointSize);
        				gl.glBindTexture(GL10.GL_TEXTURE_2D, gRegion.hitTex.get_texture_name());
        			} else {
        				gl.glPointSize(DPIUtil.floatForDPI(64.0f, surfaceDpi));
        				gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        				gl.glColor4f(region.red / 255.0f, region.green / 255.0f, region.blue / 255.0f, 1.0f);
        			}
        			
        			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, pointBuffer);
        			gl.glDrawArrays(GL10.GL_POINTS, 0, 1);
        		}

        		// Restores white so later draws are not tinted by the last region colour.
        		gl.glColor4f(1.00f, 1.00f, 1.00f, 1.00f);
        		
        		gl.glDepthMask(true);
        		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        		gl.glDisable(GLES11.GL_POINT_SPRITE_OES);
        	} else {
        		gl.glDepthMask(false);
        		
        		Vertex3D up = Matrix3D.upVector(currentCalculatedMatrix.matrix());
        		Vertex3D right = Matrix3D.rightVector(currentCalculatedMatrix.matrix());
        		
        		Vertex3D upPlusRight	= Vertex3D.Add(right, up);
        		Vertex3D upMinusRight	= Vertex3D.Subtract(right, up);
        		
        		for (int i = 0; i < regions.size(); i++) {
            		UWDataRegion region = UWData.regionList().get(i);
            		GlobeRegion gRegion = regions.get(i);
            		
            		float pointSize = gRegion.pointSize;
        			
        			if (!DPIUtil.isPad()) {
        				pointSize = DPIUtil.floatForDPI(64.0f, surfaceDpi);
        			}
            		
            		// The phone path uses the fixed hit size in both the radius normalisation and
            		// the quad size, so its quads follow the same centre rule as the visible ones.
            		float psOffset = pointSize / maxRegionPs;
            		
            		Vertex3D vertex = vertexForLatitude(gRegion.lat, gRegion.lng, zScale / psOffset);
            		
            		float sizeOfPoint = pointSize / surfaceWidth;
            		float personalScale = sizeOfPoint * pointTargetScale;
            		
            		float finalScale = zoomLevel / GLOBE_MIN_ZOOM_LEVEL;
            		personalScale = personalScale / finalScale;
            		
            		float psScale = 3.0f * finalScale;
            		Vertex3D scaledVertex = Vertex3D.Scale(vertex, psScale);
            		
            		gRegion.v = vertex;
            		
            		personalScale = personalScale / maxRegionPsScale;
            		
            		Vertex3D tl = Vertex3D.Scale(Vertex3D.Subtract(scaledVertex, upMinusRight), personalScale);
        			Vertex3D tr = Vertex3D.Scale(Vertex3D.Add(scaledVertex, upPlusRight), personalScale);
        			Vertex3D br = Vertex3D.Scale(Vertex3D.Add(scaledVertex, upMinusRight), personalScale);
        			Vertex3D bl = Vertex3D.Scale(Vertex3D.Subtract(scaledVertex, upPlusRight), personalScale);

            		float[] texCoords = new float[8];

        			texCoords[0] = 0;    texCoords[1] = 1;
        			texCoords[2] = 1;    texCoords[3] = 1;
        			texCoords[4] = 0;    texCoords[5] = 0;
        			texCoords[6] = 1;    texCoords[7] = 0;
        			
        			ByteBuffer coordBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
        	        coordBuf.order(ByteOrder.nativeOrder());
        	        FloatBuffer coordBuffer = coordBuf.asFloatBuffer();
        	        coordBuffer.put(texCoords);
        	        coordBuffer.position(0);
            		
        			float[] pV = new float[12];
        			
        			pV[0] = bl.x;    pV[1] = bl.y;    pV[2] = bl.z;
        			pV[3] = br.x;    pV[4] = br.y;    pV[5] = br.z;
        			pV[6] = tl.x;    pV[7] = tl.y;    pV[8] = tl.z;
        			pV[9] = tr.x;    pV[10] = tr.y;    pV[11] = tr.z;
        			
        			ByteBuffer vBuf = ByteBuffer.allocateDirect(pV.length * 4);
                    vBuf.order(ByteOrder.nativeOrder());
                    FloatBuffer vertexBuffer = vBuf.asFloatBuffer();
                    vertexBuffer.put(pV);
                    vertexBuffer.position(0);
                    
                    if (DPIUtil.isPad()) {
                    	gl.glBindTexture(GL10.GL_TEXTURE_2D, gRegion.hitTex.get_texture_name());
                    } else {
                    	gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        				gl.glColor4f(region.red / 255.0f, region.green / 255.0f, region.blue / 255.0f, 1.0f);
                    }
                    
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordBuffer);
                    
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            	}
        		
                gl.glDepthMask(true);
                gl.glColor4f(1.00f, 1.00f, 1.00f, 1.00f);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        	}
        }
        
        enableTextures(false);
		
		//Drawn. Now see which region matches the color under the finger
		
		//Get buffer of pixel colors
        int x = (int)p.x;
        // GL rows start at the bottom, so the touch y (measured from the top) is flipped.
        int y = ((int)surfaceHeight - (int)p.y - 1);
        int width = 1;
        int height = 1;
        // Only element 0 is filled by the single-pixel read.
        int[]	b = new int[width * (y + height)];
        int[]	bt = new int[width * height];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
                
        // Reads the pixel as RGBA bytes into the int array.
        gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
                

        for (int i = 0, k = 0; i < height; i++, k++)
        {//remember, that OpenGL bitmap is incompatible with Android bitmap
         //and so, some correction need.       
                 for (int j = 0; j < width; j++)
                 {
                              // Swaps the first and third bytes of the packed int so that
                              // Color.red/green/blue read the red, green and blue channels.
                              int pix = b[i * width + j];
                              int pb = (pix >> 16) & 0xff;
                              int pr = (pix << 16) & 0x00ff0000;
                              int pix1 = (pix & 0xff00ff00) | pr | pb;
                              bt[(height - k - 1) * width + j] = pix1;
                 }
        }
        
        //Get pixel
        int rgba = bt[0];

        // Only RGB is compared; alpha is ignored.
        int red = Color.red(rgba);
        int green = Color.green(rgba);
        int blue = Color.blue(rgba);
        
        // Channels above 245 count as 255, so a region colour only matches in that range if it
        // uses exactly 255 for the channel.
        if (red > 245) {
        	red = 255;
        }
        
        if (green > 245) {
        	green = 255;
        }
        
        if (blue > 245) {
        	blue = 255;
        }
                
        //Compare against regions list
        UWDataRegion selectedRegion = null;
        
        // Every region is checked, so if two share a colour the later one in the list wins.
        for (int i = 0; i < UWData.regionList().size(); i++) {
        	UWDataRegion region = UWData.regionList().get(i);
        	
        	if (region.red == red && region.green == green && region.blue == blue) {
        		selectedRegion = region;
        	}
        }
        
        // A hit cancels a pending idle-reset flag; no region found returns null without changing
        // state.
        if (selectedRegion != null) {
        	idleReset = false;
        }
		
		//Return region 
		return selectedRegion;
	}
	
	/**
	 * Stops idleCount from rising until a user fly-to finishes and update sets idleDisabled back
	 * to false.
	 */
	public void disableNorth() {
		idleDisabled = true;
	}
	
	/**
	 * On the next frame, city lines jump to their full length and the drag spin is cleared.
	 */
	public void resume() {
		isResuming = true;
		moveSize = CGSize.Zero();
	}
	
	/**
	 * Any touch cancels a fly-to or reset and restarts the idle count; a drag starts only if the
	 * touch lands inside the globe's disc.
	 */
	@Override
	public void handleTouchBegan(CGPoint p) {
		if (animatingIn != true) {
			requiresReset = true;
		}
		
		lastTouch = p;
		
		float globeWidth = (surfaceWidth / 2) * (zoomLevel * scaleOffset);
		
		//Inside globe rect?
		CGRect rect = CGRect.Make((surfaceWidth - globeWidth)/2, (surfaceHeight - globeWidth) / 2, globeWidth, globeWidth);
		
		// The disc's diameter is the same globeWidth used for the lighting overlay, e.g. W = 800,
		// zoom 0.65 and offset 1 give a 260-pixel disc centred on the screen.
		if (circleInRect(rect, p)) {
			moveSize = CGSize.Zero();
			dragging = true;
			
			if (moving == true && animate == true) {
				moving = false;
				animate = false;
			}
		}
		
		idleCount = 0;
		idleReset = false;
		cancelAnimation();
		
		resetForZoom = false;
	}
	
	/**
	 * A null provider centres the globe on latitude 0, longitude 0.
	 */
	@Override
	public void showDataProvider(UWDataProvider dp, boolean animated) {
		float lat = 0.00f;
		float lng = 0.00f;
		
		if (dp != null) {
			lat = (float)dp.latitude;
			lng = (float)dp.longitude;
		}
		
		moveToLatitude(lat, lng, animated);
	}
	
	/**
	 * Jumps straight to the location, with no animation and no zoom change.
	 */
	public void showLocation(GeoLocation location) {
		moveToLatitude(location.latitude, location.longitude, false);
	}
	
	/**
	 * animStep = 1 makes update skip the quaternion branch, so drag rotation takes over again.
	 */
	public void cancelAnimation() {
		animate = false;
        animationStarted = false;
        animStep = 1.0f;
        moving = false;
	}
	
	/**
	 * Turns the current rotation back into the latitude and longitude facing the viewer, using the
	 * vector Vector3D.FromMatrix takes from the matrix.
	 */
	public GeoLocation globeLocation() {
		float[] eyeMatrix = currentCalculatedMatrix.matrix();
		
		Vector3D upVector = Vector3D.FromMatrix(eyeMatrix);
		
		// Halving and then dividing by 0.5 cancel out, so the acos argument is just the vector's
		// y.
		upVector = Vector3D.Make(upVector.x / 2.00f, upVector.y / 2.00f, upVector.z / 2.00f);
		
		float lat = (float)Math.acos(upVector.y / 0.5f);
		float lng = (float)Math.atan2(upVector.x, upVector.z);
		
		// Polar angle to latitude: y = 1 gives acos 0, i.e. latitude 90; y = 0 gives 0.
		lat = -((float)Math.toDegrees(lat) - 90.0f);
		
		// Longitude mirrors the atan2 angle around ±180: −30° gives −150 and 30° gives 150.
		if (lng < 0.00f) {
			lng = -180.0f - (float)Math.toDegrees(lng);
		} else {
			lng = 180.0f - (float)Math.toDegrees(lng);
		}
		
		return GeoLocation.Make(lat, lng);
	}
	
	/**
	 * The drag delta since the last event becomes the per-frame spin, damped at higher zoom: 20
	 * pixels at UWData zoom 0 gives 2 degrees per frame, and at 0.25 gives 1.6.
	 */
	@Override
	public void handleTouchMoved(CGPoint p) {
		if (dragging) {
			float incr = 10.0f * (1.00f + UWData.zoomLevel());
			
			float xMove = lastTouch.x - p.x;
			float yMove = lastTouch.y - p.y;
			
			// decreaseMove is cleared so the spin keeps its speed while the finger is down;
			// handleTouchEnded sets it again to start the fade.
			moveSize = CGSize.Make(xMove / incr, yMove / incr);
			decreaseMove = false;
		}
		
		lastTouch = p;
		
		idleCount = 0;
		resetForZoom = false;
	}
	
	@Override
	public void handleTouchEnded() {
		decreaseMove = true;
		dragging = false;
		idleCount = 0;
	}
	
	/**
	 * Tests whether p lies within the circle inscribed in rect, using the rect's width as
	 * diameter.
	 */
	private boolean circleInRect(CGRect rect, CGPoint p) {
		float centreX = rect.origin.x + (rect.size.width / 2);
		float centreY = rect.origin.y + (rect.size.height / 2);

		float dX = Math.abs(p.x - centreX);
		float dY = Math.abs(p.y - centreY);

		float sumOfSquares = dX*dX + dY*dY;

		float distance = FloatMath.sqrt(sumOfSquares);

		return distance <= rect.size.width / 2;
	}

    /**
     * Called when data is ready: it shows markers and city lines and lets any remaining spin fade.
     */
    public void setReady() {
    	decreaseMove = true;
    	showMarkers = true;
    }
    
	/**
	 * Animates to the orientation of the current latitude and longitude. The target is built only
	 * from a y rotation and an x rotation, so any roll added by free dragging is removed, leaving
	 * north up.
	 */
	private void resetGlobeRotation() {
		if (moving != true && idleReset != true) {
			idleCount = 0;
            requiresReset = false;
            idleReset = true;
            
            animate = true;
            animationStarted = true;
            animStep = 0.00f;
            moving = true;

            // Must read the location before start is taken; the target uses the same latitude
            // mapping as moveToDataProvider.
            GeoLocation loc = globeLocation();
            
            float lat = loc.latitude;
            float lng = loc.longitude;
            
            // Maps latitude onto the x-rotation so that the angle used below equals −lat modulo
            // 360: 30 gives −30, and −30 gives −330, which is the same as +30.
            if (lat < 0.00f) {
            	lat = -270.0f - lat;
            } else {
            	lat = 90.00f - lat;
            }
            
            start = Quaternion3D.MakeWithMatrix3D(currentCalculatedMatrix.matrix());
            
            CATransform3D rotate1 = CATransform3D.Identity();
            float[] r1 = rotate1.matrix();
    		Matrix.rotateM(r1, 0, lng, 0.0f, 1.0f, 0.0f);
            
    		CATransform3D rotate2 = CATransform3D.Identity();
            float[] r2 = rotate2.matrix();
    		Matrix.rotateM(r2, 0, lat - 90.0f, 1.0f, 0.0f, 0.0f);
    		
    		CATransform3D targetCalculatedMatrix = CATransform3D.Identity();
    		float[] t = targetCalculatedMatrix.matrix();
    		// multiplyMM(t, r2, r1) forms r2 × r1, so a point is turned by longitude about y
    		// first, then tilted about x.
    		Matrix.multiplyMM(t, 0, r2, 0, r1, 0);
    		
    		finish = Quaternion3D.MakeWithMatrix3D(t);
        }
	}
	
	/**
	 * Starts a 25-frame fly-to the provider's coordinates and spreads the zoom change toward 0.25
	 * evenly over those frames.
	 */
	@Override
	public void moveToDataProvider(UWDataProvider dp) {
		float lat = (float)dp.latitude;
		float lng = (float)dp.longitude;
		
		if (lat < 0.00f) {
        	lat = -270.0f - lat;
        } else {
        	lat = 90.00f - lat;
        }

		start = Quaternion3D.MakeWithMatrix3D(currentCalculatedMatrix.matrix());
        
		CATransform3D rotate1 = CATransform3D.Identity();
        float[] r1 = rotate1.matrix();
		Matrix.rotateM(r1, 0, lng, 0.0f, 1.0f, 0.0f);
        
		CATransform3D rotate2 = CATransform3D.Identity();
        float[] r2 = rotate2.matrix();
		Matrix.rotateM(r2, 0, lat - 90.0f, 1.0f, 0.0f, 0.0f);
		
		CATransform3D targetCalculatedMatrix = CATransform3D.Identity();
		float[] t = targetCalculatedMatrix.matrix();
		Matrix.multiplyMM(t, 0, r2, 0, r1, 0);
		
		finish = Quaternion3D.MakeWithMatrix3D(t);

		// e.g. UWData zoom 0.05 needs 0.20 more over 25 steps, i.e. 0.008 per frame; if zoom is
		// already above 0.25 the increment is negative, but update only adds it while zoom is
		// below 0.25.
		float zoomRequired = GLOBE_ANIMATION_ZOOM_LEVEL - UWData.zoomLevel();

		float numSteps = 1.0f / GLOBE_ANIMATION_INCREMENT;
		zoomIncrements = zoomRequired / numSteps;
		
		animate = true;
        animationStarted = true;
        animStep = 0.00f;
        moving = true;
	}
	
	/**
	 * Either sets the rotation at once or starts the same 25-frame fly-to as moveToDataProvider;
	 * both branches build the target with the same longitude-then-latitude rotation.
	 */
	private void moveToLatitude(float lat, float lng, boolean animated) {
		if (animated != true) {
			float finalMod;
	        if (lat < 0.0f) {
	        	finalMod = -270.0f - lat;
	        }
	        else {
	        	finalMod = 90.0f - lat;
	        }
	        
	        CATransform3D rotate1 = CATransform3D.Identity();
	        float[] r1 = rotate1.matrix();
			Matrix.rotateM(r1, 0, lng, 0.0f, 1.0f, 0.0f);
	        
			CATransform3D rotate2 = CATransform3D.Identity();
	        float[] r2 = rotate2.matrix();
			Matrix.rotateM(r2, 0, finalMod - 90.0f, 1.0f, 0.0f, 0.0f);
			
			CATransform3D targetCalculatedMatrix = CATransform3D.Identity();
			float[] t = targetCalculatedMatrix.matrix();
			Matrix.multiplyMM(t, 0, r2, 0, r1, 0);
			
			// A fresh identity is loaded with t, so the new orientation fully replaces the old
			// one, with no animation or zoom change.
			currentCalculatedMatrix = CATransform3D.Identity();
			currentCalculatedMatrix.update(t);
		} else {
			float finalMod;
	        if (lat < 0.0f) {
	        	finalMod = -270.0f - lat;
	        }
	        else {
	        	finalMod = 90.0f - lat;
	        }

	        start = Quaternion3D.MakeWithMatrix3D(currentCalculatedMatrix.matrix());
	        
	        CATransform3D rotate1 = CATransform3D.Identity();
	        float[] r1 = rotate1.matrix();
			Matrix.rotateM(r1, 0, lng, 0.0f, 1.0f, 0.0f);
	        
			CATransform3D rotate2 = CATransform3D.Identity();
	        float[] r2 = rotate2.matrix();
			Matrix.rotateM(r2, 0, finalMod - 90.0f, 1.0f, 0.0f, 0.0f);
			
			CATransform3D targetCalculatedMatrix = CATransform3D.Identity();
			float[] t = targetCalculatedMatrix.matrix();
			Matrix.multiplyMM(t, 0, r2, 0, r1, 0);
			
			finish = Quaternion3D.MakeWithMatrix3D(t);
			
			float zoomRequired = GLOBE_ANIMATION_ZOOM_LEVEL - UWData.zoomLevel();
			
			float numSteps = 1.0f / GLOBE_ANIMATION_INCREMENT;
			zoomIncrements = zoomRequired / numSteps;
			
			animate = true;
            animationStarted = true;
            animStep = 0.00f;
            moving = true;
		}
	}
	
	/**
	 * Places latitude and longitude in degrees on a sphere of radius r, with y toward the north
	 * pole; longitude is shifted by −90, so longitude 90 lands on +x (angle 0) and longitude 180
	 * on +z.
	 */
	private Vertex3D vertexForLatitude(float lat, float lng, float r) {
		float latRad = (lng-90.0f);
        
        float x = r * FloatMath.cos(lat/57.2958f) * FloatMath.cos(latRad/57.2958f);
        float z = r * FloatMath.cos(lat/57.2958f) * FloatMath.sin(latRad/57.2958f);
        float y = r * FloatMath.sin(lat/57.2958f);
        
		return Vertex3D.Make(x, y, z);
	}
}
