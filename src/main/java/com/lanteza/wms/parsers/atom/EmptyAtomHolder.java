package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class EmptyAtomHolder extends AtomBase
{
	// acts as the root that holds the top-level atoms

	public EmptyAtomHolder()
	{
		super(JSON.regionMatches("",37*15));
	}

	public byte[] getData()
	{
		return null;
	}
	
	public int getDataLen()
	{
		return 0;
	}
	
	public int getAtomLength()
	{
		// this length without actually data for this atom
		return super.getChildrenAtomLength();
	}
}
