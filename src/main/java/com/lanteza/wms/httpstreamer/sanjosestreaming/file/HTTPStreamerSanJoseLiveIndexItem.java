/*
 * Holds one rendition's stream name and bitrate, with a back-reference to its live index that is
 * fixed at construction; the name stays null and the bitrate 0 until set.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// one rendition (stream name and bitrate) of a live multi-bitrate HDS index
public class HTTPStreamerSanJoseLiveIndexItem
{
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseLiveIndex getIndex()
	{
		return index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
