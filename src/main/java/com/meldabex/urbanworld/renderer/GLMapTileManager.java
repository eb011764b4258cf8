package com.meldabex.urbanworld.renderer;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.meldabex.urbanworld.model.UWData;
import com.nornenia.db.OSDatabase;
import com.nornenia.gles.Texture2D;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLMapTileManager class
 * Controls all the backend tasks involved in sourcing for map tiles
 */
public class GLMapTileManager {
	private final static String TAG = "UrbanWorld->GLMapTileManager";

	//variables
	private static HashMap<String, Texture2D> textures = null;
	private static ArrayList<String> currentKeys = null;
	private static HashMap<String, Integer> queuedKeys = null;
	private static Texture2D blank = null;

	//cache
	private static HashMap<String, Texture2D> cacheTextures = null;
	private static OSDatabase tileDB = null;

	//external takes theme over maps
	private static boolean externalTiles = false;

	//remove
	public static void empty(GL10 gl) {
		currentKeys.clear();
		queuedKeys.clear();
		for(String key : textures.keySet()) {
			Texture2D tex = textures.get(key);
			// The shared blank texture is skipped here and released once below, since many keys
			// can point to it.
			if(tex != GLMapTileManager.blankTexture(gl)) {
				tex.remove(gl);
			}
		}
		if(blank != null) {
			try {
				blank.remove(gl);
			} catch(NullPointerException ex) {
			}
			blank = null;
		}
		textures.clear();	
	}

	/**
	 * Switches between map and ext tile sets and reloads every cached tile under the new naming.
	 */
	public static void loadExternalTiles(boolean onDemand, GL10 gl) {
		externalTiles = onDemand;

		//get all the keys involved here
		ArrayList<String> cacheKeys = new ArrayList<String>();
		// Keys are copied first because the cache is cleared before reloading.
		for(String key : cacheTextures.keySet()) {
			cacheKeys.add(key);
		}

		//clear it all
		currentKeys.clear();
		queuedKeys.clear();
		for(String key : textures.keySet()) {
			Texture2D tex = textures.get(key);
			if(tex != GLMapTileManager.blankTexture(gl)) {
				tex.remove(gl);
			}
		}
		textures.clear();
		for(String key : cacheTextures.keySet()) {
			Texture2D tex = cacheTextures.get(key);
			if(tex != GLMapTileManager.blankTexture(gl)) {
				tex.remove(gl);
			}
		}
		// blank must already exist here or this fails.
		blank.remove(gl);
		blank = null;
		cacheTextures.clear();

		//now remake them
		for(int i = 0; i < cacheKeys.size(); i++) {
			String tmpKey = cacheKeys.get(i);
			GLMapTileManager.loadCacheTexture(tmpKey, gl);
		}
	}

