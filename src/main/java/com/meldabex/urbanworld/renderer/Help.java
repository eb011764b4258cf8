package com.meldabex.urbanworld.renderer;

import android.content.Context;
import android.opengl.GLES11;
import android.util.DisplayMetrics;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;
import com.nornenia.util.DPIUtil;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import penner.easing.Cubic;

/**
 * Help page class
 *
 */
public class Help extends GLRenderer 
{
	////////////////
	///* Static *///
	////////////////
	
	private final static String TAG = "UrbanWorld->Help";

	private static final int NUM_HELP_IMAGES = 7;
	private static final int NUM_HELP_IMAGES_PHONE = 9;
		
	////////////////////
	///* Properties *///
	////////////////////
	
	private ArrayList<HelpSection> sections;
	
	private int selectedSection;
	
	private float opacity;
	private boolean hidden;
	
	private float scrollPosition;
	private float maxScroll;

	private boolean shouldLoadSections;
	
	private boolean dragging;
	
	private float speed;
	
	private boolean isMenuOpen;
	private float menuOffsetHeight;
	private float menuCount;
	
	private CGPoint lastTouch;
	
	private String dpiExt = "xhdpi_"; // Default size
	
	private float gap;
	private float border;
	
	private boolean shouldFadeBg;
	
	///////////////////////////////
	///* Constructor (on start) *///
	///////////////////////////////
	
	public Help(float sw,float sh,int dpi,Context context)
	{
		super(sw,sh,dpi,context);
		
		// Pick the image file prefix for the DPI
		if (dpi == DisplayMetrics.DENSITY_LOW) {this.dpiExt = "ldpi_";}
		else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {this.dpiExt = "mdpi_";}
		else if (dpi == DisplayMetrics.DENSITY_HIGH) {this.dpiExt = "hdpi_";}
		else if (dpi == DisplayMetrics.DENSITY_XHIGH) {this.dpiExt = "xhdpi_";}
		else if (dpi == DisplayMetrics.DENSITY_TV) {this.dpiExt = "tvdpi_";}
		
		// Side border is 36 dp on tablets and 20 dp on phones.
		this.border = DPIUtil.floatForDPI(36,dpi);
		if (!DPIUtil.isPad()) {this.border = DPIUtil.floatForDPI(20,dpi);}
	}
	
	/////////////////////////////
	///* Start and update GL *///
	/////////////////////////////
	
	@Override
	public void start(GL10 gl)
	{
		// Are we hidden?
		this.hidden = true;
		
		this.menuOffsetHeight = DPIUtil.floatForDPI(239.0f,this.surfaceDpi);
		if (!DPIUtil.isPad()) {this.menuOffsetHeight = DPIUtil.floatForDPI(270.0f,this.surfaceDpi);}
	}
	
	@Override
	public void handleTouchBegan(CGPoint p)
	{
		// Should we handle touch?
		if (this.opacity >= 1.0f)
		{
			// Record last movement
			this.lastTouch = p;
			
			// We're dragging
			this.dragging = true;
			
			// Stop old movement
			this.speed = 0.0f;
		}
	}
	
	@Override
	public void handleTouchMoved(CGPoint p)
	{
		// Should we handle touch?
		if (this.opacity >= 1.0f)
		{
			// Get last point?
			if (this.lastTouch == null) {this.lastTouch = p;}
			
			// Calculate speed from last position
			this.speed = p.x - this.lastTouch.x;
			
			// Move
			this.scrollPosition += this.speed;
			
			// Record last touch
			this.lastTouch = p;
			
			// Dragging
			this.dragging = true;
		
			// Past either end?
			if (this.scrollPosition > 0.0f || this.scrollPosition < -this.maxScroll)
			{
				// Undo too much
				this.scrollPosition -= this.speed;
				this.speed *= 0.5;
				this.scrollPosition += this.speed;
			}
		}
	}
	
