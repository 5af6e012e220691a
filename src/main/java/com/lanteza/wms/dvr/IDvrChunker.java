/*
 * Maps a DVR timecode to a group identifier; the group duration can be set.
 */
package com.lanteza.wms.dvr;

/**
 * Groups chunk artifacts into containers by DVR time.
 */
public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timeCode);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
