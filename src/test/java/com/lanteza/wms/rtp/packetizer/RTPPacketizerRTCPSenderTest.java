package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * RTCP out: a sender report goes out on the track's interleaved RTCP channel with the track's SSRC and
 * the RTP timestamp of the packet's timecode, and no other goes out until the report interval has passed.
 */
public class RTPPacketizerRTCPSenderTest
{
	private static long uint(byte[] b, int offset, int size)
	{
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | (b[offset + i] & 0xff);
		return value;
	}

	// an interleaved track of a played RTSP session
	static RTPTrack interleavedTrack(int timescale)
	{
		RTPSession session = new RTPSession("1");
		RTPStream rtpStream = new RTPStream(null, "live//stream");
		session.addRTSPStream(rtpStream);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setInterleaved(true);
		track.setTimescale(timescale);
		return track;
	}

	@Test
	public void sendsSenderReportOncePerInterval()
	{
		RTPTrack track = interleavedTrack(90000);
		track.setRTCPOutPortNum(3);

		IRTPPacketizer packetizer = new RTPPacketizerRFC2190H263();
		RTPPacketizerRTCPSender sender = new RTPPacketizerRTCPSender();
		sender.init(null, track.getRTPStream().getSession(), packetizer);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = sender.sendRTCP(out, packetizer, null, track, null, 2000);
		byte[] bytes = out.toByteArray();

		assertEquals(bytes.length, written);
		assertEquals(0x24, bytes[0] & 0xff);			// interleaved frame
		assertEquals(3, bytes[1]);						// on the RTCP channel
		assertEquals(bytes.length - 4, uint(bytes, 2, 2));
		assertEquals(0x80, bytes[4] & 0xff);
		assertEquals(200, bytes[5] & 0xff);				// SR
		assertEquals(track.getSSRC(), uint(bytes, 8, 4));
		assertEquals(180000, uint(bytes, 20, 4));		// 2 s at 90 kHz
		assertEquals(202, bytes[4 + 28 + 1] & 0xff);	// followed by SDES

		assertEquals(0, sender.sendRTCP(out, packetizer, null, track, null, 2040));
		assertEquals(bytes.length, out.size());
	}
}
