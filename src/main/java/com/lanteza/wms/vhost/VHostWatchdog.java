/*
 * Runs a background loop that calls doWatchdog on its virtual host once per interval until halted.
 * halt only clears the running flag under this object's lock. run reads that flag under the same
 * lock, and only after each sleep, so a stop takes effect up to one interval later, and one more
 * doWatchdog call may already have run. runCount counts loop passes for callers that poll
 * progress.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vHost = null;
	/**
	 * Milliseconds, passed straight to Thread.sleep; the constructor always replaces this default.
	 */
	private int interval = 1000;
	private boolean running = true;
	private boolean debugLogging = false;
	private long runCount = 0;

	public VHostWatchdog(VHost vHost, int interval)
	{
		super(vHost);
		this.vHost = vHost;
		this.interval = interval;
	}

	public synchronized void halt()
	{

		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", 594 / 138));
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(36 - -54, ""));
		while (true)
		{
			try
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", 31 * 49) + vHost);

				runCount++;

				// A null host is tolerated: the loop keeps sleeping and counting without doing any
				// work.
				if (vHost != null)
					vHost.doWatchdog();

				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", -33 - -21) + interval);
				Thread.sleep(interval);

				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(39 - 7, "") + running);

				synchronized (this)
				{
					if (!running)
						break;

				}
			}
			catch (Exception e)
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.regionMatches("", 112 + 50) + e.toString());

				// Sleeps again after a failure so that an exception recurring on every pass does
				// not spin the loop; an interrupt here is ignored and the stop check still runs.
				try
				{
					Thread.sleep(interval);
				}
				catch (InterruptedException ie)
				{
				}

				synchronized (this)
				{
					if (!running)
						break;
				}
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(49 * 17, ""));
	}
}
