/*
 * Tests the session's message framing. Version offers are detected in handshake blocks, and a
 * header is written and parsed back. parseHeader reads a header from a byte range and returns null
 * when the range is shorter than the header. getHeaderSize gives the header length from the first
 * byte or flags. wrapWrite turns RTMP chunk bytes into framed messages that keep chunk stream id,
 * size, type and timestamp.
 */
package com.lanteza.wms.protocol.wowz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.request.RequestConnectHandshake;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

// The WOWZ server-to-server protocol: offered in the handshake, then header framed messages
public class WOWZSessionTest
{
	@Test
	public void handshakeBlocksOfferTheProtocol()
	{
		// Offset 1 leaves room for one byte before the 1536-byte block, as C0 precedes C1.
		byte[] request = new byte[1537];
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, request, 1, 1536);
		assertEquals(WOWZUtils.WOWZ_VERSION, WOWZUtils.getWOWZClientVersion(request, 1));
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, request, 1, 1536);
		// A block without the offer gives version 0.
		assertEquals(0, WOWZUtils.getWOWZClientVersion(request, 1));
		assertEquals(WOWZUtils.WOWZ_VERSION, WOWZUtils.getWOWZServerVersion(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1, 0));
	}

	@Test
	public void headerIsReadAsWritten()
	{
		WOWZSession session = new WOWZSession(1, 0);
		WOWZHeader header = new WOWZHeader();
		// Values past one byte (cid 300), past 32 bits (the timecode) and past 16 bits (size
		// 70000) all have to survive the round trip.
		header.cid = 300;
		header.timecode = 0x123456789L;
		header.isTimecodeAbs = true;
		header.size = 70000;
		header.type = 9;
		header.src = 2;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = WOWZSession.writeHeader(out, header);
		byte[] data = out.toByteArray();
		assertEquals(data.length, written);
		// The first byte alone tells how long the header is.
		assertEquals(written, WOWZSession.getHeaderSize(data[0]));
		// One byte short gives null, not a partial header.
		assertEquals(null, session.parseHeader(data, 0, written - 1));

		WOWZHeader read = session.parseHeader(data, 0, data.length);
		assertEquals(300, read.cid);
		assertEquals(0x123456789L, read.timecode);
		assertTrue(read.isTimecodeAbs);
		assertEquals(70000, read.size);
		assertEquals(9, read.type);
		assertEquals(2, read.src);
		assertEquals(WOWZProtocolMsgResponse.ACTION_OK, session.handleMessage(read, data, written, 0).action);
	}

	@Test
	public void rtmpFramedMessageIsRewrapped()
	{
		// RTMP: type 0 header on chunk stream 2, timestamp 0, length 6, type 4 (user control), stream 0
		byte[] rtmp = {0x02, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 31, 0, 0, 0, 1};
		WOWZSession session = new WOWZSession(1, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// wrapWrite returns the number of bytes it wrote.
		int written = session.wrapWrite(out, rtmp, 0, rtmp.length);
		byte[] data = out.toByteArray();
		assertEquals(data.length, written);

		WOWZHeader read = session.parseHeader(data, 0, data.length);
		assertEquals(2, read.cid);
		assertEquals(6, read.size);
		assertEquals(4, read.type);
		assertEquals(data.length, WOWZSession.getHeaderSize(read.flags) + 6);
		// The body follows the header unchanged: its second byte is the 31 of the RTMP body 0, 31,
		// 0, 0, 0, 1.
		assertEquals(31, data[WOWZSession.getHeaderSize(read.flags) + 1]);
	}

	@Test
	public void headerlessChunkKeepsTheTimestampDelta()
	{
		// RTMP: type 1 header on chunk stream 4, delta 40, length 2, type 8 (audio); then a type 3 header starts the next message
		byte[] rtmp = {0x44, 0, 0, 40, 0, 0, 2, 8, 1, 2, (byte)0xc4, 3, 4};
		WOWZSession session = new WOWZSession(1, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		session.wrapWrite(out, rtmp, 0, rtmp.length);
		byte[] data = out.toByteArray();

		WOWZHeader first = session.parseHeader(data, 0, data.length);
		// The next message starts after the first header and its 2 body bytes.
		int next = WOWZSession.getHeaderSize(first.flags) + 2;
		WOWZHeader second = session.parseHeader(data, next, data.length - next);
		// The format 3 chunk brings no fields of its own, so the second message gets its delta of
		// 40 and length 2 from the format 1 header before it.
		assertEquals(40, second.timecode);
		assertEquals(2, second.size);
		// Its body starts with 3, the byte after 0xc4.
		assertEquals(3, data[next + WOWZSession.getHeaderSize(second.flags)]);
	}
}
