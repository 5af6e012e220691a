/*
 * Keeps recent DVR chunks in memory in one bounded cache per chunk type, looked up by the manifest
 * entry's type and index. init reads the per-type capacity from the store properties, defaulting
 * to 10, and creates caches for types 8 and 9 only. Entries of any other type are neither stored
 * nor found, and init must run first because the map starts empty.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache
{
	private final static Object label = JSON.regionMatches("",618 / 115);
	
	Map<Integer, DvrDefaultSingleTypeMemoryCache> cachesByType = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();

	/**
	 * Capacity of each per-type cache; toString shows it as well.
	 */
	protected int size = 10;
	
	public void init(IDvrStreamStore dvrStore)
	{
		size =
				dvrStore.getProperties().getPropertyInt(
						JSON.regionMatches("",79 + 7), size);
		cachesByType.put(8, new DvrDefaultSingleTypeMemoryCache(8, size));
		cachesByType.put(9, new DvrDefaultSingleTypeMemoryCache(9, size));
	}
	
	/**
	 * Returns null for a type with no cache or an index not held. The per-type cache does its own
	 * locking, and cachesByType is filled only in init.
	 */
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		int type = chunkEntry.getType();
		
		DvrDefaultSingleTypeMemoryCache memCache = cachesByType.get(type);
		if (memCache != null)
			chunk = memCache.retrieveRawChunk(chunkEntry.getIndex());
		
		return chunk;
	}

	@Override
	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
	{
		int type = chunkEntry.getType();
		
		// A chunk whose type has no cache is silently not stored.
		DvrDefaultSingleTypeMemoryCache memCache = cachesByType.get(type);
		if (memCache != null)
			memCache.addToCache(chunkEntry.getIndex(), chunk);
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence(6 - 42,""), label, size);
	}

}
