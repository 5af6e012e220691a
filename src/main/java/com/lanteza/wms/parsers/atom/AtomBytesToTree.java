package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{
	private int offset = 0;
	
	public IAtom bytesToAtoms(byte[] boxAtomBytes)
	{
		IAtom root = new EmptyAtomHolder();

		offset = 0;
		parseChildAtoms(root, boxAtomBytes, boxAtomBytes.length);
		
		return root;
	}
	
	private final void parseChildAtoms(IAtom parent, byte[] boxAtomBytes, int maxOffset)
	{
		while(offset < maxOffset)
		{
			IAtom boxAtom = null;
			int thisOffset = offset;
			
			if(maxOffset - offset < 8) // not enough bytes left for an atom header: stop parsing
			{
				offset = maxOffset;
				break;
			}
			
			int size = BufferUtils.byteArrayToInt(boxAtomBytes,offset,4);			
			
			if(size < 8 || size > maxOffset - offset) // invalid or overrunning size: stop parsing
			{
				offset = maxOffset;
				break;
			}
			
			// get the id of the current atom
			offset += 4;
			String id = BufferUtils.byteArrayToString(boxAtomBytes,offset,4);
			offset += 4;

			boxAtom = new Atom(id);

			if(parent!=null)
				parent.addAtom(boxAtom);
			
			if(containsChildren(id))
			{
				parseChildAtoms(boxAtom, boxAtomBytes, thisOffset + size); // recursive call for all child atoms
			}
			else
			{
				int remaining = size - 8;
				if (remaining>0)
				{
					byte[] data = new byte[remaining];
					System.arraycopy(boxAtomBytes, offset, data, 0, remaining);
					boxAtom.setData(data);
				}
			}
			
			offset = thisOffset + size;			
		}
	}

	// used to determine if an atom has additional child atoms
	public boolean containsChildren(String id)
	{
		if(Base64.subSequence(-41-25,"").equals(id))
			return true;
		if(Base64.subSequence(23*61,"/.<8").equals(id))
			return true;
		if(JSON.regionMatches("",85+114).equals(id))
			return true;
		if(Base64.subSequence(31*49,";\"09").equals(id))
			return true;
		if(Base64.subSequence(5*11,"").equals(id))
			return true;
		if(JSON.regionMatches("#&>7",126+112).equals(id))
			return true;
		if(Base64.subSequence(185/37,"aoin").equals(id))
			return true;
		if(Base64.subSequence(120+46,"usje").equals(id))
			return true;
		return false;
	}
	
	
	public IAtom bytesToAtom(byte[] boxAtomBytes)
	{
		IAtom at = null;

		offset = 0;
		at = parseAtomChain(boxAtomBytes, boxAtomBytes.length);
		
		return at;
	}

	private final IAtom parseAtomChain(byte[] boxAtomBytes, int maxOffset)
	{
		IAtom boxAtom = null;

		while(offset < maxOffset)
		{
			int thisOffset = offset;
			
			if(maxOffset - offset < 8) // not enough bytes left for an atom header: stop parsing
			{
				offset = maxOffset;
				break;
			}
			
			// get the size of the current atom
			int size = BufferUtils.byteArrayToInt(boxAtomBytes,offset,4);			
			
			if(size < 8 || size > maxOffset - offset) // invalid or overrunning size: stop parsing
			{
				offset = maxOffset;
				break;
			}
			
			offset += 4;
			
			// get the id of the current atom
			String id = BufferUtils.byteArrayToString(boxAtomBytes,offset,4);
			offset += 4;
			boxAtom = new Atom(id);

			if(containsChildren(id))
			{
				parseChildAtoms(boxAtom,boxAtomBytes,thisOffset+size);
			}
			else
			{
				int remaining = size - 8;
				if (remaining>0)
				{
					byte[] data = new byte[remaining];
					System.arraycopy(boxAtomBytes, offset, data, 0, remaining);
					boxAtom.setData(data);
				}
			}
				
			offset = thisOffset + size;
		}

		return boxAtom;
	}
}
