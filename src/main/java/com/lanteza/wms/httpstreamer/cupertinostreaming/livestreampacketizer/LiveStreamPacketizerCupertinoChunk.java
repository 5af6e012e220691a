/*
 * Collects one segment's state while it is filled. addBlock appends byte ranges and grows size,
 * incDataSize counts media bytes separately, and counters and first-timecode trackers record what
 * went in. setBlockList swaps the whole block list and recomputes size from it, so both ways of
 * changing blocks keep size in step with them. The remaining fields, including the encryption
 * settings, are plain values that callers store and read back; this class never interprets them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// one HLS media segment: its blocks of bytes, time span (ms), stream mode, codecs, counts and encryption
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int size = 0;
	private int dataSize = 0;
	/**
	 * -1 marks a start timecode that no caller has set yet.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	/**
	 * -1 means no audio timecode seen yet; newAudioTimecode replaces it only while it is still
	 * negative.
	 */
	private long firstAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	private boolean cacheable = false;
	/**
	 * New chunks default to the TS stream mode until setStreamMode changes it.
	 */
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private boolean newCodecInfo = false;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * All encryption fields stay at 0 or null until a caller sets them.
	 */
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * Only size grows here, by length, not dataSize. For example, adding blocks of 188 and 376
	 * bytes gives size 564.
	 */
	public void addBlock(byte[] data, int offset, int length)
	{
		blockList.add(new LiveStreamingCupertinoBlock(data, offset, length));
		size += length;
	}

	/**
	 * Returns the live list, so blocks added through it directly leave size unchanged.
	 */
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	// replaces the blocks (e.g. by their encrypted form); the size follows the new blocks
	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		// Size is rebuilt from scratch rather than adjusted. For example, blocks of 16 and 32
		// bytes give 48, whatever addBlock had summed before.
		int newSize = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			newSize += block.getLen();
		this.size = newSize;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	// bytes in the chunk as sent
	public int getSize()
	{
		return size;
	}

	// bytes of media data packetized into the chunk
	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Accumulates with no bound and no reset; it never changes size.
	 */
	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * The first call wins and later calls are ignored. A negative timecode leaves the sentinel in
	 * place, so a later call can still overwrite it.
	 */
	public void newAudioTimecode(long timecode)
	{
		if (firstAudioTimecode < 0)
			firstAudioTimecode = timecode;
	}

	/**
	 * Same first-wins rule as newAudioTimecode, for video.
	 */
	public void newVideoTimecode(long timecode)
	{
		if (firstVideoTimecode < 0)
			firstVideoTimecode = timecode;
	}

	public long getFirstAudioTimecode()
	{
		return firstAudioTimecode;
	}

	public long getFirstVideoTimecode()
	{
		return firstVideoTimecode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	/**
	 * Overwrites the count built by incAudioCount; video and key-frame counts have no such setter
	 * and only grow.
	 */
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	/**
	 * Nothing in this class sets or clears this flag on its own; it changes only through this
	 * setter.
	 */
	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}
}
