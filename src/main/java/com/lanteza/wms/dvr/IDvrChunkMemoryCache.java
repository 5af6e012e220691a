/*
 * A per-store cache of raw chunks, keyed by their manifest chunk entries.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore dvrStore);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry);
	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk);
}
