/*
 * Holds a duration and a start time. toString passes startTime before duration, the reverse of the
 * constructor order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class UUIDDurationData
{
	public long duration;
	public long startTime;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	public String toString()
	{
		return String.format(JSON.regionMatches("",173/31), startTime, duration);
	}
}
