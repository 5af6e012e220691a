/*
 * Lets a reader be given two IOPerformanceCounter objects, one for the stream and one for the
 * client.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader that counts the bytes it reads into the stream's and the client's IO counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	public void setStreamIOTracker(IOPerformanceCounter streamIOTracker);

	public void setClientIOTracker(IOPerformanceCounter clientIOTracker);
}
