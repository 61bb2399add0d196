package com.melrelia.causetree.element.factory.provider.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * NIO buffers for geometry data. Float and short buffers are direct in native order, int buffers
 * wrap their array (callers read it back with array()). Every buffer starts at position 0 with
 * capacity equal to its length.
 */
public class BufferUtils {

	public static FloatBuffer createFloatBuffer(int size) {
		return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public static FloatBuffer createFloatBuffer(float[] data) {
		FloatBuffer buffer = createFloatBuffer(data.length);
		buffer.put(data).rewind();
		return buffer;
	}

	public static IntBuffer createIntBuffer(int[] data) {
		return IntBuffer.wrap(data);
	}

	public static ShortBuffer createShortBuffer(int size) {
		return ByteBuffer.allocateDirect(size * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
	}

}
