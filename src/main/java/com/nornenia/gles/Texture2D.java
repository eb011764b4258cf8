/*
 * Wraps one OpenGL ES 1.x texture. The load methods decode a bitmap from a drawable resource, an
 * asset, a file or the caller, and hand it to load, which pads it to power-of-two sides when
 * needed, uploads it and records the texture name in a static map shared by all instances. The
 * draw methods bind that texture and draw a four-vertex triangle strip with y negated, so callers
 * give top-left-origin coordinates. gravity and forcedSize must be set before a load for them to
 * change the padding.
 */
package com.nornenia.gles;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class Texture2D 
{
	/**
	 * Used only by load, to get the LocalBroadcastManager when a generated texture name is already
	 * in the map, so it must be set before such a load.
	 */
	public static Context appContext = null;
	public static final String TEXTURE_2D_LOST_CONTEXT = "Texture2DLostContext";
	
	private static final String TAG = "Texture2D->";
	/**
	 * Maps "id(<texture name>)" to the name passed at load time; it is created by the first
	 * constructor call, so list needs an instance to exist first.
	 */
	private static HashMap<String, String> textureMap = null;
	private static int tId = 0;
	public  float x;
	public  float y;
	public  float z;
	public  float width;
	public  float height;
	/**
	 * actualWidth/actualHeight are the uploaded, possibly padded, size and are the quad size used
	 * by drawAtVertex and drawAtPoint, while width/height keep the decoded bitmap's size.
	 */
	public  float actualWidth;
	public  float actualHeight;
	/**
	 * One-element array because the GL gen/delete calls take arrays; element 0 is the texture
	 * name, 0 before any load.
	 */
	private int[] texture;
	/**
	 * Only CenterMiddle moves the image within the padded bitmap; every other value leaves it at
	 * the top-left corner.
	 */
	private Gravity gravity;
	
	private FloatBuffer vertexBuffer;
	private FloatBuffer coordBuffer;
	/**
	 * When set, its sides (truncated to int) replace the bitmap's before rounding to a power of
	 * two; the bitmap itself is drawn unscaled.
	 */
	private CGSize forcedSize;
	
	private static BitmapFactory.Options sBitmapOptions;
	
	
	public enum Gravity {
		
		TopLeft, TopMiddle, TopRight, 
		CenterLeft, CenterMiddle, CenterRight,
		BottomLeft, BottomMiddle, BottomRight
		
	}
	
	public static void list()
	{
		for (String key : textureMap.keySet()) {
			Log.d(TAG, key + ": " + textureMap.get(key));
		}
	}
	
	/**
	 * Returns the smallest power of two not below val, e.g. 100 gives 128 and 64 gives 64; any val
	 * of 1 or less gives 1.
	 */
	private static int getNearestPOT(int val)
	{
		int newDim = 1;
		
		while (val > newDim)
			newDim *= 2;
		
		return newDim;
	}
	
	/**
	 * Builds one shared instance on first call, so changes a caller makes to it are seen by every
	 * later caller; inJustDecodeBounds makes a decode fill only the outWidth/outHeight fields
	 * instead of returning pixels.
	 */
	public static BitmapFactory.Options staticOptions()
	{
		if(sBitmapOptions == null)
		{
			sBitmapOptions = new BitmapFactory.Options();
			sBitmapOptions.inJustDecodeBounds = true;
			sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}		
		
		return sBitmapOptions;
	}
	
	public void potGravity(Gravity g)
	{
		gravity = g;
	}
	
	public void makeSize(CGSize s)
	{
		forcedSize = s;
	}
	
	public Texture2D()
	{
		x = y = z = 0;
		width = height = actualWidth = actualHeight = 0;
		
		if(textureMap == null) textureMap = new HashMap<String, String>();					
		this.texture = new int[1];
		this.gravity = Gravity.TopLeft;
	}

	
	/**
	 * Drops the map entry before deleting the GL texture; texture[0] still holds the old name
	 * afterwards.
	 */
	public void remove(GL10 gl) 
	{
		String key = "id(" + texture[0] + ")";
		
		textureMap.remove(key);
		gl.glDeleteTextures(1, texture, 0);
	}
	
	
	public int get_texture_name()
	{
		return this.texture[0];
	}

	
	/**
	 * size is in texture coordinates, where 1 spans the whole padded texture, so passing 100/128
	 * for a 100-pixel image in a 128-pixel texture draws just the image and leaves out the
	 * padding.
	 */
	public void drawNonScaledInRect(CGRect rect, CGSize size, GL10 gl)
	{
		float texcoords[] = {
				0f, size.height,
				size.width, size.height,
				0f,	0f,
				size.width, 0f
			};

		
		// Four bytes per float, and native byte order is required for GL to read the direct
		// buffer; the buffers are rebuilt on every draw and kept in fields.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texcoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		coordBuffer = byteBuffer.asFloatBuffer();
		coordBuffer.put(texcoords);
		coordBuffer.position(0);
		
		// As in drawInRect, y is flipped so the quad spans from -(y + height) to -y.
		float bottomY = (0 - rect.origin.y - rect.size.height);
		// Vertices go bottom-left, bottom-right, top-left, top-right, the order a triangle strip
		// needs to make two triangles covering the rectangle.
		float vertices[] = {
			rect.origin.x, bottomY , 0.0f,
			rect.origin.x + rect.size.width,  bottomY, 0.0f,
			rect.origin.x,  bottomY + rect.size.height, 0.0f,
			rect.origin.x + rect.size.width,  bottomY + rect.size.height, 0.0f,
		};
								
		byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordBuffer);
		gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	
	/**
	 * Maps the whole texture, padding included, onto rect, so a padded texture shows its
	 * transparent margin inside rect.
	 */
	public void drawInRect(CGRect rect, GL10 gl)
	{
		float texcoords[] = {
				0f, 1f,
				1f, 1f,
				0f,	0f,
				1f, 0f
			};

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texcoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		coordBuffer = byteBuffer.asFloatBuffer();
		coordBuffer.put(texcoords);
		coordBuffer.position(0);
			
		// For rect y = 10, height = 20, bottomY is -30 and the top edge is -10.
		float bottomY = (0 - rect.origin.y - rect.size.height);
		float vertices[] = {
			rect.origin.x, bottomY , 0.0f,
			rect.origin.x + rect.size.width,  bottomY, 0.0f,
			rect.origin.x,  bottomY + rect.size.height, 0.0f,
			rect.origin.x + rect.size.width,  bottomY + rect.size.height, 0.0f,
		};
								
		byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordBuffer);
		gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	
	/**
	 * Draws at the texture's padded size with its top-left at v, using v.z for depth; drawAtPoint
	 * does the same at z = 0.
	 */
	public void drawAtVertex(Vertex3D v, GL10 gl)
	{
		float texcoords[] = {
				0f, 1f,
				1f, 1f,
				0f,	0f,
				1f, 0f
		};

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texcoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		coordBuffer = byteBuffer.asFloatBuffer();
		coordBuffer.put(texcoords);
		coordBuffer.position(0);
	
		float bottomY = -v.y - actualHeight;
		float vertices[] = {
			v.x,                  bottomY,                    v.z,
			v.x + actualWidth, 	  bottomY,                    v.z,
			v.x,                 (bottomY + actualHeight), 	  v.z,
			v.x + actualWidth,   (bottomY + actualHeight),    v.z,
		};
								
		byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordBuffer);
		gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	
	public void drawAtPoint(CGPoint p, GL10 gl)
	{
		float texcoords[] = {
				0f, 1f,
				1f, 1f,
				0f,	0f,
				1f, 0f
			};

		
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texcoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		coordBuffer = byteBuffer.asFloatBuffer();
		coordBuffer.put(texcoords);
		coordBuffer.position(0);
	
		float bottomY = -p.y - actualHeight;
		float vertices[] = {
			p.x,                  bottomY,                        0.0f,
			p.x + actualWidth, 	  bottomY,                        0.0f,
			p.x,                 (bottomY + actualHeight), 	  0.0f,
			p.x + actualWidth,   (bottomY + actualHeight),       0.0f,
		};
								
		byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordBuffer);
		gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	
	/**
	 * Returns false only when gl is null; after an upload, actualWidth/actualHeight and the map
	 * entry for the new texture name are set.
	 */
	private boolean load(Bitmap bitmap, String rName, GL10 gl)
	{
		if(gl == null) return false;
		
		// get the dimensions of original image prior to POT
		int w = bitmap.getWidth();
		Bitmap original = bitmap;
		int h = bitmap.getHeight();
		
		// width/height always come from the decoded bitmap, even when forcedSize is set.
		width = w;
		height = h;
		
		// E.g. forcedSize 200x50 on a 100x40 bitmap gives a 256x64 canvas with the 100x40 image
		// drawn at its original size.
		if(forcedSize != null)
		{
			w = (int)forcedSize.width;
			h = (int)forcedSize.height;
		}
		
		// if the image is not a POT, need to re-work it
		if(getNearestPOT(w) != w || getNearestPOT(h) != h)
		{
			w = getNearestPOT(w);
			h = getNearestPOT(h);
			
			float offsetX = 0;
			float offsetY = 0;
			
			if(gravity == Gravity.CenterMiddle)
			{
				// Centres the image in the padded bitmap, e.g. a 100-pixel-wide image in 128 gets
				// offsetX = 14.
				offsetX = Math.round((w - width) / 2f);
				offsetY = Math.round((h - height) / 2f);
			}
			
			// A fresh ARGB_8888 bitmap starts transparent, so the padding uploads as transparent
			// pixels.
			Bitmap newBitmap = Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawBitmap(bitmap, offsetX, offsetY, null);
			// The caller's bitmap is recycled here, so callers can't draw from it after a padded
			// load.
			bitmap.recycle();
			bitmap = newBitmap;
		}
	
		gl.glGenTextures(1, texture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
		gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// MODULATE multiplies each texel by the current colour, so the GL colour set before
		// drawing tints or fades the texture.
		gl.glTexEnvf (GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap, 0);
		
		// Read from the uploaded bitmap, so these hold the padded size.
		actualWidth = bitmap.getWidth();
		actualHeight = bitmap.getHeight();
		// A padded copy is this method's own, so it is freed once uploaded.
		if(bitmap != original) bitmap.recycle();
		
		// Unbinding keeps later texture calls from changing this texture by accident.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

		// record this to detect (if ever) textures reassigned names
		String key = "id(" + texture[0] + ")";
		
		// A name already in the map was handed out again without remove, which is treated as a
		// lost GL context and broadcast; the entry is then overwritten with the new rName.
		if(textureMap.containsKey(key))
		{
			Intent intent = new Intent(TEXTURE_2D_LOST_CONTEXT);
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}
		
		textureMap.put(key, rName);

		
		return true;
	}
	
	/**
	 * Discards load's result, and when padding is needed the bitmap passed in is recycled.
	 */
	public void loadBitmap(Bitmap bitmap, String rName, GL10 gl)
	{
		load(bitmap, rName, gl);
	}
	
	
	/**
	 * Returns false when gl is null or the decode gives null; decodeResource may scale the bitmap
	 * for screen density, since inScaled is left at its default.
	 */
	public boolean loadResource(Context ctx, String rName, GL10 gl) 
	{
		if(gl == null) return false;
		
		Resources r = ctx.getResources();
		String packageName = ctx.getPackageName();
		int rId = r.getIdentifier(rName, "drawable", packageName);
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bmp = BitmapFactory.decodeResource(r, rId, opts);
		if(bmp == null) return false;
		
		load(bmp, rName, gl);
		bmp.recycle();
		
		return true;
	}
	
	
	public boolean loadFile(File file, GL10 gl)
	{
		if(gl == null) return false;
		
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		opts.inScaled = false;
			
		try 
		{
			if(file.exists())
			{
				// A file that decodes to null throws inside load and is caught, so it also returns
				// false; the map entry is recorded under the name "file".
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				load(bitmap, "file", gl);
				bitmap.recycle();
				return true;
			}
		} 
		catch (Exception e) {} 
				
		return false;
	}
	
	
	/**
	 * inScaled = false keeps the asset's pixel size; an IOException from opening or closing the
	 * stream makes it return false.
	 */
	public boolean loadAsset(Context ctx, String rName, GL10 gl)
	{
		if(gl == null) return false;
		
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		opts.inScaled = false;
		AssetManager assets = ctx.getAssets();
			
		try 
		{
			InputStream is = assets.open(rName);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
			is.close();
		
			if(bitmap != null)
			{
				load(bitmap, rName, gl);
				bitmap.recycle();
				return true;
			}
		}
		catch (IOException e) {}
		
		return false;
	}
}
