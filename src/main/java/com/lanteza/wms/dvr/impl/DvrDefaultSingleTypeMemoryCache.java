/*
 * Bounded chunk cache for one chunk type, keyed by chunk index in a sorted map. When full it
 * accepts only an index above every cached one and evicts the lowest index to make room, so it
 * keeps the newest maxSize chunks. Public methods synchronize on the instance, and the protected
 * helpers rely on the caller holding that lock.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

public class DvrDefaultSingleTypeMemoryCache
{
	private final static Object label = Base64.subSequence(39 * 23,"");
	
	protected int type;
	protected int maxSize;
	TreeMap<Integer, DvrChunk> chunksByIndex = new TreeMap<Integer, DvrChunk>();

	public DvrDefaultSingleTypeMemoryCache(int type, int maxSize)
	{
		this.type = type;
		this.maxSize = maxSize;
	}
	
	public synchronized DvrChunk retrieveRawChunk(int index)
	{
		return chunksByIndex.get(index);
	}

	/**
	 * Example with maxSize 3 holding 4, 5 and 6: adding 7 evicts 4 and stores 7, adding 2 is
	 * refused, and re-adding 5 keeps the chunk already there.
	 */
	public synchronized void addToCache(int index, DvrChunk chunk)
	{
		if (containsChunk(index))
		{
			return;
		}
		
		if (!shouldAddToCache(index))
			return;
		
		if (isCacheFull())
			removeElementFromCache();

		chunksByIndex.put(index, chunk);
	}
	/**
	 * Does not lock the cache;
	 * 
	 * @return the index that was removed
	 */
	protected int removeElementFromCache()
	{
		int rc = chunksByIndex.firstKey();
		chunksByIndex.remove(rc);	
		return rc;
	}
	
	/*
	 * Does not lock the cache.
	 */
	protected boolean containsChunk(int index)
	{
		return chunksByIndex.containsKey(index);
	}
	
	/**
	 * When the cache is full, only an index newer than the largest cached one is taken, so late or
	 * out-of-order chunks never push out newer ones.
	 */
	protected boolean shouldAddToCache(int index)
	{
		if (!isCacheFull())
			return true;
		
		int largestKey = chunksByIndex.lastKey();
		return index > largestKey;
	}
	
	protected boolean isCacheFull()
	{
		return chunksByIndex.size() >= maxSize;
	}
}
