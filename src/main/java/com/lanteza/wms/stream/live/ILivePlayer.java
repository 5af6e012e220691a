/*
 * Declares the calls a live play engine must answer: setup with a stream and its map, starting,
 * switching, pausing, seeking and interrupting play, changing the played name, and reset, close
 * and shutdown, plus the length and size of what it plays.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The engine of a live play (LivePlayer; repeater players built on NullLivePlayer): it sends the packets of a
 * published stream to the playing client. MediaStreamLivePlayAbstract hands it the calls of the stream's player.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);

	public boolean play();

	public boolean play(IMediaStream stream);

	/**
	 * Each play form has a twin that also takes the stream to play.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);

	public void startPlay();

	public void switchPlay();

	public void interruptPlay();

	public void pause(int pauseState, long pauseTC);

	public void pauseRaw(int pauseState, long pauseTC);

	public void seek(int location);

	public void setBufferTime(int bufferTime);

	/**
	 * setName, switchName and stopName take the same arguments: new and old name, extension,
	 * query, start, length and transition.
	 */
	public void setName(String name, String oldName, String ext, String queryStr, double start, double length, int transition);

	public void switchName(String name, String oldName, String ext, String queryStr, double start, double length, int transition);

	public void stopName(String name, String oldName, String ext, String queryStr, double start, double length, int transition);

	public void reset(boolean isReset);

	public void resetNoLookup();

	public void close();

	public void shutdown();

	public void updateLoggingValues();

	public double length();

	public long size();
}
