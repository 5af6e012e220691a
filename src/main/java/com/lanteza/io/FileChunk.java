/*
 * Describes one span of a file, a start position and a byte count, with a buffer that stays null
 * until allocate is called.
 */
package com.lanteza.io;

/**
 * A piece of a file held in memory: its position in the file, its buffer and the count of valid bytes.
 */
public class FileChunk
{
	private long pos = 0;
	private int length = 0;
	private byte[] buffer = null;

	public FileChunk(long pos, int length)
	{
		this.pos = pos;
		this.length = length;
	}

	/**
	 * Makes a buffer of the chunk's length.
	 */
	public void allocate()
	{
		// Replaces any earlier buffer with a new zeroed one. A later setLength does not resize it,
		// so call allocate again after changing the length.
		buffer = new byte[length];
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
}
