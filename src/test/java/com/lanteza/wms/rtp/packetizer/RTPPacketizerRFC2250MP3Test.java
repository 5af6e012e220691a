/*
 * Packetizes one 1440 byte MP3 frame on an interleaved track: after the RTCP report it goes out as
 * two RTP packets of 1356 and 84 frame bytes, each behind a 4 byte MPEG audio header.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RTPPacketizerRFC2250MP3Test
{
	@Test
	public void sendsTheFragmentOffsetOfAnMP3FrameOf1440Bytes()
	{
		RTPTrack track = RTPPacketizerRTCPSenderTest.interleavedTrack(90000);

		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		packetizer.rtcpSender.init(null, track.getRTPStream().getSession(), packetizer);

		AMFPacket frame = new AMFPacket(8, 0, 1 + 1440);	// MPEG-1 layer III, 320 kbps, 32 kHz
		byte[] data = frame.getData();
		data[0] = (byte)0x2e;	// MP3
		data[1] = (byte)0xff;
		data[2] = (byte)0xfb;
		data[3] = (byte)0xe8;
		data[4] = (byte)0xc4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, frame, 2000);

		byte[] bytes = out.toByteArray();
		// Counting from the end, each packet is 4 interleave bytes, 12 RTP header bytes, 4 audio
		// header bytes and its fragment.
		int first = bytes.length - (4 + 12 + 4 + 1356) - (4 + 12 + 4 + 84);	// after the RTCP report
		int second = first + 4 + 12 + 4 + 1356;
		assertEquals(0xff, bytes[first + 4 + 12 + 4] & 0xff);
		assertEquals(12 + 4 + 84, ((bytes[second + 2] & 0xff) << 8) | (bytes[second + 3] & 0xff));
		// Bytes 2 and 3 of the second packet's audio header give its offset in the frame: 1356,
		// where the first fragment ended.
		assertEquals(1356, ((bytes[second + 4 + 14] & 0xff) << 8) | (bytes[second + 4 + 15] & 0xff));
	}
}
