/*
 * Maps one bitrate's store chunks onto playlist positions. Items are kept by playlist index, with
 * side indexes from playlist start time and from store index back to playlist index. Lookups take
 * the nearest item at or before the key and extrapolate one-to-one from it. Items carrying an
 * alternate entry are added by addGaps without a store-index mapping, and hasEntry treats them as
 * not belonging to the store. markLastAlignment records the next playlist position and time, and
 * the store's last recorded stop time and index.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;
	/**
	 * Playlist index to item; iteration follows playlist order.
	 */
	private final TreeMap<Long, DvrPlaylistAlignmentEntry.AlignerItem> items = new TreeMap<Long, DvrPlaylistAlignmentEntry.AlignerItem>();
	/**
	 * Playlist start time to playlist index, used by the time-based lookups.
	 */
	private final TreeMap<Long, Long> dvrTimeIndex = new TreeMap<Long, Long>();
	/**
	 * Absolute store chunk index to the playlist index where that run begins.
	 */
	private final TreeMap<Long, Long> storeToPlaylistIndex = new TreeMap<Long, Long>();
	private IDvrMbrPlaylistAlignment playlistAlignment;
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan;
	private boolean endedOnGapFlag = false;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, long bitRate)
	{
		this.playlistAlignment = playlistAlignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Returns a new list holding the same item objects, in playlist-index order.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry.AlignerItem> getStoreItems()
	{
		List<AlignerItem> out = new ArrayList<AlignerItem>();
		out.addAll(items.values());
		return out;

	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}

	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		dvrTimeIndex.put(dvrStart, playlistIndex);
		storeToPlaylistIndex.put(Math.abs(storeIndex), playlistIndex);
	}

	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta)
	{
		items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry));
		dvrTimeIndex.put(dvrStart, playlistIndex);
	}
	
	public synchronized void removeItem(DvrPlaylistAlignmentEntry.AlignerItem item)
	{
		// Remove the index references from all the maps
		long playlistIndex = item.playlistIndex;
		long startTime = item.dvrStart;
		long storeIndex = item.storeIndex;

		items.remove(playlistIndex);
		dvrTimeIndex.remove(startTime);
		if(storeIndex >= 0)
			storeToPlaylistIndex.remove(storeIndex);
	}

	// Drop trailing alternate items; the last one removed becomes the next playlist position.
	public synchronized void removeAlternatesOnEnd()
	{
		while (!items.isEmpty())
		{
			Long lastIndex = items.lastKey();
			DvrPlaylistAlignmentEntry.AlignerItem lastItem = items.get(lastIndex);
			
			if (lastItem == null || lastItem.altEntry == null)
				break;

			nextPlaylistDvrTime = lastItem.dvrStart;
			nextPlaylistIndex = lastItem.playlistIndex;
			removeItem(lastItem);
		}
	}

	/**
	 * Uses the nearest item at or before the index, so a position inside a store run counts;
	 * positions before the first item, or covered by an alternate, give false.
	 */
	public boolean hasEntry(long playlistIndex)
	{
		boolean exists = false;
		AlignerItem item = CollectionUtils.floorValue(items, playlistIndex);
		if (item != null)
			exists = item.altEntry == null;
		return exists;
	}

	/**
	 * Unlike hasEntry, this needs an item at exactly this index.
	 */
	public boolean hasAlternative(long playlistIndex)
	{
		boolean exists = false;
		AlignerItem item = items.get(playlistIndex);
		if (item != null)
			exists = item.altEntry != null;
		return exists;
	}

	/**
	 * Same rule as hasEntry, but keyed by playlist time through dvrTimeIndex.
	 */
	public boolean hasEntryByTime(long dvrTime)
	{
		boolean exists = false;
		Long timeKey = CollectionUtils.floorKey(dvrTimeIndex, dvrTime);
		if (timeKey == null)
			return exists;

		Long indexKey = dvrTimeIndex.get(timeKey);
		if (indexKey == null)
			return exists;

		AlignerItem item = items.get(indexKey);
		if (item != null)
			exists = item.altEntry == null;
		return exists;
	}

	public boolean hasAlternativeByTime(long dvrTime)
	{
		boolean exists = false;
		Long timeKey = CollectionUtils.floorKey(dvrTimeIndex, dvrTime);
		if (timeKey == null)
			return exists;

		Long indexKey = dvrTimeIndex.get(timeKey);
		if (indexKey == null)
			return exists;

		AlignerItem item = items.get(indexKey);
		if (item != null)
			exists = item.altEntry != null;
		return exists;
	}

	// Find the closest playlist entry at or before the requested index.  Return corresponding store index
	public long getStoreIndex(long playlistIndex)
	{
		// Example: an item at playlist 0 for store chunk 5 gives 3 - (0 - 5) = 8 for playlist
		// index 3; before the first item the playlist index is returned unchanged.
		long storeIndex = -1L;
		Long itemKey = CollectionUtils.floorKey(items, playlistIndex);
		if (itemKey == null)
			return playlistIndex;

		AlignerItem item = items.get(itemKey);
		storeIndex = playlistIndex - (itemKey - item.storeIndex);
		return storeIndex;
	}

	// Find the closest store index at or before the requested index.  Return corresponding playlist index
	public long getPlaylistIndex(long storeIndex)
	{
		// Returns -1 below the first mapped store index; otherwise store chunk 8, with a run
		// starting at store 5 on playlist 0, gives 0 + 3 = 3.
		Long prevKey = CollectionUtils.floorKey(storeToPlaylistIndex, storeIndex);
		if (prevKey == null)
			return -1L;

		Long itemKey = storeToPlaylistIndex.get(prevKey);
		if (itemKey == null)
			return -1L;

		long diff = storeIndex - prevKey;
		return itemKey + diff;
	}

	/**
	 * Subtracts the delta of the item at or before dvrTime: with delta -3000, playlist time 1000
	 * maps to store time 4000; with no such item the time is returned as is.
	 */
	public long getStoreAdjustedTime(long dvrTime)
	{
		Long timeKey = CollectionUtils.floorKey(dvrTimeIndex, dvrTime);
		if (timeKey == null)
			return dvrTime;

		Long indexKey = dvrTimeIndex.get(timeKey);
		if (indexKey == null)
			return dvrTime;

		AlignerItem item = items.get(indexKey);
		return dvrTime - item.delta;
	}

	/**
	 * Delta of the item at or before the index, or 0 before the first item.
	 */
	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(items, playlistIndex);
		if (item == null)
			return 0;

		return item.delta;
	}

	/**
	 * Measured against the stop timecode saved by markLastAlignment or setLastAlignmentTime;
	 * lastAlignmentTime starts at 0.
	 */
	public long getDeltaSinceLastAlignment(int alignmentType)
	{
		IDvrManifest manifest = store.getManifest();
		long dvrTime = manifest.getDvrTime(alignmentType);
		return dvrTime - lastAlignmentTime;
	}

	/**
	 * The store time and index are only overwritten when the manifest has a last recorded entry,
	 * and a null lastSpan keeps the span from an earlier call.
	 */
	public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistDvrTime, DvrChunkSpan lastSpan, boolean endedOnGapFlag)
	{
		this.endedOnGapFlag = endedOnGapFlag;
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistDvrTime;

		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry mentry = manifest.getLastRecordedEntry(playlistAlignment.getAlignmentType());
		if (mentry != null)
		{
			lastAlignmentTime = mentry.getStopTimecode();
			lastAlignmentStoreIndex = mentry.getIndex();
		}
		
		if (lastSpan != null)
			this.lastSpan = lastSpan;
	}

	public boolean endedOnGap()
	{
		return endedOnGapFlag;
	}
		
	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}
	
	/**
	 * -1 when empty, else the highest playlist index, alternates included.
	 */
	public long getLastPlaylistIndex()
	{
		if (items.isEmpty())
			return -1L;

		Long lastIndex = items.lastKey();
		return lastIndex.longValue();
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return playlistAlignment.getTimeScale();
	}
	
	/**
	 * Shows bitrate and stream name, then each item in playlist-index order.
	 */
	public String toString()
	{
		String result = Base64.subSequence(-12 - -42, "") + bitRate + Base64.subSequence(797 / 143, "") + streamName + JSON.regionMatches("", 89 - 45);
		if (items != null && !items.isEmpty())
		{

			Set<Long> keys = items.keySet();

			for (Long ts : keys)
			{
				result += String.format(Base64.subSequence(127 - 29, ""), ts, items.get(ts));
			}
		}
		return result;
	}
	
	/**
	 * altEntry null means a run of store chunks starting at storeIndex; non-null means an
	 * alternate entry at that playlist position. delta turns playlist time into store time by
	 * subtraction.
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;
		
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		
		public String toString()
		{
			String result = null;
			// Alternates are printed without a store index.
			if (altEntry == null)
				result = String.format(Base64.subSequence(29 - 32, ""), playlistIndex, storeIndex, dvrStart, delta);
			else
				result = String.format(Base64.subSequence(674 / 186, ""), playlistIndex, dvrStart, delta, altEntry);
			return result;
		}
	}
}
