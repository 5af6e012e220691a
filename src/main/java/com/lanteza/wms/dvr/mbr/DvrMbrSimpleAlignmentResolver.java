/*
 * Builds, for each bitrate's stream store, one span covering every recorded chunk from the first
 * to the last manifest entry, then lays those spans end to end on a playlist timeline and
 * registers one DvrPlaylistAlignmentEntry per bitrate with the playlist alignment. createAlignment
 * runs both steps. updateAlignment rebuilds the spans but changes no entry, because
 * updatePlaylistMap is empty. Span arrays are packed in bitrate iteration order, skipping stores
 * that are null, and createPlaylistMap walks the same order with the same skip rule to pair each
 * store with its spans.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

/**
 * A dumb aligner that applies no alignment.  All chunked streams are simply
 * concatenated in sequence.
 */
public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment playlistAlignment;
	private boolean debugLogging = false;
	private boolean logToSystem = false;
	
	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;
	
	/**
	 * Both logging flags are read from two boolean properties of the playlist, with the field
	 * initializers (false) as defaults; setLogging can override them later.
	 */
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		WMSProperties props = playlistAlignment.getProperties();
		this.debugLogging = props.getPropertyBoolean(JSON.regionMatches("", 43 * 41), debugLogging);
		this.logToSystem = props.getPropertyBoolean(Base64.subSequence(-64 - -2, ""), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean logVerbose)
	{
		this.logToSystem = logToSystem;
		this.debugLogging = logVerbose;
	}
	
	/**
	 * Full rebuild: measures every store, then builds and registers a fresh entry for each bitrate
	 * that has a store.
	 */
	@Override
	public void createAlignment() 
	{
		DvrChunkSpans[] spans = getStoreSpans();
		createPlaylistMap(spans);
	}

	
	@Override
	public void updateAlignment() 
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		updatePlaylistMap(spans);
	}

	/**
	 * The array is sized to the bitrate count, but a slot is filled and i advanced only for a
	 * store that exists, so results sit at the front and trailing slots stay null when a store is
	 * missing. The debug pass afterwards walks the same set with the same skip rule, so each
	 * logged span lines up with its store.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans[] out = new DvrChunkSpans[bitRates.size()];

		int i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			// Build simple list of spans - one span, all chunks.
			out[i] = buildSpans(store, playlistAlignment.getAlignmentType());
			if (debugLogging)
			{
				String context = Base64.subSequence(-34 - -10, "") + store.getContextStr();
				logSpans(context, out[i]);
			}
			++i;
		}
				
		if (debugLogging)
		{
			i = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;

				logSpans(Base64.subSequence(19 * 23, "") + store.getContextStr(), out[i]);
				++i;
			}
		}

		return out;
	}

	/**
	 * Same packing as getStoreSpans; buildSpansForEntry delegates to buildSpans, so an update
	 * reads the store's manifest afresh instead of extending the previous entry.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans[] out = new DvrChunkSpans[bitRates.size()];

		// fill em in
		int i = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry spans = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
				
			out[i] = buildSpansForEntry(spans, store, playlistAlignment.getAlignmentType());

			if (debugLogging)
			{
				String context = JSON.regionMatches("", 100 - 49) + store.getContextStr();
				logSpans(context, out[i]);
			}
			++i;
		}
				
		if (debugLogging)
		{
			i = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;

				logSpans(JSON.regionMatches("", -40 - 34) + store.getContextStr(), out[i]);
				++i;
			}
		}

		return out;
	}
	
	/**
	 * Logs one formatted line per span with its position in the list, then the list's gaps under
	 * the context joined with the span identifier.
	 */
	private final void logSpans(String context, DvrChunkSpans spans)
	{
		int size = spans.size();
		
		for (int i = 0; i < size; i++)
		{
			DvrChunkSpan span = spans.get(i);
			logMessage(String.format(Base64.subSequence(121 / 34, ""),
				context, 
				spans.identifier,
				i,
				span));
		}

		// log gaps after spans...
		logGaps(context + " " + spans.identifier, spans.gaps);
	}

	/**
	 * Gaps come out in start-time order, the TreeSet ordering given by DvrSpanGap.compareTo.
	 */
	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(Base64.subSequence(13 * 13, ""),
				context,
				gap));

		}
	}
		
	/**
	 * Holding the store's monitor keeps the first and last manifest reads together against other
	 * code that also synchronizes on the store. With no first or last entry the result has no
	 * spans. Duration runs from the first start timecode to the last stop timecode, e.g. start
	 * 3000 and stop 23000 give 20000.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{
			DvrChunkSpans out = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();

			DvrManifestEntry first = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry last = manifest.getLastRecordedEntry(alignmentType);
			if (first == null || last == null)
				return out;

			long duration =  last.getStopTimecode() - first.getStartTimecode();

			DvrChunkSpan span = new DvrChunkSpan(
				first.getIndex(),
				last.getIndex(),
				duration,
				first.getStartTimecode(), 
				first.getPacketStartTime(),
				first.getUtcStartTime()
				);

			out.addSpan(span);
			return out;
		}
	}
	
	private final DvrChunkSpans buildSpansForEntry(DvrPlaylistAlignmentEntry spans, IDvrStreamStore store, int alignmentType)
	{
		return buildSpans(store, alignmentType);
	}
	
	
	public void updatePlaylistMap(DvrChunkSpans[] sampleSpans)
	{
		// nothing to do...
	}

	/**
	 * Stores are matched to sampleSpans by a counter that advances only for present stores,
	 * mirroring how getStoreSpans packed the array, so both must see the same bitrate order and
	 * the same missing stores.
	 */
	public void createPlaylistMap(DvrChunkSpans[] sampleSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(sampleSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		int alignmentType = playlistAlignment.getAlignmentType();
		int itemIndex = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			IDvrManifest manifest = store.getManifest();

			DvrChunkSpans spans = sampleSpans[itemIndex];
			
			if (debugLogging)
			{
				logMessage(String.format(Base64.subSequence(115 - 75, ""), 
					JSON.regionMatches("", 843 / 179),
					bitRate,
					store.getStreamName()));
			}
			
			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
			// Playlist index and playlist timecode restart at zero for every bitrate, so each
			// stream's first chunk maps to playlist index 0 at time 0.
			int i = 0;
			long dvrPlaylistTimecode = 0;
			DvrChunkSpan lastSpan = null;

			// iterate the store spans, translating to playlist indexes
			for (DvrChunkSpan span : spans.getSpans())
			{
				lastSpan = span;
				if (debugLogging)
				{
					logMessage(String.format(JSON.regionMatches("", -61 - -7),
						JSON.regionMatches("", 21 * 55), 
						i, 
						dvrPlaylistTimecode));
				}

				DvrManifestEntry mentry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
				// A span whose first chunk is not in the manifest is reported even without debug
				// logging and skipped; i and the timecode do not move, so the next span takes its
				// playlist position.
				if (mentry == null)
				{
					logMessage(String.format(Base64.subSequence(-46 - 8, ""),
						JSON.regionMatches("", -5 - 38),
						span));
					continue;
				}
				
				if (debugLogging)
				{
					logMessage(String.format(JSON.regionMatches("", 3 * 59),
						Base64.subSequence(78 + 57, ""),
						dvrPlaylistTimecode,
						mentry,
						i, 
						span.startIndex,
						dvrPlaylistTimecode - mentry.getStartTimecode()
						));
				}

				// delta maps playlist time to store time: at playlist time 0 with a first chunk
				// starting at 3000, delta is -3000.
				entry.addSpan(i, span.startIndex, dvrPlaylistTimecode, dvrPlaylistTimecode - mentry.getStartTimecode());
				dvrPlaylistTimecode += span.duration;
				// Chunk indexes are inclusive, so a span of chunks 5 to 14 advances the playlist
				// index by 10, the next free position that markLastAlignment records.
				i += (span.endIndex - span.startIndex + 1);
			}
			
			// Finalize this entry        
			entry.markLastAlignment(i, dvrPlaylistTimecode, lastSpan, false);
			playlistAlignment.add(entry);
			++itemIndex;
		}
	}

	/**
	 * Writes to standard output when logToSystem is set, otherwise at info level on the logger for
	 * this class.
	 */
	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}
}
