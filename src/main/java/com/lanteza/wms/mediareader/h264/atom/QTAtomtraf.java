/*
 * Represents a traf box. Its constructors only forward type, offset, size and header size to
 * QTAtom, either directly or from srcAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * A track fragment box; its samples go to the container's QTFragmentTrakData of the track.
 */
public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomtraf(QTAtom srcAtom)
	{
		super(srcAtom.type, srcAtom.offset, srcAtom.size, srcAtom.headerSize);
	}
}
