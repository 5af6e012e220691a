/*
 * Keeps an ordered, duplicate-free list of stream names under one name and id, guarded by the
 * object's lock, and reduces them to a string for comparing groups.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A named group of stream names that belong together (the renditions of a media list or of a transcoder's
 * name group), kept by MediaStreamMap.
 */
public class MediaStreamMapGroup
{
	/**
	 * -1 until setId is called.
	 */
	private int id = -1;
	private String name = null;
	private MediaList mediaList = null;
	private List<String> names = new ArrayList<String>();

	public int getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = (int)id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public synchronized void add(String streamName)
	{
		// Duplicates are dropped, so the first add fixes a name's place in the order.
		if (!names.contains(streamName))
			names.add(streamName);
	}

	public synchronized List<String> getNames()
	{
		// A copy, so callers may iterate it while other threads add.
		return new ArrayList<String>(names);
	}

	public synchronized void addNamesToSet(Set<String> nameSet)
	{
		nameSet.addAll(names);
	}

	// two groups with the same name and the same stream names are the same group
	public synchronized String toHashString()
	{
		StringBuilder buf = new StringBuilder();
		// A null name and an empty name give the same string; names keep their add order, so
		// "g[a,b]" and "g[b,a]" differ.
		buf.append(name == null ? "" : name);
		buf.append('[');
		for (int i = 0; i < names.size(); i++)
		{
			if (i > 0)
				buf.append(',');
			buf.append(names.get(i));
		}
		buf.append(']');
		return buf.toString();
	}
}
