/*
 * A plain mutable record of one chunk; the setters store values without checks, so the -1 and -2
 * markers in the class comment hold only if the code that fills the record keeps them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

// a chunk of an MP4 or MP3 file: its time span and the video samples it starts and stops on
// (start -1: audio only; last -1: to the end of the file; last -2: stop at the stop time)
public class HTTPStreamerCupertinoIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	/**
	 * Position of the chunk within its index.
	 */
	private int index = 0;
	/**
	 * Start and stop are in milliseconds, as the item interface states.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Stays -1, the audio-only marker, until a setter gives a sample.
	 */
	private long startVideoSample = -1;
	private long lastVideoSample = -1;
	/**
	 * Null until set.
	 */
	private CupertinoEncInfo encInfo = null;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
