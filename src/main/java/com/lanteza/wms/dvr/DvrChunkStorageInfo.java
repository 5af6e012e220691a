/*
 * Mutable record with public fields that a store fills in. Every value starts at -1, so any field
 * left unset reads as unknown. The prefixes v, a and d group the DVR start, packet and UTC times
 * for video, audio and data.
 */
package com.lanteza.wms.dvr;

/**
 * What a store did with one chunk: its index (-1 when it was not stored) and the DVR, packet and UTC
 * start times of its video, audio and data parts.
 */
public class DvrChunkStorageInfo
{
	public long index = -1;

	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;

	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;

	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	/**
	 * Sets only the index; all times stay at -1.
	 */
	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}

	@Override
	public String toString()
	{
		// Each kind prints as DVR start, packet time and UTC time, separated by slashes.
		return "DvrChunkStorageInfo{index:" + index + ", video:" + vDvrStartTime + "/" + vPacketTime + "/" + vUtcTime
				+ ", audio:" + aDvrStartTime + "/" + aPacketTime + "/" + aUtcTime
				+ ", data:" + dDvrStartTime + "/" + dPacketTime + "/" + dUtcTime + "}";
	}
}
