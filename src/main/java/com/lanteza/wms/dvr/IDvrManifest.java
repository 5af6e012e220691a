/*
 * Declares the operations a DVR store index offers: lifecycle calls, adding and purging entries,
 * conversion to and from bytes, and lookups by channel type, entry index and DVR time. Every int
 * type argument selects one channel by the codes the interface lists. Purging takes two steps:
 * getEntriesToPurge turns a maximum duration into a range group, and purgeEntries takes such a
 * group and returns a list of entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The index of a DVR store: one channel of entries per type (0 onMetadata, 8 audio, 9 video, 18 data,
 * 998 time map, 999 codec), searched by index and by DVR time.
 */
public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest source, boolean refresh);

	public void addToManifest(List<DvrManifestEntry> entries);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeList);
	public DvrManifestEntryRangeGroup getEntriesToPurge(long maxDuration);

	public byte[] serialize(boolean selective);
	public void deserialize(byte[] data);

	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public long getDvrTime(int type);
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();

	/**
	 * Codec and onMetadata entries are found by a time rather than by an index, and come back as
	 * their own entry subclasses.
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	/**
	 * The overloads narrow the result by a start time, by a start and an end time, or by a start
	 * time and a count. The live queries have matching counterparts.
	 */
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int count);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int count);
	public int getNumberLiveEntries(int type, long startTime);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
	public long getRecordedDuration(int type);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long time);
	public long expandEndTime(int type, long time);
}
