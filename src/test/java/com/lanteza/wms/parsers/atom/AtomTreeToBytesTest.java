/*
 * Tests that an atom tree parsed from bytes writes back byte for byte, and that replacing one
 * atom's data rewrites its size and moves the atoms after it.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class AtomTreeToBytesTest
{
	@Test
	public void writesTheTreeBackWithNewSizes()
	{
		byte[] bytes = BufferUtils.decodeHexString("0000000c6d66686400000001" + "0000000a6d6461740102");
		IAtom root = new AtomBytesToTree().bytesToAtoms(bytes);
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(root));

		IAtom mfhd = root.getAtom("mfhd");
		mfhd.setData(new byte[] {0, 0, 0, 0, 0, 0, 0, 7});
		byte[] rewritten = new AtomTreeToBytes().toBytes(root);
		// 16 = 8 bytes of size and type + the 8 new data bytes.
		assertEquals(16, BufferUtils.byteArrayToInt(rewritten, 0, 4));
		assertEquals(7, AtomDetailParser.parseMfhdAtom(new AtomBytesToTree().bytesToAtoms(rewritten).getAtom("mfhd")).sequence);
		// mdat now starts at 16, and its type follows its 4-byte size at 20.
		assertEquals("mdat", BufferUtils.byteArrayToString(rewritten, 20, 4));
	}
}
