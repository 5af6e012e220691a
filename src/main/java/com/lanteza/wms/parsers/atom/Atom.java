/*
 * Reports its written size as the 8-byte header plus data and children: 8 data bytes and no
 * children give 16.
 */
package com.lanteza.wms.parsers.atom;

/**
 * An atom as read from bytes: 8 header bytes (size, id), then its data or its children.
 */
public class Atom extends AtomBase
{
	public static final int ATOMHEADERSIZE = 8;

	public Atom(String atomId)
	{
		super(atomId);
	}

	public int getAtomLength()
	{
		return ATOMHEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}
