/*
 * A mutable bean with no checks. sdpStr starts empty rather than null, and the type id, timescale
 * and channel count start at zero until set.
 */
package com.lanteza.wms.rtp.model;

/**
 * What a packetizer gives for the SDP of its track: the media lines, payload type, clock rate and channels.
 */
public class RTPDescribeInfo
{
	private String sdpStr = "";
	private int sdpTypeId = 0;
	private int timescale = 0;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
