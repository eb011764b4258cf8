package com.nornenia.gles;

import android.util.FloatMath;

public class Quaternion3D {
	public float x ;
    public float y;
    public float z;
    public float w;
    
    /**
     * A square root at or below this is treated as too small to divide by, because 0.5 / s would
     * blow up.
     */
    private static final float QUATERNION_TRACE_ZERO_TOLERANCE = 0.1f;
    private static final int A = 1, E = 2, I = 3;
    
    
    /**
     * All four components start at zero, not at the identity rotation (w = 1). Any branch below
     * that assigns nothing returns this zero quaternion.
     */
    public Quaternion3D(){
    	x=0f;
    	y=0f;
    	z=0f;
    	w=0f;
    }
    
    // Normalized LERP
    public static Quaternion3D MakeWithNLERP(Quaternion3D from, Quaternion3D to, float perc){
    	Quaternion3D res = new Quaternion3D();
    	
    	// perc 0 gives from and 1 gives to; for 0.25 the weights are 0.75 and 0.25 before
    	// normalizing.
    	float invPerc = 1.0f - perc;
    	
    	res.x = from.x * invPerc + to.x * perc;
    	res.y = from.y * invPerc + to.y * perc;
    	res.z = from.z * invPerc + to.z * perc;
    	res.w = from.w * invPerc + to.w * perc;
    	
    	// If from and to cancel out, for example to = -from at perc 0.5, the magnitude is zero and
    	// every component becomes NaN.
    	Normalize(res);
    	
    	return res;
    }
    
