/*
 * Draws the startup screen: a header image that slides in, a centered title image and a ring whose
 * arc follows UWData.loadProgress, which is then played backwards before a listener is told. start
 * registers a local broadcast receiver, loads the images and precomputes eased angles. Each update
 * may swap the header for a density-specific logo from external storage, redraws the arc when its
 * angle changes, and caches a reverse frame whenever the angle hits a precomputed one. After
 * hideCircle, and once the 360 frame exists, update steps back through the cached frames and calls
 * loaderAnimatedOut on the last one. start must run before update and stop.
 */
package com.meldabex.urbanworld.renderer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES11;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.meldabex.urbanworld.model.UWData;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class Loader extends GLRenderer {
	private static final String TAG = "UrbanWorld->Loader";

	/**
	 * Length of the eased-angle table, which is also the most frames the reverse animation can
	 * take.
	 */
	private static final int LOADER_HIDE_DURATION = 24;

	private Texture2D title, blurb, circleTex;
	private BroadcastReceiver clientDataReceiver;
	private CGPoint titlePoint, blurbPoint, circlePoint;
	private float circleRadius, blurbCount;
	private int hideCount;
	private boolean showLoader, hideBlurb, shouldCheckClientLogo;	
	/**
	 * Eased angles from 360 at index 0 down to near 0 at the last index.
	 */
	private ArrayList<Integer> numbers;
	private int numberIndex;
	private int lastAngle;
	/**
	 * Reverse frames in the order their angles were reached; the latest one is replayed first.
	 */
	private ArrayList<Texture2D> cacheTextures;
	/**
	 * Set once the 360 frame is cached, which is the condition for the reverse animation to start.
	 */
	private boolean reachedEnd;
	public interface LoaderListener {
		public void loaderAnimatedOut();
	}
	private LoaderListener loaderListener = null;

	public Loader(float width, float height, int dpi, Context context) {
		super(width, height, dpi, context);
		// The radius follows the aspect ratio in raw pixels; for example, 800x600 gives scale 1,
		// component 260 and radius round(130 + 30) = 160.
		float scale 		= (height / width) / 0.75f;
		float component 	= (width / 2) * (0.65f * scale);
		circleRadius 		= Math.round((component / 2) + 30);
	}

	public void setLoaderListener(LoaderListener listener) {
		loaderListener = listener;
	}

	public void hideCircle() {
		// Only clears the flag; update starts the reverse animation when it sees this together
		// with reachedEnd.
		if(showLoader) {
			showLoader = false;
		}
	}

	@Override
	public void stop(GL10 gl) {
		numbers.clear();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(clientDataReceiver);

		title.remove(gl);	
		blurb.remove(gl);
	}

	@Override
	public void start(GL10 gl) {

		// The receiver only raises a flag, so the texture swap happens later in update, which
		// holds gl.
		LocalBroadcastManager.getInstance(context).registerReceiver(clientDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shouldCheckClientLogo = true;
			}
		}, new IntentFilter(UWData.UWDATA_CLIENT_DATA_NOTIFICATION));

		String blurbPath = "mk";
		String titlePath = "mgi_2";
		// The gap is in unscaled units; it is converted with DPIUtil when blurbPoint is set.
		float gap = 24;

		// Phone assets
		if(!DPIUtil.isPad()) {	
			blurbPath = "mk_phone";
			titlePath = "mgi_phone";
			gap = 20;
		}

		// Top blurb
		blurb = new Texture2D();
		blurb.loadResource(context, blurbPath, gl);
		float xPos = Math.round((surfaceWidth - blurb.width) / 2);
		blurbPoint= CGPoint.Make(xPos, DPIUtil.floatForDPI(gap, surfaceDpi));

		// Centered title
		title = new Texture2D();
		title.loadResource(context, titlePath, gl);
		xPos = Math.round((surfaceWidth - title.width) / 2);
		float yPos = Math.round((surfaceHeight - title.height) / 2);
		titlePoint= CGPoint.Make(xPos, yPos);

		showLoader = true;

		cacheTextures	= new ArrayList<Texture2D>();

		// Angles at which reverse circle frames are cached
		numbers = new ArrayList<Integer>();

		// easeInOut(i, 360, -360, 24) starts at exactly 360 for i = 0 and approaches 0;
		// neighboring entries can round to the same degree.
		for(int i=0; i < LOADER_HIDE_DURATION; i++) {
			float rot= Cubic.easeInOut(i, 360, -360, LOADER_HIDE_DURATION);
			numbers.add(new Integer(Math.round(rot)));
		}
		// The walk starts at the smallest angle and moves toward index 0 (360).
		numberIndex = numbers.size() - 1;

		// Also checks for a logo on the first update when client data is already active at start,
		// not only after a later broadcast.
		if(UWData.clientDataActive())
			shouldCheckClientLogo = true;

	}

	@Override
	public void update(GL10 gl) {

		if(shouldCheckClientLogo) {
			shouldCheckClientLogo = false;

			File dropbox	= new File(Environment.getExternalStorageDirectory() + File.separator + "urbanworld" + File.separator);

			String logoFile = "logo_xhdpi.png";
			// The logo is chosen by exact density; any value not listed falls back to the xhdpi
			// file.
			if(surfaceDpi == 120)
				logoFile = "logo_ldpi.png";
			else if(surfaceDpi == 160)
				logoFile = "logo_mdpi.png";
			else if(surfaceDpi == 240)
				logoFile = "logo_hdpi.png";
			else if(surfaceDpi == 320)
				logoFile = "logo_xhdpi.png";
			else if(surfaceDpi == 213)
				logoFile = "logo_tvdpi.png";

			File logo		= new File(dropbox, logoFile);

			if(logo.exists()) {
				blurb.remove(gl);

				blurb	= new Texture2D();
				blurb.loadFile(logo, gl);
				float xPos = Math.round((surfaceWidth - blurb.width) / 2);
				blurbPoint= CGPoint.Make(xPos, 24);
			}

		}

		enableTextures(true);
		GLES11.glColor4f(1f, 1f, 1f, 1f);


		// Frees the cached frames once the reverse animation has run down to zero.
		if(reachedEnd && !showLoader && hideCount == 0 && cacheTextures.size() > 0) {

			for(int i=0; i < cacheTextures.size(); i++) {
				Texture2D tex = cacheTextures.get(i);
				tex.remove(gl);
			}

			cacheTextures.clear();

		}

		// Loading circle
		if(showLoader || hideCount > 0) {
			// Progress becomes degrees; 0.5 gives 180.
			int angle	= Math.round(360 * UWData.loadProgress());


			// Clamps the arc to the next eased angle and advances one entry per frame. If progress
			// jumps to 1 while the next entry is 0, the arc shows 0, then that entry's angle on
			// the next frame, and so on, so it never skips the cached angles.
			if(numberIndex > -1) {
				int numberAngle = numbers.get(numberIndex);
				if(angle > numberAngle) {
					angle = numberAngle;				
					numberIndex--;
				}				
			}

			// Reverse out
			if(!showLoader && reachedEnd) {

				// Each frame steps back one cached frame; the first step shows index hideCount -
				// 1.
				hideCount--;

				// Frees the current texture only if it is a live arc texture, because cached
				// frames are still needed.
				if(!cacheTextures.contains(circleTex)) circleTex.remove(gl);
				circleTex = cacheTextures.get(hideCount);

				// At zero the header is hidden (on phones only, per the check below) and the
				// listener is notified.
				if(hideCount == 0) {
					hideBlurb = true;
					loaderListener.loaderAnimatedOut();
				}

			}
			else if(angle != lastAngle || circleTex == null) {
				// Create a new anim texture
				lastAngle = angle;

				// The old arc texture is freed before a new one replaces it, so one live arc
				// texture exists at a time.
				if(circleTex != null) {
					circleTex.remove(gl);
					circleTex = null;
				}

				Paint paint	= new Paint();
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.argb(64, 255, 255, 255));
				paint.setAntiAlias(true);

				float componentHalf = 0;

				componentHalf= (circleRadius * 2) + 8;
				// The side is the diameter plus 8, which gives 4 units of padding on each edge so
				// the stroke is not clipped; a radius of 160 gives 328.
				Bitmap bmp 	= Bitmap.createBitmap( (int)componentHalf, (int)componentHalf, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				// A faint full ring at alpha 64 out of 255 sits under the progress arc.
				canvas.drawCircle(circleRadius + 4, circleRadius + 4, circleRadius, paint);

				paint.setColor(Color.argb(255, 255, 255, 255));
				paint.setStrokeWidth(2);
				CGRect aRect = CGRect.Make(4, 4, circleRadius * 2, circleRadius * 2);
				// Starts at -90 degrees (the top) and sweeps lastAngle clockwise.
				canvas.drawArc(aRect, -90, lastAngle, false, paint);

				circleTex = new Texture2D();
				circleTex.loadBitmap(bmp, "circleTex", gl);

				bmp.recycle();

				float xPos = Math.round((surfaceWidth - circleTex.width) / 2);
				float yPos = Math.round((surfaceHeight - circleTex.height) / 2);
				circlePoint= CGPoint.Make(xPos, yPos);	

				int i = 0;
				int number = 0;
				// Cache all the circles

				for(i=0; i < numbers.size(); i++) {
					number = numbers.get(i);
					// A reverse frame is cached only when the live angle equals a table entry;
					// equal entries each add a frame.
					if(number == angle) {

						Paint paint2	= new Paint();
						paint2.setStrokeWidth(1);
						paint2.setStyle(Paint.Style.STROKE);
						paint2.setColor(Color.argb(64, 255, 255, 255));
						paint2.setAntiAlias(true);

						componentHalf 	= (circleRadius * 2) + 8;
						bmp = Bitmap.createBitmap( (int)componentHalf, (int)componentHalf, Bitmap.Config.ARGB_8888);

						Canvas canvas2 = new Canvas(bmp);
						canvas2.drawCircle(circleRadius + 4, circleRadius + 4, circleRadius, paint2);

						paint2.setColor(Color.argb(255, 255, 255, 255));
						paint2.setStrokeWidth(2);
						aRect = CGRect.Make(4, 4, circleRadius * 2, circleRadius * 2);
						// Covers the same span as the forward arc but is drawn from its end back
						// toward the top.
						canvas2.drawArc(aRect, -90 + lastAngle, -lastAngle, false, paint2);

						Texture2D tex = new Texture2D();
						tex.loadBitmap(bmp, "cacheCircleTex", gl);
						bmp.recycle();

						cacheTextures.add(tex);

						// The reverse animation always starts from the newest cached frame.
						hideCount = cacheTextures.size();

						if(number == 360)
							reachedEnd = true;

					}
				}


			}

			if(circleTex != null)
				circleTex.drawAtPoint(circlePoint, gl);

		}

		// The header and title stay on screen until the reverse animation ends, and on tablets
		// they stay permanently.
		if(!hideBlurb || DPIUtil.isPad()) {

			CGPoint bPoint	= CGPoint.Make(blurbPoint.x, blurbPoint.y);

			// Slides the header over 12 frames from -blurb.height to its resting y; at count 12
			// the ease returns exactly blurbPoint.y.
			if(blurbCount < 12) {
				blurbCount++;
				float y = Cubic.easeOut(blurbCount, -blurb.height, blurbPoint.y + blurb.height, 12);
				bPoint.y = y;
			}

			blurb.drawAtPoint(bPoint, gl);
			title.drawAtPoint(titlePoint, gl);

			UWData.loadProgress();

		}

	}

}
