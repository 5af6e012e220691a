/*
 * Wraps one SmoothStreamingMediaPacket given at construction and carries a 90 kHz timecode that is
 * set afterward.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

/**
 * One media sample of a DVR chunk: the fragment-ready packet and its 90 kHz packet time.
 */
public class DvrMediaPacket
{
	private SmoothStreamingMediaPacket smoothMediaPacket;
	/**
	 * Stays -1 until setTimecode90 is called.
	 */
	private long timecode90 = -1;

	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket)
	{
		this.smoothMediaPacket = smoothMediaPacket;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return smoothMediaPacket;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
}
