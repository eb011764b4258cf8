/*
 * Base class for screens drawn with OpenGL ES 1.1 on a surface of known size and DPI. Most hooks
 * are empty here for subclasses to override. moveToPoint and update animate currentPoint with a
 * cubic ease-out, one step per update call. The drawing helpers build direct, native-order float
 * buffers, negate screen y for GL, and issue the draw calls. pushMatrix keeps a static push count
 * that every instance shares.
 */
package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.opengl.GLES11;
import android.util.FloatMath;

import com.meldabex.urbanworld.model.UWDataProvider;
import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Vertex3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

public class GLRenderer
{
	public CGPoint currentPoint;

	protected float surfaceWidth,surfaceHeight;
	protected int surfaceDpi;
	
	protected Context context;
	
	/**
	 * Set by moveToPoint and read by update while an animation runs.
	 */
	protected CGPoint startPoint,targetPoint;
	
	/**
	 * Duration is counted in update calls, not seconds; currentMove counts the steps taken so far.
	 */
	protected float moveDuration,currentMove;	

	/**
	 * Overwritten by each call to draw3DLine, drawLine and drawRect; the arc and circle helpers
	 * use a local buffer instead.
	 */
	private FloatBuffer vertexBuffer;

	/**
	 * Events reported by a renderer to its owner; this base class stores the listener but calls
	 * none of its methods.
	 */
	public interface RendererListener 
	{
		void rendererReady();
		void dataProviderPressed(UWDataProvider provider);
		void dataProvidedAnimatedTo();
	}
	
	protected RendererListener rendererListener = null;
	  
	public void setRendererListener(RendererListener listener) {this.rendererListener = listener;}

	/**
	 * Raised by each push and lowered by each pop in pushMatrix across all renderers; a non-zero
	 * value means pushes and pops are out of balance.
	 */
	private static int pushCount = 0;
	
	public GLRenderer(float sw,float sh,int dpi,Context context)
	{
		super();
		
		// Store surface size and DPI
		this.surfaceWidth = sw;
		this.surfaceHeight = sh;
		this.surfaceDpi = dpi;
		
		this.context = context;
		
		// Default starting point
		this.currentPoint = CGPoint.Zero();
	}
	
	public static int currentPushStatus()
	{
		return(pushCount);
	}
	
	public static void resetPushStatus()
	{
		pushCount = 0;
	}
	
	////
	
	public void start(GL10 gl)
	{
		
	}
	
	public void startNow()
	{
		
	}
	
	public void stop(GL10 gl)
	{
		
	}
	
	public void stopNow()
	{
		
	}
	
	/**
	 * The touch hooks do nothing here; Help overrides them to scroll its pages.
	 */
	public void handleTouchBegan(CGPoint p)
	{
		
	}
	
	public void handleTouchMoved(CGPoint p)
	{
		
	}
	
	public void handleTouchEnded()
	{
		
	}
	
	public void handlePinch(CGPoint scale)
	{
		
	}
	
	public void handlePinchEnded()
	{
		
	}
	
	////
	
	public void moveToDataProvider(UWDataProvider dataProvider)
	{
		
	}
	
	public void showDataProvider(UWDataProvider dataProvider,boolean useTransition)
	{
		
	}
	
	////
	
	public void loadTexture(String key) 
	{
		// Override point
	}
	
	////
	
	public  int zoomLevel()
	{
		// Override point

		return(0);
	}
	
	/**
	 * The start point is copied from currentPoint. With duration 0 the point jumps at once, and
	 * update does nothing more because moveDuration stays 0.
	 */
	public void moveToPoint(CGPoint p,float duration)
	{
		this.startPoint = CGPoint.Make(this.currentPoint.x,this.currentPoint.y);
		this.targetPoint = CGPoint.Make(p.x,p.y);
		
		if (duration == 0.0f) {this.currentPoint = CGPoint.Make(p.x,p.y);}
		
		this.moveDuration = duration;
		this.currentMove = 0.0f;
	}
	
	public void update(GL10 gl)
	{
		// Each call advances one step. When the count reaches the duration, the point snaps to the
		// exact target and moveDuration drops to 0, which ends the animation.
		if (this.moveDuration > 0.0f)
		{
			this.currentMove += 1;
			
			if (this.currentMove >= this.moveDuration)
			{
				this.currentMove = this.moveDuration;
				this.moveDuration = 0.0f;
				
				this.currentPoint = CGPoint.Make(this.targetPoint.x,this.targetPoint.y);
			}
			else
			{
				// Arguments are the elapsed steps, the start value, the total change and the
				// duration.
				float xPos = Cubic.easeOut(this.currentMove,this.startPoint.x,this.targetPoint.x - this.startPoint.x,this.moveDuration);
				float yPos = Cubic.easeOut(this.currentMove,this.startPoint.y,this.targetPoint.y - this.startPoint.y,this.moveDuration);

				this.currentPoint = CGPoint.Make(xPos,yPos);
			}
		}
	}

