/*
 * Declares paired callbacks around two events: a chunk being added to a store, and a range group
 * being purged. The post-purge call also receives the list of purged entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);
	public void postChunkAdded(IDvrStreamStore store);
	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgeList);
	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgeList, List<DvrManifestEntry> purged);
}
