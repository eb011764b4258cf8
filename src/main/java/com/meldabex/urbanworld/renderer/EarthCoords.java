package com.meldabex.urbanworld.renderer;

/**
 * Texture coordinates (u, v) for each vertex of EarthVertex: u = (lng + 180) / 360 runs west to
 * east, v = (90 - lat) / 180 runs north to south.
 */
public class EarthCoords {

	public static final float[] VALUES = make();

	private static float[] make() {
		float[] ll = EarthVertex.latLngs();
		float[] out = new float[ll.length];
		// Two floats per vertex in latLngs order, so entry v lines up with EarthVertex vertex v.
		for (int v = 0; v < ll.length / 2; v++) {
			// Example: lat 0, lng 0 gives (0.5, 0.5); lat 90 gives v = 0.
			out[v * 2] = (ll[v * 2 + 1] + 180.0f) / 360.0f;
			out[v * 2 + 1] = (90.0f - ll[v * 2]) / 180.0f;
		}
		return out;
	}
}
