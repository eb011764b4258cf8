/*
 * Mutable three-component float vector with simple constructors.
 */
package com.nornenia.gles;

/* 3D Vectors */

public class Vector3D 
{
	public float x;
	public float y;
	public float z;
	
	public Vector3D()
	{
		x = y = z = 0;
	}
	
	public Vector3D(float newX, float newY, float newZ)
	{
		x = newX;
		y = newY;
		z = newZ;
	}
	
	public static Vector3D Make(float newX, float newY, float newZ)
	{
		return new Vector3D(newX, newY, newZ);
	}
	
	/**
	 * Negates entries 2, 6 and 10 of a 16-float matrix array.
	 */
	public static Vector3D FromMatrix(float[] matrix)
	{
		return Vector3D.Make(-matrix[2], -matrix[6], -matrix[10]);
	}
}
