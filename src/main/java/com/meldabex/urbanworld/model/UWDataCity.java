/*
 * City-level data provider built from one row of a city cursor. The row supplies name,
 * coordinates, map point and visuals. Favourite state lives in the shared "MyPreferences" store
 * under "city_<id>". segmentColour maps a segment position to a fixed red palette. dataTable and
 * dataId name the table and key column that queries against this provider use. Each construction
 * also advances the global loading progress in UWData.
 */
package com.meldabex.urbanworld.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.nornenia.geom.CGPoint;
import com.nornenia.gles.UIColor;

public class UWDataCity extends UWDataProvider
{
	/**
	 * The cursor must already sit on a valid row. Any '|' in the stored name becomes an
	 * apostrophe, and the label copy also drops every '/'. The progress increment comes last, so
	 * it counts only cities whose fields were all read.
	 */
	UWDataCity(Cursor cityCursor)
	{
		this.dpId = cityCursor.getInt(cityCursor.getColumnIndex("city_id"));
		this.name = cityCursor.getString(cityCursor.getColumnIndex("city_name")).replace("|", "'");
		this.labelName = this.name.replace("/", "");
		this.latitude = cityCursor.getDouble(cityCursor.getColumnIndex("city_latitude"));
		this.longitude = cityCursor.getDouble(cityCursor.getColumnIndex("city_longitude"));
		float x = cityCursor.getFloat(cityCursor.getColumnIndex("city_map_x"));
		float y = cityCursor.getFloat(cityCursor.getColumnIndex("city_map_y"));
		this.center = CGPoint.Make(x, y);

		this.dataVisuals = new UWDataVisuals(cityCursor, true);

		UWData.incrementProgress();
	}

	@Override
	public boolean isFavourite()
	{
		// Favourite state is key presence only; the stored boolean value is never read.
		SharedPreferences pref = UWData.getContext().getSharedPreferences("MyPreferences",
				Context.MODE_MULTI_PROCESS);

		return pref.contains("city_" + this.dpId);
	}

	@Override
	public void makeFavourite(boolean fav)
	{
		SharedPreferences pref = UWData.getContext().getSharedPreferences("MyPreferences",
				Context.MODE_MULTI_PROCESS);

		// Writes happen only when the requested state differs from the stored one, so repeated
		// calls with the same flag leave preferences untouched; commit writes synchronously.
		if (pref.contains("city_" + this.dpId) && !fav)
		{
			SharedPreferences.Editor edit = pref.edit();

			edit.remove("city_" + this.dpId);
			edit.commit();
		}
		else if (!pref.contains("city_" + this.dpId) && fav)
		{
			SharedPreferences.Editor edit = pref.edit();

			edit.putBoolean("city_" + this.dpId, true);
			edit.commit();
		}
	}

	@Override
	public float mapZoom()
	{
		// Fixed zoom shared by every city, unlike countries, whose zoom comes from their own row.
		return 0.35f;
	}

	@Override
	public UIColor segmentColour(int segIndex, int numSegs)
	{
		UIColor rColour;
		UIColor colZero = new UIColor(1.0f, 24.0f / 255.0f, 60.0f / 255.0f, 1);
		UIColor colOne = new UIColor(215.0f / 255.0f, 0.0f, 14.0f / 255.0f, 1);
		UIColor colTwo = new UIColor(255.0f / 255.0f, 118.0f / 255.0f, 126.0f / 255.0f, 1);
		UIColor colThree = new UIColor(155.0f / 255.0f, 0.0f, 0.0f, 1);
		UIColor colFour = new UIColor(255.0f / 255.0f, 81.0f / 255.0f, 95.0f / 255.0f, 1);
		UIColor colFive = new UIColor(185.0f / 255.0f, 0.0f, 2.0f / 255.0f, 1);
		UIColor colSix = new UIColor(97.0f / 255.0f, 14.0f / 255.0f, 33.0f / 255.0f, 1);
		// Any numSegs outside 2–7 skips every branch and yields colZero for all indexes. Within a
		// branch, an index at or past the last listed case falls to default. For example, numSegs
		// 5 and segIndex 3 give colOne, and segIndex 9 gives colThree.
		rColour = colZero;

		if (numSegs == 2)
		{
			switch (segIndex)
			{
			case 0:
				rColour = colZero;
				break;
			default:
				rColour = colOne;
				break;
			}
		}
		else if (numSegs == 3)
		{
			switch (segIndex)
			{
			case 0:
				rColour = colTwo;
				break;
			case 1:
				rColour = colZero;
				break;
			default:
				rColour = colOne;
				break;
			}
		}
		else if (numSegs == 4)
		{
			switch (segIndex)
			{
			case 0:
				rColour = colTwo;
				break;
			case 1:
				rColour = colZero;
				break;

			case 2:
				rColour = colOne;
				break;
			default:
				rColour = colThree;
				break;
			}
		}
		else if (numSegs == 5)
		{
			switch (segIndex)
			{
			case 0:
				rColour = colTwo;
				break;
			case 1:
				rColour = colFour;
				break;
			case 2:
				rColour = colZero;
				break;
			case 3:
				rColour = colOne;
				break;
			default:
				rColour = colThree;
				break;
			}
		}
		else if (numSegs == 6)
		{
			switch (segIndex)
			{
			case 0:
				rColour = colTwo;
				break;
			case 1:
				rColour = colFour;
				break;
			case 2:
				rColour = colZero;
				break;
			case 3:
				rColour = colOne;
				break;
			case 4:
				rColour = colFive;
				break;
			default:
				rColour = colThree;
				break;
			}
		}
		else if (numSegs == 7)
		{
			switch (segIndex)
			{
			case 0:
				rColour = colTwo;
				break;
			case 1:
				rColour = colFour;
				break;
			case 2:
				rColour = colZero;
				break;
			case 3:
				rColour = colOne;
				break;
			case 4:
				rColour = colFive;
				break;
			case 5:
				rColour = colThree;
				break;
			default:
				rColour = colSix;
				break;
			}
		}

		return rColour;
	}

	@Override
	public String dataTable()
	{
		// Table and key column used when this provider's metric values are looked up.
		return "city_data";
	}

	@Override
	public String dataId()
	{
		return "city_id";
	}
}
