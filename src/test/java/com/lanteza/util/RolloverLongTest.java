/*
 * Checks that RolloverLong turns a counter of a given bit width that wraps into a long that keeps
 * growing, and that setHighBits keeps the counter's low bits.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void unrollsA32BitTimestampAcrossItsWrap()
	{
		RolloverLong timestamp = new RolloverLong(32);
		timestamp.set(0xfffffff0L);
		assertEquals(0xfffffff0L, timestamp.get());
		timestamp.set(0x10);
		// 0x10 after 0xfffffff0 is taken as having wrapped, giving 2^32 + 0x10.
		assertEquals(0x100000010L, timestamp.get());
		// a packet from before the wrap, arriving late
		timestamp.set(0xfffffff8L);
		// A value near the top that comes right after the wrap is placed in the earlier round, not
		// 2^32 further on.
		assertEquals(0xfffffff8L, timestamp.get());
		timestamp.set(0x20);
		assertEquals(0x100000020L, timestamp.get());
	}

	@Test
	public void setHighBitsKeepsTheCounterBits()
	{
		RolloverLong pts = new RolloverLong(33);
		pts.set(0x1ffffffffL);
		// 0x600000000 sets bits 33 and 34 above the 33 counter bits, and 0x1ffffffff | 0x600000000
		// = 0x7ffffffff.
		pts.setHighBits(0x600000000L);
		assertEquals(0x7ffffffffL, pts.get());
	}
}
