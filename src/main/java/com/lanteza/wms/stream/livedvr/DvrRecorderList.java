/*
 * Maps recorder names to their definitions. getDvrRecorderDefs returns the held map itself, so
 * callers fill and change the list through it, and lookups of unknown names give null or false.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR recorder definitions of a vhost, by name.
 */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.containsKey(name);
	}
}
