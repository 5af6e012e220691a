/*
 * Keeps play items in add order in a list whose every access holds the playlist's lock.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The items (PlaylistNode) that a file player plays one after the other.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	// the node at the index, or null past either end of the list
	public synchronized PlaylistNode get(int index)
	{
		// Since size and get lock separately, a clear between them turns the get into null rather
		// than an exception.
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
