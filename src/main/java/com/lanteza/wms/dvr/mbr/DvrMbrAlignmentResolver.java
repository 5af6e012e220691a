/*
 * Builds and extends a multi-bitrate playlist alignment from DVR stream stores. For each bitrate,
 * the store's manifest and time map become a list of chunk spans. A gap is marked wherever a span
 * starts later than the previous span's end, and wherever a store starts later or ends earlier
 * than the others. Gaps that all stores share are cut away, since no bitrate can fill them. The
 * remaining spans and gaps are walked in time order to add playlist entries, and each gap is
 * filled with chunks borrowed from another bitrate near the same time. createAlignment and
 * updateAlignment run the same four steps in the same order, sharing the alignment, the gap size,
 * the drift limit and the logging flags.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Copied once from the alignment in the constructor and read by the gap-filling loops and
	 * isSignificantGap; the gap-deduction methods re-read the alignment's value into a local of
	 * the same name.
	 */
	private int minimumGapSize;
	/**
	 * Supplies the bitrate set, the per-bitrate stores, the time scale, alignment type and
	 * existing entries, and receives every playlist entry built here.
	 */
	private IDvrMbrPlaylistAlignment alignment;
	
	///////////////////////////////////////
	// START: LOGGING
	
	private boolean logSpans=false;
	/**
	 * logDetails traces each time-map record, gap decision and alternate search, while logGaps
	 * traces every single overlap and intersection test, so it is the most verbose.
	 */
	private boolean logDetails=false;
	private boolean logGaps=false;
	/**
	 * When set, log() prints to standard output instead of the class logger.
	 */
	private boolean logToSystem=false;
	
	public boolean isLogToSystem()
    {
    	return logToSystem;
    }

	/**
	 * Overrides all four flags at once, including any values the constructor read from properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logDetails, boolean logGaps)
    {
    	this.logToSystem = logToSystem;
    	this.logSpans = logSpans;
    	this.logDetails = logDetails;
		this.logGaps = logGaps;
	}

	/**
	 * Logger key shared by log() and the warning in findAlternateEntry.
	 */
	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;
    
	// END: LOGGING
	///////////////////////////////////////
    

	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		// The gap size is read once here, so the gap-filling loops keep using this value for the
		// life of the resolver.
		this.alignment = alignment;
		this.minimumGapSize = alignment.getMinimumGapSize();

		WMSProperties props = alignment.getProperties();
		// Each property lookup passes the field's current value as the default, so an absent
		// property keeps the built-in setting.
		logSpans = props.getPropertyBoolean(Base64.subSequence(51 - -26, ""), logSpans);
		logDetails = props.getPropertyBoolean(Base64.subSequence(491 / 74, ""), logDetails);
		logGaps = props.getPropertyBoolean(Base64.subSequence(25 - -39, ""), logGaps);
		logToSystem = props.getPropertyBoolean(JSON.regionMatches("", 842 / 152), logToSystem);
		// maxTimeDrift's initializer runs before this constructor body even though it is declared
		// further down, so the default of 1000 is already in place as the fallback.
		maxTimeDrift = props.getPropertyInt(Base64.subSequence(38 - -25, ""), maxTimeDrift);
	}

	/**
	 * The order matters: interior gaps are per store, exterior gaps need every store's spans to
	 * find the common start and end, duplicate removal needs every store's gaps, and the playlist
	 * map consumes the final spans and gaps.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpans();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		createPlaylistMap(storeSpans);
	}

	/**
	 * Same pipeline, but spans begin after the last store index each existing alignment entry
	 * covered, and the playlist map appends to those entries instead of creating new ones.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		updatePlaylistMap(storeSpans);
	}

	///////////////////////////////////////
	//START: getStoreSpans
	
	public DvrChunkSpans[] getStoreSpans()
	{
		// The result array is sized to the bitrate set, and bitrates without a store are skipped
		// without advancing i. Filled entries are packed at the front in the set's iteration
		// order, and later steps index this array by walking the same set.
		Set<Long> bitrateSet = alignment.getBitRates();

		int i=0;
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitrateSet.size()];
		
		for(long bitrate : bitrateSet)
		{
			IDvrStreamStore store = alignment.getStore(bitrate);
			if (store == null)
				continue;
			
			// The alignment type selects which manifest entries count as chunks, both here and in
			// every later manifest lookup.
			storeSpans[i] = buildSpansFromStore(store, alignment.getAlignmentType());
			storeSpans[i].setBitrate(bitrate);
			if (logSpans)
				logSpans(JSON.regionMatches("", -2 - -5)+store.getContextStr(), storeSpans[i]);
			i++;
		}

		// The logging pass repeats the same skip rule so that j lines up with the slot each store
		// was written to.
		if (logSpans)
		{
			int j=0;
			for(long bitrate : bitrateSet)
			{
				IDvrStreamStore store = alignment.getStore(bitrate);
				if (store == null)
					continue;
				
				logSpans(JSON.regionMatches("", 114 + 71)+store.getContextStr(), storeSpans[j]);
				j++;
			}
		}
		
		return storeSpans;
	}

	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrateSet = alignment.getBitRates();

		int i=0;
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitrateSet.size()];
		
		for(long bitrate : bitrateSet)
		{
			// The existing entry is fetched before the store check so buildSpansFromAlignment can
			// resume after that entry's last aligned store index.
			DvrPlaylistAlignmentEntry playlistEntry = alignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = alignment.getStore(bitrate);
			if (store == null)
				continue;
			
			storeSpans[i] = buildSpansFromAlignment(playlistEntry, store, alignment.getAlignmentType());
			storeSpans[i].setBitrate(bitrate);
			if (logSpans)
				logSpans(JSON.regionMatches("", 35 + 75)+store.getContextStr(), storeSpans[i]);
			i++;
		}

		// Re-walks the set with the same skip rule as the build loop so j selects the matching
		// slot.
		if (logSpans)
		{
			int j=0;
			for(long bitrate : bitrateSet)
			{
				IDvrStreamStore store = alignment.getStore(bitrate);
				if (store == null)
					continue;
				
				logSpans(JSON.regionMatches("", 35 * 43)+store.getContextStr(), storeSpans[j]);
				j++;
			}
		}
		
		return storeSpans;
	}
	
	private final void logSpans(String id, DvrChunkSpans spans)
	{
		// Logs each span with its position k within the store, then the store's gaps under the
		// same id.
		int j = spans.size();
		for(int k=0; k<j; k++)
		{
			DvrChunkSpan span = spans.get(k);
			log(String.format(Base64.subSequence(30 + 11, ""), id, spans.identifier, k, span));
		}
		TreeSet<DvrSpanGap> gaps = spans.getGaps();
		logGaps(id+" "+spans.identifier, gaps);
	}

	private final void logGaps(String id, TreeSet<DvrSpanGap> gaps)
	{
		// Emits one log line per gap in the set's sorted order.
		for(DvrSpanGap gap : gaps)
		{
			log(String.format(JSON.regionMatches("", -39 - -37), id, gap));
		}
	}

	private final DvrChunkSpans buildSpansFromStore(IDvrStreamStore store, int alignmentType)
	{
		// Manifest and time map are read while holding the store's monitor, so the first entry,
		// last entry and time-map records are taken in one locked section.
		synchronized (store)
		{
			// One span is produced per recorded time-map entry, from the entry covering the first
			// chunk through the last one. Example: records at dvr 0 (chunk 0) and 6000 (chunk 3),
			// with the last chunk index 5 stopping at 10000, give durations [6000, 4000] and
			// indexes [0, 3, 6], so the spans cover chunks 0–2 (6000) and 3–5 (4000).
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstRecordedEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastRecordedEntry = manifest.getLastRecordedEntry(alignmentType);
			// A manifest with no first or last recorded chunk yields an empty span list, which
			// later steps treat as a store with nothing new.
			if (firstRecordedEntry == null || lastRecordedEntry == null)
				return chunkSpans;

			IDvrTimeMap dvrTimeMap = manifest.getTimeMap();
			// The true flag asks for the record starting at or before the first chunk, so the
			// first span may begin before that chunk; its times are raised to the chunk's own
			// start further down.
			DvrManifestTimeMapEntry firstRecordedTimeEntry = (DvrManifestTimeMapEntry) dvrTimeMap.getRecordedEntryStartingBeforeTime(firstRecordedEntry.getStartTimecode(), true);
			long firstRecordedTimeIndex = firstRecordedTimeEntry.getIndex();
			
			DvrManifestTimeMapEntry lastRecordedTimeEntry = (DvrManifestTimeMapEntry) dvrTimeMap.getLastRecordedEntry();
			long lastRecordedTimeIndex = lastRecordedTimeEntry.getIndex();

			
			List<DvrManifestTimeMapEntry> spanTimeEntries = dvrTimeMap.getRecordedEntriesInRange(firstRecordedTimeIndex, lastRecordedTimeIndex);
			int spanTimeEntriesSize = spanTimeEntries.size();
			
			long[] spanDurations = new long[spanTimeEntriesSize];
			// One extra slot holds the index just past the last chunk, so every span's end index
			// is the next slot's start minus one.
			long[] spanChunkIndexes = new long[1+spanTimeEntriesSize];

			long lastStartTimecode = firstRecordedEntry.getStartTimecode();
			spanChunkIndexes[0] = firstRecordedEntry.getIndex();

			// Starts at 1 because slot 0 already holds the first chunk's index, and its start time
			// is where the first duration is measured from.
			for(int i=1; i<spanTimeEntriesSize; i++)
			{
				DvrManifestTimeMapEntry timeEntry = spanTimeEntries.get(i);
				
				TimeMapRecord timeMapping = timeEntry.getTimeMapping();
				long startTimecode = timeMapping.dvrTime;
				
				int chunkIndex = timeEntry.getChunkIndex();
				DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);
				if (logDetails)
					log(String.format(JSON.regionMatches("", 41 + 95), JSON.regionMatches("", 5 + 60), timeMapping, chunkEntry));
				// When a record names a chunk the manifest lacks, its duration and index slots
				// keep their default zero and the next duration is measured from the last accepted
				// start.
				if (chunkEntry == null)
					continue;
				
				spanDurations[i-1] = startTimecode - lastStartTimecode;
				lastStartTimecode = startTimecode;
				spanChunkIndexes[i] = chunkIndex;
			}
			
			// The final span runs to the last recorded chunk's stop time, since no later record
			// exists to measure against.
			spanDurations[spanTimeEntriesSize-1] = lastRecordedEntry.getStopTimecode() - lastStartTimecode;
			// One past the last chunk's index, so the last span ends exactly at that chunk.
			spanChunkIndexes[spanTimeEntriesSize] = lastRecordedEntry.getIndex()+1;

			for(int i=0; i<spanTimeEntriesSize; i++)
			{
				DvrManifestTimeMapEntry timeEntry = spanTimeEntries.get(i);
				
				TimeMapRecord timeMapping = timeEntry.getTimeMapping();
				
				DvrChunkSpan chunkSpan = DvrChunkSpan.create(timeMapping);
				chunkSpan.duration = spanDurations[i];
				chunkSpan.startIndex = spanChunkIndexes[i];
				chunkSpan.endIndex = spanChunkIndexes[i+1]-1;
				// Only the first span is clamped: its three timecodes are raised to the first
				// chunk's own start values when the time-map record began earlier.
				if (i == 0)
				{
					chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstRecordedEntry.getStartTimecode());
					chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstRecordedEntry.getUtcStartTime());
					chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstRecordedEntry.getPacketStartTime());
				}
				chunkSpans.addSpan(chunkSpan);
			}
			
			return chunkSpans;
		}
	}

	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry playlistEntry, IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			// Same derivation as buildSpansFromStore, but it starts at the chunk after the
			// playlist entry's last aligned store index, so only new chunks are spanned.
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstRecordedEntry = manifest.getRecordedEntryByIndex(alignmentType, playlistEntry.getLastAlignmentStoreIndex()+1);
			if (firstRecordedEntry == null)
			{
				// When the next chunk is not recorded, it falls back to the manifest's first
				// entry. That entry is accepted only if its index lies past the aligned range.
				// Example: last aligned index 41, chunk 42 absent and first entry 40, so the
				// result is null and the store gets empty spans.
				firstRecordedEntry = manifest.getFirstEntry(alignmentType);
				
				if (firstRecordedEntry != null && firstRecordedEntry.getIndex() <= playlistEntry.getLastAlignmentStoreIndex())
					firstRecordedEntry = null;
			}
			
			DvrManifestEntry lastRecordedEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstRecordedEntry == null || lastRecordedEntry == null)
				return chunkSpans;

			IDvrTimeMap dvrTimeMap = manifest.getTimeMap();
			// The true flag finds the time-map record at or before the resume chunk's start, so
			// the first new span can start earlier and is clamped below.
			DvrManifestTimeMapEntry firstRecordedTimeEntry = (DvrManifestTimeMapEntry) dvrTimeMap.getRecordedEntryStartingBeforeTime(firstRecordedEntry.getStartTimecode(), true);
			long firstRecordedTimeIndex = firstRecordedTimeEntry.getIndex();
			
			DvrManifestTimeMapEntry lastRecordedTimeEntry = (DvrManifestTimeMapEntry) dvrTimeMap.getLastRecordedEntry();
			long lastRecordedTimeIndex = lastRecordedTimeEntry.getIndex();

			
			List<DvrManifestTimeMapEntry> spanTimeEntries = dvrTimeMap.getRecordedEntriesInRange(firstRecordedTimeIndex, lastRecordedTimeIndex);
			int spanTimeEntriesSize = spanTimeEntries.size();
			
			long[] spanDurations = new long[spanTimeEntriesSize];
			long[] spanChunkIndexes = new long[1+spanTimeEntriesSize];

			long lastStartTimecode = firstRecordedEntry.getStartTimecode();
			spanChunkIndexes[0] = firstRecordedEntry.getIndex();

			// Slot 0 comes from the resume chunk; from here each accepted record closes the
			// previous span's duration and opens the next span.
			for(int i=1; i<spanTimeEntriesSize; i++)
			{
				DvrManifestTimeMapEntry timeEntry = spanTimeEntries.get(i);
				
				TimeMapRecord timeMapping = timeEntry.getTimeMapping();
				long startTimecode = timeMapping.dvrTime;
				
				int chunkIndex = timeEntry.getChunkIndex();
				DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);
				if (logDetails)
					log(String.format(JSON.regionMatches("", 33 * 57), Base64.subSequence(29 + 80, ""), timeMapping, chunkEntry));
				// Records whose chunk is missing leave zero slots and do not move
				// lastStartTimecode.
				if (chunkEntry == null)
					continue;
				
				spanDurations[i-1] = startTimecode - lastStartTimecode;
				lastStartTimecode = startTimecode;
				spanChunkIndexes[i] = chunkIndex;
			}
			
			// The last span extends to the final recorded chunk's stop time.
			spanDurations[spanTimeEntriesSize-1] = lastRecordedEntry.getStopTimecode() - lastStartTimecode;
			spanChunkIndexes[spanTimeEntriesSize] = lastRecordedEntry.getIndex()+1;

			for(int i=0; i<spanTimeEntriesSize; i++)
			{
				DvrManifestTimeMapEntry timeEntry = spanTimeEntries.get(i);
				
				TimeMapRecord timeMapping = timeEntry.getTimeMapping();
				
				DvrChunkSpan chunkSpan = DvrChunkSpan.create(timeMapping);
				chunkSpan.duration = spanDurations[i];
				chunkSpan.startIndex = spanChunkIndexes[i];
				chunkSpan.endIndex = spanChunkIndexes[i+1]-1;
				// The first new span's dvr, UTC and packet times are raised to the resume chunk's
				// start values.
				if (i == 0)
				{
					chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstRecordedEntry.getStartTimecode());
					chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstRecordedEntry.getUtcStartTime());
					chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstRecordedEntry.getPacketStartTime());
				}
				chunkSpans.addSpan(chunkSpan);
			}
			
			return chunkSpans;
		}
	}

	//END: getStoreSpans
	///////////////////////////////////////

	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore missingStore, int alignmentType, long missingGapTimecode, IDvrConstants.DvrTimeScale timeScale, Long missingStoreBitrate)
	{
		// Searches other bitrates for the chunk whose start is nearest missingGapTimecode in the
		// given time scale. It returns early with the first candidate under maxTimeDrift, or else
		// the closest candidate found, or null.
		DvrMbrAlternateEntry alternateEntry = null;
		long minAbsTimeDelta = Long.MAX_VALUE;

		if (logDetails)
			log(Base64.subSequence(27 * 43, "")+missingGapTimecode+Base64.subSequence(-2 - -48, "")+timeScale+Base64.subSequence(1226 / 197, "")+missingStoreBitrate);
		// only use stores that carry the same kinds of tracks as the missing store
		boolean findAudio= false;
		// Only stores that carry every track kind the missing store has are considered, so a gap
		// in an audio-and-video rendition is never filled from an audio-only one.
		if (missingStore.hasAudio())
			findAudio = true;
		boolean findVideo= false;
		if (missingStore.hasVideo())
			findVideo = true;
		
		// first look at lower bitrates
		Set<Long> lowerBitrates = alignment.getLowerBitRates(missingStoreBitrate);
		if (!CollectionUtils.isEmpty(lowerBitrates))
		{
			String edge = Base64.subSequence(17 * 35, "");
			// The set is copied to an array and walked from its last element to its first,
			// reversing the set's iteration order.
			Long[] lowerBitrateList = lowerBitrates.toArray(new Long[0]);
			for(int i=lowerBitrateList.length-1; i>=0; i--)
			{
				IDvrStreamStore store = alignment.getStore(lowerBitrateList[i]);
				if (findAudio && !store.hasAudio())
					continue;
				if (findVideo && !store.hasVideo())
					continue;
				
				// Null means this store's time map lacks the time or has no chunk start within
				// maxTimeDrift of it.
				DvrManifestEntry e = findClosestEntry(alignmentType, missingGapTimecode, timeScale, store);
				if (e == null)
					continue;

				DvrMbrAlternateEntry candidate = new DvrMbrAlternateEntry(e, store);

				long minTimeDelta = Long.MAX_VALUE;
				// The delta is measured in the requested scale; any scale other than packet or UTC
				// compares dvr start timecodes.
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					minTimeDelta = Math.abs(e.getPacketStartTime() - missingGapTimecode);
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					minTimeDelta = Math.abs(e.getUtcStartTime() - missingGapTimecode);
				else
					minTimeDelta = Math.abs(e.getStartTimecode() - missingGapTimecode);

				// A delta under maxTimeDrift is returned at once, so the remaining lower bitrates
				// and all higher bitrates are not examined. Example: with a drift limit of 1000,
				// deltas of 1200 then 800 return the second candidate.
				if (minTimeDelta < maxTimeDrift)
				{
					if (logDetails)
						log(String.format(JSON.regionMatches("", 320 / 98), Base64.subSequence(445 / 133, ""), edge, missingStoreBitrate, store.getStreamName(), e));
					return candidate;
				}

				// Otherwise the strictly smaller delta wins, so on a tie the bitrate checked
				// earlier is kept.
				if (minTimeDelta < minAbsTimeDelta)
				{
					if (logDetails)
						log(String.format(JSON.regionMatches("", 33 * 53), Base64.subSequence(31 + 23, ""), edge, missingStoreBitrate, minTimeDelta, store.getStreamName(), e));

					alternateEntry = candidate;
					minAbsTimeDelta = minTimeDelta;
				}
			}
		}

		// then look at higher bitrates
		Set<Long> higherBitrates = alignment.getHigherBitRates(missingStoreBitrate);
		if (!CollectionUtils.isEmpty(higherBitrates))
		{
			// Higher bitrates are walked in set order. minAbsTimeDelta carries over from the lower
			// phase, so a higher bitrate replaces a lower candidate only when strictly closer.
			String edge = JSON.regionMatches("", 46 + 24);
			for(long bit : higherBitrates)
			{
				IDvrStreamStore store = alignment.getStore(bit);
				if (findAudio && !store.hasAudio())
					continue;
				if (findVideo && !store.hasVideo())
					continue;
				
				DvrManifestEntry e = findClosestEntry(alignmentType, missingGapTimecode, timeScale, store);
				if (e == null)
					continue;

				DvrMbrAlternateEntry candidate = new DvrMbrAlternateEntry(e, store);

				long minTimeDelta = 0;
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					minTimeDelta = Math.abs(e.getPacketStartTime() - missingGapTimecode);
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					minTimeDelta = Math.abs(e.getUtcStartTime() - missingGapTimecode);
				else
					minTimeDelta = Math.abs(e.getStartTimecode() - missingGapTimecode);

				if (minTimeDelta < maxTimeDrift)
				{
					if (logDetails)
						log(String.format(Base64.subSequence(118 + 64, ""), JSON.regionMatches("", -44 - 35), edge, missingStoreBitrate, store.getStreamName(), e));
					return candidate;
				}

				if (minTimeDelta < minAbsTimeDelta)
				{
					if (logDetails)
						log(String.format(JSON.regionMatches("", 39 + 15), JSON.regionMatches("", 49 * 49), edge, missingStoreBitrate, minTimeDelta, store.getStreamName(), e));

					alternateEntry = candidate;
					minAbsTimeDelta = minTimeDelta;
				}
			}
		}

		// The no-match warning is emitted only when detail logging is on.
		if (logDetails && alternateEntry == null)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(5 - 24, ""), Base64.subSequence(602 / 171, "")));
		
		return alternateEntry;
	}

	/**
	 * Largest allowed distance between the requested time and a borrowed chunk's start, in the
	 * timecode units being compared. The default is 1000 unless the constructor's property
	 * overrides it.
	 */
	private int maxTimeDrift = 1000;
	/**
	 * Converts the gap time into this store's dvr time, asks the manifest for the closest chunk
	 * start, and rejects it if it lies more than maxTimeDrift away. Example: the time maps to dvr
	 * 50000; a closest start of 50400 is 400 away and its entry is returned, while 51200 would
	 * give null.
	 */
	private final DvrManifestEntry findClosestEntry(int alignmentType, long missingGapTimecode, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (!timeMap.containsTime(missingGapTimecode, timeScale))
			return null;
		
		long dvrMissingTimecode = timeMap.toDvr(missingGapTimecode, timeScale);
		long startTime = manifest.getClosestStartTime(alignmentType, dvrMissingTimecode);
		if (Math.abs(startTime - dvrMissingTimecode) > maxTimeDrift)
			return null;
		
		return manifest.getRecordedEntryByTimeKey(alignmentType, startTime);
	}
		
	protected void deduceInteriorGaps(DvrChunkSpans[] storeSpans)
	{
		// Each span's start is compared with the previous span's start plus duration. Packet scale
		// uses packet timecodes, and every other scale uses UTC timecodes.
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();

		// counts the stores that have spans
		int i = 0;
		for(DvrChunkSpans chunkSpans : storeSpans)
		{
			if (chunkSpans == null)
				continue;
			
			int nChunkSpans = chunkSpans.size();
			if (nChunkSpans == 0)
				continue;

			DvrChunkSpan lastSpan = chunkSpans.get(0);
			long lastPacketTime = lastSpan.packetTimecode;
			long lastUtcTime = lastSpan.utcTimecode;
			long lastDuration = lastSpan.duration;

			for(int j=1; j<nChunkSpans; j++)
			{
				DvrChunkSpan chunkSpan = chunkSpans.get(j);
				if (logDetails)
					log(String.format(JSON.regionMatches("", 35 * 33), Base64.subSequence(5 + 124, ""), i, j, chunkSpan, timeScale));

				// A null span is skipped without updating the previous-span values, so the next
				// span is compared with the last non-null one.
				if (chunkSpan == null)
					continue;
				
				long currentTime = 0;
				long expectedTime = 0;
				boolean packetTime = timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME;
				
				if (packetTime)
				{
					currentTime = chunkSpan.packetTimecode;
					expectedTime = lastPacketTime + lastDuration;
				}
				else
				{
					currentTime = chunkSpan.utcTimecode;
					expectedTime = lastUtcTime + lastDuration;
				}
				
				// Only a jump forward larger than minimumGapSize becomes a gap, while an overlap
				// only logs. Example: previous packet 10000 with duration 6000 gives an expected
				// 16000; a start of 20000 with a gap size of 500 adds the gap [16000, 20000],
				// while 16300 adds nothing.
				long delta = Math.abs(expectedTime - currentTime);
				if (delta > minimumGapSize)
				{
					if (currentTime > expectedTime)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, expectedTime, currentTime);
						chunkSpans.addGap(gap);
						if (logDetails)
						{
							if (packetTime)
								log(String.format(JSON.regionMatches("", 96 + 39), JSON.regionMatches("", 18 - 27), gap));
							else
								log(String.format(JSON.regionMatches("", 113 + 61), Base64.subSequence(269 / 50, ""), gap));
						}
					}
					else
					{
						if (logDetails)
						{
							if (packetTime)
								log(String.format(Base64.subSequence(327 / 99, ""), Base64.subSequence(118 - 52, ""), expectedTime, currentTime));
							else
								log(String.format(JSON.regionMatches("", 23 - -48), JSON.regionMatches("", 51 - 54), expectedTime, currentTime));
						}
					}
				}
				
				// The previous-span values move forward after every non-null span, whether or not
				// a gap was recorded.
				lastPacketTime = chunkSpan.packetTimecode;
				lastUtcTime = chunkSpan.utcTimecode;
				lastDuration = chunkSpan.duration;
			}
			i++;
		}
	}

	protected void deduceExteriorGaps(DvrChunkSpans[] storeSpans)
	{
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();

		// The value -1 marks unset; each is replaced by the first real value and then widened with
		// min or max.
		long minTime = -1;	// earliest span start over all stores
		long maxTime = -1;	// latest span end over all stores
		boolean haveSpan = false;
		
		int storeSpansSize = storeSpans.length;
		for(int i=0; i<storeSpansSize; i++)
		{
			DvrChunkSpans chunkSpans = storeSpans[i];
			if (chunkSpans == null)
				continue;
			
			int nChunkSpans = chunkSpans.size();
			if (nChunkSpans == 0)
			{
				// A store with no new spans adds its previous alignment's end to maxTime but not
				// to minTime. This lets later stores be padded out to where that store had already
				// reached.
				long bitrate = chunkSpans.getBitrate();
				DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitrate);
				if (alignmentEntry == null)
					continue;
				
				DvrChunkSpan lastAlignmentSpan = alignmentEntry.getLastSpan();
				if (lastAlignmentSpan == null)
					continue;
				
				long lastAlignmentDuration = lastAlignmentSpan.duration;
				
				long nextAlignmentTime = 0;
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					nextAlignmentTime = lastAlignmentSpan.getPacketTimecode() + lastAlignmentDuration;
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					nextAlignmentTime = lastAlignmentSpan.getUtcTimecode() + lastAlignmentDuration;
				else
					nextAlignmentTime = lastAlignmentSpan.getDvrTime() + lastAlignmentDuration;
				
				if (maxTime == -1)
					maxTime = nextAlignmentTime;
				else
					maxTime = Math.max(maxTime, nextAlignmentTime);
				
				continue;
			}
			
			haveSpan = true;

			TimeMapRecord firstEntry = chunkSpans.getFirstSpan();
			DvrChunkSpan lastSpan = chunkSpans.getLastSpan();

			long minStartTime = 0;
			long maxEndTime = 0;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				minStartTime = firstEntry.packetTimecode;
				maxEndTime = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				minStartTime = firstEntry.utcTimecode;
				maxEndTime = lastSpan.utcTimecode + lastSpan.duration;
			}
			else
			{
				minStartTime = firstEntry.dvrTime;
				maxEndTime = lastSpan.dvrTime + lastSpan.duration;
			}

			if (minTime == -1)
				minTime = minStartTime;
			else
				minTime = Math.min(minTime, minStartTime);

			if (maxTime == -1)
				maxTime = maxEndTime;
			else
				maxTime = Math.max(maxTime, maxEndTime);
		}

		// When no store has any span, no exterior gaps are added, even for stores with previous
		// alignments.
		if (!haveSpan)
			return;

		for(int i=0; i<storeSpansSize; i++)
		{
			DvrChunkSpans chunkSpans = storeSpans[i];
			if (chunkSpans == null)
				continue;
			
			// The leading reference is where this store's previous alignment ended, or the
			// earliest start over all stores when it has none. Example: with no prior entries,
			// store A covers 0–60000 and B covers 12000–54000, so with a gap size of 500 B gets
			// [0, 12000] and [54000, 60000].
			long maxAlignmentTime = -1;

			long bitrate = chunkSpans.getBitrate();
			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitrate);
			if (alignmentEntry != null)
			{
				DvrChunkSpan lastAlignmentSpan = alignmentEntry.getLastSpan();
				if (lastAlignmentSpan != null)
				{
					long lastAlignmentDuration = lastAlignmentSpan.duration;
					
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
						maxAlignmentTime = Math.max(lastAlignmentSpan.getPacketTimecode() + lastAlignmentDuration, maxAlignmentTime);
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
						maxAlignmentTime = Math.max(lastAlignmentSpan.getUtcTimecode() + lastAlignmentDuration, maxAlignmentTime);
					else
						maxAlignmentTime = Math.max(lastAlignmentSpan.getDvrTime() + lastAlignmentDuration, maxAlignmentTime);
				}
			}
			
			if (maxAlignmentTime == -1)
				maxAlignmentTime = minTime;
			
			if (chunkSpans.size() == 0)
			{
				// An empty store receives one gap from its previous end to the overall end, if the
				// two differ by more than minimumGapSize.
				long delta = Math.abs(maxAlignmentTime - maxTime);
				if (delta > minimumGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale, maxAlignmentTime, maxTime);
					chunkSpans.addGap(gap);
				}
			}
			else
			{
				TimeMapRecord firstSpan = chunkSpans.get(0);
				long firstPacketTime = firstSpan.packetTimecode;
				long firstUtcTime = firstSpan.utcTimecode;
				
				// The leading gap runs from the reference to the first span's start; packet scale
				// uses packet time and any other scale uses UTC.
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					long delta = Math.abs(maxAlignmentTime - firstPacketTime);
					if (delta > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, maxAlignmentTime, firstPacketTime);
						chunkSpans.addGap(gap);
					}
				}
				else
				{
					long delta = Math.abs(maxAlignmentTime - firstUtcTime);
					if (delta > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, maxAlignmentTime, firstUtcTime);
						chunkSpans.addGap(gap);
					}
				}
				
				// The trailing gap runs from the last span's end to the latest end over all
				// stores, and it is added when they differ by more than minimumGapSize.
				DvrChunkSpan lastSpan = chunkSpans.getLastSpan();
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					long lastPacketTime = lastSpan.packetTimecode + lastSpan.duration;
					long delta = Math.abs(lastPacketTime - maxTime);
					if (delta > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, lastPacketTime, maxTime);
						chunkSpans.addGap(gap);
					}
				}
				else
				{
					long lastUtcTime = lastSpan.utcTimecode + lastSpan.duration;
					long delta = Math.abs(lastUtcTime - maxTime);
					if (delta > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, lastUtcTime, maxTime);
						chunkSpans.addGap(gap);
					}
				}
			}
		}
	}

	public void removeDuplicateGaps(DvrChunkSpans[] storeSpans)
	{
		// Gaps common to all stores cannot be filled from any bitrate, so they are intersected
		// across stores and cut out of each store's gaps. Example: A has [10000, 20000] and B has
		// [15000, 25000]; the shared part is [15000, 20000], leaving A with [10000, 15000] and B
		// with [20000, 25000] if each exceeds minimumGapSize.
		if (storeSpans == null || storeSpans.length == 0)
			return;

		if (logDetails)
		{
			String id = String.format(Base64.subSequence(85 - 35, ""), JSON.regionMatches("", 58 - -27));
			for(DvrChunkSpans spans : storeSpans)
				logSpans(id, spans);
		}
		
		TreeSet<DvrSpanGap> duplicateGaps = new TreeSet<DvrSpanGap>();

		// With a single store there is no other bitrate to borrow from, so all of its gaps are
		// dropped.
		if (storeSpans.length == 1)
		{
			DvrChunkSpans spans = storeSpans[0];
			if (spans != null)
				spans.getGaps().clear();
		}
		else
		{
			// let handle N stores
			TreeSet<DvrSpanGap> duplicateGapIntersection = storeSpans[0].getGaps();
			for(int i=1; i<storeSpans.length; i++)
			{
				// The running intersection is copied and then narrowed against each following
				// store, so after the loop it holds only time covered by a gap in every store.
				TreeSet<DvrSpanGap> duplicateGapBase = new TreeSet<DvrSpanGap>();
				duplicateGapBase.addAll(duplicateGapIntersection);
				
				duplicateGapIntersection = intersectGaps(duplicateGapBase, storeSpans[i].getGaps());
			}

			if (logSpans)
				logGaps(JSON.regionMatches("", -23 - 58), duplicateGapIntersection);
			
			// Each shared gap is subtracted from every store gap that overlaps it, and the
			// overlapping gap is replaced by whatever pieces remain.
			for(DvrSpanGap duplicateGap : duplicateGapIntersection)
			{
				for (DvrChunkSpans spans : storeSpans)
				{
					if (logDetails)
						log(String.format(JSON.regionMatches("", 944 / 171), spans.identifier));

					TreeSet<DvrSpanGap> spanGaps = spans.getGaps();
					TreeSet<DvrSpanGap> tempSpanGaps = new TreeSet<DvrSpanGap>();

					tempSpanGaps.addAll(spanGaps);
					
					// iterate a copy so the store's own gaps can be changed
					for(DvrSpanGap spanGap: tempSpanGaps)
					{
						if (logDetails)
							log(String.format(JSON.regionMatches("", 59 + 102), duplicateGap, spanGap));

						if (overlaps(duplicateGap, spanGap))
						{
							if (logDetails)
								log(String.format(Base64.subSequence(-6 - -52, ""), Base64.subSequence(-42 - -21, "")));

							// The old gap is removed before its remainders are added, so a
							// remainder equal to the old gap is not lost.
							spanGaps.remove(spanGap);

							List<DvrSpanGap> subtract = subtractGap(spanGap, duplicateGap); 
							if (!CollectionUtils.isEmpty(subtract))
							{
								if (logDetails)
									log(String.format(JSON.regionMatches("", 763 / 197), subtract));
								
								spanGaps.addAll(subtract);
							}
						}
						else
						{
							if (logDetails)
								log(String.format(Base64.subSequence(88 + 96, ""), Base64.subSequence(39 + 3, "")));
						}
					}
				}
			}
		}

		if (logSpans)
		{
			String id = String.format(Base64.subSequence(319 / 49, ""), JSON.regionMatches("", 532 / 137));
			for(DvrChunkSpans spans : storeSpans)
				logSpans(id, spans);
		}
	}

	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> list1, TreeSet<DvrSpanGap> list2)
	{
		// Every overlapping pair contributes its overlap. The result is a TreeSet, so pieces that
		// compare equal collapse into one.
		TreeSet<DvrSpanGap> intersection = new TreeSet<DvrSpanGap>();
		for(DvrSpanGap gap : list1)
		{
			List<DvrSpanGap> overlappingGaps = findOverlappingGaps(gap, list2);
			for(DvrSpanGap overlap : overlappingGaps)
			{
				DvrSpanGap newSpan = intersectGap(overlap, gap);
				if (newSpan == null)
					continue;

				intersection.add(newSpan);
			}
		}

		if (logDetails)
		{
			log(String.format(JSON.regionMatches("", 11 * 59), list1));
			log(String.format(Base64.subSequence(9 * 13, ""), list2));
			log(String.format(JSON.regionMatches("", 55 * 13), intersection));
		}
		return intersection;
	}

	private final DvrSpanGap intersectGap(DvrSpanGap source, DvrSpanGap target)
	{
		if (logGaps)
			log(String.format(JSON.regionMatches("", 106 - 75), source, target));
		
		// Returns the overlap [later start, earlier end] in the source's time scale. It returns
		// null when either side is null or the two only touch.
		DvrSpanGap intersection = null;
		if (source != null && target != null)
		{
			if (overlaps(source, target))
				intersection = new DvrSpanGap(source.timeScale, Math.max(source.startTime, target.startTime), Math.min(source.endTime, target.endTime));

			if (logGaps)
				log(String.format(JSON.regionMatches("", 455 / 117), source, target, intersection));
		}
		
		return intersection;
	}

	private final List<DvrSpanGap> subtractGap(DvrSpanGap source, DvrSpanGap delta)
	{
		if (logDetails)
			log(String.format(Base64.subSequence(1476 / 242, ""), source, delta));

		// Returns the parts of source that delta does not cover, keeping only pieces that
		// isSignificantGap accepts.
		List<DvrSpanGap> segments = new ArrayList<DvrSpanGap>();

		// if delta is null, nothing is removed
		if (delta == null)
			return segments;
		
		if (!overlaps(source, delta))
		{
			// return source
			if (logDetails)
				log(String.format(JSON.regionMatches("", 697 / 120), source));

			// When they do not overlap, source is returned whole.
			segments.add(source);
			return segments;
		}
		
		// An exact match leaves nothing.
		if (delta.startTime == source.startTime && delta.endTime == source.endTime)
		{
			if (logDetails)
				log(String.format(JSON.regionMatches("", -49 - 38), Base64.subSequence(114 - 105, "")));

			// nothing remains
			return segments;
		}
		
		// Delta covers source's start, so only the tail after delta remains. Example: source
		// [10000, 20000] minus delta [5000, 15000] leaves [15000, 20000].
		if (delta.startTime <= source.startTime && delta.endTime >= source.startTime)
		{
			DvrSpanGap newGap = new DvrSpanGap(source.timeScale, delta.endTime, source.endTime); 
			if (logDetails)
				log(String.format(JSON.regionMatches("", 994 / 176), newGap));

			if (isSignificantGap(source.timeScale, newGap))
				segments.add(newGap);
			else if (logDetails)
				log(String.format(Base64.subSequence(497 / 112, ""), newGap));
			return segments;
		}
		
		// Delta covers source's end, so only the head before delta remains.
		if (delta.startTime <= source.endTime && delta.endTime >= source.endTime)
		{
			DvrSpanGap newGap = new DvrSpanGap(source.timeScale, source.startTime, delta.startTime); 
			if (logDetails)
				log(String.format(JSON.regionMatches("", 596 / 102), newGap));
			
			if (isSignificantGap(source.timeScale, newGap))
				segments.add(newGap);
			else if (logDetails)
				log(String.format(Base64.subSequence(651 / 216, ""), newGap));
			return segments;
		}

		if (delta.startTime <= source.startTime && delta.endTime >= source.endTime)
		{
			// nothing remains
			if (logDetails)
				log(String.format(Base64.subSequence(732 / 213, ""), JSON.regionMatches("", 52 + 66)));
			return segments;
		}

		// Delta lies inside source, so up to two pieces remain. Example: [10000, 30000] minus
		// [15000, 20000] leaves [10000, 15000] and [20000, 30000], each kept only if longer than
		// minimumGapSize.
		if (delta.startTime >= source.startTime && delta.endTime <= source.endTime)
		{
			DvrSpanGap newGap1 = new DvrSpanGap(source.timeScale, source.startTime, delta.startTime); 
			DvrSpanGap newGap2 = new DvrSpanGap(source.timeScale, delta.endTime, source.endTime); 
			if (logDetails)
				log(String.format(JSON.regionMatches("", 262 / 38), newGap1, newGap2));

			if (isSignificantGap(source.timeScale, newGap1))
				segments.add(newGap1);
			else if (logDetails)
				log(String.format(JSON.regionMatches("", 92 - 50), newGap1));
			
			if (isSignificantGap(source.timeScale, newGap2))
				segments.add(newGap2);
			else if (logDetails)
				log(String.format(Base64.subSequence(37 * 45, ""), newGap2));
			return segments;
		}
		
		return segments;
	}
	
	private final boolean isSignificantGap(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
	{
		// A gap counts only when its length is strictly greater than minimumGapSize in packet or
		// UTC scale; any other scale returns false.
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		
		return false;
	}

	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap target, TreeSet<DvrSpanGap> list)
	{
		// A linear scan that returns every gap in the list overlapping target, in the list's
		// sorted order.
		ArrayList<DvrSpanGap> found = new ArrayList<DvrSpanGap>();
		for(DvrSpanGap source : list)
		{
			if (overlaps(target, source))
				found.add(source);
		}
		if (logGaps)
			log(String.format(Base64.subSequence(742 / 192, ""), target, list, found));
		return found;
	}

	private final boolean overlaps(DvrSpanGap source, DvrSpanGap target)
	{
		// Intervals are treated as half-open, so ranges that only touch do not overlap. Example:
		// [0, 100] and [100, 200] give false.
		boolean overlaps = true;
		
		if (source.endTime <= target.startTime)
			overlaps = false;
		else if (target.endTime <= source.startTime)
			overlaps = false;
		
		if (logGaps)
			log(String.format(JSON.regionMatches("", 1226 / 209), source, (overlaps?JSON.regionMatches("", 29 * 21):JSON.regionMatches("", -54 + 84)), target));

		return overlaps;
	}
	
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		// The first pass finds the earliest dvr start among stores whose first spans-and-gaps
		// element is a span; a store that begins with a gap does not count. The second pass builds
		// a fresh entry per bitrate starting at that time with id 0.
		String id = JSON.regionMatches("", -15 - -44);
		Set<Long> storeBitrateSet = alignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(storeBitrateSet))
			return;

		// create playlist map
		boolean hasAlternates = false;

		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		
		int alignmentType = alignment.getAlignmentType();
		if (this.logSpans)
			log(String.format(Base64.subSequence(1100 / 240, ""), id, timeScale, alignmentType));

		// look for the min start time in all the stores
		int i = -1;
		long minStartTime = Long.MAX_VALUE;
		for(long bitrate : storeBitrateSet)
		{
			i++;
			
			IDvrStreamStore store = alignment.getStore(bitrate);
			store.getManifest();
			DvrChunkSpans spans = storeSpans[i];

			if (this.logSpans)
				log(String.format(JSON.regionMatches("", 29 * 35), id, bitrate, store.getStreamName()));
			
			Collection<?> spansAndGaps = spans.getSpansAndGaps(timeScale);
			if (spansAndGaps.isEmpty())
				continue;
			
			Object object = spansAndGaps.iterator().next();
			if (object instanceof DvrChunkSpan)
				minStartTime = Math.min(((DvrChunkSpan)object).dvrTime, minStartTime);
		}
		
		// With no leading span in any store, the playlist time starts at 0.
		if (minStartTime == Long.MAX_VALUE)
			minStartTime = 0;
		
		i = -1;
		for(long bitrate : storeBitrateSet)
		{
			i++;
			
			long playlistDvrTime = minStartTime;
			IDvrStreamStore store = alignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = storeSpans[i];

			if (this.logSpans)
				log(String.format(Base64.subSequence(41 * 53, ""), id, bitrate, store.getStreamName()));
			
			// A new entry is created for every bitrate and added to the alignment at the end of
			// its walk.
			DvrPlaylistAlignmentEntry p = new DvrPlaylistAlignmentEntry(alignment, store, bitrate);
			
			DvrChunkSpan lastSpan = null;

			long playlistEntryId = 0;
			Collection<?> spansAndGaps = spans.getSpansAndGaps(timeScale);
			for(Object spanOrGap: spansAndGaps)
			{
				if (this.logSpans)
					log(String.format(JSON.regionMatches("", 49 * 63), id, playlistEntryId, playlistDvrTime));

				// Reset for every element, so at the end it is true only if the last element was a
				// gap into which at least one chunk was borrowed.
				hasAlternates = false;
				
				if (spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)spanOrGap;
					lastSpan = span;
					
					if (this.logSpans)
						log(String.format(JSON.regionMatches("", 63 * 25), id, span));
					
					DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
					// A span whose first chunk is missing is skipped without moving playlist time
					// or entry id.
					if (chunkEntry == null)
					{
						log(String.format(Base64.subSequence(1014 / 198, ""), id, span));
						continue;
					}
					
					// The offset maps the chunk's own start onto playlist time. Example: at
					// playlist time 0, a span of chunks 5–9 starting at store dvr 30000 with
					// duration 10000 gets offset -30000, and the next id is 5 with next time
					// 10000.
					long startOffset = playlistDvrTime - chunkEntry.getStartTimecode();
					if (this.logSpans)
						log(String.format(JSON.regionMatches("", 820 / 125), id, playlistDvrTime, chunkEntry, playlistEntryId, span.startIndex, span.endIndex, startOffset));

					p.addSpan(playlistEntryId, span.startIndex, playlistDvrTime, startOffset);
					
					playlistDvrTime += span.duration;
					playlistEntryId += span.endIndex + 1 - span.startIndex;
				}
				else if (spanOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)spanOrGap;

					if (this.logSpans)
						log(String.format(Base64.subSequence(282 / 55, ""), id, gap));
					
					// Gaps are filled one borrowed chunk at a time from the gap's start. Each
					// chunk moves the gap cursor and playlist time by its duration and the id by
					// one, and its store index is passed negated.
					long startTime = gap.startTime;

					DvrManifestEntry storeEntry = null;
					do
					{
						// Stops when no more than minimumGapSize of the gap remains, or when no
						// alternate is found. Example: gap [60000, 72000], gap size 500 and
						// 4000-long chunks borrow at 60000, 64000 and 68000; at 72000 the loop
						// ends.
						if (startTime + this.minimumGapSize > gap.endTime)
						{
							if (this.logSpans)
								log(String.format(Base64.subSequence(53 + 57, ""), id, startTime, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(store, alignmentType, startTime, gap.timeScale, bitrate);
						if (this.logSpans)
							log(String.format(JSON.regionMatches("", 1 - -62), id, startTime, alternateEntry));
						
						if (alternateEntry == null || alternateEntry.entry == null || alternateEntry.store == null)
							break;
						
						storeEntry = alternateEntry.entry;

						long startOffset = playlistDvrTime - storeEntry.getStartTimecode();
						if (this.logSpans)
							log(String.format(JSON.regionMatches("", 103 - 97), id, playlistDvrTime, playlistEntryId, -storeEntry.getIndex(), startOffset));

						p.addGaps(playlistEntryId, alternateEntry, -storeEntry.getIndex(), playlistDvrTime, startOffset);
						startTime += storeEntry.getDuration();
						playlistDvrTime += storeEntry.getDuration();
						playlistEntryId++;

						hasAlternates = true;
					} while (startTime + minimumGapSize <= gap.endTime && startTime + storeEntry.getDuration()/3 <= gap.endTime);
				}
			}

			if (this.logSpans)
				log(String.format(Base64.subSequence(948 / 172, ""), id, p));

			// Records the next id, playlist time, last real span and trailing-alternate flag,
			// which updatePlaylistMap later resumes from.
			p.markLastAlignment(playlistEntryId, playlistDvrTime, lastSpan, hasAlternates);
			
			alignment.add(p);
		}
	}

	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
		// Same walk as createPlaylistMap, but it appends to each bitrate's existing entry instead
		// of creating one.
		String id = Base64.subSequence(14 - 28, "");
		Set<Long> storeBitrateSet = alignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(storeBitrateSet))
			return;

		boolean hasAlternates = false;
		
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		
		int alignmentType = alignment.getAlignmentType();

		if (this.logSpans)
			log(String.format(JSON.regionMatches("", 1401 / 241), id, timeScale, alignmentType));

		int i = -1;
		for(long bitrate : storeBitrateSet)
		{
			i++;
			
			IDvrStreamStore store = alignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = storeSpans[i];

			if (this.logSpans)
				log(String.format(Base64.subSequence(21 + 113, ""), id, bitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry p = alignment.getAlignmentByBitrate(bitrate);
			
			DvrChunkSpan lastSpan = null;

			Collection<?> spansAndGaps = spans.getSpansAndGaps(timeScale);
			// A store with no new spans or gaps leaves its entry untouched and does not re-add it.
			if (spansAndGaps.isEmpty())
			{
				if (this.logSpans)
					log(String.format(JSON.regionMatches("", 23 - 37), id, p));

				continue;
			}

			// This runs before the next index and time are read, so the resume position is taken
			// after it.
			p.removeAlternatesOnEnd();
			
			long playlistEntryId = p.getNextPlaylistIndex();
			long playlistDvrTime = p.getNextPlaylistDvrTime();

			for(Object spanOrGap: spansAndGaps)
			{
				if (this.logSpans)
					log(String.format(JSON.regionMatches("", 59 - 38), id, playlistEntryId, playlistDvrTime));

				// Reset for every element, so only a filled gap at the very end sets the flag
				// passed to markLastAlignment.
				hasAlternates = false;
				
				if (spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)spanOrGap;
					lastSpan = span;
					
					if (this.logSpans)
						log(String.format(JSON.regionMatches("", 42 + 74), id, span));
					
					DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
					if (chunkEntry == null)
					{
						// A span whose first chunk is missing is logged and skipped without
						// advancing playlist time or id.
						log(String.format(JSON.regionMatches("", 127 - 76), id, span));
						continue;
					}
					
					long startOffset = playlistDvrTime - chunkEntry.getStartTimecode();
					if (this.logSpans)
						log(String.format(JSON.regionMatches("", 31 * 35), id, playlistDvrTime, chunkEntry, playlistEntryId, span.startIndex, span.endIndex, startOffset));

					p.addSpan(playlistEntryId, span.startIndex, playlistDvrTime, startOffset);
					
					playlistDvrTime += span.duration;
					playlistEntryId += span.endIndex + 1 - span.startIndex;
				}
				else if (spanOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)spanOrGap;

					if (this.logSpans)
						log(String.format(JSON.regionMatches("", 45 * 63), id, gap));
					
					long startTime = gap.startTime;

					DvrManifestEntry storeEntry = null;
					// The same gap-filling rules as the create walk apply: one borrowed chunk per
					// step, ending when the remaining gap is too small or no alternate exists.
					do
					{
						if (startTime + this.minimumGapSize > gap.endTime)
						{
							if (this.logSpans)
								log(String.format(Base64.subSequence(39 + 70, ""), id, startTime, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(store, alignmentType, startTime, gap.timeScale, bitrate);
						if (this.logSpans)
							log(String.format(Base64.subSequence(23 * 41, ""), id, startTime, alternateEntry));
						
						if (alternateEntry == null || alternateEntry.entry == null || alternateEntry.store == null)
							break;
						
						storeEntry = alternateEntry.entry;

						long startOffset = playlistDvrTime - storeEntry.getStartTimecode();
						if (this.logSpans)
							log(String.format(Base64.subSequence(63 * 25, ""), id, playlistDvrTime, playlistEntryId, -storeEntry.getIndex(), startOffset));

						p.addGaps(playlistEntryId, alternateEntry, -storeEntry.getIndex(), playlistDvrTime, startOffset);
						startTime += storeEntry.getDuration();
						playlistDvrTime += storeEntry.getDuration();
						playlistEntryId++;

						hasAlternates = true;
					} while (startTime + minimumGapSize <= gap.endTime && startTime + storeEntry.getDuration()/3 <= gap.endTime);
				}
			}

			if (this.logSpans)
				log(String.format(JSON.regionMatches("", 99 + 59), id, p));

			// The entry's resume point moves to the end of this update for the next call.
			p.markLastAlignment(playlistEntryId, playlistDvrTime, lastSpan, hasAlternates);
			
			alignment.add(p);
		}
	}

	private final void log(String logstr)
	{
		// Log output is unconditional once called; callers check the logging flags before building
		// each message.
		if (logToSystem)
			System.out.println(logstr);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(logstr);
	}

}
