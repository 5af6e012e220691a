/*
 * Checks each store's time map entries for strictly rising packet times. Packet time is chosen for
 * alignment only when every store passes; otherwise UTC time is chosen.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

/**
 * Helpers to choose the time scale in which the stores of a multi-bitrate DVR stream are aligned.
 */
public class DvrMbrUtils
{
	/**
	 * True when each time map record of the store starts at a later packet time than the one before it,
	 * so that packet time orders the whole recording.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A missing store or manifest counts as increasing, so it never forces UTC time.
		if (store == null)
			return true;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		// Channel 998 holds the time map entries.
		List<DvrManifestEntry> timeEntries = manifest.getRecordedEntries(998);
		long lastPacketTime = Long.MIN_VALUE;
		for (DvrManifestEntry entry : timeEntries)
		{
			// The entry's packet start time is used when the entry carries no time map record.
			long packetTime = entry.getPacketStartTime();
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (record != null)
					packetTime = record.packetTimecode;
			}

			// Equal times also fail, so packet times 0, 5, 5 return false while 0, 5, 9 return
			// true.
			if (packetTime <= lastPacketTime)
				return false;
			lastPacketTime = packetTime;
		}
		return true;
	}

	/**
	 * Packet time when every store's packet times increase, else UTC time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				if (!arePacketTimesIncreasing(store))
					return IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		// A null or empty list also yields packet time.
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
