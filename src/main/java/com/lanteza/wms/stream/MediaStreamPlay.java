/*
 * Stores the stream and map given to init and the buffer time and repeater names set later, all as
 * protected fields for subclasses to read.
 */
package com.lanteza.wms.stream;

/**
 * Base of the players of a stream: the stream it plays for and the stream map the stream belongs to.
 */
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected int bufferTime = 0;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * Fields stay null until init is called; it records the references and does nothing else.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
