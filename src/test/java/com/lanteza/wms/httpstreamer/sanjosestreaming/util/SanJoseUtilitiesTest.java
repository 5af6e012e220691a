/*
 * Checks three San Jose helpers: a packet holder becomes exactly the FLV tag the fragment writer
 * builds, a random access buffer patches a box size after growing, and a request URL splits into
 * its names and query.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.SanJoseStreamingURL;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SanJoseUtilitiesTest
{
	// A packet becomes the FLV tag that the fragment writer (LiveStreamPacketizerSanJoseChunk) frames the same way
	@Test
	public void packetBecomesFLVTagAsTheFragmentWriterFramesIt()
	{
		AMFPacket packet = new AMFPacket(9, 0, 3);
		packet.getData()[0] = 0x17;
		packet.getData()[1] = 1;
		packet.getData()[2] = 5;
		long timecode = 0x12345678L;
		byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 9, 7, false, timecode));

		// Worked from the inputs: type 9, data size 3, the timecode's low three bytes then its
		// high byte 0x12, three zero bytes, the data, and 14, which is the 11 header bytes plus
		// the 3 data bytes.
		assertArrayEquals(new byte[] {9, 0, 0, 3, 0x34, 0x56, 0x78, 0x12, 0, 0, 0, 0x17, 1, 5, 0, 0, 0, 14}, tag);

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		// The header, one block of the data and a footer given the same size must concatenate to
		// the same bytes as the tag.
		chunk.addRTMPHeader(9, 3, timecode);
		chunk.addBlock(packet.getData(), 0, 3);
		chunk.addRTMPFooter(3);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			written.write(block.getBuffer(), block.getOffset(), block.getLen());
		assertArrayEquals(written.toByteArray(), tag);
	}

	@Test
	public void boxSizeIsWrittenAfterTheBufferGrows()
	{
		SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(4);
		long box = buffer.getFilePointer();
		buffer.write(new byte[4]);
		buffer.write("abst".getBytes());
		for (int i = 0; i < 40; i++)
			buffer.write(i);
		// The size counts from the box position to the end: 4 size bytes, 4 type bytes and 40 more
		// make 48, written big-endian at the box start even though the buffer began with room for
		// only 4.
		buffer.writeAtomSize(box);
		buffer.close();
		byte[] bytes = buffer.toArray();
		assertEquals(48, bytes.length);
		assertArrayEquals(new byte[] {0, 0, 0, 48, 'a', 'b', 's', 't'}, java.util.Arrays.copyOfRange(bytes, 0, 8));
		// Five characters plus one byte, the room a null-terminated string takes.
		assertEquals(6, SanJoseUtilities.getABSTStringLength("en-US"));
	}

	@Test
	public void requestURLNamesApplicationInstanceAndStream()
	{
		SanJoseStreamingURL url = new SanJoseStreamingURL("http://127.0.0.1:1935/vod/_definst_/mp4:folder/sample.mp4/media_b500000Seg1-Frag3?token=1", 2);
		assertEquals("vod", url.getAppName());
		assertEquals("_definst_", url.getAppInstanceName());
		assertEquals("mp4:folder/sample.mp4", url.getStreamName());
		assertEquals("token=1", url.getQueryStr());
	}
}
