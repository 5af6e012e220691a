/*
 * Refills a long cache from the byte array only as far as a request needs, and takes fields from
 * its low cacheBits bits, top first. Bits above cacheBits are stale and are masked away.
 */
package com.lanteza.util;

/**
 * A bit reader that keeps up to 64 bits in a cache and refills it a byte at a time, for long runs of small fields
 * (e.g. Speex frames).
 */
public class BitReaderFast implements IBitReader
{
	private byte[] buf;
	private int bytePos;
	private int byteEnd;
	private long cache = 0;
	private int cacheBits = 0;

	public BitReaderFast(byte[] buf, int offset, int len)
	{
		this.buf = buf;
		this.bytePos = offset;
		this.byteEnd = offset + len;
	}

	private void fill(int numBits)
	{
		// Stops after 56 bits, so one more byte never shifts live bits out of the 64-bit cache.
		while (cacheBits < numBits && cacheBits <= 56 && bytePos < byteEnd)
		{
			cache = (cache << 8) | (buf[bytePos++] & 0xff);
			cacheBits += 8;
		}
		if (cacheBits < numBits)
			throw new IndexOutOfBoundsException("BitReaderFast: " + numBits + " bits wanted, " + remaining() + " left");
	}

	public int peekInt(int numBits)
	{
		if (numBits == 0)
			return 0;
		fill(numBits);
		return (int)((cache >>> (cacheBits - numBits)) & ((1L << numBits) - 1));
	}

	public int getInt(int numBits)
	{
		int value = peekInt(numBits);
		cacheBits -= numBits;
		return value;
	}

	public void skip(int numBits)
	{
		while (numBits > 0)
		{
			// Chunks of 32 keep each step within what fill can hold.
			int count = Math.min(numBits, 32);
			getInt(count);
			numBits -= count;
		}
	}

	public int remaining()
	{
		return cacheBits + ((byteEnd - bytePos) << 3);
	}
}
