/*
 * Runs module.doWork() in a loop, sleeping interval milliseconds (500 by default) between calls,
 * until stopWorker clears running. The flag is checked under this object's lock before and after
 * each doWork call. Exceptions from doWork or from the sleep are logged, and the loop goes on.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;

	private ModuleDRMBuyDRM module = null;

	public BuyDRMWorker(ModuleDRMBuyDRM drm)
	{
		this.module = drm;
	}

	public void stopWorker()
	{
		synchronized (this)
		{
			this.running = false;
		}
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				if (!this.running)
					return;
			}

			try
			{
				this.module.doWork();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.regionMatches("", 954 / 197) + e.toString());
			}

			synchronized (this)
			{
				if (!this.running)
					return;
			}

			try
			{
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(
						Base64.subSequence(4 + 60, "") + e.toString());
			}
		}
	}
}