    /**
     * Reads m[0], m[5] and m[10] as the diagonal, and the off-diagonal pairs in the same layout
     * SetUsingQuaternion3D writes.
     */
    public static Quaternion3D MakeWithMatrix3D(float m[]){
    	Quaternion3D q = new Quaternion3D();
    	float s;
    	int a;
    	
    	// Find the trace of the matrix
        float trace = m[ 0 ] + m[ 5 ] + m[ 10 ];
        
        // Check the trace sign to determine which path to take
        if (trace > 0.0f)
        {
            // We have w biggest
            s = FloatMath.sqrt (trace + 1.0f);
            // Because trace + 1 = 4w² for a unit quaternion, s is 2w. For the identity trace is 3,
            // s is 2 and w is 1.
            q.w = s * 0.5f;

            // Normalize the orientation change
            s = 0.5f / s;

            // Calculate x, y, z
            q.x = (m[9] - m[6]) * s;
            q.y = (m[2] - m[8]) * s;
            q.z = (m[4] - m[1]) * s;
        }
        else
        {
        	// Check which of x, y or z is bigger
            
     		//If the trace of the matrix is not positive,
     		//first check which is the biggest of m00,
     		//m11,m22, in order to determine which of x,y,z
     		//is biggest
     		
     		//   | m00 0 0 |
     		//   | 0 m11 0 |
     		//   | 0 0 m22 |
     		
     		
     		if(m[ 0 ] > m[ 5 ]){
     			if(m[ 10 ] > m[ 0 ]){
     				a = I;
     			}else{
     				a = A;
     			}
     		}else{
     			if(m[ 10 ] > m[ 5 ]){
     				a = I;
     			}else{
     				a = E;
     			}	
     		}

            
            // Each case first solves for the largest component to keep the divisor well away from
            // zero. It then falls back to the other two axes in turn when the square root is at or
            // below the 0.1 tolerance.
            switch (a)
            {
            	case A:
            	{
            		//If a is biggest, then compute $x$ first, from
            		//m00 - (m11 + m22) + 1
            		s = FloatMath.sqrt (m[ 0 ] - (m [ 5 ] + m[10]) + 1.0f);

                    //If s is still big enough, it can compute correctly
                    //otherwise it will use another way
                    if (s > QUATERNION_TRACE_ZERO_TOLERANCE)
                    {
                        q.x = s * 0.5f;

                        // Normalize the orientation change
                        s = 0.5f / s;

                        // Calculate w, y, z
                        q.w = (m[9] - m[6]) * s;
                        q.y = (m[1] + m[4]) * s;
                        q.z = (m[2] + m[8]) * s;
                    }
                    else
                    {
                    	// It's possible that here the angle
                        // is very small. It's necessary to
                        // use another way to compute.
                        float sZ = FloatMath.sqrt (m[10] - (m [0] + m[5]) + 1.0f);
                        // If all three roots are at or below the tolerance, no branch assigns a
                        // value and q stays all zero.
                        if (sZ > QUATERNION_TRACE_ZERO_TOLERANCE)
                        {
                            q.z = sZ * 0.5f;

                            // Normalize the zrotation change
                            sZ = 0.5f / sZ;

                            // Calculate w, x, y
                            q.w = (m[4] - m[1]) * sZ;
                            q.x = (m[8] + m[2]) * sZ;
                            q.y = (m[9] + m[6]) * sZ;
                        }
                        else
                        {
                        	// It's possible that here the angle
                            // is very very small.
                            // It's necessary to use another way to
                            // compute.
                            float sY = FloatMath.sqrt (m[5] - (m [10] + m[0]) + 1.0f);
                            if (sY > QUATERNION_TRACE_ZERO_TOLERANCE)
                            {
                                q.y = sY * 0.5f;

                                // Normalize the yrotation change
                                sY = 0.5f / sY;

                                // Calculate w, x, z
                                q.w = (m[2] - m[8]) * sY;
                                q.z = (m[6] + m[9]) * sY;
                                q.x = (m[4] + m[1]) * sY;
                            }
                        }
                    }
                    break;
                }
            	case E:
               	{
            		//If e is biggest, then compute $y$ first, from
            		//m11 - (m22 + m00) + 1
             		s = FloatMath.sqrt( m[ 5 ] - ( m[ 10 ]  + m[ 0 ] ) + 1.0f );

                      if( s > QUATERNION_TRACE_ZERO_TOLERANCE){
                          q.y = s * 0.5f;

                          // Normalize the orientation change
                          s = 0.5f / s;

                          // Calculate w, x, z
                          q.w = ( m[ 2 ] - m[ 8 ] ) * s;
                          q.z = ( m[ 6 ] + m[ 9 ] ) * s;
                          q.x = ( m[ 4 ] + m[ 1 ] ) * s;
                      }else{
                    	  // It's possible that here the angle is very small
                    	  // The other ways to compute.
                    	  float sZ= FloatMath.sqrt( m[ 10 ] - ( m[ 0 ] + m[ 5 ] ) + 1.0f );
                    	 
                    	  if( sZ > QUATERNION_TRACE_ZERO_TOLERANCE){
                        	  q.z = sZ * 0.5f;

                              // Normalize the orientation change
                              sZ = 0.5f / sZ;

                              // Calculate w, x, y
                              q.w = ( m[ 4 ] - m[ 1 ] ) * sZ;
                              q.x = ( m[ 8 ] + m[ 2 ] ) * sZ;
                              q.y = ( m[ 9 ] + m[ 6 ] ) * sZ;
                          }else{
                        	  s = FloatMath.sqrt( m[ 0 ] - ( m[ 5 ] + m[ 10 ] ) + 1.0f );

                              if( s > QUATERNION_TRACE_ZERO_TOLERANCE ){
                            	  q.x = s * 0.5f;

                                  // Normalize the orientation change
                                  s = 0.5f / s;

                                  // Calculate w, y, z
                                  q.w = ( m[ 9 ] - m[ 6 ] ) * s;
                                  q.y = ( m[ 1 ] + m[ 4 ] ) * s;
                                  q.z = ( m[ 2 ] + m[ 8 ] ) * s;
                              }
                          }
                    }
                  break;
              }
              case I:{
            	  //If i is biggest, then compute $z$ first, from
      			  //m22 - (m00 + m11) + 1
            	  s = FloatMath.sqrt( m[ 10 ] - ( m[ 0 ] + m[ 5 ] ) + 1.0f );
            	  
            	// If s is still big enough, it can compute correctly
            	  if( s > QUATERNION_TRACE_ZERO_TOLERANCE ){
                      q.z = s * 0.5f;

                      // Normalize the orientation change
                      s = 0.5f / s;

                      // Calculate w, x, y
                      q.w = ( m[ 4 ] - m[ 1 ] ) * s;
                      q.x = ( m[ 8 ] + m[ 2 ] ) * s;
                      q.y = ( m[ 9 ] + m[ 6 ] ) * s;
                  }else{
                      // If s is very small, compute using biggest from rest
                	  
                	  // if biggest is a
                	  s = FloatMath.sqrt( m[ 0 ] - ( m[ 5 ] + m[ 10 ] ) + 1.0f );
                  
                        if( s > QUATERNION_TRACE_ZERO_TOLERANCE ){
                        	// Calculate x
                            q.x = s * 0.5f;

                            // Normalize the orientation change
                            s = 0.5f / s;

                            // Calculate w, y, z
                            q.w = ( m[ 9 ] - m[ 6 ] ) * s;
                            q.y = ( m[ 1 ] + m[ 4 ] ) * s;
                            q.z = ( m[ 2 ] + m[ 8 ] ) * s;
                        }else{
                        	 // if biggest is e
                        	float sY = FloatMath.sqrt( m[ 5 ] - ( m[ 10 ] + m[ 0 ] ) + 1.0f );
                        	
                              if( sY > QUATERNION_TRACE_ZERO_TOLERANCE ){
                            	  // Calculate y
                                  q.y = sY * 0.5f;

                                  // Normalize the orientation change
                                  sY = 0.5f / sY;

                                  // Calculate w, x, z
                                  q.w = ( m[ 2 ] - m[ 8 ] ) * sY;
                                  q.z = ( m[ 6 ] + m[ 9 ] ) * sY;
                                  q.x = ( m[ 4 ] + m[ 1 ] ) * sY;
                              }
                          }
                	  }
              	break;
              }
            }
        }
        return q;
    }
    
    // Usual vector normalization
    private static void Normalize(Quaternion3D q){
    	// A zero quaternion gives mag 0, and every component becomes NaN.
    	float mag = FloatMath.sqrt(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w);
    	
    	q.x /= mag;
    	q.y /= mag;
    	q.z /= mag;
    	q.w /= mag;
    }
    
}
