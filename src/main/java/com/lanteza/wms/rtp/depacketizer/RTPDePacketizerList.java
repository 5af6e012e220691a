/*
 * Every method locks the list. Putting a name that already exists replaces its item but keeps its
 * first position, since a LinkedHashMap does not reorder on re-insert.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The depacketizers that the RTP configuration names, kept in the order they were loaded
 * (the first one that can handle a track is the one chosen).
 */
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		items.put(name, item);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// Returns a copy, so a caller can iterate over it while others call put.
		return new ArrayList<String>(items.keySet());
	}
}
