/*
 * Base node of an atom tree: an id, optional data bytes and an ordered list of child atoms.
 * Children can be looked up or removed by id alone, or by id plus a required prefix of their data.
 * In both cases the first match in insertion order wins. Subclasses supply getAtomLength, and
 * getChildrenAtomLength sums it over the children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId = null;
	
	/**
	 * Keeps insertion order and allows duplicate ids. getAtoms returns this live list, so callers'
	 * changes alter the tree.
	 */
	private List<IAtom> childAtoms = new ArrayList<IAtom>();
	/**
	 * Null means no payload, in which case getDataLen reports 0.
	 */
	private byte[] data = null;
	
	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}

	public String getId()
	{
		return atomId;
	}
	
	public byte[] getData()
	{
		return data;
	}
		
	public int getDataLen()
	{
		return data==null?0:data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	/**
	 * Counts only the children's lengths, not this atom's own header or data. Returns 0 when there
	 * are no children.
	 */
	public int getChildrenAtomLength()
	{
		int l = 0;
		for (IAtom at : childAtoms)
		{
			l += at.getAtomLength();
		}
		return l;
	}

	public List<IAtom> getAtoms()
	{
		return childAtoms;
	}

	public void addAtom(IAtom a)
	{
		childAtoms.add(a);
	}

	/**
	 * nm must be non-null. Returns null when no child has that id.
	 */
	public IAtom getAtom(String nm)
	{
		for (IAtom at : childAtoms)
		{
			if (nm.equals(at.getId()))
			{
				return at;
			}
		}
		return null;
	}

	/**
	 * A null prefix always yields null, and an empty prefix behaves like getAtom(nm). For example,
	 * a 4-byte prefix skips a child with the right id but only 2 data bytes.
	 */
	public IAtom getAtom(String nm, byte[] prefixMatch)
	{
		if (prefixMatch == null)
			return null;
		
		int prefLen = prefixMatch.length;
		if (prefLen==0)
			return getAtom(nm);
		
		for (IAtom at : childAtoms)
		{
			if (nm.equals(at.getId()))
			{
				// The length test runs first, so a child with null data (length 0) never reaches
				// startsWith when the prefix is non-empty.
				if(prefLen<=at.getDataLen() && BufferUtils.startsWith(at.getData(),prefixMatch))
					return at;
			}
		}
		return null;
	}

	/**
	 * Removes only the first child whose id matches.
	 */
	public void removeAtom(String nm)
	{
		int pos = -1;
		for (int i=0; i<childAtoms.size(); i++)
		{
			if (nm.equals(childAtoms.get(i).getId()))
			{
				pos = i;
				break;
			}
		}
		if(pos != -1)
			childAtoms.remove(pos);
	}

	/**
	 * Matches the same way as getAtom(nm, prefixMatch). A null prefix removes nothing.
	 */
	public void removeAtom(String nm, byte[] prefixMatch)
	{
		if (prefixMatch == null)
			return;
		
		int prefLen = prefixMatch.length;
		if (prefLen==0)
			removeAtom(nm);
		else
		{
			int pos = -1;
			for (int i=0; i<childAtoms.size(); i++)
			{
				IAtom at = childAtoms.get(i);
				if (nm.equals(at.getId()))
				{
					if(prefLen<=at.getDataLen() && BufferUtils.startsWith(at.getData(),prefixMatch))
					{
						pos = i;
						break;
					}
				}
			}
			if(pos != -1)
				childAtoms.remove(pos);
		}
	}
	
	
	public String toString()
	{
		return String.format(JSON.regionMatches("",-65-34), getId(), getDataLen(), getDebugAtomBytes(data));
	}

	/**
	 * Shows at most the first 16 bytes, with newlines stripped so toString stays on one line. Null
	 * data gives an empty string.
	 */
	protected String getDebugAtomBytes(byte[] data)
	{
		if (data == null)
			return "";
		return DebugUtils.formatBytes(data, 0, Math.min(data.length, 16)).replaceAll("\n", "");
	}
}