	@Override
	public void handleTouchEnded()
	{
		// Returns early if sections was never made or has been destroyed.
		try
		{
			int x = this.sections.size();
		}
		catch (NullPointerException e) {return;}
		
		// Done dragging
		this.dragging = false;
		
		// Calculate new position
		float newPosition = this.scrollPosition;
		
		// Past friction
		while (this.speed > 1.0f || this.speed < -1.0f) 
		{
			this.speed *= 0.9f;
			newPosition += this.speed;
		}
		
		// Round to nearest fullwidth
		int ss = -Math.round(newPosition / (this.surfaceWidth - this.gap));

		// Amend for min and max
		if (ss < 0) {ss = 0;}
		else if (ss > this.sections.size()-1) {ss = this.sections.size()-1;}
		
		// Only one at a time
		if (ss - this.selectedSection > 1) {ss = this.selectedSection + 1;}
		else if (ss - this.selectedSection < -1) {ss = this.selectedSection - 1;}
		
		// New image?
		if (this.selectedSection != ss) 
		{
			// New section
			this.selectedSection = ss;
			
			// Load sections
			this.shouldLoadSections = true;
		}
	}
	
	@Override
	public void update(GL10 gl)
	{
		// Loading
		if (this.shouldLoadSections)
		{
			// Clear
			this.shouldLoadSections = false;
			
			// Load new sections
			loadSections(gl);
		}
		
		// Hidden?
		if (this.hidden && this.opacity <= 0.0f) {return;}

		// Fade in
		if (!this.hidden && this.opacity < 1.0f) {this.opacity += 0.05f;}
		else if (this.hidden && this.opacity > 0.0f) 
		{ 
			// Fade out
			this.opacity -= 0.05f;
			
			// Have we finished
			if (this.opacity <= 0.0f) {destroySections(gl);return;}
		}
	
		// Calculate new position
		if (!this.dragging)
		{
			// Animate to correct position
			float targetScroll = (this.selectedSection * -(this.surfaceWidth - this.gap)) + (this.selectedSection * this.border);
			float difference = targetScroll - this.scrollPosition;
			
			// Eases a tenth of the way to the target each frame.
			this.scrollPosition += (difference / 10.0f);
		}
		
		// Menu open
		if (this.isMenuOpen && this.menuCount < 1.0f) {this.menuCount = this.menuCount + 0.1f;}
		else if (!this.isMenuOpen && this.menuCount > 0.0f) {this.menuCount = this.menuCount - 0.1f;}
		
		// Current menu offset
		float menuOffset = 0.0f;
		if (this.menuCount > 0.0f) {menuOffset = Cubic.easeOut(this.menuCount,0.0f,this.menuOffsetHeight,1.0f);}
				
		// Fade in and out
		float yOffset = 0.0f;
		// Slides the pages up from the bottom while fading in.
		if (this.opacity < 1.0f) {yOffset = Cubic.easeOut(this.opacity,this.surfaceHeight,-this.surfaceHeight,1.0f);}

		// Background
		this.enableTextures(false);
		
		float fadeAlpha = this.opacity;
		// Without bg fade the background stays opaque while the pages slide.
		if (!this.shouldFadeBg) {fadeAlpha = 1.0f;}

		if (!DPIUtil.isPad()) {GLES11.glColor4f(0.02f,0.141f,0.2f,fadeAlpha);}
		else {GLES11.glColor4f(0.039f,0.212f,0.314f,fadeAlpha);}
		
		this.drawRect(CGRect.Make(0.0f,0.0f,this.surfaceWidth,this.surfaceHeight));
		
		// Apply slide and menu offset
		this.pushMatrix(true);
		GLES11.glTranslatef(0.0f, -yOffset - menuOffset,0.0f);
		
		this.enableTextures(true);
		GLES11.glColor4f(1.0f, 1.0f, 1.0f,1.0f);
		
		float topOffset = DPIUtil.floatForDPI(50.0f, this.surfaceDpi);
 		
		for (int i=0; i<this.sections.size(); i++)
		{
			HelpSection section = this.sections.get(i);
			
			if (section.tex != null)
			{
				// Calculate gap
				this.gap = (this.surfaceWidth - section.tex.width) / 2.0f;

				float xPos = this.gap + (i * (section.tex.width + this.gap));
				xPos = xPos - (i * this.border);
				
				float yPos = (this.surfaceHeight - section.tex.height) / 2.0f;
				if (yPos < topOffset) 
				{
					// Keep the image below the top offset
					yPos = topOffset;
				}
				
				section.tex.drawAtPoint(CGPoint.Make(this.scrollPosition + xPos,yPos),gl);
			}
		}	
		
		// Max scroll position
		int numberOfSections = NUM_HELP_IMAGES;
		if (!DPIUtil.isPad()) {numberOfSections = NUM_HELP_IMAGES_PHONE;}
		
		// Uses the latest gap, so it only matches once a texture has been drawn.
		this.maxScroll = ((numberOfSections-1) * (this.surfaceWidth-this.gap));
		
		this.pushMatrix(false);
	}
	
