/*
 * Provides the shared logic behind DVR player adapters. It picks which stored stream version to
 * serve, clamps requested start and end times to the store's window and chunk boundaries, checks
 * that enough manifest entries exist to build a playlist, and gathers manifest entries for live or
 * recorded requests. For multi-bitrate playback it turns those entries into shifted entries:
 * either unchanged, or moved by a per-player playlist alignment found through the session's
 * alignment id, so that every rendition shares playlist indexes and a timeline. Debug switches
 * start from the instance fields, are overridden first by application and then by DVR properties,
 * and send detailed logs to the server log or standard output.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase
	implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> thisClass = DvrPlayerAdapterBase.class;
	/**
	 * Prefix object passed as the first format argument of the warning logged when a store has no
	 * DVR manager.
	 */
	private static final Object logPrefix = JSON.regionMatches("", 23 * 27);
	/**
	 * Defaults for the four debug switches. Each matching is... method returns one of these when
	 * no context is given or no property overrides it.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	protected boolean isDebug(IHTTPStreamerApplicationContext ctx)
	{
		// Starts from the field default. The application property then overrides it, and the DVR
		// property is read with that result as its default, so a DVR property setting wins
		// whenever it is present.
		boolean bDebug = debug;
		if (ctx != null)
		{
			bDebug = ctx.getProperties().getPropertyBoolean(Base64.subSequence(43 * 9, ""), bDebug);
			bDebug = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.regionMatches("", 81 - 50), bDebug);
		}
		return bDebug;
	}
	
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext ctx)
	{
		// Same precedence as isDebug: field default, then application property, then DVR property.
		// This switch enables per-entry logging while shifting entries.
		boolean bDebug = debugDvrShifted;
		if (ctx != null)
		{
			bDebug = ctx.getProperties().getPropertyBoolean(Base64.subSequence(20 - 56, ""), bDebug);
			bDebug = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.regionMatches("", 52 - -58), bDebug);
		}
		return bDebug;
	}
	
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext ctx)
	{
		// Same precedence as isDebug. This switch is read only here; the shifting code takes its
		// "on empty" flag from isDebugDetailsOnRecordDNE instead.
		boolean bDebug = debugOnEmptyDvrShifted;
		if (ctx != null)
		{
			bDebug = ctx.getProperties().getPropertyBoolean(JSON.regionMatches("", 1524 / 219), bDebug);
			bDebug = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.subSequence(-1 - 24, ""), bDebug);
		}
		return bDebug;
	}
	
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext ctx)
	{
		// Same precedence as isDebug. Its result is passed as isDebugOnEmpty, which adds store
		// details when a recorded entry cannot be found by index.
		boolean bDebug = debugDvrDetailsOnRecordDNE;
		if (ctx != null)
		{
			bDebug = ctx.getProperties().getPropertyBoolean(JSON.regionMatches("", 15 * 5), bDebug);
			bDebug = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.regionMatches("", 1144 / 209), bDebug);
		}
		return bDebug;
	}	

	public String determineStreamVersion(IDvrStreamManager dvrStoreManager, String wmsStreamName)
	{
		// Falls back in order: the store named by the stream name if that name carries a version,
		// then the default streaming store, then the highest-versioned store. Returns null when
		// there is no manager or no store is found.
		String sVersion = null;
		IDvrStreamStore dvrStreamStore = null;
		
		if (dvrStoreManager != null)
		{
			// A result of -1 means the name has no version part, so the lookup by name is skipped.
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(wmsStreamName) > -1)
				dvrStreamStore = dvrStoreManager.getStreamStore(wmsStreamName);
			if (dvrStreamStore == null)
				dvrStreamStore = dvrStoreManager.getDefaultStreamingStore();
			if (dvrStreamStore == null)
				dvrStreamStore = dvrStoreManager.getHighestVersionedStore();
			if (dvrStreamStore != null)
				sVersion = dvrStreamStore.getStreamName();
		}
		return sVersion;	
	}
	
	/**
	 * Uses chunk type 9 unless the store has audio but no video, in which case it uses 8. This
	 * matches the audio/video split used elsewhere in this class.
	 */
	protected long determineDvrStartTime(long reqStart, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return reqStart;

		int chunkType = 9;
		if (dvrStreamStore.hasVideo() == false && dvrStreamStore.hasAudio() == true)
			chunkType = 8;
		
			// Delegates to the overload that first clamps the request to the storage window.
			return determineDvrStartTime(chunkType, reqStart, dvrStreamStore);
	}

	/**
	 * Unlike the start-time variant, the end time is not clamped to the window. It is only snapped
	 * to the closest chunk start of the chosen type.
	 */
	protected long determineDvrEndTime(long reqEnd, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return reqEnd;
		
		int chunkType = 9;
		if (dvrStreamStore.hasVideo() == false && dvrStreamStore.hasAudio() == true)
			chunkType = 8;

		return dvrStreamStore.getClosestStartTime(chunkType, reqEnd);
	}
	
	protected long determineDvrStartTime(int chunkType, long reqStart, IDvrStreamStore dvrStreamStore)
	{
		// With no store the requested time is returned unchanged.
		if (dvrStreamStore == null)
			return reqStart;
		
		// A window size of zero or less, or a missing purge controller, means no clamping happens.
		int wndSz = dvrStreamStore.getDvrStorageWindowSeconds();
		if (wndSz > 0 && dvrStreamStore.getPurgeController() != null)
		{
			long offStart = 0;
			long curTimecode = dvrStreamStore.getPurgeController().getCurrentTime();
			// Multiplies the window by 1000 to match timecode units. For example, current time
			// 600000 and window 300 give 300000, so a request for 100000 is raised to 300000. An
			// offset below zero is raised to 0.
			long offTimecode = curTimecode - wndSz * 1000L;
			if ((offStart = offTimecode) < 0)
				offStart = 0;
			if (reqStart < offStart)
				reqStart = offStart;
		}
		// The possibly clamped time is then snapped to the closest chunk start time of the given
		// type.
		return dvrStreamStore.getClosestStartTime(chunkType, reqStart);
	}


	public boolean isPlaylistReady(IDvrStreamStore source, DvrPlaylistRequest dvrReq)
	{
		// Returns false until the store is loaded, has a DVR manager and has a manifest.
		if (source == null || source.isLoaded() == false)
			return false;
		
		if (source.getDvrManager() == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.regionMatches("", 98 + 103), logPrefix, source));
			return false;
		}
		
		IDvrManifest dvrManifest = source.getManifest();
		if (dvrManifest == null)
			return false;
		
		// Counts video entries when the store has video, otherwise audio entries.
		int streamType = source.hasVideo() ? 9 : 8;

		// A null request is replaced with a default request, so the readiness check still runs.
		if (dvrReq == null)
			dvrReq = new DvrPlaylistRequest();

		// Request times are converted into the manifest's time scale before its entries are
		// counted. If the conversion gives null, a default request is used.
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrReq);
		if (dvrRequest == null)
			dvrRequest = new DvrPlaylistRequest();

		long startTimecode = dvrRequest.getPlaylistStart();
		long endTimecode = dvrRequest.getPlaylistEnd();

		int numEntriesAvailable = 0;
		// Live or recorded is decided from the caller's request, not from the converted copy.
		// Recorded requests count only the entries between start and end.
		if (dvrReq.isLiveRequest() == true)
		{
			// search only the number of live entries available.
			numEntriesAvailable = dvrManifest.getNumberLiveEntries(streamType, startTimecode);
		}
		else
		{
			// search only the number of recorded entries available.
			numEntriesAvailable = dvrManifest.getNumberRecordedEntries(streamType, startTimecode, endTimecode);
		}

		if (numEntriesAvailable <= 0)
			return false;
		
		return true;
	}
	
	
	/**
	 * All sources must be ready; one unready store fails the whole group. An empty or null list is
	 * never ready.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> theSources, DvrPlaylistRequest dvrReq)
	{
		if (CollectionUtils.isEmpty(theSources) == true)
			return false;

		for (IDvrStreamStore source : theSources)
		{
			boolean isReady = isPlaylistReady(source, dvrReq);
			if (isReady == false)
				return false;
		}
		
		return true;
	}
	

	/**
	 * Measures from the first entry's start to the last entry's stop. With fewer than two entries
	 * the result is 0.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> dvrEntries)
	{
		long totalDuration = 0;
		if (dvrEntries != null)
		{
			int last = dvrEntries.size();
			if (last > 1)
			{
				DvrMbrShiftedEntry firstEntry = dvrEntries.get(0);
				DvrMbrShiftedEntry lastEntry = dvrEntries.get(last - 1);
				totalDuration = lastEntry.stop - firstEntry.start;
			}
		}
		return totalDuration;	
	}

	
	/**
	 * Estimates the bitrate from at most 5 recorded entries of the given type starting at
	 * reqStart. The manifest must not be null.
	 */
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int type, long reqStart)
	{
		List<DvrManifestEntry> lastChunks = dvrStreamStore.getManifest().getRecordedEntriesWithLimit(type, reqStart, 5);
		return calcBitrate(lastChunks);
	}


	/**
	 * Sums artifact sizes and durations of chunk entries only; other entry kinds are ignored. For
	 * example, 500000 bytes over a duration of 4000 gives 500000*8*1000/4000 = 1000000. The result
	 * is 0 when the list is empty or the total duration is 0.
	 */
	public int calcBitrate(List<DvrManifestEntry> playlist)
	{
		int bitRate = 0;
		if (playlist != null && playlist.isEmpty() == false)
		{
			long artifactSize = 0;
			long totalDuration = 0;
			
			for (DvrManifestEntry item : playlist)
			{
				if (item instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkItem = (DvrManifestChunkEntry) item;
					artifactSize += chunkItem.getDvrArtifact().size;
					totalDuration += chunkItem.getDuration();
				}
			}
			
			if (totalDuration > 0)
			{
				bitRate = (int)((artifactSize * 8 * 1000) / totalDuration);
			}
		}
		return bitRate;
	}

	/**
	 * Prefers video (type 9), falls back to audio (type 8), and returns null when the store has
	 * neither track.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrRequest, boolean expandTime)
	{
 		if (dvrStreamStore == null)
			return null;
		
		if (dvrStreamStore.hasVideo() == true)
			return getEntries(9, dvrStreamStore, dvrRequest, expandTime);
		if (dvrStreamStore.hasAudio() == true)
			return getEntries(8, dvrStreamStore, dvrRequest, expandTime);
		
		return null;
	}

	protected List<DvrManifestEntry> getEntries(int type, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrRequest, boolean expandTime)
	{
 		if (dvrStreamStore == null)
			return null;
 		
		IDvrManifest manifest = dvrStreamStore.getManifest();

		// With no request, every live entry from time 0 is returned.
		if (dvrRequest == null)
			return manifest.getLiveEntries(type, 0);
		
		// Live entries are used only when both the request and the store are live. A live request
		// against a finished recording reads recorded entries.
		boolean isLive = dvrRequest.isLiveRequest() && dvrStreamStore.isLive();
		
		// Converts the request into the manifest's time scale before reading its start and end.
		DvrPlaylistRequest deltaRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), dvrRequest);
		
		long reqStart = deltaRequest.getPlaylistStart();
		// When expandTime is set, the start, and later the end, are widened by the manifest before
		// entries are selected.
		if (expandTime)
			reqStart = manifest.expandStartTime(type, reqStart);

		if (isLive == true)
		{
			return manifest.getLiveEntries(type, reqStart);
		}
		else
		{
			// A request with no specified end returns every recorded entry from the start onward.
			if (deltaRequest.hasSpecifiedEnd() == true)
			{
				long reqEnd = deltaRequest.getPlaylistEnd();
				if (expandTime)
					reqEnd = manifest.expandEndTime(type, reqEnd);
				return manifest.getRecordedEntries(type, reqStart, reqEnd);
			}
			else
			{
				return manifest.getRecordedEntries(type, reqStart);
			}
		}
	}
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		// Always returns a non-null object: a fresh empty property set whenever the context, its
		// application instance or its DVR properties are missing.
		WMSProperties dvrProperties = new WMSProperties();
		if (appContext == null)
			return dvrProperties;
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;
		
		WMSProperties dvrPropertyHolder = appInstance.getDvrProperties();
		if (dvrPropertyHolder == null)
			return dvrProperties;

		return dvrPropertyHolder;
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> requestArgs)
	{
		// Starts with the built-in delegate. A class name in the DVR properties replaces it with
		// one built by the factory. If the factory returns null, an empty default request is
		// returned instead.
		DvrBasePlaylistRequestDelegate dvrPlaylistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		WMSProperties properties = getDvrProperties(appContext);
		String delegateClassName = properties.getPropertyStr(JSON.regionMatches("", -65 - 29), "");
		if (StringUtils.isEmpty(delegateClassName) == false)
			dvrPlaylistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		
		if (dvrPlaylistRequestDelegate != null)
			dvrPlaylistRequest = dvrPlaylistRequestDelegate.getDvrPlaylistRequest(appContext, dvrStreamStore, requestArgs);
		
		return dvrPlaylistRequest;
	}
	
	/**
	 * Multi-store variant of the method above, with the same choice of delegate. The chosen
	 * delegate builds one request from all the stores.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> requestArgs)
	{
		DvrBasePlaylistRequestDelegate dvrPlaylistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		WMSProperties properties = getDvrProperties(appContext);
		String delegateClassName = properties.getPropertyStr(Base64.subSequence(-6 - 51, ""), "");
		if (StringUtils.isEmpty(delegateClassName) == false)
			dvrPlaylistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		
		if (dvrPlaylistRequestDelegate != null)
			dvrPlaylistRequest = dvrPlaylistRequestDelegate.getDvrPlaylistRequest(appContext, dvrStreamStores, requestArgs);
		
		return dvrPlaylistRequest;
	}


	/**
	 * Returns the encryption delegate of the store's DVR manager, or null when the store or its
	 * manager is missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store)
	{
		if (store != null)
		{
			IDvrStreamManager manager = store.getDvrManager();
			if (manager != null)
				return manager.getEncryptionDelegate();
		}
		return null;
	}

	/**
	 * Convert DVR manifest entries to a list of DvrMbrShiftedEntries, shifted into place
	 * by the playlist alignment when one is given.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext ctx,
			   													 IDvrStreamStore dvrStreamStore,
			   													 List<DvrManifestEntry> entries,
			   													 DvrPlaylistRequest dvrRequest,
			   													 IDvrMbrPlaylistAlignment alignment)
	{
		// Reads the shifting debug switch and the details-on-missing-record switch from the
		// context. Output always goes to the server log, not the console.
		boolean isDebug 			= isMbrShiftDebug(ctx);
		boolean isDebugOnEmpty 		= isDebugDetailsOnRecordDNE(ctx);
		
		return dvrEntriesToShiftedEntries(isDebug, isDebugOnEmpty, false, dvrStreamStore, entries, dvrRequest, alignment);
	}
	
	/**
	 * Convert DVR manifest entries to a list of DvrMbrShiftedEntries, shifted into place
	 * by the playlist alignment when one is given.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean isDebug,
			   													 boolean isDebugOnEmpty,
			   													 boolean isConsole,
			   													 IDvrStreamStore dvrStreamStore,
			   													 List<DvrManifestEntry> entries,
			   													 DvrPlaylistRequest dvrRequest,
			   													 IDvrMbrPlaylistAlignment alignment)
	{
		// Stores without an alignment keep each entry's own index and timecodes. With an
		// alignment, the work goes to the overload that walks the aligner items. The entries list
		// must not be null.
		List<DvrMbrShiftedEntry> shiftedList = new ArrayList<>();
		// When there is no store, a fixed context string is used for log lines.
		String context = dvrStreamStore == null ? JSON.regionMatches("", -8 - 52) : dvrStreamStore.getContextStr();

		int totalEntries = entries.size();
		if (totalEntries > 0)
		{
			DvrManifestEntry firstEntry = entries.get(0);

			// Media type and the first and last requested store indexes come from the first and
			// last entries. This assumes the list is ordered by index.
			int mediaType = firstEntry.type;
			int requestFirstId = firstEntry.getIndex();
			int requestLastId = entries.get(totalEntries - 1).getIndex();
			
			// Without a request, packet time is used and the start is 0, so no entry is filtered
			// out by time.
			IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long reqStartTime = 0;
			if (dvrRequest != null)
			{
				timeScale = dvrRequest.getTimeScale();
				reqStartTime = dvrRequest.getPlaylistStart();
			}
			
			if (alignment != null)
			{
				// Recalculate the alignment before using it.
				alignment.recalculateHighwater();
				
				// Looks up this store's alignment by stream name. A store that is not part of the
				// alignment yields an empty list.
				DvrPlaylistAlignmentEntry alignmentEntry = alignment.get(dvrStreamStore.getStreamName());
				
				if (alignmentEntry == null)
					return shiftedList;
				
				shiftedList = dvrEntriesToShiftedEntries(isDebug, //
					  isDebugOnEmpty, //
					  isConsole, //
					  dvrStreamStore, //
					  dvrRequest, //
					  context, //
					  mediaType, //
					  requestFirstId, //
					  requestLastId, //
					  timeScale, //
					  reqStartTime, //
					  alignmentEntry.getStoreItems());
			}
			else // Non playlist alignment approach
			{
				DvrManifestEntry dvrManifestEntry;
				for (int offset = 0; offset < totalEntries; offset++)
				{
					dvrManifestEntry = entries.get(offset);
					if (dvrManifestEntry != null)
					{
						long entryStart = dvrManifestEntry.getStartTimecode();

						// An entry is kept only if both its own scale-specific time and its start
						// timecode pass the requested-start tolerance checks.
						if (isEntryInRange(timeScale, reqStartTime, dvrManifestEntry) && isTimeInRange(timeScale, reqStartTime, entryStart))
						{
							long entryStop = dvrManifestEntry.getStopTimecode();
							long entryOffset = dvrManifestEntry.getIndex();
							shiftedList.add(new DvrMbrShiftedEntry(dvrStreamStore, dvrManifestEntry, entryOffset, entryStart, entryStop));
						}
					}
				}
			}
		}
		
		return shiftedList;
	}
	
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean isDebug, //
																	  boolean isDebugOnEmpty, //
																	  boolean isConsole, //
																	  IDvrStreamStore dvrStreamStore, //
																	  DvrPlaylistRequest dvrRequest, //
																	  String context, //
																	  int mediaType, //
																	  int requestFirstId, //
																	  int requestLastId, //
																	  IDvrConstants.DvrTimeScale timeScale, //
																	  long reqStartTime, //
																	  List<DvrPlaylistAlignmentEntry.AlignerItem> alignmentItems)
	{
		List<DvrMbrShiftedEntry> shiftedList = new ArrayList<>();
		
		// In debug mode, logs the request, the requested index range and every aligner item before
		// shifting.
		if (isDebug == true)
		{
			String debugContext = Base64.subSequence(49 - 19, "") + context + "";
			logLine(isConsole, String.format(JSON.regionMatches("", 727 / 166), //
						debugContext, //
						reqStartTime, //
						timeScale, //
						dvrRequest //
						));
			logLine(isConsole, String.format(Base64.subSequence(1367 / 213, ""), //
						debugContext, //
						requestFirstId, //
						requestLastId //
						));
			logAlignerItems(isConsole, debugContext, alignmentItems);
		}
		
		// Set to false once a store index beyond requestLastId is reached. This ends both the
		// inner segment loop and the outer walk over aligner items.
		boolean doShiftEntries = true;
		int totalAlignmentItems = alignmentItems.size();
		if (totalAlignmentItems > 0)
		{
			int curAlignedIdx = 0;
			long first = alignmentItems.get(0).storeIndex;
			// When the request starts after the first aligned index, the search runs backward from
			// the last item down to item 1. It looks for the first item with a non-negative store
			// index below requestFirstId. For store indexes 10, 20, 30 and requestFirstId 25, it
			// starts at item 1. If none matches, it starts at item 0.
			if (requestFirstId > first)
			{
				// Find the first.
				for (int idx = totalAlignmentItems - 1; idx > 0; idx--)
				{
					if (alignmentItems.get(idx).storeIndex >= 0 && alignmentItems.get(idx).storeIndex < requestFirstId)
					{
						curAlignedIdx = idx;
						break;
					}
				}
			}
			
			if (isDebug == true)
			{
				logLine(isConsole, String.format(JSON.regionMatches("", 368 / 98), //
						context, //
						curAlignedIdx, //
						totalAlignmentItems //
						));
			}
			
			while (curAlignedIdx < totalAlignmentItems && doShiftEntries == true)
			{
				DvrPlaylistAlignmentEntry.AlignerItem currentItem = alignmentItems.get(curAlignedIdx);
				// An item with an alternate entry takes its media from another store. Its start
				// comes from the item's dvrStart and its playlist index is used as is.
				if (currentItem.altEntry != null)
				{
					// Alternate entry
					
					DvrMbrAlternateEntry altEntry = currentItem.altEntry;
					long entryStartTimecode = currentItem.dvrStart;
					long entryStopTimecode;
					long entryOffset;
					
					DvrManifestEntry localEntry = altEntry.entry;
					if (isEntryInRange(timeScale, reqStartTime, localEntry) && isTimeInRange(timeScale, reqStartTime, entryStartTimecode))
					{
						IDvrStreamStore recordedStore = altEntry.store;
						int recordedIndex = altEntry.entry.getIndex();
						// The entry is fetched again from the alternate store by index, and its
						// duration sets the stop time.
						DvrManifestEntry dvrManifestEntry = recordedStore.getRecordedEntryByIndex(mediaType, recordedIndex);
						if (dvrManifestEntry != null)
						{
							entryStopTimecode = entryStartTimecode + dvrManifestEntry.getDuration();
							entryOffset = currentItem.playlistIndex;
							
							DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(recordedStore, dvrManifestEntry, entryOffset, entryStartTimecode, entryStopTimecode);
							if (isDebug == true)
								logShiftedEntry(isConsole, context + Base64.subSequence(-4 - -24, ""), dvrShiftedEntry);
							shiftedList.add(dvrShiftedEntry);
						}
						else
						{
							// A missing alternate record is logged even when debug is off. Extra
							// store and aligner details are logged only when isDebugOnEmpty is
							// set.
							logLine(isConsole, String.format(JSON.regionMatches("", 29 - -32), //
									context, //
									mediaType, altEntry));
							if (isDebugOnEmpty == true)
							{
								logLine(isConsole, String.format(Base64.subSequence(11 * 63, ""), context, dvrRequest));
								logAlternateEntry(isConsole, alignmentItems, altEntry.store, altEntry.entry.getIndex());
							}
						}
					}
				}
				else
				{
					// The last aligner item has no next item to bound it, so it covers every store
					// index from the larger of its store index and requestFirstId up to
					// requestLastId.
					if (curAlignedIdx == totalAlignmentItems - 1)
					{
						long entryDelta = currentItem.delta;
						// Maps store indexes to playlist indexes. For example, playlistIndex 100,
						// storeIndex 40 and delta 2000 turn store entry 45 with dvrStart 90000
						// into playlist index 105 starting at 92000.
						long entryOffsetBase = currentItem.playlistIndex - currentItem.storeIndex;
						long entryStartTimecode;
						long entryStopTimecode;
						int recordedFirstId = (int) Math.max(currentItem.storeIndex, requestFirstId);
						for (int i = recordedFirstId; i <= requestLastId; i++)
						{
							DvrManifestEntry dvrManifestEntry = dvrStreamStore.getRecordedEntryByIndex(mediaType, i);
							if (dvrManifestEntry != null)
							{
								// Shifts the stored start by the item's delta so it matches the
								// aligned timeline. The stop time is start plus duration.
								entryStartTimecode = dvrManifestEntry.dvrStart + entryDelta;

								if (isEntryInRange(timeScale, reqStartTime, dvrManifestEntry) && isTimeInRange(timeScale, reqStartTime, entryStartTimecode))
								{
									entryStopTimecode = entryStartTimecode + dvrManifestEntry.getDuration();
									long entryOffset = dvrManifestEntry.getIndex() + entryOffsetBase;

									DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, dvrManifestEntry, entryOffset, entryStartTimecode, entryStopTimecode);
									if (isDebug == true)
										logShiftedEntry(isConsole, context + Base64.subSequence(43 * 37, ""), dvrShiftedEntry);
									shiftedList.add(dvrShiftedEntry);
								}
							}
						}
					}
					else
					{
						// Any other item covers as many store indexes as the gap between its
						// playlist index and the next item's, counted from its own store index.
						DvrPlaylistAlignmentEntry.AlignerItem nextItem = alignmentItems.get(curAlignedIdx + 1);
						long numSegments = nextItem.playlistIndex - currentItem.playlistIndex;

						long entryStartTimecode;
						long entryStopTimecode;
						long entryDelta = currentItem.delta;
						long entryOffsetBase = currentItem.playlistIndex - currentItem.storeIndex;
						
						for (int i = 0; i < numSegments && doShiftEntries == true; i++)
						{
							try
							{
								long recordedIndex = currentItem.storeIndex + i;
								// Indexes before the request are skipped. The first index past the
								// request stops all further shifting.
								if (recordedIndex < requestFirstId)
									continue;
								if (recordedIndex > requestLastId)
								{
									doShiftEntries = false;
									break;
								}
								
								DvrManifestEntry dvrManifestEntry = dvrStreamStore.getRecordedEntryByIndex(mediaType, (int) recordedIndex);
								if (dvrManifestEntry != null)
								{
									entryStartTimecode = dvrManifestEntry.dvrStart + entryDelta;

									if (isEntryInRange(timeScale, reqStartTime, dvrManifestEntry) && isTimeInRange(timeScale, reqStartTime, entryStartTimecode))
									{
										entryStopTimecode  = entryStartTimecode + dvrManifestEntry.getDuration();
										long entryOffset = dvrManifestEntry.getIndex() + entryOffsetBase;
										
										DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, dvrManifestEntry, entryOffset, entryStartTimecode, entryStopTimecode);
										if (isDebug == true)
											logShiftedEntry(isConsole, context + JSON.regionMatches("", 44 - -50), dvrShiftedEntry);
										shiftedList.add(dvrShiftedEntry);
									}
								}
							}
							catch (Exception ex)
							{
								if (isDebug == true)
									logLine(isConsole, String.format(JSON.regionMatches("", 55 + 44), context, ex.toString(), DebugUtils.stackTraceToString(ex)));
							}
						}
					}
				}
				
				// Advances to the next aligner item. Alternate and store-backed items are
				// processed in list order.
				curAlignedIdx++;
			}
		}

		if (isDebug == true)
		{
			logShiftedEntries(isConsole, context, shiftedList);
		}
			
		return shiftedList;
	}

	private static void logLine(boolean isConsole, String msg)
	{
		// Empty messages are dropped. Console mode prints to standard output, otherwise the
		// message goes to the info log.
		if (StringUtils.isEmpty(msg) == true)
			return;
		
		if (isConsole == true)
		{
			System.out.println(msg);
			return;
		}
		
		WMSLoggerFactory.getLogger(thisClass).info(msg);
	}

	protected void logDetailsWhenShiftingFails(IDvrStreamStore dvrStreamStore, 
											   List<DvrManifestEntry> entries,
											   DvrPlaylistRequest dvrRequest, 
											   IDvrMbrPlaylistAlignment alignment)
	{
		
		// Dumps the store's track details and the raw entries, then runs the conversion again with
		// both debug flags forced on so every shifting step is logged. The result of that run is
		// discarded.
		logStoreDetails(false, dvrStreamStore);
		logStoreRecords(false, entries);
		dvrEntriesToShiftedEntries(true, true, false, dvrStreamStore, entries, dvrRequest, alignment);
	}
	
	
	private static void logAlternateEntry(boolean isConsole, List<DvrPlaylistAlignmentEntry.AlignerItem> alignmentItems, IDvrStreamStore dvrStreamStore, int index)
	{
		try
		{
			WMSLoggerFactory.getLogger(thisClass);
			// Logs the audio (8) and video (9) entries at the failing index, then the store's
			// tracks and the full aligner list. Any exception is printed rather than thrown.
			DvrManifestEntry entryAudio = dvrStreamStore.getRecordedEntryByIndex(8, index);
			DvrManifestEntry entryVideo = dvrStreamStore.getRecordedEntryByIndex(9, index);
			logLine(isConsole, JSON.regionMatches("", -40 - -30));
			logLine(isConsole, String.format(JSON.regionMatches("", -41 - -63), index, entryAudio));
			logLine(isConsole, String.format(Base64.subSequence(977 / 236, ""), index, entryVideo));
			logStoreDetails(isConsole, dvrStreamStore);
			logAlignerItems(isConsole, "", alignmentItems);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	public static void logStoreDetails(boolean isConsole, IDvrStreamStore dvrStreamStore)
	{
		// Logs the audio track first, then video, each only if the store has that track.
		if (dvrStreamStore.hasAudio())
			logStoreTrack(isConsole, dvrStreamStore, 8);
		if (dvrStreamStore.hasVideo())
			logStoreTrack(isConsole, dvrStreamStore, 9);
	}
	
	public static void logStoreRecords(boolean isConsole, List<DvrManifestEntry> entries)
	{
		try
		{
			// Logs each entry's manifest representation. An exception, such as one from a null
			// list, is printed and stops the dump.
			for (DvrManifestEntry info : entries)
			{
				logLine(isConsole, info.getManifestRepresentation());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static void logStoreTrack(boolean isConsole, IDvrStreamStore dvrStreamStore, int type)
	{
		WMSLoggerFactory.getLogger(thisClass);
		try
		{
			// Logs the first and last recorded entries' indexes, start timecodes, packet times and
			// UTC times for the track. A missing first or last entry raises an exception that is
			// printed.
			DvrManifestEntry first = dvrStreamStore.getManifest().getFirstEntry(type);
			DvrManifestEntry last  = dvrStreamStore.getManifest().getLastRecordedEntry(type);
			String dvrStreamName = dvrStreamStore.getStreamName();
			
			logLine(isConsole, String.format(JSON.regionMatches("", 105 + 54), dvrStreamName, type, first.getIndex(), last.getIndex()));
			logLine(isConsole, String.format(JSON.regionMatches("", 27 * 33), dvrStreamName, type, first.getStartTimecode(), last.getStartTimecode()));
			logLine(isConsole, String.format(JSON.regionMatches("", 64 - 48), dvrStreamName, type, first.getPacketStartTime(), last.getPacketStartTime()));
			logLine(isConsole, String.format(JSON.regionMatches("", 701 / 146), dvrStreamName, type, first.getUtcStartTime(), last.getUtcStartTime()));
		
			List<DvrManifestEntry> entries = dvrStreamStore.getManifest().getRecordedEntries(type);
			boolean isGap = false;
			int lastIndex = -1;
			// Scans recorded entries for non-consecutive indexes and logs each gap as the pair of
			// indexes around it. For example, 7 followed by 10 logs one gap. A separate line is
			// logged when no gap is found.
			for (DvrManifestEntry curEntry : entries)
			{
				int curIndex = curEntry.getIndex();
				if (lastIndex != -1 && lastIndex + 1 != curIndex)
				{
					isGap = true;
					logLine(isConsole, String.format(Base64.subSequence(61 * 53, ""), dvrStreamName, type, lastIndex, curIndex));
				}
				lastIndex = curIndex;
			}
			
			if (isGap == false)
				logLine(isConsole, String.format(JSON.regionMatches("", 696 / 206), dvrStreamName));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void logShiftedEntries(boolean isConsole, String context, List<DvrMbrShiftedEntry> shiftedList)
	{
		// An empty or null list logs a single line for the context instead of one line per entry.
		if (CollectionUtils.isEmpty(shiftedList) == true)
		{
			logLine(isConsole, JSON.regionMatches("", 1308 / 229) + context + Base64.subSequence(19 * 15, ""));
			return;
		}
		
		for (DvrMbrShiftedEntry entry : shiftedList)
		{
			logLine(isConsole, JSON.regionMatches("", 425 / 136) + context + JSON.regionMatches("", 31 * 59) + entry);
		}
	}

	private static void logShiftedEntry(boolean isConsole, String context, DvrMbrShiftedEntry dvrShiftedEntry)
	{
		logLine(isConsole, Base64.subSequence(42 + 68, "") + context + JSON.regionMatches("", 47 * 51) + dvrShiftedEntry);
	}

	private static void logAlignerItems(boolean isConsole, String context, List<DvrPlaylistAlignmentEntry.AlignerItem> alignmentItems)
	{
		WMSLoggerFactory.getLogger(thisClass);
		long totalItems = 0;
		// Each item is logged with its position in the list, counting from 0.
		for (DvrPlaylistAlignmentEntry.AlignerItem item : alignmentItems)
		{
			logLine(isConsole, context + Base64.subSequence(47 * 29, "") + totalItems + JSON.regionMatches("", 5 + 90) + item);
			totalItems++;
		}
	}

	private static boolean isTimeInRange(IDvrConstants.DvrTimeScale timeScale, long requestStart, long timeCode)
	{
		// Only the DVR time scale is checked here: a timecode more than 100 below the requested
		// start is rejected. With a start of 5000, 4950 passes and 4800 fails.
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME && (timeCode + 100L < requestStart))
			return false;
		return true;
	}

	private static boolean isEntryInRange(IDvrConstants.DvrTimeScale timeScale, long requestStart, DvrManifestEntry testEntry)
	{
		// A null entry is never in range. Packet time allows 100 before the requested start, UTC
		// time allows 1000, and any other scale always passes.
		if (testEntry == null)
			return false;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (testEntry.packetTime + 100L < requestStart)
				return false;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (testEntry.utcTime + 1000L < requestStart)
				return false;
		}
		return true;
	}
	
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		// Follows the session to its DVR info and alignment id, then asks the shared alignment
		// manager for that player's alignment. It returns null if the session or its DVR info is
		// missing.
		if (httpSession == null)
			return null;
		
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;
		
		String playerInstanceId = dvrSessionInfo.getPlaylistAlignmentId();
		
		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(playerInstanceId);
	}
	
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		byte[] rawBuffer = chunk.getBytes();
		// An empty chunk has no header. Otherwise the bytes are parsed into an atom tree.
		if (rawBuffer.length == 0)
			return null;
		
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom rootAtom = atomBytesToTree.bytesToAtoms(rawBuffer);
		
		// The header is found in two steps: a named container atom, then a child matched by name
		// and the DVR header GUID bytes. If either is missing, the result is null.
		IAtom containerAtom = rootAtom.getAtom(Base64.subSequence(791 / 142, ""));
		if (containerAtom == null)
			return null;
		
		IAtom headerAtom = containerAtom.getAtom(JSON.regionMatches("", -46 - 5), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (headerAtom == null)
			return null;
		
		return AtomDetailParser.parseUUIDDvrHeader(headerAtom);
	}

}
