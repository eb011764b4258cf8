/*
 * Turns a quaternion into a rotation matrix of 16 floats and reads axis vectors back out of it.
 */
package com.nornenia.gles;

public class Matrix3D {
	/**
	 * This gives a pure rotation only for a unit quaternion. The last row and column are set as in
	 * the identity, so the matrix carries no translation.
	 */
	public static void SetUsingQuaternion3D(float mat[], Quaternion3D quat){
        mat[ 0 ] = 1.0f - ( 2.0f * ( quat.y * quat.y + quat.z * quat.z ) );
        mat[ 1 ] = 2.0f * ( quat.x * quat.y - quat.z * quat.w );
        mat[ 2 ] = 2.0f * ( quat.x * quat.z + quat.y * quat.w );
        mat[ 3 ] = 0.0f;
        mat[ 4 ] = 2.0f * ( quat.x * quat.y + quat.z * quat.w );
        mat[ 5 ] = 1.0f - ( 2.0f * ( quat.x * quat.x + quat.z * quat.z ) );
        mat[ 6 ] = 2.0f * ( quat.y * quat.z - quat.x * quat.w );
        mat[ 7 ] = 0.0f;
        mat[ 8 ] = 2.0f * ( quat.x * quat.z - quat.y * quat.w );
        mat[ 9 ] = 2.0f * ( quat.y * quat.z + quat.x * quat.w );
        mat[ 10 ] = 1.0f - ( 2.0f * ( quat.x * quat.x + quat.y * quat.y ) );
        mat[ 11 ] = 0.0f;
        mat[ 12 ] = 0.0f;
        mat[ 13 ] = 0.0f;
        mat[ 14 ] = 0.0f;
        mat[ 15 ] = 1.0f;
	}
	
	public static Vertex3D upVector(float mat[]){
		// Reads elements 1, 5 and 9, the second column when the array is read row by row. The
		// identity quaternion (w=1) yields (0, 1, 0).
		return Vertex3D.Make(mat[1], mat[5], mat[9]);
	}
	
	public static Vertex3D rightVector(float mat[]){
		return Vertex3D.Make(mat[0], mat[4], mat[8]);
	}
}
