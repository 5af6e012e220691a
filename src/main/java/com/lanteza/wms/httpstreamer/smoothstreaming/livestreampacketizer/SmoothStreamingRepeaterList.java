/*
 * Keeps the repeater items of one live track in arrival order, numbering each with a sequence
 * number that keeps increasing. Edges poll with the last sequence they hold to get only newer
 * items. trim drops whole fragments from the front so that the list covers a time window. Every
 * method synchronizes on the lock passed in, so the list shares that lock with the rest of the
 * packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeater items of one live track (8 audio, 9 video) in order, each numbered as it is added, trimmed to the
 * fragments of the repeater window. All access holds the packetizer's repeater lock.
 */
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	// type: the track of the list (8 audio, 9 video); the items carry it themselves
	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized (lock)
		{
			// Numbers start at 0 and are never reused; trimming removes items but does not reset
			// the counter.
			item.setSequence(nextSequence++);
			items.add(item);
		}
	}

	// the sequence number of the last item, -1 when there is none
	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			// The last item holds the highest number, since items are only appended.
			return items.size() == 0 ? -1 : items.get(items.size() - 1).getSequence();
		}
	}

	// the items from sequence number lastSequence on (a negative number: all items)
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> itemList, long lastSequence)
	{
		synchronized (lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				// Inclusive: lastSequence 5 returns item 5 and everything after it.
				if (lastSequence < 0 || item.getSequence() >= lastSequence)
					itemList.add(item);
			}
		}
	}

	/**
	 * Drops the items of the oldest fragments: those before the first fragment start that lies within
	 * targetDuration (ms) of latestStartTime (100ns), keeping at least minFragmentCount fragment starts.
	 */
	public void trim(int minFragmentCount, int targetDuration, long latestStartTime)
	{
		// A start time of 0 or below means no fragment has started, so nothing is dropped.
		if (latestStartTime <= 0)
			return;
		synchronized (lock)
		{
			List<Integer> startIndexes = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
					startIndexes.add(new Integer(i));
			}
			// With no more fragment starts than the minimum, there is nothing to drop.
			if (startIndexes.size() <= minFragmentCount)
				return;

			// Milliseconds to 100ns units: a targetDuration of 20000 ms covers 200000000 units;
			// the long multiplier keeps the product from overflowing int.
			long windowStart = latestStartTime - (targetDuration * 10000L);
			// The default cut keeps the last minFragmentCount fragment starts, or at least the
			// last one; the window below can only move the cut earlier, keeping more.
			int keepFrom = startIndexes.get(startIndexes.size() - Math.max(1, minFragmentCount)).intValue();
			for (Integer index : startIndexes)
			{
				if (items.get(index.intValue()).getStartTime() >= windowStart)
				{
					// Example: starts at items 0, 10, 20 and 30 with a minimum of 2 give a default
					// of 20; if the start at 10 is inside the window, the cut is 10 and items 0 to
					// 9 are dropped.
					keepFrom = Math.min(keepFrom, index.intValue());
					break;
				}
			}
			if (keepFrom > 0)
				items.subList(0, keepFrom).clear();
		}
	}
}
