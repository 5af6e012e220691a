/*
 * Writes bits one at a time from a moving bit position, setting or clearing each one, so earlier
 * contents are overwritten.
 */
package com.lanteza.util;

/**
 * Writes bit fields into a byte array, most significant bit first (e.g. codec config headers).
 */
public class BitWriter
{
	private byte[] buf;
	private int bitPos = 0;

	public BitWriter(byte[] buf)
	{
		this.buf = buf;
	}

	/**
	 * Writes the low numBits bits of value.
	 */
	public void putInt(int numBits, int value)
	{
		// Example: putInt(3, 5) at position 0 sets the top three bits of buf[0] to 101 and leaves
		// the rest alone.
		for (int i = numBits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int shift = 7 - (bitPos & 7);
			if (((value >> i) & 0x01) != 0)
				buf[index] |= (byte)(1 << shift);
			else
				buf[index] &= (byte)~(1 << shift);
			bitPos++;
		}
	}
}