	////
	
	protected void drawArc(int numSegments, float radius,CGPoint p, float startAngle, float endAngle) 
	{
	    float angles = endAngle-startAngle;
	    float ratio = angles / 360.0f;
	    
		// The segment count is scaled by the share of a full turn; for example 36 segments over 0
		// to 90 degrees give round(36*0.25) = 9.
		int segments = Math.round(numSegments * ratio);
	    
	    if (segments != 0)
	    {
			GLRenderer.this.pushMatrix(true);
			GLES11.glTranslatef(p.x,-p.y,0.0f);
	
			float t = startAngle * -1;
			    
			// This maps screen angles, measured clockwise from the top, to GL angles: the range
			// runs from 90-end to 90-start. For example, start 90 and end 180 give -90 to 0.
			float glStart = t - angles + 90.0f;
	
			float glEnd = t + 90.0f;
			float step = (glEnd - glStart)/segments;
			
			// The first 4 floats hold the centre and the closing rim vertex, and 2 more are added
			// for each loop step below.
			int floatCount = 4;
			
			for (float angle = glStart; angle <= glEnd; angle += step) {floatCount += 2;}
			
			ByteBuffer vBuf = ByteBuffer.allocateDirect(floatCount * 4);
			vBuf.order(ByteOrder.nativeOrder());

			FloatBuffer vertexBuffer = vBuf.asFloatBuffer();
			
			vertexBuffer.put(0);vertexBuffer.put(0);
			
			for (float angle = glStart; angle <= glEnd; angle += step) {
			  vertexBuffer.put(FloatMath.cos((float)Math.toRadians(angle))*radius);vertexBuffer.put(FloatMath.sin((float)Math.toRadians(angle))*radius);    
			}
			
			vertexBuffer.put(FloatMath.cos((float)Math.toRadians(glEnd))*radius);vertexBuffer.put(FloatMath.sin((float)Math.toRadians(glEnd))*radius);
			
			vertexBuffer.position(0);

		    GLES11.glVertexPointer(2,GLES11.GL_FLOAT,0,vertexBuffer);

		    // The fan is the centre plus segments+1 rim vertices.
		    GLES11.glDrawArrays(GLES11.GL_TRIANGLE_FAN,0,segments+2);
		    
		    GLRenderer.this.pushMatrix(false);
	    }
	}
	
	protected void drawCircleBorder(int segments,float radius,CGPoint center)
	{
	    if (segments != 0)
	    {
			GLRenderer.this.pushMatrix(true);
			GLES11.glTranslatef(center.x,-center.y,0.0f);
			
			int floatCount = 0;
			
			// The vertices are counted with the same loop that fills them, so the buffer matches
			// what is written.
			for (float theta=0.0f; theta <= 360.0f; theta += 360.0f/segments) {floatCount += 2;}
	
			ByteBuffer vBuf = ByteBuffer.allocateDirect(floatCount * 4);
			vBuf.order(ByteOrder.nativeOrder());

			FloatBuffer vertexBuffer = vBuf.asFloatBuffer();
			
			for (float theta=0.0f; theta <= 360.0f; theta += 360.0f/segments) 
			{
				vertexBuffer.put(FloatMath.cos((float)Math.toRadians(theta))*radius);vertexBuffer.put(FloatMath.sin((float)Math.toRadians(theta))*radius);
			}

			vertexBuffer.position(0);

		    GLES11.glVertexPointer(2,GLES11.GL_FLOAT,0,vertexBuffer);

		    // Draws the points the loop made as a closed loop.
		    GLES11.glDrawArrays(GLES11.GL_LINE_LOOP,0,floatCount/2);
		    
		    GLRenderer.this.pushMatrix(false);
        }
	}
	
