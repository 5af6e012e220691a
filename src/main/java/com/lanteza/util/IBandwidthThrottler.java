/*
 * Contract for keeping sending under a rate set by setRate; a sender asks getByteAllocation how
 * much it may send now.
 */
package com.lanteza.util;

/**
 * Hands out byte allowances so that sending stays under a rate (bytes per second).
 */
public interface IBandwidthThrottler
{
	/**
	 * How many bytes, at most max, may be sent now.
	 */
	public long getByteAllocation(long max);

	public long getRate();

	public void setRate(long rate);
}
