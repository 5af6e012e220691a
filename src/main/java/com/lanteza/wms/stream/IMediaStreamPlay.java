/*
 * init gives the player its parent stream and the MediaStreamMap. The three name methods, setName,
 * switchName and stopName, all take the same arguments: the new and previous names, extension,
 * query string, and play start, length and reset. pause and pauseRaw both take a pause state and a
 * timecode.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

/**
 * The player attached to a playing stream (IMediaStream.getPlayer()): it feeds the stream's client
 * from a file, a live stream or another source.
 */
public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);

	public IMediaStream getParent();

	public boolean play();

	/**
	 * The output form writes into out using the audio, video and data AMFObj arguments and a stats
	 * array, and returns an int, unlike the boolean play().
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);

	public void startPlay();

	public void switchPlay();

	public void interruptPlay();

	public void pause(int pauseState, long pauseTC);

	public void pauseRaw(int pauseState, long pauseTC);

	public void seek(int seekType);

	public void setBufferTime(int bufferTime);

	public void setName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public void switchName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public void stopName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);

	public void reset(boolean interruptPlay);

	public void resetNoLookup();

	public void close();

	public void shutdown();

	public void updateLoggingValues();

	public double length();

	public long size();
}