	//utility functions
	public static void loadCacheTexture(String key, GL10 gl) {
		if(externalTiles) {
			// Cache keys hold the prefix of the active tile set, so the same key can be used for
			// either set.
			key = key.replace("map", "ext");
		} else {
			key = key.replace("ext", "map");
		}
		if(tileDB == null) {
			tileDB = new OSDatabase(UWData.getContext(), "tiles.sqlite");
			tileDB.open();
		}
		if(cacheTextures == null) {
			cacheTextures = new HashMap<String, Texture2D>();
		}

		//if the cache doesn't contain it
		if(!cacheTextures.containsKey(key)) {
			//see if it exists for real
			UWData.getContext().getResources().getAssets();
			boolean exists = false;
			try {
				InputStream ins = UWData.getContext().getResources().getAssets().open(key);
				ins.close();
				exists = true;
			} catch (FileNotFoundException ex) {
			} catch (IOException e) {
			}
			if(exists) {
				Texture2D cacheTex = new Texture2D();
				cacheTex.loadAsset(UWData.getContext(), key, gl);
				cacheTextures.put(key, cacheTex);
			} else {
				//grab from db, also add to cache
				String keyVal = null;
				String tileVal = key.replace("tiles/", "");
				// Quotes are doubled so the tile name stays inside the SQL string literal.
				Cursor cursor = tileDB.executeQuery("select * from tiles where tile='" + tileVal.replace("'", "''") + "'");
				while(cursor.moveToNext()) {
					keyVal = cursor.getString(cursor.getColumnIndex("key"));
					Texture2D cacheTex = new Texture2D();
					cacheTex.loadAsset(UWData.getContext(), keyVal, gl);
					// If several rows match, each load overwrites the last and earlier textures
					// are not released.
					cacheTextures.put(key, cacheTex);
				}
				cursor.close();
				if(keyVal == null) {
					cacheTextures.put(key, GLMapTileManager.blankTexture(gl));
				}
			}
		}
	}
	public static Texture2D blankTexture(GL10 gl) {
		String filename = "map_blank.png";
		if(externalTiles) {
			filename = "ext_blank.png";
		}
		if(blank == null) {
			blank = new Texture2D();
			blank.loadAsset(UWData.getContext(), filename, gl);
		}
		return blank;
	}
	public static int queueCount() {
		return queuedKeys.size();
	}
	/**
	 * Call once per frame before textureForKey; it snapshots every known key as a candidate for
	 * removal and loads at most one queued tile.
	 */
	public static void startTileRequests(GL10 gl) {
		if(textures == null) {
			textures = new HashMap<String, Texture2D>();
		}
		if(currentKeys == null) {
			currentKeys = new ArrayList<String>();
		}
		if(queuedKeys == null) {
			queuedKeys = new HashMap<String, Integer>();
		}

		//reset current keys new list
		currentKeys.clear();
		for(String key : textures.keySet()) {
			currentKeys.add(key);
		}
		for(String key : queuedKeys.keySet()) {
			currentKeys.add(key);
		}

		//for all the queued requests
		if(queuedKeys.size() > 0) {
			//grab the first key, only one tile is loaded per call
			String keyVal = null;
			// HashMap order is unspecified, so which queued tile loads first is arbitrary.
			for(String key : queuedKeys.keySet()) {
				if(keyVal == null) {
					keyVal = key;
				}
			}

			//check if the asset exists
			UWData.getContext().getResources().getAssets();
			boolean exists = false;
			try {
				InputStream ins = UWData.getContext().getResources().getAssets().open(keyVal);
				ins.close();
				exists = true;
			} catch (FileNotFoundException ex) {
			} catch (IOException e) {
			}

			//load from asset in normal cases, assets in db cases
			if(exists) {
				Texture2D tex = new Texture2D();
				tex.loadAsset(UWData.getContext(), keyVal, gl);
				textures.put(keyVal, tex);
			} else {
				//load from db
				String asset = null;
				String tmpKeyVal = keyVal.replace("tiles/", "");
				try {
					// tileDB is created only in loadCacheTexture; a database error leaves the tile
					// blank.
					Cursor cursor = tileDB.executeQuery("select * from tiles where tile='" + tmpKeyVal.replace("'", "''") + "'");
					while(cursor.moveToNext()) {
						asset = cursor.getString(cursor.getColumnIndex("key"));
						Texture2D tex = new Texture2D();
						tex.loadAsset(UWData.getContext(), asset, gl);
						textures.put(keyVal, tex);
					}
					cursor.close();
				} catch (SQLiteException e) {
				}
				if(asset == null) {
					Texture2D tex = blankTexture(gl);
					textures.put(keyVal, tex);
				}
			}
			queuedKeys.remove(keyVal);
		}
	}
	/**
	 * Any key still in currentKeys was not requested since startTileRequests, so its texture and
	 * queue entry are dropped.
	 */
	public static void endTileRequests(GL10 gl) {
		//delete the tiles that were not requested since the last start
		for(int i = 0; i < currentKeys.size(); i++) {
			String key = currentKeys.get(i);
			if(textures.containsKey(key)) {
				Texture2D tex = textures.get(key);
				if(tex != blankTexture(gl)) {
					tex.remove(gl);
				}
				textures.remove(key);
			}
		}

		//and drop the stale requests from the queue
		for(int i = 0; i < currentKeys.size(); i++) {
			String key = currentKeys.get(i);
			if(queuedKeys.containsKey(key)) {
				queuedKeys.remove(key);
			}
		}
	}


	/**
	 * Requesting a key removes it from currentKeys, which keeps it alive through endTileRequests.
	 */
	public static Texture2D textureForKey(String key, boolean retrieve) {
		Texture2D tex = null;

		//check first if it exists in the cache
		if(externalTiles) {
			key = key.replace("map", "ext");
		} else {
			key = key.replace("ext", "map");
		}
		if(cacheTextures.containsKey(key)) {
			//use from cache if possible
			tex = cacheTextures.get(key);
		} else {
			//check if it exists already and read it from the cache if need be
			if(!textures.containsKey(key)) {
				if(retrieve) {
					// With retrieve set an unknown tile is queued and null is returned until it
					// loads; without it null is returned at once.
					if(!queuedKeys.containsKey(key)) {
						queuedKeys.put(key, new Integer(1));
					}
				} else {
					return tex;
				}
			}

			//get the keys and get the current key index to delete
			int currentKeyIndex = -1;
			for(int i = 0; i < currentKeys.size(); i++) {
				String tmpKey = currentKeys.get(i);
				if(tmpKey.equals(key)) {
					currentKeyIndex = i;
				}
			}

			//if the tile has been found
			if(currentKeyIndex > -1) {
				// Only the last match is removed, which is enough while currentKeys holds each key
				// once.
				currentKeys.remove(currentKeyIndex);
			}
			tex = textures.get(key);
		}
		return tex;
	}

}
