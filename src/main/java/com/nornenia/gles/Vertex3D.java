/*
 * Mutable 3D point, used by Texture2D.drawAtVertex as a draw position; the static helpers return
 * new instances and leave their arguments unchanged.
 */
package com.nornenia.gles;

public class Vertex3D 
{
	public float x;
	public float y;
	public float z;
	
	public Vertex3D()
	{
		x = y = z = 0;
	}
	
	public Vertex3D(float newX, float newY, float newZ)
	{
		x = newX;
		y = newY;
		z = newZ;
	}
	
	
	public static Vertex3D Make(float newX, float newY, float newZ)
	{
		return new Vertex3D(newX, newY, newZ);
	}
	
	
	public static Vertex3D Add(Vertex3D v1, Vertex3D v2)
	{
		return Vertex3D.Make(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
	}
	
	
	public static Vertex3D Subtract(Vertex3D v1, Vertex3D v2)
	{
		return Vertex3D.Make(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
	}
	
	
	/**
	 * Multiplies every component, e.g. (1, 2, 3) with s = 2 gives (2, 4, 6).
	 */
	public static Vertex3D Scale(Vertex3D v, float s)
	{
		return Vertex3D.Make(v.x * s, v.y * s, v.z * s);
	}
}
