/*
 * Serialises an atom tree into one array sized up front by the root's getAtomLength. A depth-first
 * write fills it and returns the next free offset. toBytes throws IllegalStateException when that
 * offset falls short of the array length.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Writes an atom tree back to bytes: each atom as size (4), id (4), its data, then its children. The root
 * that AtomBytesToTree.bytesToAtoms returns (an EmptyAtomHolder) writes its children only.
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] bytes = new byte[atom.getAtomLength()];
		int end = write(atom, bytes, 0);
		if (end != bytes.length)
			throw new IllegalStateException("AtomTreeToBytes: wrote " + end + " of " + bytes.length + " bytes");
		return bytes;
	}

	private int write(IAtom atom, byte[] bytes, int offset)
	{
		if (!(atom instanceof EmptyAtomHolder))
		{
			// The size is the full getAtomLength, so a parent's size covers its children.
			BufferUtils.intToByteArray(atom.getAtomLength(), bytes, offset, 4);
			String id = atom.getId();
			for (int i = 0; i < 4; i++)
				bytes[offset + 4 + i] = i < id.length() ? (byte)id.charAt(i) : (byte)' ';
			offset += 8;
			byte[] data = atom.getData();
			if (data != null)
			{
				System.arraycopy(data, 0, bytes, offset, data.length);
				offset += data.length;
			}
		}
		for (IAtom child : atom.getAtoms())
			offset = write(child, bytes, offset);
		return offset;
	}
}
