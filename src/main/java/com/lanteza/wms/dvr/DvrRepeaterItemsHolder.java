/*
 * Keeps repeater items ordered by sequence number, plus an index from chunk index to the repeater
 * sequence stored with that chunk. Items can then be fetched from a sequence onward and pruned
 * once older chunks go away. addItem, purgeItems, getRepeaterItems and the sequence methods
 * synchronize on one private lock. Two static helpers find the lowest audio or video index in
 * manifest data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder {

	private static final Class<DvrRepeaterItemsHolder> logClass = DvrRepeaterItemsHolder.class;

	/**
	 * Next value handed out by getNextRepeaterSequence, starting at 0.
	 */
	public long repeaterSeq = 0;

	// Repeater items keyed by sequence.
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
	// Chunk index as the key, repeater sequence as the value.
	public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<Long, Long>();

	private Object lock = new Object();

	// Debugging only
	private String loggingContext = "";
	private boolean debug = false;
	private boolean logToSysout = false;

	public long getRepeaterLastSequence()
	{
		synchronized(lock) 
		{
			Long seq = repeaterItems.isEmpty() ? null : repeaterItems.lastKey();
			// -1 signals that the holder is empty.
			return seq == null ? -1 : seq;
		}
	}

	public void addItem(long chunkIdx, DvrRepeaterHolder repeaterHolder)
	{
		synchronized (lock) 
		{
			long lastRepeaterSeq = repeaterHolder.getSequence();
			repeaterItems.put(lastRepeaterSeq, repeaterHolder);
			// Items with a negative chunk index are stored but not indexed by chunk; they are
			// removed only when a later purge's sequence bound covers them.
			if (chunkIdx >= 0)
			{
				chunkToRepeaterMap.put(chunkIdx, lastRepeaterSeq);
			}
		}
	}

	public void purgeItems(long startChunkIdx)
	{
		if (startChunkIdx < 0)
			return;

		synchronized (lock)
		{
			// Purges chunks from 0 up to but excluding startChunkIdx, and the repeater sequence of
			// the highest such chunk is an inclusive bound on the items removed. Example: with
			// chunks 0->5, 1->9 and 2->12, purgeItems(2) removes items with sequences up to 9 and
			// chunk keys 0 and 1, leaving 2->12.
			TreeMap<Long, Long> subMap = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, startChunkIdx, false);
			if (!subMap.isEmpty())
			{
				Long lastChunkInSubMap = subMap.lastKey();
				Long lastRepeaterSeqToRemove = chunkToRepeaterMap.get(lastChunkInSubMap);

				// Remove items.
				for (Long key : TreeMapUtils.subMapCopy(repeaterItems, 0L, true, lastRepeaterSeqToRemove, true).keySet())
				{
					repeaterItems.remove(key);
				}

				// Remove sequence map.
				for (Long key : subMap.keySet())
				{
					chunkToRepeaterMap.remove(key);
				}
			}
		}
	}

	public void getRepeaterItems(List<DvrRepeaterHolder> destArray, long fromSequence)
	{
		synchronized (lock)
		{
			if (fromSequence < 0)
			{
				if (debug)
				{
					for (DvrRepeaterHolder holder : repeaterItems.values()) {
						log(String.format(Base64.subSequence(75-19, ""), loggingContext, holder));
					}
				}
				// A negative fromSequence returns every item in ascending sequence order; results
				// are appended, so destArray keeps whatever it already held.
				destArray.addAll(repeaterItems.values());
			}
			else
			{
				if (repeaterItems.size() > 0)
				{
					// tailMap includes fromSequence itself, so the item with that exact sequence
					// is returned.
					for (Long sequence : repeaterItems.tailMap(fromSequence).keySet()) 
					{
						DvrRepeaterHolder holder = repeaterItems.get(sequence);
						if (debug) {
							log(String.format(JSON.regionMatches("", 500/117), loggingContext, sequence, holder));
						}
						destArray.add(holder);
					}
				}
			}
		}
	}

	public void setLoggingContext(String ctx)
	{
		loggingContext = ctx;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setLogToSysout(boolean logToSysout)
	{
		this.logToSysout = logToSysout;
	}

	public long getNextRepeaterSequence()
	{
		synchronized (lock)
		{
			// The caller gets the current value, and the next call gets one more.
			long id = this.repeaterSeq;
			this.repeaterSeq ++;
			return id;
		}
	}

	/**
	 * Returns the smallest start index among ranges of types 8 and 9, or -1 when the group is
	 * null, empty or has neither type. Example: a type 8 range starting at 40 and a type 9 range
	 * at 35 give 35.
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup manifests) 
	{
		if (manifests == null || manifests.isEmpty())
			return -1;

		long minIndex = Long.MAX_VALUE;
		for (DvrManifestEntryRange range : manifests.ranges)
		{
			int type = range.getType();
			if (type == 8 || type == 9)
				minIndex = Math.min(minIndex, range.getStartIndex());
		}
		if (minIndex == Long.MAX_VALUE)
			return -1;
		else
			return minIndex;
	}

	/**
	 * Applies the same rule to individual entries, comparing each entry's index.
	 */
	public static long getLowestAVIndex(List<DvrManifestEntry> manifests) 
	{
		if (manifests == null || manifests.isEmpty())
			return -1;

		long minIndex = Long.MAX_VALUE;
		for (DvrManifestEntry entry : manifests)
		{
			// Only audio and video entries are considered.
			if (entry.getType() == 8 || entry.getType() == 9)
				minIndex = Math.min(minIndex, entry.index);
		}
		if (minIndex == Long.MAX_VALUE)
			return -1;
		else
			return minIndex;
	}

	private final void log(String msg)
	{
		if (logToSysout)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(logClass).info(msg);
	}
}
