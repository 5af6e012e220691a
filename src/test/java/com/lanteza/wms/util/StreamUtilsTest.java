/*
 * Checks the bytes directOutput writes for two messages of one stream on channel 4 with 128 byte
 * chunks.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFObj;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class StreamUtilsTest
{
	@Test
	public void splitsAMessageIntoChunksAndShortensLaterHeaders()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AMFObj channel = new AMFObj(4, 0);
		byte[] data = new byte[300];
		// The int array is message type, length and timestamp, as the asserts below read back 9,
		// 300 and 1000; the last argument sets the chunk size.
		int written = StreamUtils.directOutput(data, new int[] {9, data.length, 1000}, false, 1, out, channel, new byte[16], 128);

		byte[] bytes = out.toByteArray();
		assertEquals(bytes.length, written);
		// full 12 byte header, 300 bytes of data, two 1 byte continuation headers
		assertEquals(12 + 300 + 2, bytes.length);
		assertEquals(0x04, bytes[0]);
		assertEquals(1000, BufferUtils.byteArrayToInt(bytes, 1, 3));
		assertEquals(300, BufferUtils.byteArrayToInt(bytes, 4, 3));
		assertEquals(9, bytes[7]);
		assertEquals(1, BufferUtils.byteArrayToInt(bytes, 8, 4, true));
		// 0xc4 has 11 in its top two bits and channel 4 below; 300 bytes in chunks of 128 make
		// three chunks, so two of these headers.
		assertEquals((byte)0xc4, bytes[12 + 128]);
		assertEquals((byte)0xc4, bytes[12 + 128 + 1 + 128]);

		// the next message of the same stream: the 8 byte header without the stream id
		out.reset();
		StreamUtils.directOutput(new byte[10], new int[] {9, 10, 40}, false, 1, out, channel, new byte[16], 128);
		assertEquals(8 + 10, out.size());
		// 0x44 has 01 in its top bits, with the same channel 4.
		assertEquals(0x44, out.toByteArray()[0]);
	}
}
