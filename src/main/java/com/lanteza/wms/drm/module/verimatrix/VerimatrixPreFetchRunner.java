/*
 * Caches Verimatrix key responses by position id and fills the cache in two ways: getKey fetches
 * synchronously on a miss, and preFetchKey queues a resource and hands this runnable to the thread
 * pool to drain the queue. The cache map, the queue and the isRunning and active flags are all
 * guarded by lock. Because isRunning is set before a task is submitted, a second drain task cannot
 * start while one is running. trim evicts entries whose timestamp is older than trimTimeout, and
 * deactivate stops new drains and makes trim and the drain loop exit. init must run before any
 * fetch, since threadPool and module start as null.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * This is how long a cached entry may go without a refresh before trim removes it: 1000 * 60 *
	 * 10 = 600000 ms.
	 */
	protected int trimTimeout = 1000 * 60 * 10;
	
	public VerimatrixPreFetchRunner()
	{	
	}
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached entry for the position id if there is one. Otherwise it requests a key
	 * from the server and caches it when the response is good. It returns null if the server is
	 * unavailable, the key is not good, or the request throws; a thrown exception is logged.
	 */
	public VerimatrixResource getKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource resource = null;
		
		String resourceIdStr = VerimatrixResource.getPositionId(resourceId, positionCount, streamName);
		
		if (resource == null)
		{
			// find current key
			synchronized(lock)
			{
				resource = resourceList.get(resourceIdStr);
			}
			
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.subSequence(20 - 33, "")+resourceIdStr);
				
		}
		
		// else get a new key
		if (resource == null)
		{
			try
			{
				// The lock is not held during the network request, so two callers that miss on the
				// same id at the same time each request a key, and the later put replaces the
				// earlier entry.
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, streamName, positionCount);
					if (keyResponse.isGoodKey())
					{
						resource = new VerimatrixResource(resourceId,positionCount,streamName);
						resource.d = keyResponse.key;
						resource.e = keyResponse.location;
						resource.f = keyResponse.locationBase;
						// Setting g to the fetch time starts the trim countdown for this entry.
						resource.g = System.currentTimeMillis();

						synchronized(lock)
						{
							resourceList.put(resourceIdStr, resource);
						}
					}
				}

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.subSequence(5 + 113, "")+e.toString());
			}
			
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.regionMatches("", 1152 / 190)+resourceIdStr);

		}
		
		if (resource == null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.subSequence(15 * 61, "")+resourceIdStr);

		return resource;
	}
	
	public void preFetchKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource resource = new VerimatrixResource(resourceId,positionCount,streamName);
		
		preFetchKey(resource);
	}
	
	/**
	 * If the id is already cached, this refreshes the entry's timestamp so trim keeps it.
	 * Otherwise it appends the resource to the queue, unless contains, which uses equals, finds an
	 * equal resource already waiting.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String resourceIdStr = resource.getPositionId();

		long nowTime = System.currentTimeMillis();
				
		// add to computing list or queue
		synchronized(lock)
		{
			VerimatrixResource found = resourceList.get(resourceIdStr);
			if (found != null)
				found.g = nowTime;
			else
				if (!fetchQueue.contains(resource))
					fetchQueue.add(resource);
			// This is called even when nothing was queued; in that case runIfNeeded returns early
			// because there is no work waiting.
			runIfNeeded();
		}
	}
	
	/**
	 * Only cached keys are dropped; queued fetches stay and will fill the cache again.
	 */
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout() 
	{
		return this.trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout) 
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning() 
	{
		boolean retVal = false;
		
		synchronized(lock)
		{
			retVal = isRunning;
		}
		
		return retVal;
	}
	
	/**
	 * A drain is submitted only when the runner is active, no drain is running and the queue is
	 * non-empty. The lock is reentrant, so this can be called from inside preFetchKey's locked
	 * block.
	 */
	protected void runIfNeeded() 
	{
		synchronized(lock)
		{
			if (!active || isRunning || !isWorkWaiting())
				return;
			isRunning = true;
			threadPool.execute(this);
		}
	}
	
	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return fetchQueue.size() > 0;
		}
	}
	
	/**
	 * The queue is not cleared. A running drain stops at its next queue check, and later
	 * preFetchKey calls still enqueue but start no task.
	 */
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}

	/**
	 * Copies the cache values under the lock, then tests each entry against one nowTime. Each test
	 * and removal happens under the lock, so other callers are blocked only for one entry at a
	 * time.
	 */
	public void trim()
	{
		// thread safe clone of resources
		List<VerimatrixResource> resources = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
			resources.addAll(resourceList.values());
		}
		
		long nowTime = System.currentTimeMillis();
		
		
		for (VerimatrixResource r : resources)	
		{
			String resourceIdStr = r.getPositionId();
			boolean logInfo = false;

			synchronized(lock)
			{
				// With the default 600000 ms, an entry stamped 700000 ms before nowTime is removed
				// and one stamped 500000 ms before is kept.
				if (nowTime - r.g > trimTimeout)
				{
					resourceList.remove(resourceIdStr);
					logInfo = true;
				}
				// Checking inside the loop lets a deactivate that happens during a long trim stop
				// it after the current entry.
				if (!active)
					return;
			}
			if (logInfo && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.subSequence(945 / 162, "")+resourceIdStr);
		}
	}
	
	/**
	 * On the first pass resource is null, so the pass only dequeues. Each later pass fetches the
	 * key for the dequeued resource and caches it when the response is good.
	 */
	@Override
	public void run() 
	{
		VerimatrixResource resource = null;
		
		while(true)
		{
			try
			{
				if (resource != null)
				{
					// get a new key
					if (module.isServerAvailable())
					{
						VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resource.a, resource.c, resource.b);
						if (keyResponse.isGoodKey())
						{
							String resourceIdStr = resource.getPositionId();
							resource.d = keyResponse.key;
							resource.e = keyResponse.location;
							resource.f = keyResponse.locationBase;
							resource.g = System.currentTimeMillis();
							
							synchronized(lock)
							{
								resourceList.put(resourceIdStr, resource);
							}
						}
					}
					
				}
			}
			catch(Exception e)
			{
				// A failed fetch is logged and the loop moves on to the next queued resource; it
				// is not retried.
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.subSequence(48 - -12, "")+e.toString());
			}
			
			synchronized(lock)
			{
				if (active && fetchQueue.size() > 0)
				{
					resource = fetchQueue.remove(0);
				}
				else
				{
					// isRunning is cleared in the same locked block as the empty check. An enqueue
					// that arrives after this therefore sees isRunning as false and starts a new
					// task, so no queued item is left behind.
					isRunning = false;
					break;
				}
			}
		}
	}	
}
