/*
 * Feeds a group of two AAC packets, the config and one frame, to DvrCupertinoTSPacketizer in AAC
 * stream mode, flushes it, and parses the chunk bytes. The chunk must be an ID3 tag whose last 8
 * bytes hold the group's 90 kHz start time, then one 7-byte ADTS header and the 3 frame bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DvrCupertinoTSPacketizerTest
{
	private static CupertinoPacketHolder audio(int second, long timecode90, int... bytes)
	{
		AMFPacket packet = new AMFPacket(8, 0, bytes.length);
		for (int i = 0; i < bytes.length; i++)
			packet.getData()[i] = (byte)bytes[i];
		// The first holder of a group is flagged as the codec config, and the millisecond time is
		// derived from the 90 kHz one.
		return new CupertinoPacketHolder(packet, 8, 10, second == 0, timecode90 / 90, timecode90);
	}

	// A DVR audio-only chunk is packed audio that starts with the time of its first frame
	@Test
	public void packedAudioChunkStartsWithFirstFrameTime()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(5);
		DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
		packetizer.init(chunk, new DvrPlayerAdapterContextCupertino(null, null), LiveStreamPacketizerCupertino.STREAMMODE_AAC, -1, null, 10, null, 1000);

		CupertinoPacketHolder group = new CupertinoPacketHolder();
		group.setType(8);
		group.setTimecode90(90000L * 5);
		// 0xAF with 0 carries the AAC config 0x12 0x10; the next holder, 0xAF with 1, carries a
		// raw 3-byte frame.
		group.addHolder(audio(0, 90000L * 5, 0xAF, 0, 0x12, 0x10));
		group.addHolder(audio(1, 90000L * 5, 0xAF, 1, 7, 7, 7));
		packetizer.addToChunk(group, LiveStreamPacketizerCupertino.STREAMMODE_AAC);
		packetizer.flushChunk(null, true);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] bytes = out.toByteArray();

		assertEquals("ID3", new String(bytes, 0, 3));
		// The ID3 size is syncsafe, 7 bits per byte, and excludes the 10-byte tag header that is
		// added here.
		int tagSize = 10 + (((bytes[6] & 0x7F) << 21) | ((bytes[7] & 0x7F) << 14) | ((bytes[8] & 0x7F) << 7) | (bytes[9] & 0x7F));
		long timestamp = 0;
		// The timestamp is the tag's last 8 bytes, big-endian.
		for (int i = tagSize - 8; i < tagSize; i++)
			timestamp = (timestamp << 8) | (bytes[i] & 0xFF);
		assertEquals(90000L * 5, timestamp);
		// The config adds no output bytes: the tag is followed only by the 7-byte ADTS header and
		// the 3-byte frame.
		assertEquals(tagSize + 7 + 3, bytes.length);
		assertEquals(0xFF, bytes[tagSize] & 0xFF);
	}
}
