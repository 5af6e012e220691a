/*
 * Holds one DvrChannelManifest per entry type in a TreeMap keyed by type, plus the time map, all
 * guarded by the object's monitor, and tracks the next free index for chunk, codec, metadata and
 * time map entries. Entries reach the channels through addEntries, from both addToManifest and
 * importManifest, and each add raises the next indexes. Purging takes two steps: getEntriesToPurge
 * finds ranges by end time, and purgeEntries removes them. serialize and deserialize carry the
 * indexes and every channel's bytes, and deserialize rebuilds the channels first. Most query
 * methods look up the channel and forward, with a fallback when the type has none.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manifest of a DVR store: one DvrChannelManifest per entry type (0 onMetadata, 8 audio, 9 video,
 * 18 data, 999 codec) and the time map (998). Chunk entries of one chunk share their index across the
 * audio, video and data channels.
 * Subclasses decide what happens when entries are added and when the manifest is refreshed
 * (persisted to a file system, kept in memory, fed by a DVR repeater).
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	public static final int TYPE_ONMETADATA = 0;
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;
	public static final int TYPE_TIMEMAP = 998;
	public static final int TYPE_CODEC = 999;

	/**
	 * The time map is left out because createChannels builds it separately as a
	 * DvrManifestTimeMap. Code that walks channels by this array must add type 998 itself, as
	 * importManifest does.
	 */
	private static final int[] CHANNEL_TYPES = {TYPE_ONMETADATA, TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA, TYPE_CODEC};
	/**
	 * Only these three types carry chunk indexes, and getRecordedEndTime and getEntriesToPurge
	 * look only at them.
	 */
	private static final int[] CHUNK_TYPES = {TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA};

	/**
	 * Written as the first byte; deserialize reads it but does not branch on it.
	 */
	private static final byte SERIALIZE_VERSION = 1;

	// channel defaults: entries kept behind the live start, entries held back from a shortening playlist
	protected static final int DEFAULT_WINDOW_SIZE = 10;
	protected static final int DEFAULT_LIVE_TAIL_COUNT = 2;

	protected IDvrStreamStore store = null;
	protected String contextStr = "";

	/**
	 * Key order makes serialize and toString walk the channels as 0, 8, 9, 18, 998, 999.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * The time map is also registered in channels under 998, so the same object is reached both
	 * ways.
	 */
	protected DvrManifestTimeMap timeMap = null;

	/**
	 * Each counter is one past the highest index seen for its kind. It never moves down except
	 * when createChannels resets all of them to 0.
	 */
	protected int nextChunkIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextTimeMapIndex = 0;

	/**
	 * When true, refreshManifest returns without calling onRefresh, but adding entries still calls
	 * onEntriesAdded.
	 */
	protected boolean refreshDisabled = false;

	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
		// Because the constructor calls this, the channels exist before a subclass constructor
		// body runs.
		createChannels();
	}

	private final synchronized void createChannels()
	{
		// Old channels are replaced, not emptied, so any reference held to a previous channel or
		// time map no longer sees new entries.
		channels.clear();
		for (int type : CHANNEL_TYPES)
			channels.put(type, new DvrChannelManifest(type, false, DEFAULT_WINDOW_SIZE, DEFAULT_LIVE_TAIL_COUNT));
		timeMap = new DvrManifestTimeMap(this, false, DEFAULT_WINDOW_SIZE, DEFAULT_LIVE_TAIL_COUNT);
		channels.put(TYPE_TIMEMAP, timeMap);

		nextChunkIndex = 0;
		nextCodecIndex = 0;
		nextMetadataIndex = 0;
		nextTimeMapIndex = 0;
		// Runs last so that the newly built time map also receives the context string.
		applyContextStr();
	}

	private final void applyContextStr()
	{
		// Keeps the previous contextStr when the store gives none, so a null store leaves the
		// initial empty value in place.
		if (store != null && store.getContextStr() != null)
			contextStr = store.getContextStr();
		for (DvrChannelManifest channel : channels.values())
			channel.setContextStr(contextStr);
	}

	/**
	 * Starts the manifest empty.
	 */
	public void initialize()
	{
		createChannels();
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.refreshDisabled = disable;
	}

	public void refreshManifest()
	{
		if (refreshDisabled)
			return;
		onRefresh();
	}

	/**
	 * Called when the state of the store changed (can record, can play, encryption) and refresh is enabled.
	 */
	protected abstract void onRefresh();

	/**
	 * Called after entries were added; persist tells whether they are new to the store (not imported).
	 */
	protected abstract void onEntriesAdded(List<DvrManifestEntry> entries, boolean persist);

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries, true);
	}

	/**
	 * Adds the entries of another manifest (one read back from storage) without persisting them again.
	 */
	public void importManifest(IDvrManifest source, boolean persist)
	{
		if (source == null)
			return;

		// Gathered into one list so that a single addEntries call adds them under one lock hold
		// and reports them in one onEntriesAdded call.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
			entries.addAll(source.getRecordedEntries(type));
		entries.addAll(source.getRecordedEntries(TYPE_TIMEMAP));

		addEntries(entries, persist);
	}

	protected void addEntries(List<DvrManifestEntry> entries, boolean persist)
	{
		if (entries == null || entries.isEmpty())
			return;

		// Only entries actually placed in a channel are passed on, so nulls and unknown types
		// never reach onEntriesAdded.
		List<DvrManifestEntry> added = new ArrayList<DvrManifestEntry>(entries.size());
		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry == null)
					continue;

				DvrChannelManifest channel = channels.get(entry.getType());
				if (channel == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addEntries[" + contextStr + "]: no channel for entry: " + entry);
					continue;
				}
				channel.addToManifest(entry);
				// Example: adding a video entry with index 41 while nextChunkIndex is 30 makes it
				// 42; a later audio entry with index 10 leaves it at 42.
				updateNextIndex(entry.getType(), entry.getIndex());
				added.add(entry);
			}
		}

		// Called after the lock is released, so the subclass callback runs without holding the
		// manifest monitor.
		if (!added.isEmpty())
			onEntriesAdded(added, persist);
	}

	private final void updateNextIndex(int type, int index)
	{
		switch (type)
		{
			case TYPE_AUDIO:
			case TYPE_VIDEO:
			case TYPE_DATA:
				// Audio, video and data share one counter because a chunk's entries share their
				// index across those channels.
				nextChunkIndex = Math.max(nextChunkIndex, index + 1);
				break;
			case TYPE_ONMETADATA:
				nextMetadataIndex = Math.max(nextMetadataIndex, index + 1);
				break;
			case TYPE_TIMEMAP:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, index + 1);
				break;
			case TYPE_CODEC:
				nextCodecIndex = Math.max(nextCodecIndex, index + 1);
				break;
			default:
				break;
		}
	}

	/**
	 * Purges the chunk entries up to the end of each range. Each channel moves its live start past the
	 * range and removes the entries more than its window size behind the live start.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeList)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (purgeList == null || purgeList.isEmpty())
			return purged;

		synchronized (this)
		{
			// Iterates over a copy of the group's list, so the loop is unaffected if that list
			// changes meanwhile.
			for (DvrManifestEntryRange range : new ArrayList<DvrManifestEntryRange>(purgeList.ranges))
			{
				if (range == null || range.isEmpty())
					continue;

				DvrChannelManifest channel = channels.get(range.getType());
				if (channel == null || channel.isEmpty())
					continue;

				// Only the range's end index is passed on, and the channel decides which entries
				// go.
				purged.addAll(channel.purge(range.getEndIndex()));
			}
		}

		return purged;
	}

	/**
	 * The chunk entries that end more than maxDuration before the end of the recording.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long maxDuration)
	{
		DvrManifestEntryRangeGroup purgeList = new DvrManifestEntryRangeGroup();
		// A zero or negative duration means no limit, so nothing is purged.
		if (maxDuration <= 0)
			return purgeList;

		synchronized (this)
		{
			// Example: a recording end of 100000 and a maxDuration of 60000 give a cutoff of
			// 40000. Entries stopping at 20000, 40000 and 50000 then yield a range over the first
			// two indexes.
			long cutoff = getRecordedEndTime() - maxDuration;

			for (int type : CHUNK_TYPES)
			{
				DvrChannelManifest channel = channels.get(type);
				if (channel == null || channel.isEmpty())
					continue;

				int firstIndex = -1;
				int lastIndex = -1;
				for (Map.Entry<Integer, DvrManifestEntry> indexEntry : channel.getIndexMap().entrySet())
				{
					// Stops at the first entry that stops after the cutoff, so only the leading
					// run in the index map's iteration order is taken, even if a later entry also
					// ends early.
					if (indexEntry.getValue().getStopTimecode() > cutoff)
						break;
					if (firstIndex < 0)
						firstIndex = indexEntry.getKey();
					lastIndex = indexEntry.getKey();
				}

				if (firstIndex >= 0)
					purgeList.addRange(new DvrManifestEntryRange(type, firstIndex, lastIndex));
			}
		}

		return purgeList;
	}

	/**
	 * The latest DVR stop time of the chunk entries.
	 */
	public synchronized long getRecordedEndTime()
	{
		// Stays 0 when no chunk channel has a recorded entry.
		long endTime = 0;
		for (int type : CHUNK_TYPES)
		{
			DvrChannelManifest channel = channels.get(type);
			if (channel == null)
				continue;
			DvrManifestEntry last = channel.getLastRecordedEntry();
			if (last != null)
				endTime = Math.max(endTime, last.getStopTimecode());
		}
		return endTime;
	}

	/**
	 * version, next indexes, then each channel: type, length, DvrChannelManifest bytes.
	 * A selective serialization carries the channels without their entries.
	 */
	public byte[] serialize(boolean selective)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);
		try
		{
			synchronized (this)
			{
				out.writeByte(SERIALIZE_VERSION);
				out.writeInt(nextChunkIndex);
				out.writeInt(nextCodecIndex);
				out.writeInt(nextMetadataIndex);
				out.writeInt(nextTimeMapIndex);

				// The count tells deserialize how many type and length headers follow.
				out.writeInt(channels.size());
				for (Map.Entry<Integer, DvrChannelManifest> channelEntry : channels.entrySet())
				{
					// Each channel's bytes are preceded by its type and length, so a reader can
					// take exactly len bytes per channel.
					byte[] channelBytes = channelEntry.getValue().serialize(selective);
					out.writeInt(channelEntry.getKey());
					out.writeInt(channelBytes.length);
					out.write(channelBytes);
				}
			}
			out.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize[" + contextStr + "]: " + e.toString(), e);
		}
		return byteStream.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		if (data == null || data.length == 0)
			return;

		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			synchronized (this)
			{
				// Starts from fresh channels and zeroed indexes, so the result reflects only the
				// data and none of the earlier contents.
				createChannels();

				buffer.get(); // version
				int recNextChunkIndex = buffer.getInt();
				int recNextCodecIndex = buffer.getInt();
				int recNextMetadataIndex = buffer.getInt();
				int recNextTimeMapIndex = buffer.getInt();

				int channelCount = buffer.getInt();
				for (int i = 0; i < channelCount; i++)
				{
					int type = buffer.getInt();
					int len = buffer.getInt();
					byte[] channelBytes = new byte[len];
					buffer.get(channelBytes);

					// An unknown type read back gets a new plain channel instead of being dropped.
					DvrChannelManifest channel = channels.get(type);
					if (channel == null)
					{
						channel = new DvrChannelManifest(type, false, DEFAULT_WINDOW_SIZE, DEFAULT_LIVE_TAIL_COUNT);
						channel.setContextStr(contextStr);
						channels.put(type, channel);
					}
					channel.deserialize(channelBytes);

					// Indexes are recomputed from the restored entries as well as read from the
					// header, and the final value is the larger of the two.
					for (DvrManifestEntry entry : channel.getRecordedEntries())
						updateNextIndex(entry.getType(), entry.getIndex());
				}

				// Example: a stored nextChunkIndex of 50 with restored entries up to index 41
				// (which gives 42) ends at 50.
				nextChunkIndex = Math.max(nextChunkIndex, recNextChunkIndex);
				nextCodecIndex = Math.max(nextCodecIndex, recNextCodecIndex);
				nextMetadataIndex = Math.max(nextMetadataIndex, recNextMetadataIndex);
				nextTimeMapIndex = Math.max(nextTimeMapIndex, recNextTimeMapIndex);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize[" + contextStr + "]: " + e.toString(), e);
		}
	}

	public synchronized DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	private final boolean hasEntries(int type)
	{
		// Goes through the synchronized getter, so the map lookup happens under the lock, though
		// the isEmpty check after it does not.
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(TYPE_VIDEO);
	}

	public boolean hasAudio()
	{
		return hasEntries(TYPE_AUDIO);
	}

	public boolean hasData()
	{
		return hasEntries(TYPE_DATA);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(TYPE_ONMETADATA);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Returns -1 for a missing channel, which callers can tell apart from a real time.
		return channel == null ? -1 : channel.getDvrTime();
	}

	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	// the entry in effect at the time: the last one starting at or before it, else the first one
	private final DvrManifestEntry getEntryInEffect(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;

		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		// Covers a time that comes before the first entry.
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		DvrManifestEntry entry = getEntryInEffect(TYPE_CODEC, time);
		// The instanceof check returns null for an entry of another class rather than throwing.
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrManifestEntry entry = getEntryInEffect(TYPE_ONMETADATA, time);
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry)entry : null;
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(time);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Returns an empty list rather than null, so callers can iterate without checking.
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int count)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getRecordedEntriesWithLimit(startTime, count);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int count)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? Collections.<DvrManifestEntry>emptyList() : channel.getLiveEntriesWithLimit(startTime, count);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	// an end time of 0 or less leaves the range open
	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return 0;
		if (endTime <= 0)
			return channel.getNumberRecordedEntries(startTime);
		return channel.getNumberRecordedEntries(startTime, endTime);
	}

	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getRecordedDuration();
	}

	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Without a channel the requested time comes back unchanged, and the two expand methods
		// below do the same.
		return channel == null ? time : channel.getClosestStartTime(time);
	}

	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandStartTime(time);
	}

	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandEndTime(time);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getSimpleName()).append("{").append(contextStr);
		sb.append(", nextChunkIndex:").append(nextChunkIndex);
		for (Map.Entry<Integer, DvrChannelManifest> channelEntry : channels.entrySet())
		{
			DvrChannelManifest channel = channelEntry.getValue();
			// Lists each channel's type with the size of its index map.
			sb.append(", ").append(channelEntry.getKey()).append(":").append(channel.getIndexMap().size());
		}
		sb.append("}");
		return sb.toString();
	}
}
