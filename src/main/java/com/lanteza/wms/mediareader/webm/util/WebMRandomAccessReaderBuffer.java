/*
 * A cursor over a slice of a byte array. Read methods advance pos and throw
 * IndexOutOfBoundsException rather than read past end. setPosition and skip let callers jump over
 * element data. end is clamped to the array length when the buffer is built.
 */
package com.lanteza.wms.mediareader.webm.util;

/**
 * EBML data held in a byte array, read from start up to end: element ids, variable length sizes and values.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int start = 0;
	private int end = 0;
	private int pos = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.start = start;
		this.end = Math.min(end, buffer.length);
		this.pos = start;
	}

	public int getPosition()
	{
		return pos;
	}

	public void setPosition(int pos)
	{
		this.pos = pos;
	}

	public int getEnd()
	{
		return end;
	}

	public int remaining()
	{
		return end - pos;
	}

	private int readByte()
	{
		if (pos >= end)
			throw new IndexOutOfBoundsException("WebMRandomAccessReaderBuffer: read past " + end);
		return buffer[pos++] & 0xff;
	}

	/**
	 * Counts the leading zero bits of the first byte, plus one: 0x81 gives 1, 0x40 gives 2 and
	 * 0x1A gives 4. A zero byte has no marker and is rejected.
	 */
	private static int vintLength(int first)
	{
		int len = 1;
		int mask = 0x80;
		while (len <= 8 && (first & mask) == 0)
		{
			mask >>= 1;
			len++;
		}
		if (len > 8)
			throw new IllegalStateException("WebMRandomAccessReaderBuffer: bad variable length integer");
		return len;
	}

	/**
	 * An element id: its bytes with their length marker, as written.
	 */
	public long readId()
	{
		int first = readByte();
		int len = vintLength(first);
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | readByte();
		return id;
	}

	/**
	 * An element data size: the variable length integer without its marker; -1 for unknown (all ones).
	 */
	public long readSize()
	{
		int first = readByte();
		int len = vintLength(first);
		// Drops the marker bit. Example: for len 2 the mask 0xff >> 2 = 0x3f keeps the low 6 bits,
		// so the bytes 0x40 0x02 give 2.
		long value = first & (0xff >> len);
		// All value bits set means an unknown size; for example the single byte 0xFF gives -1.
		boolean allOnes = value == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int b = readByte();
			value = (value << 8) | b;
			allOnes &= (b == 0xff);
		}
		return allOnes ? -1 : value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte();
		return value;
	}

	// a float element of 4 or 8 bytes
	public double readFloat(int len)
	{
		if (len == 4)
			return Float.intBitsToFloat((int)readUnsigned(4));
		if (len == 8)
			return Double.longBitsToDouble(readUnsigned(8));
		// Any other length is skipped and read as 0.0.
		pos += len;
		return 0.0;
	}

	public byte[] readBytes(int len)
	{
		if (len < 0 || pos + len > end)
			throw new IndexOutOfBoundsException("WebMRandomAccessReaderBuffer: read past " + end);
		byte[] b = new byte[len];
		System.arraycopy(buffer, pos, b, 0, len);
		pos += len;
		return b;
	}

	public void skip(long len)
	{
		// Capped at end, so skip never moves pos past it.
		pos = (int)Math.min(end, pos + len);
	}
}
