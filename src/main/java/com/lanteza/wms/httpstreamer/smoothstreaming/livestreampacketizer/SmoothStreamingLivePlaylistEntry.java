/*
 * Holds the plain settings of one video rendition of a live playlist, with no logic and no locking
 * of its own. The playlist sets index when the entry is first put under a new key, and sets
 * bitrate again when it remaps keys. Any thread sharing an entry must arrange its own
 * synchronization.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// one video rendition of a live multi-bitrate Smooth Streaming playlist (SMIL)
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * Starts at 0, so an entry never put under a new key reads as the first position.
	 */
	private int index = 0;
	/**
	 * String key as the playlist stores it; remapBitrates rewrites it, while playlistBitrate and
	 * bitrateNum are left as set.
	 */
	private String bitrate = null;
	private String playlistBitrate = null;
	private int bitrateNum = 0;
	/**
	 * The playlist's getStreamNames skips the entry while this is null.
	 */
	private String streamName = null;
	private String streamExt = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;

	// position in the playlist, in the order the renditions were added
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public int getBitrateNum()
	{
		return bitrateNum;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