	/////////////////
	/// Actions ///
	/////////////////
	
	public void hide(boolean fadeBg)
	{
		// Hide controller
		this.hidden = true;
		
		// Fade BG?
		this.shouldFadeBg = fadeBg;
	}
	
	public void show(boolean fadeBg)
	{
		// Fade BG?
		this.shouldFadeBg = fadeBg;
		
		// Menu closed
		this.menuCount = 0.0f;
		this.isMenuOpen = false;
		
		// We're shown
		this.hidden = false;
		
		// Start at the first section
		this.selectedSection = 0;
		
		// Reset scroll pos
		this.scrollPosition = 0.0f;
		this.speed = 0.0f;
		
		// Create the help sections
		createSections();
	}

	public boolean isActive()
	{
		if (!this.hidden) {return(true);}
		
		else {return(false);}
	}
	
	public boolean isFullyVisible()
	{
		boolean visible = false;
		
		if (this.opacity >= 1.0f)
		{
			visible = true;
		}
		
		return(visible);
	}
	
	public void menuOpen(boolean opened)
	{
		this.isMenuOpen = opened;
	}

	////////////////
	/// Memory ///
	////////////////
	
	private void destroySections(GL10 gl)
	{
		// Remove textures
		for (int i=0; i<this.sections.size(); i++)
		{
			HelpSection s = this.sections.get(i);
			
			if (s.tex != null) {s.tex.remove(gl);}
		}
		
		this.sections.clear();
		this.sections = null;
	}
	
	private void loadSections(GL10 gl)
	{
		// Load/dump requested sections
		for (int i=0; i<this.sections.size(); i++)
		{
			HelpSection section = this.sections.get(i);
			
			// Load the selected section, and the previous and post one
			if (i == this.selectedSection-1 || i == this.selectedSection || i == this.selectedSection+1)
			{
				// Not loaded yet?
				if (section.tex == null)
				{
					Texture2D tex = new Texture2D();
					
					boolean loadedAsset = tex.loadAsset(this.context,"help/" + this.dpiExt + section.file + ".jpg",gl);
					// On a failed load the texture stays null and is tried again on the next load.
					if (loadedAsset) {section.tex = tex;}
				}
			}
			else
			{
				// Destroy texture it not needed
				if (section.tex != null) 
				{
					section.tex.remove(gl);
					section.tex = null;
				}
			}
		}		
	}
	
	private void createSections()
	{
		this.sections = new ArrayList<HelpSection>();
		
		int numberOfSections = NUM_HELP_IMAGES;
		if (!DPIUtil.isPad()) {numberOfSections = NUM_HELP_IMAGES_PHONE;}
		
		for (int i=0; i<numberOfSections; i++)
		{
			HelpSection section = new HelpSection();
			
			if (DPIUtil.isPad()) 
			{
				section.file = "help_screengrab_" + (i + 1);
				
			}
			else
			{
				section.file = "help_phone_" + (i + 1);	
			}
			
			this.sections.add(section);
		}
		
		// Max scroll
		this.maxScroll = ((numberOfSections-1) * this.surfaceWidth) - (((numberOfSections-1) * this.border));
				
		// Load sections
		this.shouldLoadSections = true;
	}
}
