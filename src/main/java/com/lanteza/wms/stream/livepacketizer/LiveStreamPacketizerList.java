/*
 * Keeps packetizer definitions in a HashMap keyed by name, so putting a definition under an
 * existing name through the returned map replaces the older one, and a lookup of an unknown name
 * returns null.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This object holds the entire list of available packetizer definitions.
 */
public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs=new HashMap<String, LiveStreamPacketizerItem>();
		 
	public LiveStreamPacketizerList()
	{
	}
	
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}
	
	public List<String> getLiveStreamPacketizerNames()
	{
		// A fresh copy of the keys in hash order; changing it leaves the map unchanged, unlike the
		// live map returned above.
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}
	
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}
	
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}

	/**
	 * @return The string representation of this object
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 1432 / 225), liveStreamPacketizerDefs);
	}
}
