/*
 * Packetizes one 1600 byte AAC frame as MPEG-4 LATM on an interleaved track and checks the output:
 * an RTCP report first, then one RTP packet holding the whole frame behind a 7 byte length prefix.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RTPPacketizerMPEG4LATMTest
{
	@Test
	public void sendsAMultichannelAACFrameOf1600Bytes()
	{
		RTPTrack track = RTPPacketizerRTCPSenderTest.interleavedTrack(48000);

		RTPPacketizerMPEG4LATM packetizer = new RTPPacketizerMPEG4LATM();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		packetizer.rtcpSender.init(null, track.getRTPStream().getSession(), packetizer);
		packetizer.timescale = 48000;

		AMFPacket frame = new AMFPacket(8, 0, 2 + 1600);	// e.g. 5.1 AAC at 640 kbps
		frame.getData()[0] = (byte)0xaf;	// AAC
		frame.getData()[1] = 1;				// raw frame
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = packetizer.handleAMFPacket(out, null, track, frame, 2000);

		byte[] bytes = out.toByteArray();
		// The RTP packet is the last 4 + 12 + 7 + 1600 bytes (interleave header, RTP header,
		// length prefix, frame), and what comes before it is the report.
		int rtcpLength = bytes.length - (4 + 12 + 7 + 1600);
		assertEquals(bytes.length, written + 4);
		assertEquals(0x24, bytes[rtcpLength] & 0xff);		// the RTP packet follows the RTCP report
		assertEquals(12 + 7 + 1600, ((bytes[rtcpLength + 2] & 0xff) << 8) | (bytes[rtcpLength + 3] & 0xff));
		// Prefix offset 5 is the last of six 0xff bytes.
		assertEquals(0xff, bytes[rtcpLength + 4 + 12 + 5] & 0xff);
		assertEquals(1600 - 6 * 255, bytes[rtcpLength + 4 + 12 + 6] & 0xff);	// mux slot length 6 x 255 + 70
	}
}
