/*
 * Implements every ILivePlayer call as a no-op: init keeps the stream and stream map in protected
 * fields, the play calls return false, the write calls return 0, and length and size are 0.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that plays nothing: the player of a repeater stream until its repeater player is known, and
 * the base of the repeater players, which override what they send.
 */
public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Protected so subclasses can use the stream and map bound by init; both are null before init.
	 */
	protected IMediaStream stream = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.stream = stream;
		this.streams = streams;
	}

	public boolean play()
	{
		return false;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		// Writes nothing to out and leaves stats unchanged.
		return 0;
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return 0;
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void pause(int pauseState, long pauseTC)
	{
	}

	public void pauseRaw(int pauseState, long pauseTC)
	{
	}

	public void seek(int location)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void setName(String name, String oldName, String ext, String queryStr, double start, double length, int transition)
	{
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double start, double length, int transition)
	{
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double start, double length, int transition)
	{
	}

	/**
	 * isReset is ignored, since there is no state to clear.
	 */
	public void reset(boolean isReset)
	{
	}

	public void resetNoLookup()
	{
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
