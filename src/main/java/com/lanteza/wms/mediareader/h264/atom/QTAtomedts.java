/*
 * Represents an edts box. Both constructors pass type, offset, size and header size to QTAtom, the
 * second taking them from srcAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The edit box of a track; its edit list entries go to the track (QTAtomtrak.addEditListEntry).
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomedts(QTAtom srcAtom)
	{
		super(srcAtom.type, srcAtom.offset, srcAtom.size, srcAtom.headerSize);
	}
}
