/*
 * Draws one zoom level of the map as a grid of 256-pixel tile images, scaled to the current zoom,
 * where the last column and row are narrower. cache loads every tile texture of the level through
 * GLMapTileManager. drawForScale later looks up the same keys, works out which tiles cover the
 * screen from the scroll point and surface size, and fills positions outside the map with a blank
 * texture. shouldDrawForRows lets a caller pick a set by its row count.
 */
package com.meldabex.urbanworld.renderer;

import android.util.FloatMath;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;
import com.nornenia.gles.Texture2D;

import javax.microedition.khronos.opengles.GL10;

class GLMapTileSet 
{
	private final static String TAG = "UrbanWorld->GLMapTileSet";
	
	private int level,rows,columns;
	private float overflowWidth,overflowHeight;
	
	private CGSize fullSize;
	
	GLMapTileSet(int level,int rows,int columns,float overflowWidth,float overflowHeight)
	{
		this.level = level;
		this.rows = rows;
		this.columns = columns;
		this.overflowWidth = overflowWidth;
		this.overflowHeight = overflowHeight;
		
		// Unscaled size is 256 for every column except the last, which is overflowWidth wide; for
		// example 3 columns with overflow 100 give 2*256+100 = 612.
		fullSize = CGSize.Make(((columns-1) * 256.0f) + overflowWidth,((rows-1) * 256.0f) + overflowHeight);
	}
	
	void cache(GL10 gl)
	{
		for (int x=0; x<columns; x++)
		{
			for (int y=0; y<rows; y++)
			{
				// The key format must match the one built in drawForScale, or the cached textures
				// are never found.
				String file = "tiles/map-" + level + "-" + x + "-" + y + ".png";
				GLMapTileManager.loadCacheTexture(file, gl);
			}
		}
	}
	
	void drawForScale(float maxScale,CGPoint p,boolean debug,float sw,float sh,GL10 gl)
	{
		float fullWidth = maxScale * 68088.0f;
		float fullWidthRatio = fullWidth / fullSize.width;
		
		float overFlowWidth = fullWidthRatio * overflowWidth;
		fullWidth = fullWidth - overFlowWidth;
		
		// The scaled overflow is removed before dividing, so the result equals 256 times
		// fullWidthRatio. In the 612-wide example, fullWidth*100/612 is removed and each tile is
		// 256/612 of fullWidth.
		float tileWidth = fullWidth / (columns - 1.0f);

		float fullHeight = maxScale * 49908.0f;
		float fullHeightRatio = fullHeight / fullSize.height;
		
		float overflowHeight = fullHeightRatio * this.overflowHeight;
		fullHeight = fullHeight - overflowHeight;

		float tileHeight = fullHeight / (rows - 1.0f);

		// Calculate X and Y range to render
		int fromColumn	= (int)FloatMath.floor(p.x / tileWidth);
		int columns		= (int)FloatMath.ceil(sw / tileWidth);
		// One extra column covers a viewport that starts part-way into a tile.
		int toColumn	= fromColumn + columns + 1;
		
		// Gives the row that holds p.y; for example p.y -10 with tileHeight 100 gives floor(0.9)-1
		// = -1, the blank row above the map.
		int fromRow		= (int)FloatMath.floor((p.y + tileHeight) / tileHeight) - 1;
		int rows		= (int)FloatMath.ceil(sh / tileHeight);
		int toRow		= fromRow + rows + 1;
		
		// Draw tiles, with blank tiles outside the map
		for (int x=fromColumn; x<toColumn; x++)
		{ 
			for (int y=fromRow; y<toRow; y++)
			{
				float tw = tileWidth;
				float th = tileHeight;

				// The partial last column and row use the overflow size scaled by the same ratio
				// as the full tiles.
				if (x == this.columns-1) {tw = overFlowWidth;}
				if (y == this.rows-1) {th = overflowHeight;}
				
				// The origin is floored and the size ceiled, so neighbouring tiles overlap by up
				// to a pixel instead of leaving gaps.
				CGRect tileRect = CGRect.Make(FloatMath.floor(x * tileWidth),FloatMath.floor(y * tileHeight),FloatMath.ceil(tw),FloatMath.ceil(th));
				
				// This also matches the partial last column and row, so a full-size blank is drawn
				// behind them before the narrower tile is drawn on top.
				if (x<0 || y<0 || x>this.columns-2 || y>this.rows-2) 
				{
					CGRect blankRect = CGRect.Make(FloatMath.floor(x * tileWidth),FloatMath.floor(y * tileHeight),FloatMath.ceil(tileWidth),FloatMath.ceil(tileHeight));
					GLMapTileManager.blankTexture(gl).drawInRect(blankRect,gl);
				}
				
				if (x>=0 && y>=0 && x<=this.columns-1 && y<=this.rows-1)
				{
					// Tile offsets within current drawing range
					String file = "tiles/map-" + level + "-" + x + "-" + y + ".png";
					Texture2D tex = GLMapTileManager.textureForKey(file,debug);
					// Nothing is drawn at this position when the lookup returns null.
					if (tex != null) {tex.drawInRect(tileRect,gl);}
				}
			}
		}
	}
	
	/**
	 * True when the requested row count is no more than this set's rows.
	 */
	boolean shouldDrawForRows(int rows)
	{
		boolean should = false;
		
		if (rows <= this.rows) {should = true;}
		
		return(should);
	}
}
