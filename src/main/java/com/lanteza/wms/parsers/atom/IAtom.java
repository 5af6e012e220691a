/*
 * Defines a node of an atom tree. Atom computes its length from its header, data and children, and
 * AtomTreeToBytes writes the tree back through getId, getData, getAtomLength and getAtoms.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * An MP4 atom (box): a four character id and either data or child atoms.
 */
public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	/**
	 * The size of the atom as written: header, data and children.
	 */
	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	/**
	 * The first child with the id, or null.
	 */
	public IAtom getAtom(String id);

	/**
	 * The first child with the id whose data starts with prefixMatch (e.g. a uuid atom's guid), or null.
	 */
	public IAtom getAtom(String id, byte[] prefixMatch);

	public void removeAtom(String id);

	public void removeAtom(String id, byte[] prefixMatch);
}
