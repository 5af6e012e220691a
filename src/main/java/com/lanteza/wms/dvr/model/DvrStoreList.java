/*
 * Keeps store definitions in a map keyed by name, which callers read one at a time or fill through
 * the map that is returned.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR store definitions of a virtual host, by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public DvrStoreList()
	{
	}

	/**
	 * Returns the backing map, not a copy, so a put through it changes this list.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		// A name with no definition gives null.
		return dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return dvrStoreDefs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return "DvrStoreList{" + dvrStoreDefs + "}";
	}
}
