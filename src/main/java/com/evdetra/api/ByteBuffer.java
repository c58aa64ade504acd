package com.evdetra.api;

/**
 * A byte list that grows as bytes are appended.
 */
public class ByteBuffer {

	private byte[] data = new byte[64];
	private int size = 0;

	public void appendByte(byte b) {
		ensureCapacity(size + 1);
		data[size++] = b;
	}

	public void appendBytes(byte[] bytes) {
		appendBytes(bytes, bytes.length);
	}

	/**
	 * Appends the first length bytes of bytes.
	 */
	public void appendBytes(byte[] bytes, int length) {
		ensureCapacity(size + length);
		System.arraycopy(bytes, 0, data, size, length);
		size += length;
	}

	/**
	 * A copy of the bytes appended so far.
	 */
	public byte[] getBuffer() {
		byte[] buffer = new byte[size];
		System.arraycopy(data, 0, buffer, 0, size);
		return buffer;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > data.length) {
			byte[] grown = new byte[Math.max(capacity, data.length * 2)];
			System.arraycopy(data, 0, grown, 0, size);
			data = grown;
		}
	}
}
