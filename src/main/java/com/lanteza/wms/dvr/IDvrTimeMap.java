/*
 * Declares queries over time map records: the entry starting before a DVR time, the last entry,
 * the entries in an index range, and testing or converting a time given in a chosen time scale.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The time map of a manifest: the records that anchor packet and UTC time to DVR time.
 */
public interface IDvrTimeMap
{
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long dvrTime, boolean inclusive);
	public DvrManifestEntry getLastRecordedEntry();
	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(long startIndex, long endIndex);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
}
