/*
 * determineUtcTime receives a candidate UTC time with the audio and video UTC times, first UTC
 * times and packets, and returns a value.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Lets a store decide the UTC time of a chunk from the audio and video UTC times and first packets.
 */
public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);
	public long determineUtcTime(long utcTime, long audioUtc, long audioFirstUtc, AMFPacket audioPacket, long videoUtc, long videoFirstUtc, AMFPacket videoPacket);
}
