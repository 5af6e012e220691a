/*
 * Represents an mfhd box, built from an explicit type, offset, size and header size or from those
 * of another atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The movie fragment header box of a movie fragment.
 */
public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommfhd(QTAtom srcAtom)
	{
		super(srcAtom.type, srcAtom.offset, srcAtom.size, srcAtom.headerSize);
	}
}
