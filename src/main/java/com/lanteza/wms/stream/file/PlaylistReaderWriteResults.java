/*
 * Collects one pass's counters and timecode bounds; the reader bumps or sets them while writing,
 * and reset clears them all for the next pass.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader wrote in one pass of writePackets: the packets of each type, the first and last timecode,
 * the bytes, and whether it reached the end of the file. PlaylistWriteControl.reset() starts a new pass.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	/**
	 * -1 marks the first and last timecode as not yet seen.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		hitEnd = false;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	// the first timecode of the pass is the first one set
	public void setLastTC(long lastTC)
	{
		// Example: setting 100, 140 and 180 leaves first at 100 and last at 180.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		// Replaces the size rather than adding to it.
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
