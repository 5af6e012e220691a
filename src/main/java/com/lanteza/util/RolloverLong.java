/*
 * Keeps one unrolled value. set compares each raw reading with the low bits of the last one and
 * moves the high bits up or down by one period when the jump is more than half a period. The first
 * set only stores the value.
 */
package com.lanteza.util;

/**
 * A counter of a given width (e.g. 32-bit RTP or 33-bit MPEG-TS timestamps) unrolled into a long:
 * each value set is taken as the one nearest to the last, so a wrap past the top adds one period.
 */
public class RolloverLong
{
	private long mask;
	private long period;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.period = 1L << bits;
		this.mask = period - 1;
	}

	/**
	 * Sets the counter from a raw value of the counter's width.
	 */
	public void set(long raw)
	{
		long low = raw & mask;
		if (!isSet)
		{
			value = low;
			isSet = true;
			return;
		}

		long high = value & ~mask;
		long diff = low - (value & mask);
		// With 32 bits, value 0xFFFFFFF0 followed by raw 0x10 gives a diff below minus half a
		// period, so high gains 2^32 and value becomes 0x100000010. A large forward jump steps
		// back only when high is already at least one period.
		if (diff < -(period >> 1))
			high += period;
		else if (diff > (period >> 1) && high >= period)
			high -= period;
		value = high | low;
	}

	/**
	 * Sets the unrolled value itself.
	 */
	public void setAbs(long abs)
	{
		value = abs;
		isSet = true;
	}

	/**
	 * Replaces the bits above the counter's width (the rollover count), keeping the counter bits.
	 */
	public void setHighBits(long highBits)
	{
		value = (highBits & ~mask) | (value & mask);
	}

	public long get()
	{
		return value;
	}
}
