/*
 * Checks BitReader's Exp-Golomb, signed and plain field reads and its position counters, and
 * BitReaderFast's read, peek and skip over the same three bytes.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest
{
	@Test
	public void readsFieldsExpGolombAndSignedValues()
	{
		// bits: 1 | 010 | 011 | 00100 | 111 | 11111100 | 0
		// ue(v): 0, 1, 2, 3; then a signed 3 bit field (-1) and 8 bits across the byte boundary
		byte[] data = {(byte)0xa6, 0x4f, (byte)0xf8};
		BitReader reader = new BitReader(data);
		assertEquals(0, reader.readExpGolomb());
		assertEquals(1, reader.readExpGolomb());
		assertEquals(2, reader.readExpGolomb());
		assertEquals(3, reader.readExpGolomb());
		// The four codes took 1 + 3 + 3 + 5 = 12 bits.
		assertEquals(12, reader.count());
		assertEquals(-1, reader.getIntSigned(3));
		assertEquals(0xfc, reader.getInt(8));
		// 24 bits less 12, 3 and 8 leaves 1.
		assertEquals(1, reader.remaining());

		BitReaderFast fast = new BitReaderFast(data, 0, 3);
		assertEquals(0xa, fast.getInt(4));
		// peekInt does not move the position, so skip(8) passes over the same bits: 24 - 4 - 8 =
		// 12 remain.
		assertEquals(0x64, fast.peekInt(8));
		fast.skip(8);
		assertEquals(12, fast.remaining());
	}
}
