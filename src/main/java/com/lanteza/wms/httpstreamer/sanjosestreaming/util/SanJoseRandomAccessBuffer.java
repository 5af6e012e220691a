/*
 * Collects bytes in a growing array that keeps a write position and a high-water length, so a box
 * can be started, filled and then given its size with writeAtomSize; toArray copies out exactly
 * the bytes written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

// a growing byte buffer written like a file, for building boxes (bootstrap info) whose sizes are filled in afterwards
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	/**
	 * pos is where the next write lands; length is the furthest byte ever written, and it is what
	 * toArray returns.
	 */
	private int pos = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		buffer = new byte[Math.max(16, initialSize)];
	}

	public long getFilePointer()
	{
		return pos;
	}

	private void ensureCapacity(int needed)
	{
		if (needed <= buffer.length)
			return;
		// Grows to at least double the current size, e.g. 16 bytes needing 20 become 32, so
		// repeated small writes copy rarely; only the first length bytes are carried over.
		byte[] newBuffer = new byte[Math.max(needed, buffer.length * 2)];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public void write(int b)
	{
		ensureCapacity(pos + 1);
		buffer[pos++] = (byte)b;
		if (pos > length)
			length = pos;
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int offset, int len)
	{
		ensureCapacity(pos + len);
		System.arraycopy(b, offset, buffer, pos, len);
		pos += len;
		if (pos > length)
			length = pos;
	}

	// writes the size of the box that starts at boxStart (up to the current position) into its first four bytes
	public void writeAtomSize(long boxStart)
	{
		int start = (int)boxStart;
		// e.g. a box started at 10 with pos at 42 gets size 32, written 00 00 00 20; the four
		// bytes at boxStart must already have been written, since this only overwrites them.
		long size = pos - start;
		buffer[start] = (byte)((size >> 24) & 0xFF);
		buffer[start + 1] = (byte)((size >> 16) & 0xFF);
		buffer[start + 2] = (byte)((size >> 8) & 0xFF);
		buffer[start + 3] = (byte)(size & 0xFF);
	}

	public void close()
	{
		pos = length;
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
