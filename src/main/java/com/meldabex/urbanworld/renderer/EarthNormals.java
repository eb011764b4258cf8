package com.meldabex.urbanworld.renderer;

/**
 * Unit outward normals for each vertex of EarthVertex: on a sphere centred at the origin, the
 * vertex over the radius.
 */
public class EarthNormals {

	public static final float[] VALUES = make();

	private static float[] make() {
		float[] out = new float[EarthVertex.VALUES.length];
		for (int i = 0; i < out.length; i++) {
			// Dividing by RADIUS makes each vector unit length, so (0, 0.5, 0) becomes (0, 1, 0).
			out[i] = EarthVertex.VALUES[i] / EarthVertex.RADIUS;
		}
		return out;
	}
}
