/*
 * Keeps streamer definitions by name in a map guarded by this object's lock, so the three methods
 * see one consistent map across threads.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

// the HTTP streamer definitions of a vhost (HTTPStreamers.xml), by name
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();

	/**
	 * A definition whose name is already present replaces the old one.
	 */
	public synchronized void putHTTPStreamerDef(HTTPStreamerItem httpStreamerItem)
	{
		httpStreamerDefs.put(httpStreamerItem.getName(), httpStreamerItem);
	}

	public synchronized HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		// A null name finds nothing and never touches the map.
		if (name == null)
			return null;
		return httpStreamerDefs.get(name);
	}

	public synchronized boolean containsHTTPStreamerDef(String name)
	{
		if (name == null)
			return false;
		return httpStreamerDefs.containsKey(name);
	}
}
