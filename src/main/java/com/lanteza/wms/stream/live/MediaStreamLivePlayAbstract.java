/*
 * Every IMediaStreamPlay call is passed straight to player, so the live player chosen before init
 * decides all behavior. init binds it to the parent stream and stream map and defaults to a
 * NullLivePlayer, and the forwarding methods assume init has run.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Base of the players of live streams: the stream's player calls go to a live player (ILivePlayer) that the
 * subclass sets before init.
 */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Set before init by a subclass or by init itself; after init it is never null, so the methods
	 * below do not check it.
	 */
	protected ILivePlayer player = null;
	/**
	 * Both repeating names are null until initLiveStreamRepeating stores them.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		if (player == null)
			player = new NullLivePlayer();
		// The player is bound to the parent stream, not to this object.
		player.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * Only stores the names; no player call is made here.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public boolean play()
	{
		return player.play();
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return player.play(out, audioObj, videoObj, dataObj, stats);
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void pause(int pauseState, long pauseTC)
	{
		player.pause(pauseState, pauseTC);
	}

	public void pauseRaw(int pauseState, long pauseTC)
	{
		player.pauseRaw(pauseState, pauseTC);
	}

	public void seek(int location)
	{
		player.seek(location);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void setName(String name, String oldName, String ext, String queryStr, double start, double length, int transition)
	{
		player.setName(name, oldName, ext, queryStr, start, length, transition);
	}

	/**
	 * setName, switchName and stopName pass every argument, transition included, to the player
	 * unchanged.
	 */
	public void switchName(String name, String oldName, String ext, String queryStr, double start, double length, int transition)
	{
		player.switchName(name, oldName, ext, queryStr, start, length, transition);
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double start, double length, int transition)
	{
		player.stopName(name, oldName, ext, queryStr, start, length, transition);
	}

	public void reset(boolean isReset)
	{
		player.reset(isReset);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}
