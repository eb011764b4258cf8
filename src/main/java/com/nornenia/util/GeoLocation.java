package com.nornenia.util;

/**
 * A place on the earth in degrees.
 */
public class GeoLocation 
{
	public float latitude;
	public float longitude;
	
	/**
	 * No range check is made; the values are stored as given.
	 */
	public static GeoLocation Make(float lat, float lng)
	{
		GeoLocation loc = new GeoLocation();
		loc.latitude = lat;
		loc.longitude = lng;
		return loc;
	}
}
