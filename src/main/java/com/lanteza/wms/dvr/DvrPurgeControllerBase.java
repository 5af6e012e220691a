/*
 * setCurrentDvrTime drives everything. It records the time and, no more often than a set spacing
 * of DVR time, calls purge, which asks the manifest for ranges outside the window and hands them
 * to doPurge. doPurge runs on the vhost handler pool, or inline when no pool is found.
 * purgePending stays set from scheduling until doPurge finishes, so purge calls in between return
 * without asking the manifest.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

/**
 * Keeps a store within its DVR window: as the recording's DVR time advances, the chunk entries that
 * end more than the window before it are purged through the store's manager (so DVR repeaters
 * purge them too). A window of 0 keeps everything.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	// purge at most once every this many milliseconds of DVR time
	public static final long MINIMUM_PURGE_INTERVAL = 1000L;

	protected IDvrStreamStore store = null;
	protected long dvrWindowSize = 0;				// milliseconds
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = -1;
	protected long lastPurgeTime = -1;				// wall clock of the last purge
	protected long nextPurgeTime = 0;				// DVR time of the next purge check
	protected volatile boolean purgePending = false;

	public void init(IDvrStreamStore store)
	{
		this.store = store;
		if (store != null)
			this.dvrWindowSize = store.getDvrStorageWindowSeconds() * 1000L;
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long dvrTime)
	{
		this.currentDvrTime = dvrTime;

		if (dvrWindowSize <= 0 || dvrTime < nextPurgeTime)
			return;

		// Example: a 600-second window is 600000 ms, giving a spacing of 60000, so a purge at DVR
		// time 120000 sets the next check at 180000. A 5-second window falls back to the 1000
		// minimum.
		nextPurgeTime = dvrTime + Math.max(MINIMUM_PURGE_INTERVAL, dvrWindowSize / 10);
		purge();
	}

	protected void purge()
	{
		if (store == null || purgePending)
			return;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return;

		final DvrManifestEntryRangeGroup purgeList = manifest.getEntriesToPurge(dvrWindowSize);
		if (purgeList == null || purgeList.isEmpty())
			return;

		// Set before scheduling, so a second purge while the first is still queued returns early.
		purgePending = true;
		lastDvrTimePurgeOccurred = currentDvrTime;

		// the store is locked while it stores a chunk; the purge locks the manager, so it runs apart
		Runnable purgeRunnable = new Runnable()
		{
			public void run()
			{
				doPurge(purgeList);
			}
		};

		ThreadPool threadPool = null;
		IApplicationInstance appInstance = store.getAppInstance();
		if (appInstance != null && appInstance.getVHost() != null)
			threadPool = appInstance.getVHost().getHandlerThreadPool();

		if (threadPool != null)
			threadPool.execute(purgeRunnable);
		else
			purgeRunnable.run();
	}

	protected void doPurge(DvrManifestEntryRangeGroup purgeList)
	{
		try
		{
			IDvrStreamManager manager = store.getDvrManager();
			if (manager != null)
				manager.purgeManifestEntries(store.getStreamName(), purgeList);
			else
				store.purgeEntries(purgeList);

			// Set only when the purge call returns without throwing.
			lastPurgeTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPurgeControllerBase.purge[" + store.getContextStr() + "]: " + e.toString(), e);
		}
		finally
		{
			// Cleared even when the purge fails, so later checks can purge again.
			purgePending = false;
		}
	}
}
