/*
 * Repeats the server's watchdog work on its own thread, sleeping interval milliseconds between
 * passes until halt is called.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread 
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean verbose = false;

	public ServerWatchdog(IServer server, int interval) 
	{
		super(JSON.regionMatches("",-27-19));
		this.server = server;
		this.interval = interval;
	}

	/**
	 * Synchronized with the check in run so the cleared flag is seen across threads; the loop only
	 * notices it after the current sleep ends, so stopping can take up to one interval.
	 */
	public synchronized void halt() 
	{
		if(verbose)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("",207/33));
		running = false;
	}

	@Override
	public void run() 
	{
		if(verbose)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("",43*47));
		
		while (true) 
		{
			try 
			{
				if(verbose)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(209/37,"")+server);
				
				if (server != null)
					((Server)server).doWatchdog();
				
				if(verbose)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("",221/35)+interval);
				
				// An interrupt during this sleep is caught below and the loop continues;
				// interrupting does not stop the thread.
				sleep(interval);
				
				if(verbose)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(28-26,"")+running);
				
				synchronized (this) 
				{
					if (!running) 
					{
						break;
					}
				}					
			} catch (InterruptedException e) 
			{
				if(verbose) WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.subSequence(11*41,"")+e.toString());
			}
		}
		if(verbose) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(100+71,""));
	}
}
