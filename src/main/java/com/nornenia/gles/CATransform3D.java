package com.nornenia.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A 4x4 matrix kept in the column-major order that GL and android.opengl.Matrix use: m{r}{c}
 * is entry (r-1)*4+(c-1) of the array.
 */
public class CATransform3D 
{
	public float m11, m12, m13, m14;
	public float m21, m22, m23, m24;
	public float m31, m32, m33, m34;
	public float m41, m42, m43, m44;
	
	/**
	 * A new identity matrix on every call, so callers may change it freely.
	 */
	public static CATransform3D Identity()
	{
		CATransform3D t = new CATransform3D();
		// Only the diagonal is set; every other field keeps its default of 0.
		t.m11 = t.m22 = t.m33 = t.m44 = 1.0f;
		return t;
	}
	
	/**
	 * A copy of the 16 values; changing it leaves the matrix as it is.
	 */
	public float[] matrix()
	{
		return new float[] {
			m11, m12, m13, m14,
			m21, m22, m23, m24,
			m31, m32, m33, m34,
			m41, m42, m43, m44
		};
	}
	
	public void update(float[] a)
	{
		// The array needs at least 16 values, in matrix() order; a shorter one throws
		// ArrayIndexOutOfBoundsException.
		m11 = a[0];  m12 = a[1];  m13 = a[2];  m14 = a[3];
		m21 = a[4];  m22 = a[5];  m23 = a[6];  m24 = a[7];
		m31 = a[8];  m32 = a[9];  m33 = a[10]; m34 = a[11];
		m41 = a[12]; m42 = a[13]; m43 = a[14]; m44 = a[15];
	}
	
	/**
	 * The values in a direct buffer in native order, as glLoadMatrixf takes them.
	 */
	public FloatBuffer buffer()
	{
		// 16 floats at 4 bytes each is 64 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(16 * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer fb = byteBuffer.asFloatBuffer();
		fb.put(matrix());
		// put leaves the position at 16, so it is rewound for GL to read from the first value.
		fb.position(0);
		return fb;
	}
}
