/*
 * handleRTPPacket reads the sequence from bytes 2 and 3 and keeps its extended value for
 * longValue, which is -1 before any packet. highest only rises, so each cycle is chosen relative
 * to the largest value seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends the 16-bit RTP sequence numbers of a track to a count that does not roll over.
 * A packet is placed in the 65536-cycle nearest to the highest number seen so far, so a
 * late packet from before a wrap keeps its lower value.
 */
public class RTPSequence
{
	private long value = -1;
	private long highest = -1;

	public void handleRTPPacket(RTPTrack track, byte[] data, int offset, int length)
	{
		if (length < 4)
			return;
		int seq = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
		value = extend(seq);
	}

	private final long extend(int seq)
	{
		long ext;
		if (highest < 0)
			ext = seq;
		else
		{
			// Highest 65535 and seq 2 give +3, so ext is 65538. Then seq 65530 gives 65528, which
			// becomes -8, so ext is 65530.
			int delta = (seq - (int)(highest & 0xffff)) & 0xffff;
			if (delta >= 0x8000)
				delta -= 0x10000;
			// a packet from before the first one seen comes out below it (it may be negative)
			ext = highest + delta;
		}
		if (ext > highest)
			highest = ext;
		return ext;
	}

	public long longValue()
	{
		return value;
	}
}
