/*
 * Country-level data provider built from one row of a country cursor, with the same favourite
 * scheme as cities under "country_<id>" keys. It also carries a list of child city providers,
 * which starts empty here and is exposed through groupList. Its map zoom comes from its own row
 * rather than a constant. parentTotal queries the database for the largest city value of the
 * active filter, which serves as a reference total. segmentColour follows the same index pattern
 * as cities with a yellow palette.
 */
package com.meldabex.urbanworld.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.nornenia.db.OSDatabase;
import com.nornenia.geom.CGPoint;
import com.nornenia.gles.UIColor;

import java.util.ArrayList;

public class UWDataCountry extends UWDataProvider
{
	/**
	 * Child providers; left empty by the constructor and filled by whatever groups cities under
	 * this country.
	 */
	public ArrayList<UWDataProvider>	cities;
	public boolean						cityFilterActive;
	/**
	 * Raw zoom read from the country_zoom column; mapZoom scales it.
	 */
	public float						countryZoom;

	UWDataCountry(Cursor countryCursor)
	{
		// The cursor must already sit on a valid row; '|' in the stored name becomes an
		// apostrophe, and unlike cities no '/' is stripped from the label.
		this.name = countryCursor.getString(countryCursor.getColumnIndex("country_name"))
				.replace("|", "'");
		this.dpId = countryCursor.getInt(countryCursor.getColumnIndex("country_id"));
		this.cities = new ArrayList<UWDataProvider>();
		this.labelName = this.name;
		this.latitude = countryCursor.getDouble(countryCursor.getColumnIndex("country_latitude"));
		this.longitude = countryCursor.getDouble(countryCursor.getColumnIndex("country_longitude"));
		float x = countryCursor.getFloat(countryCursor.getColumnIndex("country_map_x"));
		float y = countryCursor.getFloat(countryCursor.getColumnIndex("country_map_y"));
		this.center = CGPoint.Make(x, y);
		this.countryZoom = countryCursor.getFloat(countryCursor.getColumnIndex("country_zoom"));

		this.dataVisuals = new UWDataVisuals(countryCursor, false);
	}

	@Override
	public boolean isFavourite()
	{
		SharedPreferences pref = UWData.getContext().getSharedPreferences("MyPreferences",
				Context.MODE_MULTI_PROCESS);

		return pref.contains("country_" + this.dpId);
	}

	@Override
	public double parentTotal()
	{
		// Uses the compare sub-section metric instead of the data one when useCompareMetric is
		// set; a null sub-section metric is matched as an empty identifier string.
		OSDatabase db = UWData.database();
		UWDataSubSecMetric subSecMetric = UWData.dataSecSubMetric();
		if (this.useCompareMetric)
			subSecMetric = UWData.compareSecSubMetric();
		double rVal = 0;
		UWDataSubMetric subMetric = UWData.dataFilter();
		// Selects the single highest value of the filter column across all cities for that
		// sub-section metric, sorted descending with limit 0,1. The query does not restrict by
		// this country's id.
		String qry = "select d." + subMetric.identifier
				+ " from cities as c, city_data as d where c.city_id=d.city_id and d.sub_sec_metric_identifier='"
				+ ((subSecMetric == null) ? "" : subSecMetric.identifier)
				+ "' order by d."
				+ subMetric.identifier + " desc limit 0,1";

		Cursor cursor = db.executeQuery(qry);
		// At most one row comes back, so the loop reads once or not at all; with no rows the
		// result stays 0.
		while (cursor.moveToNext())
			rVal = cursor.getDouble(cursor.getColumnIndex(subMetric.identifier));

		cursor.close();

		return rVal;
	}

	@Override
	public void makeFavourite(boolean fav)
	{
		SharedPreferences pref = UWData.getContext().getSharedPreferences("MyPreferences",
				Context.MODE_MULTI_PROCESS);

		// Changes preferences only when the requested state differs, mirroring the city logic with
		// "country_" keys.
		if (pref.contains("country_" + this.dpId) && !fav)
		{
			SharedPreferences.Editor edit = pref.edit();

			edit.remove("country_" + this.dpId);
			edit.commit();
		}
		else if (!pref.contains("country_" + this.dpId) && fav)
		{
			SharedPreferences.Editor edit = pref.edit();

			edit.putBoolean("country_" + this.dpId, true);
			edit.commit();
		}
	}

	@Override
	public UIColor titleColor()
	{
		return new UIColor(255.0f / 255.0f, 200.0f / 255.0f, 13.0f / 255.0f, 1);
	}

	@Override
	public String dataTable()
	{
		return "country_data";
	}

	@Override
	public String dataId()
	{
		return "country_id";
	}

	@Override
	public float mapZoom()
	{
		// Scales the stored zoom down by 20%, so a country_zoom of 1.0 gives 0.8 and 0.5 gives
		// 0.4.
		return this.countryZoom * 0.8f;
	}

	@Override
	public UIColor segmentColour(int segIndex, int numSegs)
	{
		UIColor rColour;
		UIColor colZero = new UIColor(255.0f / 255.0f, 209.0f / 255.0f, 0.0f, 1);
		UIColor colOne = new UIColor(1.0f, 0.741f, 0.0f, 1);
		UIColor colTwo = new UIColor(1.0f, 0.961f, 0.729f, 1);
		UIColor colThree = new UIColor(0.925f, 0.627f, 0.0f, 1);
		UIColor colFour = new UIColor(1.0f, 0.898f, 0.275f, 1);
		UIColor colFive = new UIColor(252.0f / 255.0f, 175.0f / 255.0f, 0.0f, 1);
		UIColor colSix = new UIColor(190.0f / 255.0f, 139.0f / 255.0f, 27.0f / 255.0f, 1);
		// Same index pattern as cities: numSegs outside 2–7 gives colZero everywhere. For numSegs
		// 7, segIndex 4 gives colFive and segIndex 6 or higher gives colSix.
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

	/**
	 * Returns the cities field itself, not a copy, so edits through the result change this
	 * country's list.
	 */
	public ArrayList<UWDataProvider> groupList()
	{
		return cities;
	}
}
