/*
 * Carries the limits a reader obeys in one pass and shares its results object with PlaylistCursor;
 * reset starts a pass, while the video filter, audio filter and chunk size carry over.
 */
package com.lanteza.wms.stream.file;

/**
 * How far and what a media reader writes in one pass of writePackets: up to which timecode (0: up to the next
 * video frame), which video frame types (a bit mask: 1 key frames, 2 inter frames, 4 disposable frames),
 * whether audio is skipped or filtered, and the chunk size of the client.
 */
public class PlaylistWriteControl
{
	private long maxTC = 0;
	/**
	 * 7 sets all three frame bits, so by default every frame passes.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 128;
	private PlaylistReaderWriteResults writeResults = null;

	public PlaylistWriteControl(PlaylistReaderWriteResults writeResults)
	{
		this.writeResults = writeResults;
	}

	// starts a new pass: no limit set yet, audio not skipped, and the results of the pass cleared
	public void reset()
	{
		maxTC = 0;
		skipAudio = false;
		if (writeResults != null)
			writeResults.reset();
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	// whether a video frame passes the filter: the frame type is in bits 4-5 of its first byte
	public boolean testVideoFrame(int firstByte)
	{
		// With every bit set, the byte is not even read.
		if (videoFilter == 7)
			return true;
		// Example: 0x27 gives 0x20 >> 4 = 2, tested against bit 1 << 1 = 2, so it passes a filter
		// of 3 but not a filter of 1.
		int frameType = (firstByte & 0x30) >> 4;
		// Type 0 matches no bit and is refused whenever the filter is not 7.
		if (frameType < 1)
			return false;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}
}
