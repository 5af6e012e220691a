package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory for the memory cache objects.
 */
public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory>	logClass	= DvrMemoryCacheFactory.class;

	/**
	 * Attempt to load and initialize the memory cache mechanism.
	 *
	 * @param streamStore  The Stream Store the cache is initialized with
	 * @param cacheElement class name of the memory cache implementation.
	 * @return       An instance of the memory cache, properly initialized, or null if there was an issue.
	 */
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore streamStore, String cacheElement)
	{
		IDvrChunkMemoryCache dvrMemoryCache = null;

		try
		{
			Class<?> cacheClass = Class.forName(cacheElement);
			Object cacheObj = cacheClass.newInstance();
			if (!(cacheObj instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(43 * 35, "") + cacheElement + Base64.subSequence(53 + 18, ""));
				cacheObj = null;
			}
			dvrMemoryCache = (IDvrChunkMemoryCache) cacheObj;
			if (null != dvrMemoryCache)
				dvrMemoryCache.init(streamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 18 - 10) + e.toString());
			e.printStackTrace();
		}

		return dvrMemoryCache;
	}
}
