/*
 * Builds segments from the recorded time map entries, each holding a start in the requested time
 * scale, a DVR start and a DVR length, and answers containment and conversion questions from them.
 * The last segment's length runs to the owning manifest's recorded end time, so without a manifest
 * that end is taken as 0.
 */
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

/**
 * The time map channel (type 998) of a manifest. Each time map entry anchors a segment of the recording:
 * from its record to the next record (the last one to the end of the recording), a time t in packet or
 * UTC time lies at record.dvrTime + (t - record start in that time scale).
 */
public class DvrManifestTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	private final DvrManifestBase manifest;

	public DvrManifestTimeMap(DvrManifestBase manifest, boolean supportsPlaylistShorter, int windowSize, int liveTailCount)
	{
		super(DvrManifestBase.TYPE_TIMEMAP, supportsPlaylistShorter, windowSize, liveTailCount);
		this.manifest = manifest;
	}

	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(long startIndex, long endIndex)
	{
		List<DvrManifestTimeMapEntry> timeEntries = new ArrayList<DvrManifestTimeMapEntry>();
		// Casts the long bounds to int, delegates to the inherited int overload, and keeps only
		// time map entries.
		for (DvrManifestEntry entry : getRecordedEntriesInRange((int)startIndex, (int)endIndex))
		{
			if (entry instanceof DvrManifestTimeMapEntry)
				timeEntries.add((DvrManifestTimeMapEntry)entry);
		}
		return timeEntries;
	}

	private static TimeMapRecord toRecord(DvrManifestEntry entry)
	{
		TimeMapRecord record = null;
		if (entry instanceof DvrManifestTimeMapEntry)
			record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
		if (record == null)
			record = new TimeMapRecord(entry.getStartTimecode(), entry.getPacketStartTime(), entry.getUtcStartTime());
		return record;
	}

	private static long startIn(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return record.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return record.utcTimecode;
		return record.dvrTime;
	}

	// the records in index order with the DVR length of the segment each one starts
	private final List<long[]> getSegments(IDvrConstants.DvrTimeScale timeScale)
	{
		List<long[]> segments = new ArrayList<long[]>();
		List<DvrManifestEntry> entries = getRecordedEntries();
		long endTime = manifest == null ? 0 : manifest.getRecordedEndTime();

		for (int i = 0; i < entries.size(); i++)
		{
			TimeMapRecord record = toRecord(entries.get(i));
			// Example: records at DVR 0 and 10000, with packet starts 5000 and 2000 and a
			// recording end of 25000, give the packet-time segments {5000, 0, 10000} and {2000,
			// 10000, 15000}.
			long nextDvrTime = (i + 1 < entries.size()) ? toRecord(entries.get(i + 1)).dvrTime : Math.max(endTime, record.dvrTime);
			// {start in the time scale, DVR start, DVR length}
			segments.add(new long[] {startIn(record, timeScale), record.dvrTime, Math.max(0, nextDvrTime - record.dvrTime)});
		}
		return segments;
	}

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		List<long[]> segments = getSegments(timeScale);
		if (segments.isEmpty())
			return timeScale == IDvrConstants.DvrTimeScale.DVR_TIME && manifest != null && time >= 0 && time <= manifest.getRecordedEndTime();

		for (int i = 0; i < segments.size(); i++)
		{
			long[] segment = segments.get(i);
			boolean isLast = i == segments.size() - 1;
			long segmentEnd = segment[0] + segment[2];
			// Each segment is half-open except the last, which also includes its end.
			if (time >= segment[0] && (time < segmentEnd || (isLast && time == segmentEnd)))
				return true;
		}
		return false;
	}

	/**
	 * The DVR time of a packet or UTC time. A time in a gap maps to the start of the next segment,
	 * a time past the recording to its end.
	 */
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return time;

		List<long[]> segments = getSegments(timeScale);
		if (segments.isEmpty())
			return time;

		// a later segment wins where packet times repeat after a reset
		for (int i = segments.size() - 1; i >= 0; i--)
		{
			long[] segment = segments.get(i);
			boolean isLast = i == segments.size() - 1;
			long segmentEnd = segment[0] + segment[2];
			// In the example above, packet time 3000 falls in the second segment and maps to 10000
			// + 1000 = 11000, even though it lies before the first segment's start.
			if (time >= segment[0] && (time < segmentEnd || (isLast && time == segmentEnd)))
				return segment[1] + (time - segment[0]);
		}

		long[] next = null;
		// Example: packet time 1000 lies in no segment, and the nearest later start is 2000, so it
		// maps to DVR 10000.
		for (long[] segment : segments)
		{
			if (segment[0] > time && (next == null || segment[0] < next[0]))
				next = segment;
		}
		if (next != null)
			return next[1];

		long[] last = segments.get(segments.size() - 1);
		// Example: packet time 20000 lies past every segment and has no later start, so it maps to
		// 10000 + 15000 = 25000.
		return last[1] + last[2];
	}
}
