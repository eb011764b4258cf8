package com.meldabex.urbanworld.renderer;

/**
 * The globe's sphere of radius 0.5 as 840 separate triangles (2520 vertices of x, y, z), y toward
 * the north pole, placed as Globe.vertexForLatitude places points: lat 0, lng 0 lies at z = -0.5,
 * facing the viewer. Each triangle is wound counter-clockwise as seen from that viewer, so the
 * near side survives back-face culling.
 */
public class EarthVertex {

	static final int LAT_BANDS = 14;
	static final int LNG_BANDS = 30;
	static final float RADIUS = 0.5f;

	public static final float[] VALUES = make();

	/**
	 * Latitude and longitude in degrees of each vertex in drawing order: every grid cell gives
	 * the triangles (south-west, south-east, north-east) and (south-west, north-east, north-west).
	 */
	static float[] latLngs() {
		// 14 by 30 cells, 6 vertices each, 2 floats each: 5040 floats, or 2520 vertices.
		float[] out = new float[LAT_BANDS * LNG_BANDS * 6 * 2];
		int n = 0;
		for (int i = 0; i < LAT_BANDS; i++) {
			// Float maths on the int product, so i = 1 gives south = -90 + 180/14, about -77.14.
			float south = -90.0f + 180.0f * i / LAT_BANDS;
			float north = -90.0f + 180.0f * (i + 1) / LAT_BANDS;
			for (int j = 0; j < LNG_BANDS; j++) {
				float west = -180.0f + 360.0f * j / LNG_BANDS;
				float east = -180.0f + 360.0f * (j + 1) / LNG_BANDS;
				// This order sets the winding: swapping two corners of a triangle reverses it, and
				// culling then drops the near side.
				float[] cell = { south, west, south, east, north, east, south, west, north, east, north, west };
				System.arraycopy(cell, 0, out, n, cell.length);
				n += cell.length;
			}
		}
		return out;
	}

	private static float[] make() {
		float[] ll = latLngs();
		float[] out = new float[ll.length / 2 * 3];
		for (int v = 0; v < ll.length / 2; v++) {
			double lat = Math.toRadians(ll[v * 2]);
			// Shifting by 90 degrees puts lng 0 at sin(-90) = -1, so z = -0.5 and x = 0. Lng 90
			// gives x = 0.5.
			double lng = Math.toRadians(ll[v * 2 + 1] - 90.0f);
			out[v * 3] = (float) (RADIUS * Math.cos(lat) * Math.cos(lng));
			out[v * 3 + 1] = (float) (RADIUS * Math.sin(lat));
			out[v * 3 + 2] = (float) (RADIUS * Math.cos(lat) * Math.sin(lng));
		}
		return out;
	}
}
