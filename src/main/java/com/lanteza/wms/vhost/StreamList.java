/*
 * Keeps definitions by name along with the order in which names were first added; both are guarded
 * by the object's lock.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the stream types of a vhost (Streams.xml): name to definition, in the order they were read
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();
	private List<String> streamTypeNames = new ArrayList<String>();

	public synchronized void addStreamDef(StreamItem streamItem)
	{
		String name = streamItem.getName();
		// Adding a known name again replaces its definition but keeps its first position, so the
		// name list has no duplicates.
		if (!streamDefs.containsKey(name))
			streamTypeNames.add(name);
		streamDefs.put(name, streamItem);
	}

	public synchronized StreamItem getStreamDef(String name)
	{
		if (name == null)
			return null;
		return streamDefs.get(name);
	}

	public synchronized List<String> getStreamTypeNames()
	{
		// A copy, so callers may iterate while definitions are added.
		return new ArrayList<String>(streamTypeNames);
	}
}
