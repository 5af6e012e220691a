/*
 * Checks that RTPSequence turns 16-bit RTP sequence numbers into a running count. After 65535
 * comes 65536, and a packet that arrives late keeps the cycle it was sent in rather than being
 * counted in the current one.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTPSequenceTest
{
	/**
	 * Only the version, payload type and sequence are set; the rest of the header stays zero.
	 */
	private static byte[] rtpPacket(int seq)
	{
		byte[] packet = new byte[12];
		packet[0] = (byte)0x80;
		packet[1] = 96;
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		return packet;
	}

	/**
	 * Returns the extended value after each packet.
	 */
	private static long next(RTPSequence sequence, int seq)
	{
		byte[] packet = rtpPacket(seq);
		sequence.handleRTPPacket(null, packet, 0, packet.length);
		return sequence.longValue();
	}

	@Test
	public void rollsOverAndKeepsLatePacketsInTheirCycle()
	{
		RTPSequence sequence = new RTPSequence();
		assertEquals(65534, next(sequence, 65534));
		assertEquals(65535, next(sequence, 65535));
		assertEquals(65536, next(sequence, 0));
		// a packet from before the wrap, arriving late
		assertEquals(65535, next(sequence, 65535));
		assertEquals(65538, next(sequence, 2));
		// After 2 (65538), the late 1 still belongs to cycle 1 and gives 65537, not a new wrap.
		assertEquals(65537, next(sequence, 1));
	}
}
