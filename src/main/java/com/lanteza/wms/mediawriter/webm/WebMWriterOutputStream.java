/*
 * Collects written bytes in an array that grows as needed, and lets earlier bytes be patched with
 * writeAt, which WebMWriterUtils uses to fill in master element sizes. Offsets given to writeAt
 * are buffer offsets, as size returns them, not stream positions.
 */
package com.lanteza.wms.mediawriter.webm;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growing byte buffer that EBML elements are written into. position is the offset in the whole WebM
 * stream of the buffer's first byte, for elements that record where they are.
 */
public class WebMWriterOutputStream extends OutputStream
{
	private byte[] buffer = null;
	private int size = 0;
	private int position = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		// At least 16 bytes, so doubling always makes room even when initialSize is zero.
		buffer = new byte[Math.max(16, initialSize)];
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	// bytes written so far
	public int size()
	{
		return size;
	}

	private void ensure(int needed)
	{
		if (size + needed > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(size + needed, buffer.length * 2));
	}

	@Override
	public void write(int b)
	{
		ensure(1);
		buffer[size++] = (byte)b;
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		ensure(len);
		System.arraycopy(b, off, buffer, size, len);
		size += len;
	}

	// overwrites bytes already written at offset
	public void writeAt(int offset, byte[] b, int off, int len)
	{
		// Neither grows the buffer nor changes size, so the range must already have been written.
		System.arraycopy(b, off, buffer, offset, len);
	}

	/**
	 * The bytes written: a copy of exactly those bytes, or (copy false) the buffer itself, which may be longer.
	 */
	public byte[] getBuffer(boolean copy)
	{
		if (copy)
			return Arrays.copyOf(buffer, size);
		return buffer;
	}
}
