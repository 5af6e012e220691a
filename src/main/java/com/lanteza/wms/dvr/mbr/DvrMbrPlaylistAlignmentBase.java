/*
 * Keeps a group of DVR stream stores, keyed by bit rate, aligned so that a playlist index or time
 * asked for on one rendition can be resolved to a recorded entry in that store or in another one.
 * Concrete subclasses build and refresh the per-stream alignment entries through
 * recalculateAlignment. The shared maps hold those entries and are guarded by the instance lock.
 * Each lookup first checks whether the alignment has drifted or lost its anchor and recalculates
 * if so. It then tries the requested store and falls back to neighbouring bit rates, searching
 * lower ones nearest first and then higher ones.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;
	/**
	 * Default gap sizes, which the constructor may replace from properties; getMinimumGapSize
	 * returns the one matching the current time scale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
	/**
	 * streamMap and sortedMap index the same entries, by stream name and by bit rate, and are only
	 * touched under the instance lock.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Bit rate to store, in ascending bit-rate order, which gives the "before" (lower) and "after"
	 * (higher) neighbours used in fallback searches.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();

	/**
	 * Passed as the type to every manifest lookup; it stays 9 unless any store lacks video, in
	 * which case it becomes 8.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String id;
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	protected WMSProperties properties = new WMSProperties();

	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		// Pairs bit rates and stores by position, so stores must be at least as long as bitRates;
		// a repeated bit rate keeps only its last store.
		int index = 0;
		for (Long bitRate : bitRates)
			orderedStores.put(bitRate, stores.get(index++));

		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());

		// Registering as a listener on each store's DVR manager is what routes timeReset callbacks
		// into recalculateHighwater.
		for (IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);

		IApplicationInstance firstAppInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (firstAppInstance == null)
				firstAppInstance = store.getAppInstance();

			if (!store.hasVideo())
				alignmentType = 8;
		}

		// Only the first store's application properties are copied; the settings below are then
		// read from this copy, each with the current field value as its default.
		if (firstAppInstance != null)
		{
			WMSProperties dvrPropertyStore = firstAppInstance.getDvrProperties();
			properties.putAll(dvrPropertyStore);
		}
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.subSequence(115 - 84, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.regionMatches("", 28 + 112), minimumUtcTimeGapSize);
		// This reads doDebug before doDebug itself is loaded, so its default is false, not the
		// configured debug flag.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.subSequence(379 / 77, ""), doDebug);
		doDebug = properties.getPropertyBoolean(JSON.regionMatches("", 19 * 63), doDebug);

		// A true property forces UTC time; otherwise the stores decide the time scale.
		if (properties.getPropertyBoolean(Base64.subSequence(79 + 121, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Adding an entry with an existing bit rate replaces it in sortedMap, but the old entry stays
	 * in streamMap under its own stream name.
	 */
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}

	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}

	public synchronized int size()
	{
		return streamMap.size();
	}

	/**
	 * Returns the entries with lower bit rates than the store's stream, in ascending order; if the
	 * stream has no entry, every entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> ret = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry pae : sortedMap.values())
		{
			if (pae.getStreamName().equals(store.getStreamName()))
			{
				break;
			}
			ret.add(pae);
		}
		return ret;
	}

	/**
	 * Returns the entries with higher bit rates than the store's stream; if the stream has no
	 * entry, the list is empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean foundStream = false;
		List<DvrPlaylistAlignmentEntry> ret = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry pae : sortedMap.values())
		{
			if (pae.getStreamName().equals(store.getStreamName()))
			{
				foundStream = true;
				continue;
			}
			if (foundStream)
				ret.add(pae);
		}
		return ret;
	}

	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-58 + 80, ""), store.getStreamName(), index));
				for (DvrPlaylistAlignmentEntry pae : sortedMap.values())
				{
		            logStoreManifest(pae.getStore());
		            WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(555 / 130, "") + pae);
				}
			}
		}
		// Gives -1 when the stream has no alignment entry; otherwise the entry maps the store
		// index to a playlist index.
		DvrPlaylistAlignmentEntry pae = get(store.getStreamName());
		long absoluteIndex = -1;
		if (pae != null)
			absoluteIndex = pae.getPlaylistIndex(index);
		return absoluteIndex;
	}

	/*
	 * Get a DvrMbrAlignedEntry associated with the requested IDvrStreamStore.
	 * If the entry index requested does not exist in the associated store, then get a new, substitute store to return
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long fromIndex)
	{
		// These defaults (no store, delta 0, the requested index) survive when the stream has no
		// alignment entry.
		long storeIndex = fromIndex;
		long delta = 0;
		IDvrStreamStore selectedStore = null;
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 222 / 60), store.getStreamName(), fromIndex));
				for (DvrPlaylistAlignmentEntry pae : sortedMap.values())
				{
					logStoreManifest(pae.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(-25 - -43, "") + pae);
				}
			}
		}
		// Recalculates first, so an index beyond some entry's last playlist index is resolved
		// against a fresh alignment.
		recalculateIfIndexMissing(fromIndex);
		DvrPlaylistAlignmentEntry pae = get(store.getStreamName());
		if (pae != null)
		{
			boolean hasAlternativeEntry = pae.hasAlternative(fromIndex);
			if (!hasAlternativeEntry)
			{
				storeIndex = pae.getStoreIndex(fromIndex);
				delta = pae.getStoreDelta(fromIndex);
				selectedStore = store;
				// A mapped index that no longer has a recorded entry triggers a partial
				// recalculation and a switch to the fallback search; a negative index skips this
				// check and keeps the requested store.
				if (storeIndex>=0 && selectedStore.getRecordedEntryByIndex(alignmentType, (int)storeIndex) == null)
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", -40 - 20), fromIndex, store.getStreamName(), storeIndex));
					hasAlternativeEntry = true;
					recalculateAlignment(false);
					storeIndex = -1;
					delta = 0;
					selectedStore = null;
				}
			}
			if (hasAlternativeEntry)
			{
				// Fallback search: lower bit rates nearest first, then higher ones. For example,
				// at 300/600/1200/2400 a miss on 1200 tries 600, then 300, then 2400.
				DvrPlaylistAlignmentEntry entry = findEntryByIndex(store, fromIndex);
				if (entry != null)
				{
					selectedStore = entry.getStore();
					storeIndex = entry.getStoreIndex(fromIndex);
					delta = entry.getStoreDelta(fromIndex);

					// now do a last sanity check
					DvrManifestEntry manifestEntry = selectedStore.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 809 / 147), fromIndex, selectedStore, storeIndex, delta, manifestEntry));

					// If the chosen store has no entry at the mapped index, the result reports no
					// store and index -1.
					if (manifestEntry == null)
					{
						selectedStore = null;
						storeIndex = -1;
						delta = 0;
					}
				}
				else if (doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-2 + 19, ""), store, fromIndex));
			}
		}

		DvrMbrAlignedEntry dst = new DvrMbrAlignedEntry(store, fromIndex, selectedStore, storeIndex, delta);
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 1379 / 245), store.getStreamName(), fromIndex, dst));

		return dst;
	}

	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long fromTime)
	{
		int storeIndex = -1;
		IDvrStreamStore selectedStore = null;
		long adjustedTime = fromTime;
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(47 * 5, ""), store.getStreamName(), fromTime));
				for (DvrPlaylistAlignmentEntry pae : sortedMap.values())
				{
		            logStoreManifest(pae.getStore());
		            WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(31 - 61, "") + pae);
				}
			}
		}
		// Recalculates before mapping the time, so a lost anchor or drift between tracks is
		// corrected first.
		recalculateHighwater();
		DvrPlaylistAlignmentEntry pae = get(store.getStreamName());
		if (pae != null)
		{
			boolean hasAlternativeEntry = pae.hasAlternativeByTime(fromTime);
			if (!hasAlternativeEntry)
			{
				adjustedTime = pae.getStoreAdjustedTime(fromTime);
				DvrManifestEntry entry = store.getRecordedEntryByTime(alignmentType, adjustedTime);
				if (entry == null)
				{
					// maybe there is a start within 500ms ... just use it
					long newAdjustedFromTime = store.getClosestStartTime(alignmentType, adjustedTime);
					// If the closest start lies within 500 of the adjusted time, that start is
					// used instead. For example, adjusted 10000 and closest start 10420
					// (difference 420) gives a hit, while 10600 does not.
					if (Math.abs(newAdjustedFromTime - adjustedTime) < 500)
					{
						entry = store.getRecordedEntryByTime(alignmentType, newAdjustedFromTime);
					}
				}
				if (entry != null)
				{
					storeIndex = entry.getIndex();
					selectedStore = store;
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-58 - 29, ""), fromTime, store.getStreamName(), adjustedTime));
					hasAlternativeEntry = true;
					// The own store missed even after snapping, so the alignment is partly rebuilt
					// and the other bit rates are searched.
					recalculateAlignment(false);
					selectedStore = null;
				}
			}
			if (hasAlternativeEntry)
			{
				DvrPlaylistAlignmentEntry entry = findEntryByTime(store, fromTime);
				if (entry != null)
				{
					adjustedTime = entry.getStoreAdjustedTime(fromTime);
					selectedStore = entry.getStore();

					// now do a last sanity check
					DvrManifestEntry manifestEntry = selectedStore.getRecordedEntryByTime(alignmentType, adjustedTime);
					if (manifestEntry == null)
					{
						selectedStore = null;
						storeIndex = -1;
					}
					else
						storeIndex = manifestEntry.getIndex();
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 43 * 51), fromTime, selectedStore, adjustedTime, manifestEntry));
				}
				else if (doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 104 + 78), store, fromTime));
			}

		}

		// The delta is the shift between the asked-for time and the store time. For example,
		// fromTime 10000 mapped to 9960 gives 40; if nothing was mapped, adjustedTime is still
		// fromTime and the delta is 0.
		DvrMbrAlignedEntry dst = new DvrMbrAlignedEntry(store, fromTime, selectedStore, storeIndex, fromTime-adjustedTime);
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 46 + 26), store.getStreamName(), fromTime, dst));

		return dst;
	}


	private final void logStoreManifest(IDvrStreamStore store)
	{
        if (doDebug)
        {
            // Always reads manifest channel 9, whatever alignmentType holds.
            DvrChannelManifest manifestChannel = store.getManifest().getManifestChannel(9);
            DvrManifestEntry firstEntry = manifestChannel.getFirstEntry();
            DvrManifestEntry lastEntry = manifestChannel.getLastRecordedEntry();
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(57 * 25, ""), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
        }
	}

	private final void recalculateIfIndexMissing(long fromIndex)
	{
		DvrPlaylistAlignmentEntry[] entries = null;
		synchronized(this)
		{
			// Takes a snapshot under the lock, then queries the entries without holding it.
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		boolean needsRecalc = false;
		boolean needsFull = false;
		// A single entry has nothing to align against, so it never triggers a recalculation; when
		// one is needed it is always partial, since needsFull is never set.
		if (entries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry pae : entries)
			{
				if (fromIndex > pae.getLastPlaylistIndex() && !pae.hasEntry(fromIndex))
				{
					needsRecalc = true;
					break;
				}
			}
		}

		if (needsRecalc)
			recalculateAlignment(needsFull);
	}

	/**
	 * A full rebuild takes precedence; a partial recalculation runs only when no anchor has been
	 * lost.
	 */
	public void recalculateHighwater()
	{
		if (needsFullRebuild())
			recalculateAlignment(true);
		else if (needsRecalculated())
			recalculateAlignment(false);
	}

	public abstract void recalculateAlignment(boolean needsFull);

	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry entry0 = null;
		DvrPlaylistAlignmentEntry[] entries = null;
		synchronized(this)
		{
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (entries.length <= 1)
				return false;
		}

		boolean foundGap = false;
		boolean deltaTooSignificant = false;
		// The gap and large-delta flags accumulate across entries, so a gap on one entry and a
		// delta over 500 on another (or the same) one are enough to return true.
		for (int i=0; i<entries.length; i++)
		{
			entry0 = entries[i];
			if (entry0.endedOnGap())
				foundGap = true;

			long delta0 = entry0.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(delta0) > 500)
				deltaTooSignificant = true;

			if (foundGap && deltaTooSignificant)
			{
				// There have been gaps and big deltas between tracks.  It is now time to recalc
				return true;
			}

			// Any pair whose drift since the last alignment differs by more than 100 needs
			// recalculating. For example, deltas 20 and 150 differ by 130, which returns true.
			for (int j=i+1; j<entries.length; j++)
			{
				DvrPlaylistAlignmentEntry entry1 = entries[j];
				long delta1 = entry1.getDeltaSinceLastAlignment(alignmentType);
				long diff = Math.abs(delta0 - delta1);
				if (Math.abs(diff) > 100)
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] entries = null;
		synchronized(this)
		{
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (entries.length <= 1)
				return false;
		}
		// True as soon as one entry's last alignment store index no longer has a recorded entry in
		// its manifest.
		for (DvrPlaylistAlignmentEntry entry : entries)
		{
			long storeIndex = entry.getLastAlignmentStoreIndex();
			try
			{
				DvrManifestEntry manifestEntry = entry.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int)storeIndex);
				if (manifestEntry != null)
					continue;

				return true;
			}
			catch (Exception e)
			{}
		}

		return false;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndex(IDvrStreamStore fromStream, long fromIndex)
	{
		DvrPlaylistAlignmentEntry entry = null;
		List<DvrPlaylistAlignmentEntry> subs = getAlignmentsBefore(fromStream);
		if (!subs.isEmpty())
		{
			Collections.reverse(subs);
			entry = findEntryByIndexIn(fromIndex, subs);
		}
		if (entry == null)
		{
			subs = getAlignmentsAfter(fromStream);
			if (!subs.isEmpty())
				entry = findEntryByIndexIn(fromIndex, subs);
		}
		return entry;
	}


	private final DvrPlaylistAlignmentEntry findEntryByTime(IDvrStreamStore fromStream, long fromTime)
	{
		DvrPlaylistAlignmentEntry entry = null;
		List<DvrPlaylistAlignmentEntry> subs = getAlignmentsBefore(fromStream);
		if (!subs.isEmpty())
		{
			Collections.reverse(subs);
			entry = findEntryByTimeIn(fromTime, subs);
		}
		if (entry == null)
		{
			subs = getAlignmentsAfter(fromStream);
			if (!subs.isEmpty())
				entry = findEntryByTimeIn(fromTime, subs);
		}
		return entry;
	}


	/**
	 * Returns the first entry in list order that covers the time, or null; the callers' ordering
	 * decides which bit rate wins.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTimeIn(long time, List<DvrPlaylistAlignmentEntry> list)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for (DvrPlaylistAlignmentEntry pae : list)
		{
			if (pae.hasEntryByTime(time))
			{
				entry = pae;
				break;
			}
		}
		return entry;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndexIn(long fromIndex, List<DvrPlaylistAlignmentEntry> list)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for (DvrPlaylistAlignmentEntry pae : list)
		{
			if (pae.hasEntry(fromIndex))
			{
				entry = pae;
				break;
			}
		}
		return entry;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * Returns the key view of orderedStores itself; the lock covers only this call, not later
	 * iteration.
	 */
	@Override
	public synchronized Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}

	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
        // headMap excludes the given bit rate; the copy returned is detached from the map.
        Set<Long> bitRates = orderedStores.headMap(bitRate).keySet();
        TreeSet<Long> ret = new TreeSet<Long>();
        ret.addAll(bitRates);
		return ret;
	}

	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
        Set<Long> bitRates = orderedStores.tailMap(bitRate).keySet();
        TreeSet<Long> ret = new TreeSet<Long>();
        ret.addAll(bitRates);
        // tailMap includes the given bit rate, so it is removed to leave only strictly higher
        // rates.
        ret.remove(bitRate);
		return ret;
	}

	@Override
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}

	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}

	/**
	 * A time reset on any registered store re-checks the alignment.
	 */
	@Override
	public void timeReset(IDvrStreamStore store, long previousLastPacketTime, long currentLastPacketTime, TimeMapRecord timeMapRecord)
	{
		recalculateHighwater();
	}

	//no-ops
	@Override
	public void recordingResumed(IDvrStreamStore store)
	{}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{}

	@Override
	public void recordingStarted(IDvrStreamStore store)
	{}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{}
}