	protected void drawLineArc(int sections,float radius,CGPoint p,float start,float end,float r,float g,float b,float a)
	{
		radius = Math.round(radius);
		
		float circumference = (float)Math.PI * (radius * 2.0f);
		
		if (circumference != 0)
		{	
			// Angle step between dots
			float sectionLength = 360.0f / circumference * 2.0f;
			
			GLES11.glEnable(GLES11.GL_POINT_SPRITE_OES);
			
			this.pushMatrix(true);
			GLES11.glTranslatef(p.x,-p.y,0.0f);
		
			float angles = end-start;
		
			float t = start * -1;
		    
			float glStart = t - angles + 90.0f;
			float glEnd = t + 90.0f;
			
			boolean cont = false;
			
			for (float theta = glStart; theta <= glEnd; theta += sectionLength) 
			{
				// Only every second step draws a dot, so dots fall about 4 pixels of arc apart.
				// Each dot uses its own buffer and its own one-point draw call.
				if (cont)
				{
					float px = FloatMath.cos((float)Math.toRadians(theta)) * radius;
					float py = FloatMath.sin((float)Math.toRadians(theta)) * radius;
				
					cont = false;
					
					GLES11.glColor4f(r,g,b,a);
					GLES11.glPointSize(1.0f);
				
					float[] vertices = {px,py,0.0f};

					ByteBuffer vBuf = ByteBuffer.allocateDirect(vertices.length * 4);
					vBuf.order(ByteOrder.nativeOrder());

					FloatBuffer vertexBuffer = vBuf.asFloatBuffer();
					
					vertexBuffer.put(vertices);
					vertexBuffer.position(0);
					
				    GLES11.glVertexPointer(3,GLES11.GL_FLOAT,0,vertexBuffer);

				    GLES11.glDrawArrays(GLES11.GL_POINTS,0,1);
				}
				else {cont = true;}
			}
			
			this.pushMatrix(false);
			
			GLES11.glDisable(GLES11.GL_POINT_SPRITE_OES);
        }
	}
	
	////
	
	protected void draw3DLine(Vertex3D v1,Vertex3D v2,float lineWidth)
	{
		// Unlike drawLine, the coordinates are used as given, with no y negation.
		GLES11.glLineWidth(lineWidth);
		
		float lineCoords[] = {v1.x,v1.y,v1.z,v2.x,v2.y,v2.z};
		
		ByteBuffer bb = ByteBuffer.allocateDirect(lineCoords.length * 4);
		bb.order(ByteOrder.nativeOrder());
		
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(lineCoords);
		vertexBuffer.position(0);
		
		GLES11.glVertexPointer(3,GLES11.GL_FLOAT,0,vertexBuffer);
		GLES11.glDrawArrays(GLES11.GL_LINES,0,2);
	}
	
	protected void drawLine(CGPoint p1,CGPoint p2, float lineWidth)
	{
		GLES11.glLineWidth(lineWidth);
		
		float lineCoords[] = {p1.x,-p1.y,p2.x,-p2.y};
		
		ByteBuffer bb = ByteBuffer.allocateDirect(lineCoords.length * 4);
		bb.order(ByteOrder.nativeOrder());
		
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(lineCoords);
		vertexBuffer.position(0);
		
		GLES11.glVertexPointer(2,GLES11.GL_FLOAT,0,vertexBuffer);
		GLES11.glDrawArrays(GLES11.GL_LINES,0,2);
	}
	
	protected void drawRect(CGRect r)
	{
		// The corners are listed bottom-left, bottom-right, top-right, top-left, so the fan fills
		// the rectangle. Y is negated for GL.
		float rectCoords[] = {r.left,-r.bottom,r.right,-r.bottom,r.right,-r.top,r.left,-r.top};
		
		ByteBuffer bb = ByteBuffer.allocateDirect(rectCoords.length * 4);
		bb.order(ByteOrder.nativeOrder());
		
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(rectCoords);
		vertexBuffer.position(0);
		
		GLES11.glVertexPointer(2,GLES11.GL_FLOAT,0,vertexBuffer);
		GLES11.glDrawArrays(GLES11.GL_TRIANGLE_FAN,0,4);
	}
	
	public void enableTextures(boolean enable) 
	{
		if (enable) 
		{
			GLES11.glEnable(GLES11.GL_TEXTURE_2D);
			
			// Textured drawing uses premultiplied-alpha blending, and flat colour uses
			// source-alpha blending; blending itself is not switched on here.
			GLES11.glBlendFunc(GLES11.GL_ONE,GLES11.GL_ONE_MINUS_SRC_ALPHA);     
		}
		else
		{
			GLES11.glDisable(GLES11.GL_TEXTURE_2D);
			
			GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
	
	////
	
	public void pushMatrix(boolean isPush)
	{
		// Every push must be followed by a pop, or the GL matrix stack and pushCount drift apart.
		if (isPush)
		{
			GLES11.glPushMatrix();
			pushCount++;
		}
		else
		{
			GLES11.glPopMatrix();
			pushCount--;
		}
	}
}
