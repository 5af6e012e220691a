/*
 * Holds a data track fragment while it is being built, as public fields with no locking.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// a data track fragment being built: start time and duration (100ns) and its text
public class SmoothStreamingPendingDataFragment
{
	/**
	 * -1 until a start time is set.
	 */
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
