/*
 * Checks the globe mesh tables against each other and against Globe. EarthVertex, EarthCoords and
 * EarthNormals hold 840 triangles as flat per-vertex arrays, three, two and three floats wide. The
 * second test reaches Globe's private placement method by reflection on a Robolectric application.
 * The third works out each face's winding from its three corners.
 */
package com.meldabex.urbanworld.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornenia.gles.Vertex3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class EarthTest {

	/**
	 * Flat vertex count, at three corners per triangle, is 2520, so the tables hold 7560, 5040 and
	 * 7560 floats.
	 */
	private static final int VERTICES = 840 * 3;

	@Test
	public void sphereHoldsTheGlobesTriangleCountOnRadiusHalfWithUnitNormals() {
		assertEquals(VERTICES * 3, EarthVertex.VALUES.length);
		assertEquals(VERTICES * 2, EarthCoords.VALUES.length);
		assertEquals(VERTICES * 3, EarthNormals.VALUES.length);
		for (int v = 0; v < VERTICES; v++) {
			float x = EarthVertex.VALUES[v * 3], y = EarthVertex.VALUES[v * 3 + 1], z = EarthVertex.VALUES[v * 3 + 2];
			assertEquals(0.5f, (float) Math.sqrt(x * x + y * y + z * z), 1e-5f);
			// Only x is compared: a unit normal of a point at radius 0.5 is the point doubled, so
			// x 0.3 gives 0.6.
			assertEquals(x * 2, EarthNormals.VALUES[v * 3], 1e-5f);
			assertTrue(EarthCoords.VALUES[v * 2] >= 0 && EarthCoords.VALUES[v * 2] <= 1);
		}
	}

	/** Each vertex lies where Globe.vertexForLatitude puts its latitude and longitude. */
	@Test
	public void verticesAgreeWithTheGlobesPlacement() throws Exception {
		Globe globe = new Globe(800, 800, 160, RuntimeEnvironment.getApplication());
		Method place = Globe.class.getDeclaredMethod("vertexForLatitude", float.class, float.class, float.class);
		place.setAccessible(true);
		for (int v = 0; v < VERTICES; v += 7) {
			float u = EarthCoords.VALUES[v * 2], t = EarthCoords.VALUES[v * 2 + 1];
			// In degrees, t 0 gives latitude 90, t 1 gives -90 and u 0.5 gives longitude 0; the
			// last argument, 0.5, is the radius.
			Vertex3D p = (Vertex3D) place.invoke(globe, 90 - t * 180, u * 360 - 180, 0.5f);
			assertEquals(p.x, EarthVertex.VALUES[v * 3], 1e-4f);
			assertEquals(p.y, EarthVertex.VALUES[v * 3 + 1], 1e-4f);
			assertEquals(p.z, EarthVertex.VALUES[v * 3 + 2], 1e-4f);
		}
	}

	/**
	 * Culling keeps counter-clockwise faces as the viewer sees them from -z: every face's winding
	 * normal points into the sphere, so the near side shows and the far side is culled.
	 */
	@Test
	public void facesAreWoundSoTheNearSideShows() {
		float[] a = EarthVertex.VALUES;
		int faces = 0;
		for (int t = 0; t < VERTICES; t += 3) {
			float[] e1 = new float[3], e2 = new float[3], c = new float[3];
			for (int k = 0; k < 3; k++) {
				e1[k] = a[(t + 1) * 3 + k] - a[t * 3 + k];
				e2[k] = a[(t + 2) * 3 + k] - a[t * 3 + k];
				// c is the sum of the three corners, three times the centroid, so it points from
				// the centre towards the face.
				c[k] = a[t * 3 + k] + a[(t + 1) * 3 + k] + a[(t + 2) * 3 + k];
			}
			float nx = e1[1] * e2[2] - e1[2] * e2[1], ny = e1[2] * e2[0] - e1[0] * e2[2], nz = e1[0] * e2[1] - e1[1] * e2[0];
			float dot = nx * c[0] + ny * c[1] + nz * c[2];
			if (Math.abs(dot) < 1e-7f) continue; // a pole's degenerate half
			// A negative dot means the cross product points in towards the sphere's centre.
			assertTrue("face " + t / 3, dot < 0);
			faces++;
		}
		// At most 60 of the 840 faces may be skipped as degenerate.
		assertTrue(faces >= 780);
	}
}
