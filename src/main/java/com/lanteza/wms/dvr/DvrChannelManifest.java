/*
 * Keeps a catalog of DVR manifest entries for one channel, indexed both by start timecode and by
 * entry index, and answers queries over either the full recorded set or a live window.
 * addToManifest fills both maps and updates dvrTime. purge moves the live start
 * (liveStartIndex/liveStartTime) forward and drops entries that lie more than windowSize indexes
 * behind it. Live queries begin no earlier than the live start and, when supportsPlaylistShorter
 * is set, also leave out the newest liveTailCount entries. The instance monitor guards the maps
 * and live bounds, and serialize/deserialize write and read the settings, live bounds and
 * optionally every recorded entry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
    private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
    protected static final boolean debugManifest = false;

    /**
     * How many indexes purge keeps behind liveStartIndex: purge only drops indexes up to
     * liveStartIndex - windowSize, or up to maxIndexToPurge if that is lower.
     */
    private int windowSize = 10;
    /**
     * How many of the newest entries live queries hide when supportsPlaylistShorter is true.
     */
    private int liveTailCount = 2;
    
    /**
     * Stop timecode of the most recently added entry, which is not necessarily the entry with the
     * highest index; setDvrTime can also overwrite it.
     */
    protected long dvrTime = 0;
    protected int type;

    protected boolean supportsPlaylistShorter = false;
    
    /**
     * dvrStart of the entry at liveStartIndex, set by purge; time-based live queries never start
     * below this. It stays 0 until the first purge, so until then those queries cover every entry
     * from time 0 on.
     */
    private long liveStartTime = 0;
    /**
     * First index of the live window, set by purge; getFirstIndex and the index-based live queries
     * start here.
     */
    private int liveStartIndex = 0;
    /**
     * Included in every error log line to identify the owning context.
     */
    protected String contextStr = "";
    
    // keep a sorted master reference map of all entries
    // the order is time based
    private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
    
    // keep a sorted master map reference of all entries by index
    // the order is index based
    protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
    
    public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int windowSize, int liveTailCount)
    {
        this.type = type;
        this.windowSize = windowSize;
        this.liveTailCount = liveTailCount;
        this.supportsPlaylistShorter = supportsPlaylistShorter;
    }

    public void setContextStr(String s)
    {
        contextStr = s;
    }

    /**
     * A later entry with the same index or start timecode replaces the earlier one in the matching
     * map.
     */
    public void addToManifest(DvrManifestEntry manifestEntry)
    {
    	long startTime = manifestEntry.getStartTimecode();
    	putEntry(manifestEntry.getIndex(), startTime, manifestEntry);
    }

    private final void putEntry(Integer index, Long startTime, DvrManifestEntry manifestEntry)
    {
		// One lock covers both map updates and dvrTime, so readers that also lock this instance
		// never see an entry in one map but not the other.
		synchronized (this)
		{
	    	// maintain a reference to all entries by index
	    	// this serves as a quick lookup map
	    	indexMap.put(index, manifestEntry);

	    	// maintain a reference to all entries by start time
			entriesByTime.put(startTime, manifestEntry);

			// track the stop time of the latest recorded entry
    		dvrTime = manifestEntry.getStopTimecode();
		}    	
   	}

    /**
     * Example with indexes 0..30, windowSize 10 and maxIndexToPurge 15: the live start becomes
     * index 16, startPurge = min(16 - 10, 15) = 6, and indexes 0..6 are removed and returned,
     * which leaves 7..15 as the retained window.
     */
    public synchronized List<DvrManifestEntry> purge(int maxIndexToPurge)
    {
    	List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
    	DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		try
		{
			// get earliest recorded index
			int firstRecordedIndex = indexMap.firstKey();
			
			// the first index after maxIndexToPurge becomes the live start index
			Integer ceilIndex = TreeMapUtils.ceilingKey(indexMap, maxIndexToPurge + 1);
			// If no index above maxIndexToPurge can be found, nothing changes, including the live
			// start.
			if (ceilIndex == null)
				return removedEntries;

			liveStartIndex = ceilIndex;
			// the liveStartTime allows us to consistently filter entries
			DvrManifestEntry liveStartEntry = indexMap.get(liveStartIndex);
			if (liveStartEntry == null)
				return removedEntries;

			// The live start time is read from this entry so that later time-based filters line up
			// with liveStartIndex.
			liveStartTime = liveStartEntry.dvrStart;

			// highest index to purge
			int startPurge = Math.min(liveStartIndex - windowSize, maxIndexToPurge);
			// The live start has already moved by this point, so when nothing is old enough to
			// drop, only the live bounds change.
			if (startPurge < firstRecordedIndex || startPurge < 0)
				return removedEntries;

			range = new DvrManifestEntryRange(type, firstRecordedIndex, startPurge);
			removedEntries = remove(range);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(209,""), Base64.subSequence(34,""), contextStr, type, maxIndexToPurge, e.getMessage()), e);
			e.printStackTrace();
		}

        return removedEntries;
    }

    /**
     * Removes every entry whose index lies in the range's start..end, inclusive at both ends, and
     * returns them in index order; a null or empty range does nothing.
     */
    public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
    {
    	List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		try
		{
			if (range == null || range.isEmpty())
				return removedEntries;

			synchronized (this)
			{
				// The loop walks a copy returned by getEntriesByIndexRange, so removeEntry can
				// delete from indexMap without disturbing the iteration.
				for (DvrManifestEntry entry : getEntriesByIndexRange(range.getStartIndex(), range.getEndIndex()).values())
				{
					removedEntries.add(entry);
					// remove all references
					removeEntry(entry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(74,""), Base64.subSequence(43,""), contextStr, e.getMessage()), e);
		}

		return removedEntries;
    }
    
    /**
     * Deletes by the entry's own index and start timecode, so it removes whatever each map
     * currently holds under those keys.
     */
    private final void removeEntry(DvrManifestEntry entry)
    {
		try
		{
			if (entry == null)
				return;

			synchronized (this)
			{
				// remove from all maps
				int index = entry.getIndex();
				long startTime = entry.getStartTimecode();

				// remove all references
				indexMap.remove(index);
				entriesByTime.remove(startTime);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 32), Base64.subSequence(6,""), contextStr, entry, e.getMessage()), e);
		}
	}

	/**
	 * Checks only the time map; addToManifest and removeEntry change both maps together.
	 */
	public boolean isEmpty()
	{
		return entriesByTime.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public int getType()
	{
		return type;
	}
	
	/**
	 * Not synchronized; the value holds until the next addToManifest.
	 */
	public void setDvrTime(long time)
	{
		this.dvrTime = time;
	}

	/**
	 * Returns 0 both when there are no entries and when the highest index is 0.
	 */
	public int getLastRecordedIndex()
	{
		if (indexMap.isEmpty())
			return 0;
		
		return indexMap.lastKey();
	}
	
	/**
	 * Returns every entry with index 0 or above in index order, ignoring the live window and the
	 * tail setting.
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entries.addAll(getRecordedIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", -86), Base64.subSequence(11,""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;		
	}

	/**
	 * Both bounds are inclusive; for example, 5..7 returns the entries at 5, 6 and 7 that exist,
	 * and start > end returns an empty list.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entries.addAll(getEntriesByIndexRange(startIndex, endIndex).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 31), JSON.regionMatches("", 68), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;		
	}
	
	/**
	 * Returns a read-only view backed by indexMap, not a copy, so later changes show through and
	 * iterating it does not take this lock.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}

	/**
	 * Matches only an exact start timecode and returns null otherwise.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTime)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			entry = entriesByTime.get(startTime);
		}
		
		return entry;
	}	
	
	/**
	 * Returns the entry starting exactly at startTime, otherwise the one with the greatest start
	 * below it; with starts 0, 4000 and 8000, a time of 5000 gives the entry at 4000.
	 */
	private final DvrManifestEntry findEntryByTime(long startTime)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				entry = entriesByTime.get(startTime);
				if (entry == null)
				{
					// If nothing starts before startTime, lastKey on the empty head map throws
					// NoSuchElementException, and the empty catch leaves entry null.
					Long stopTime = entriesByTime.headMap(startTime).lastKey();
					entry = entriesByTime.get(stopTime);
				}
			}
			catch (Exception e)
			{
			}
		}

		return entry;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
        DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				entry = indexMap.get((index));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 155), Base64.subSequence(13,""), contextStr, type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}

        return entry;
	}

	/**
	 * Picks the latest entry starting strictly before startTime, or at startTime when inclusive;
	 * returns null if none does.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean inclusive)
    {
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> rangeMap = getEntriesBeforeTime(startTime, inclusive);
				if (!rangeMap.isEmpty())
				{
					Long lastStartTime = rangeMap.lastKey();
					entry = rangeMap.get(lastStartTime);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 5), JSON.regionMatches("", 52), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entry;
    }

	/**
	 * Covers the whole recorded set from startTime on, with no live clipping and no tail
	 * exclusion.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entries.addAll(getRecordedTimeMapTail(startTime, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(3,""), Base64.subSequence(9,""), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;		
	}

	/**
	 * Half-open interval: includes startTime, excludes endTime.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entries.addAll(getRecordedTimeSubMap(startTime, true, endTime, false).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", -13), Base64.subSequence(4,""), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;		
	}

	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean startInclusive, long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> rangeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// TreeMap.subMap throws IllegalArgumentException when start > end, so a reversed
				// range returns empty.
				if (startTime <= endTime)
				{
					// subMap includes the start key and excludes the end key, so the two checks
					// below adjust each bound to the flags.
					rangeMap.putAll(entriesByTime.subMap(startTime, endTime));

					// honor whether the supplied start time is inclusive
					if (!startInclusive && rangeMap.containsKey(startTime))
						rangeMap.remove(startTime);

					// honor whether the supplied end time is inclusive
					if (endInclusive)
					{
						DvrManifestEntry entry = entriesByTime.get(endTime);
						if (entry != null)
							rangeMap.put(endTime, entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 5), Base64.subSequence(255,""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return rangeMap;
	}
	
	/**
	 * Takes at most count entries from the recorded tail starting at startTime; if count exceeds
	 * the size, all are returned.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int count)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> recordedEntries = getRecordedEntries(startTime);
				entries = recordedEntries.subList(0, Math.min(recordedEntries.size(), count));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(23,""), JSON.regionMatches("", 5), contextStr, type, startTime, count, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;		
	}

	/**
	 * Measures from the first live entry's start to the last recorded entry's stop; with a first
	 * start of 60000 and a last stop of 120000 the result is 60000. Returns -1 when either lookup
	 * is null.
	 */
	public long getRecordedDuration()
	{
		long recordedDuration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastRecordedEntry = getLastRecordedEntry();
				if (firstEntry != null && lastRecordedEntry != null)
				{
					recordedDuration = lastRecordedEntry.getStopTimecode() - firstEntry.getStartTimecode();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 1159), Base64.subSequence(-55,""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

        return recordedDuration;
	}

	/**
	 * Like getRecordedDuration but ends at getLastLiveEntry, so tail entries hidden by
	 * supportsPlaylistShorter are left out; returns -1 if that index has no entry.
	 */
	public long getLiveDuration()
	{
		long liveDuration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastLiveEntry = getLastLiveEntry();
				if (firstEntry != null && lastLiveEntry != null)
				{
					liveDuration = lastLiveEntry.getStopTimecode() - firstEntry.getStartTimecode();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(81,""), Base64.subSequence(22,""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

        return liveDuration;
	}
	
	/**
	 * With starts 0, 4000 and 8000: time 5000 gives next 8000 and previous 4000, distances 3000
	 * and 1000, result 4000. Time 6000 ties at 2000 each and returns 8000, because only a strictly
	 * larger distance to the next start picks the previous one.
	 */
	public long getClosestStartTime(long time)
	{
		synchronized (this)
		{
			long nearestStartTime = time;
			try
			{
				// With no entries the input time is returned unchanged.
				if (entriesByTime.isEmpty())
					return time;
				
				// default to the last start time
				long nextStartTime = entriesByTime.lastKey();
				try
				{
					// If no start is at or after time, firstKey throws on the empty tail and
					// nextStartTime keeps the last start.
					nextStartTime = entriesByTime.tailMap(time).firstKey();
				}		
				catch (Exception e)
				{
				}

				// default to the first start time
				long previousStartTime = entriesByTime.firstKey();
				try
				{
					// If no start is below time, previousStartTime keeps the first start.
					previousStartTime = entriesByTime.headMap(time).lastKey();
				}		
				catch (Exception e)
				{
				}


				long nearestStartTimeLeft = Math.abs(time - nextStartTime);
				long nearestStartTimeRight = Math.abs(time - previousStartTime);
				// A distance of 0 means time is itself a start key, and that key is returned.
				if (nearestStartTimeLeft != 0 && nearestStartTimeLeft > nearestStartTimeRight)
					nearestStartTime = previousStartTime;
				else
					nearestStartTime = nextStartTime;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 81), JSON.regionMatches("", 3355), contextStr, type, time, e.getMessage()), e);
				e.printStackTrace();
			}

			return nearestStartTime;
		}
	}
	
	/**
	 * Index-based and starts at liveStartIndex; when supportsPlaylistShorter is set, the newest
	 * liveTailCount entries of that result are dropped.
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entries.addAll(getLiveIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-5,""), JSON.regionMatches("", 2835), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;
	}
	
	/**
	 * Same as getLiveEntries, but starts at the caller's index instead of liveStartIndex.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int firstIndex)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entries.addAll(getLiveIndexMapFrom(firstIndex).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 209), JSON.regionMatches("", 6), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;
	}

	public int getNumberLiveEntries(long startTime)
	{
		synchronized (this)
		{
			return getLiveTimeMapTail(startTime, true).size();
		}
	}

	/**
	 * Counts live entries in [startTime, endTime) after tail exclusion.
	 */
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		synchronized (this)
		{
			return getLiveTimeRange(startTime, true, endTime, false).size();
		}
	}

	public int getNumberRecordedEntries(long startTime)
	{
		synchronized (this)
		{
			return getRecordedTimeMapTail(startTime, true).size();
		}
	}

	/**
	 * Counts recorded entries in [startTime, endTime) with no live clipping.
	 */
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		synchronized (this)
		{
			return getRecordedTimeSubMap(startTime, true, endTime, false).size();
		}
	}

	/**
	 * Starts at the later of liveStartTime and startTime, with tail exclusion when enabled.
	 */
	public List<DvrManifestEntry> getLiveEntries(long startTime)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entries.addAll(getLiveTimeMapTail(startTime, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(4,""), Base64.subSequence(86,""), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;		
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int count)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> liveEntries = getLiveEntries(startTime);
				entries = liveEntries.subList(0, Math.min(liveEntries.size(), count));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(779,""), JSON.regionMatches("", 35), contextStr, type, startTime, count, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;		
	}

	/**
	 * Reads indexMap.firstKey without an emptiness check, so callers must check first, as
	 * getFirstEntry does. With liveStartIndex 16 and a first key of 6, it returns 16, because
	 * indexes 6..15 are kept only as the purge window.
	 */
	public int getFirstIndex()
	{
		return Math.max(liveStartIndex, indexMap.firstKey());
	}

	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;

			return indexMap.get(getFirstIndex());
		}		
	}

	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;

			// With last index 30 and liveTailCount 2, the shortening case looks up index 28 and
			// returns null if that index is absent.
			int lastIndex = indexMap.lastKey();
			
			// exclude tail entries if client supports playlist shortening
			if (supportsPlaylistShorter)
				lastIndex -= liveTailCount;
			
			return indexMap.get(lastIndex);
		}		
	}

	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;

			return indexMap.get(indexMap.lastKey());
		}		
	}
	
	/**
	 * Returns the inclusive index range of live entries that finish before startTime, or an empty
	 * range when there are none.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startTime)
	{
		SortedMap<Long, DvrManifestEntry> rangeMap = getEntriesEndingBeforeTime(startTime);
		if (rangeMap.isEmpty())
			return new DvrManifestEntryRange(type);

		// get index range, inclusive
		int startIndex = rangeMap.get(rangeMap.firstKey()).index;
		int endIndex = rangeMap.get(rangeMap.lastKey()).index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> rangeMap = getEntriesEndingBeforeTime(startTime);
		// The inclusive form drops the newest entry, so it needs at least two entries to leave a
		// non-empty range.
		if (rangeMap.isEmpty() || (inclusive && rangeMap.size() < 2))
			return new DvrManifestEntryRange(type);

		if(inclusive) {
			// For example, ending-before entries at indexes 16..20 become the range 16..19.
			rangeMap.remove(rangeMap.lastKey());
		}
		
		int startIndex = rangeMap.get(rangeMap.firstKey()).index;
		int endIndex = rangeMap.get(rangeMap.lastKey()).index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	// return recorded entries that start before the supplied time
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long startTime, boolean startInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// headMap excludes startTime itself, so the inclusive case adds that entry
				// separately.
				entries.putAll(entriesByTime.headMap(startTime));

				// honor whether the supplied start time is inclusive
				if (startInclusive)
				{
					DvrManifestEntry entry = entriesByTime.get(startTime);
					if (entry != null)
						entries.put(startTime, entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(6,""), JSON.regionMatches("", 6), contextStr, type, startTime, startInclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;
    }
	
	// return recorded entries that start at or after fromTime
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long fromTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// tailMap includes fromTime, so only the non-inclusive case needs the removal
				// below.
				entries.putAll(entriesByTime.tailMap(fromTime));

				// honor whether the supplied start time is inclusive
				if (!inclusive && entries.containsKey(fromTime))
					entries.remove(fromTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(3,""), JSON.regionMatches("", 16), contextStr, type, fromTime, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;
	}

	// return recorded entries with an index at or after startIndex
	// and at or before endIndex	
	private final SortedMap<Integer, DvrManifestEntry> getEntriesByIndexRange(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> entries = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// subMap rejects start > end, so a reversed range yields an empty map.
				if (startIndex <= endIndex)
				{
					// subMap excludes endIndex, which is added next to make the range inclusive.
					entries.putAll(indexMap.subMap(startIndex, endIndex));

					// the end index is inclusive
					DvrManifestEntry entry = indexMap.get(endIndex);
					if (entry != null)
						entries.put(endIndex, entry);
				}				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(117,""), Base64.subSequence(-41,""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;
	}
	
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> entries = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// tailMap(0) leaves out any entries with negative indexes.
				entries.putAll(indexMap.tailMap(0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(5,""), JSON.regionMatches("", 9), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;
	}

	// return live entries that ended before the supplied time
    private final SortedMap<Long, DvrManifestEntry> getEntriesEndingBeforeTime(long startTime)
	{
		SortedMap<Long, DvrManifestEntry> entries = null;
		synchronized (this)
		{
			// live entries that start before the supplied time
	    	entries = getLiveTimeMapBefore(startTime, false);
	    	
			try
			{
				// Only the latest-starting entry has its stop time tested; earlier entries stay
				// without that check.
				if (!entries.isEmpty())
				{
					long lastEntryStart = entries.lastKey();
					long lastEntryEnd = entries.get(lastEntryStart).getStopTimecode();

					// remove the entry if it doesn't end before startTime
					if (lastEntryEnd >= startTime)
					{
						entries.remove(lastEntryStart);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(561,""), JSON.regionMatches("", 1953), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;
	}

	// return live entries that start at or after the supplied time
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long startTime, boolean startInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Clips the start to the live window, so times before liveStartTime behave like
				// liveStartTime.
				long fromTime = Math.max(liveStartTime, startTime);
				entries.putAll(entriesByTime.tailMap(fromTime));

				// honor whether the supplied start time is inclusive
				if (!startInclusive && entries.containsKey(fromTime))
					entries.remove(fromTime);
				
				// don't include the tail entries if the client wants a playlist that can shorten
				if (supportsPlaylistShorter)
					excludeShortenedEntries(entries);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(1421,""), Base64.subSequence(-29,""), contextStr, type, startTime, startInclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;
	}

	// return live entries that start before the supplied time
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBefore(long startTime, boolean startInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// When the requested time is before the live start, subMap would reject the
				// bounds, so the result stays empty.
				if (liveStartTime <= startTime)
				{
					entries.putAll(entriesByTime.subMap(liveStartTime, startTime));

					// honor whether the supplied start time is inclusive
					if (startInclusive)
					{
						DvrManifestEntry entry = entriesByTime.get(startTime);
						if (entry != null)
							entries.put(startTime, entry);
					}
				}
				
				if (supportsPlaylistShorter)
					excludeShortenedEntries(entries);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", -3), Base64.subSequence(184,""), contextStr, type, startTime, startInclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;
    }

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long startTime, boolean startInclusive, long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Clips to the live window the same way getLiveTimeMapTail does.
				long fromTime = Math.max(liveStartTime, startTime);
				
				if (fromTime <= endTime)
				{
					entries.putAll(entriesByTime.subMap(fromTime, endTime));

					// honor whether the supplied start time is inclusive
					if (!startInclusive && entries.containsKey(startTime))
						entries.remove(startTime);
					
					// honor whether the supplied end time is inclusive
					if (endInclusive)
					{
						DvrManifestEntry entry = entriesByTime.get(endTime);
						if (entry != null)
							entries.put(endTime, entry);
					}
				}

				// don't include the tail entries if the client wants a playlist that can shorten
				if (supportsPlaylistShorter)
					excludeShortenedEntries(entries);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 9), Base64.subSequence(2891,""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;
	}
	
	/**
	 * Counts down from the manifest's highest index for liveTailCount steps and removes from
	 * sourceRange any entry whose dvrStart key it holds; with last index 30 and tail 2, indexes 30
	 * and 29 are checked. A missing index still uses up a step.
	 */
	private final void excludeShortenedEntries(SortedMap<Long, DvrManifestEntry> sourceRange)
	{
		if (CollectionUtils.isEmpty(indexMap))
			return;

		// assume the source range is properly bounded
		// with boundary indexes between liveStartIndex and indexMap.lastKey()
		int currentIndex = indexMap.lastKey();
		long tailStartTime = 0;
		DvrManifestEntry tailEntry = null;
		for (int i = 0; i < liveTailCount; i++)
		{
			if (sourceRange.isEmpty())
				return;
	
			// if the start time of a tail entry is found in sourceRange then remove it from sourceRange
			tailEntry = indexMap.get(currentIndex);
			if (tailEntry != null)
			{
				tailStartTime = tailEntry.dvrStart;
				if (sourceRange.containsKey(tailStartTime))
					sourceRange.remove(tailStartTime);
			}

			// decrement tail index
			currentIndex--;

		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexMapFrom(liveStartIndex);
	}

	/**
	 * Unlike excludeShortenedEntries, this trims the last liveTailCount keys of its own result;
	 * for example, indexes 16..30 with tail 2 yield 16..28, even when firstIndex is high.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMapFrom(int firstIndex)
	{
		SortedMap<Integer, DvrManifestEntry> entries = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entries.putAll(indexMap.tailMap(firstIndex));

				// don't include the tail entries if the client wants a playlist that can shorten
				if (supportsPlaylistShorter)
				{
					for (int i = 0; i < liveTailCount; i++)
					{
						if (entries.isEmpty())
							break;

						entries.remove(entries.lastKey());
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(14,""), JSON.regionMatches("", 21), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;
	}

	/**
	 * Layout: version byte 1, then type, liveTailCount and windowSize as ints, then a flag byte,
	 * liveStartIndex as an int, liveStartTime as a long, an entry count, and for each entry a
	 * length int followed by its bytes. On failure the error is logged and the stream may hold a
	 * partial record.
	 */
	public void serialize(DataOutputStream dos, boolean selective)
	{
		byte cVersion = 1;

		try
		{
			dos.writeByte(cVersion);

			dos.writeInt(type);					
			dos.writeInt(liveTailCount);
			dos.writeInt(windowSize);
			dos.writeByte(supportsPlaylistShorter == true ? (byte)1 : (byte)0);
			dos.writeInt(liveStartIndex);
			dos.writeLong(liveStartTime);		

			// Selective mode writes the header with a count of 0 and no entries.
			Collection<DvrManifestEntry> manifestEntries = selective ? Collections.<DvrManifestEntry>emptyList() : getRecordedEntries();
			if (manifestEntries == null || manifestEntries.isEmpty())
			{
				dos.writeInt(0);
			}
			else
			{
				dos.writeInt(manifestEntries.size());

				for (DvrManifestEntry manifestEntry : manifestEntries)
				{
					// Each entry writes its own byte form, prefixed by its length so a reader can
					// step over it.
					byte entrydata[] = manifestEntry.serialize();
					dos.writeInt(entrydata.length);
					dos.write(entrydata, 0, entrydata.length);			
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(70,"") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutputStream has no buffer of its own, so the bytes are all in the array as soon as
	 * serialize returns.
	 */
	public byte[] serialize(boolean selective)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		serialize(dataOutputStream, selective);
		return byteArrayOutputStream.toByteArray();
	}

	public void deserialize(byte data[])
	{
		deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Reads fields in the same order serialize writes them and ignores the version byte. Entries
	 * go through addToManifest, so dvrTime ends up as the last entry's stop timecode, and entries
	 * with zero length are skipped.
	 */
	public void deserialize(ByteBuffer bbuf)
	{
		try
		{
			bbuf.get(); // version
			int recType = bbuf.getInt();
			int recLiveTailCount = bbuf.getInt();
			int recWindowSize = bbuf.getInt();
			boolean recSupportsPlaylistShorter = bbuf.get() != 0 ? true : false; 
			int recLiveStartIndex = bbuf.getInt();
			long recLiveStartTime = bbuf.getLong();
			
			int count = bbuf.getInt();
			for(int i = 0; i < count; i++)
			{
				int len = bbuf.getInt();
				byte data[] = null;
				if(len > 0)
				{
					data = new byte[len];
					bbuf.get(data, 0, len);

					// DvrManifestEntryFactory turns each entry's bytes into an entry before it is
					// added to both maps.
					addToManifest(DvrManifestEntryFactory.deserialize(data));
				}
			}
			
			// The header values are applied only after every entry has been read; if reading
			// fails, the old settings remain but any entries already added stay.
			type = recType;
			liveStartIndex = recLiveStartIndex;
			liveStartTime = recLiveStartTime;
			supportsPlaylistShorter = recSupportsPlaylistShorter;
			liveTailCount = recLiveTailCount;
			windowSize = recWindowSize;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(27,"") + bbuf.capacity() + "" + bbuf.position() + Base64.subSequence(6,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves fromTime back to the start of the entry that starts at or most recently before it;
	 * with an entry spanning 4000..8000, 5000 becomes 4000. The time is returned unchanged if no
	 * such entry exists.
	 */
	public long expandStartTime(long fromTime)
	{
		long expandedStartTime = fromTime;
		synchronized (this)
		{
			DvrManifestEntry entry = findEntryByTime(fromTime);
			if (entry != null)
				expandedStartTime = entry.getStartTimecode();
		}
		return expandedStartTime;
	}

	/**
	 * Moves toTime out to the stop timecode of that same entry; with an entry spanning 4000..8000,
	 * 5000 becomes 8000.
	 */
	public long expandEndTime(long toTime)
	{
		long expandedEndTime = toTime;
		synchronized (this)
		{
			DvrManifestEntry entry = findEntryByTime(toTime);
			if (entry != null)
				expandedEndTime = entry.getStopTimecode();
		}
		return expandedEndTime;
	}
}
