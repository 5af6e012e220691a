/*
 * Feeds RTPReceiverReportHandler minimal RTP packets and reads back the RTCP report block it fills
 * in at offset 8. It checks the SSRC, fraction lost, cumulative loss, extended highest sequence
 * and last-SR field, across a 16-bit sequence wrap, a reordered packet and a gap.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RTPReceiverReportHandlerTest
{
	private static final long SSRC = 0x11223344L;

	/**
	 * 12-byte header: 0x80 is RTP version 2, payload type 96, the big-endian sequence in bytes
	 * 2-3, a zero timestamp, and an SSRC in bytes 8-11 equal to SSRC.
	 */
	private static void receive(RTPReceiverReportHandler handler, int seq)
	{
		byte[] packet = new byte[12];
		packet[0] = (byte)0x80;
		packet[1] = 96;
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		packet[8] = 0x11;
		packet[9] = 0x22;
		packet[10] = 0x33;
		packet[11] = 0x44;
		handler.handleRTPPacket(null, null, packet, 0, packet.length);
	}

	/**
	 * Reads size bytes as an unsigned big-endian number.
	 */
	private static long uint(byte[] b, int offset, int size)
	{
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | (b[offset + i] & 0xff);
		return value;
	}

	@Test
	public void reportBlockCountsLossAcrossRolloverAndReordering()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		byte[] report = new byte[32];
		// With no packets received yet, there is nothing to report and the call returns false.
		assertFalse(handler.fillInRTCP(report, 8, -1));

		receive(handler, 65534);
		receive(handler, 65535);
		receive(handler, 1);
		// Sequence 0 fills the gap between 65535 and 1, so loss stays 0.
		receive(handler, 0);	// late, not lost

		assertTrue(handler.fillInRTCP(report, 8, -1));
		assertEquals(SSRC, uint(report, 8, 4));
		assertEquals(0, report[12] & 0xff);			// fraction lost
		assertEquals(0, uint(report, 13, 3));		// cumulative lost
		// One wrap (65536) plus the highest sequence 1 gives 65537.
		assertEquals(65537, uint(report, 16, 4));	// extended highest sequence

		receive(handler, 5);	// 2, 3 and 4 missing

		assertTrue(handler.fillInRTCP(report, 8, 0x01020304L));
		// Since the last report, 65538..65541 were expected (four packets) and only 5 arrived, so
		// 3 are lost and the fraction is 3 * 256 / 4 = 192.
		assertEquals(3 * 256 / 4, report[12] & 0xff);
		assertEquals(3, uint(report, 13, 3));
		assertEquals(65541, uint(report, 16, 4));
		// The third argument lands in the last-SR field, which is block offset 16 (report offset
		// 24).
		assertEquals(0x01020304L, uint(report, 24, 4));
	}
}
