/*
 * Copies a float buffer once into a GL 1.1 vertex buffer object and keeps its name until remove
 * deletes it; the GL10 passed in must also be a GL11.
 */
package com.nornenia.gles;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class VertexBuffer {
	
	private int[] bufferId;
	
	public VertexBuffer(FloatBuffer vertexBuffer, GL10 gl)
	{
		bufferId =  new int[1];
		GL11 gl11 = (GL11) gl;
		
		gl11.glGenBuffers(1, bufferId, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferId[0]);
		// The size is capacity times four bytes per float, so 12 floats upload 48 bytes.
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}
	
	
	public int getBufferName()
	{
		return bufferId[0];
	}
	
	
	public void remove(GL10 gl)
	{
		GL11 gl11 = (GL11) gl;
		gl11.glDeleteBuffers(1, bufferId, 0);
	}
}
