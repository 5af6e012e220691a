/*
 * Checks BufferUtils' integer reads and writes of 3, 4 and 8 bytes in both byte orders, and its
 * hex encoding and decoding.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void readsAndWritesBothByteOrders()
	{
		// an RTMP chunk header: 3 byte timecode and size big-endian, stream id little-endian
		byte[] header = {0x00, 0x01, 0x02, 0x00, 0x00, 0x10, 0x09, 0x01, 0x00, 0x00, 0x00};
		assertEquals(0x000102, BufferUtils.byteArrayToInt(header, 0, 3));
		// The boolean selects the order: false reads 00 00 10 big-endian as 16, and true reads the
		// stream id little-endian.
		assertEquals(16, BufferUtils.byteArrayToInt(header, 3, 3, false));
		assertEquals(1, BufferUtils.byteArrayToInt(header, 7, 4, true));

		byte[] out = new byte[4];
		BufferUtils.intToByteArray(0x01020304, out, 0, 4, true);
		assertArrayEquals(new byte[] {4, 3, 2, 1}, out);
		// A long is written as 8 big-endian bytes, so 256 puts 1 in the second-to-last byte.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 0}, BufferUtils.longToByteArray(256L));
		// A negative int makes the round trip, so the sign is kept across all 4 bytes.
		assertEquals(-2, BufferUtils.byteArrayToInt(BufferUtils.intToByteArray(-2)));

		assertEquals("00ff7f", BufferUtils.encodeHexString(new byte[] {0, (byte)0xff, 0x7f}));
		// An odd-length string is read as if it had a leading 0: "abc" gives 0a bc.
		assertArrayEquals(new byte[] {0x0a, (byte)0xbc}, BufferUtils.decodeHexString("abc"));
	}
}
