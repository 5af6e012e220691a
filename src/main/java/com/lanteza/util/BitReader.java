/*
 * Keeps a bit position over a byte range and builds each field one bit at a time in a long, so up
 * to 32 bits can be read at once. peekInt reads without moving, getInt moves, and the signed and
 * Exp-Golomb reads build on getInt.
 */
package com.lanteza.util;

/**
 * Reads bit fields of codec headers, most significant bit first. Reading past the end throws
 * IndexOutOfBoundsException; callers check remaining() first.
 */
public class BitReader implements IBitReader
{
	private byte[] buf;
	private int offset;
	// end of the data in bits, from offset
	private int bitLength;
	private int bitPos = 0;

	public BitReader(byte[] buf)
	{
		this(buf, 0, buf.length);
	}

	/**
	 * The first len bytes of buf.
	 */
	public BitReader(byte[] buf, int len)
	{
		this(buf, 0, len);
	}

	public BitReader(byte[] buf, int offset, int len)
	{
		this.buf = buf;
		this.offset = offset;
		this.bitLength = len << 3;
	}

	public int getInt(int numBits)
	{
		int value = peekInt(numBits);
		bitPos += numBits;
		return value;
	}

	public int peekInt(int numBits)
	{
		if (numBits < 0 || numBits > 32 || bitPos + numBits > bitLength)
			throw new IndexOutOfBoundsException("BitReader: " + numBits + " bits at bit " + bitPos + " of " + bitLength);
		long value = 0;
		int pos = bitPos;
		for (int i = 0; i < numBits; i++)
		{
			// Takes bit pos&7 of byte pos>>3, counted from the top, so bit 0 is the 0x80 bit.
			int b = buf[offset + (pos >> 3)] >> (7 - (pos & 7)) & 0x01;
			value = (value << 1) | b;
			pos++;
		}
		return (int)value;
	}

	/**
	 * The next numBits bits as a two's complement signed value.
	 */
	public int getIntSigned(int numBits)
	{
		int value = getInt(numBits);
		// Example: the 4 bits 1110 read as 14; the top bit is set, so the result is 14 - 16 = -2.
		if (numBits > 0 && numBits < 32 && (value & (1 << (numBits - 1))) != 0)
			value -= (1 << numBits);
		return value;
	}

	public int getBit()
	{
		return getInt(1);
	}

	/**
	 * An unsigned Exp-Golomb code, ue(v) of H.264.
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		while (getInt(1) == 0)
		{
			leadingZeros++;
			if (leadingZeros > 31)
				throw new IndexOutOfBoundsException("BitReader: bad Exp-Golomb code at bit " + bitPos);
		}
		if (leadingZeros == 0)
			return 0;
		// Example: 00111 has two leading zeros and the loop consumes the 1. The next two bits, 11,
		// are 3, giving 3 + 3 = 6.
		return (int)((1L << leadingZeros) - 1 + (getInt(leadingZeros) & 0xffffffffL));
	}

	public void skip(int numBits)
	{
		// There is no bounds check here. remaining can go negative, and the next read then throws.
		bitPos += numBits;
	}

	/**
	 * The count of bits read (and skipped) so far.
	 */
	public int count()
	{
		return bitPos;
	}

	public int remaining()
	{
		return bitLength - bitPos;
	}
}
