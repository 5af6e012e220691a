/*
 * Wraps a fixed-size pool of VHostWorker threads for one vhost. The constructor only records the
 * vhost and the name prefix, so init must run before execute does anything and before
 * getActiveCount or getQueueSize are used. terminate stops accepting new work. Tasks wait in an
 * unbounded queue and run on maximum-priority threads numbered in creation order.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vHost = null;
	/**
	 * Placeholder; the constructor always replaces it.
	 */
	private String threadNamePrefix = Base64.subSequence(42 + 59,""); // the prefix of the worker thread names
	/**
	 * Counts the threads created so far; init does not reset it, so a second init continues the
	 * numbering.
	 */
	private int threadCounter = 0;
	private boolean accepting = true;
	
	public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(int coreHandlerPoolSize)
	{
		int keepAliveTime = 5*1000;
				
		class SimpleThreadFactory implements ThreadFactory 
		{
			public Thread newThread(Runnable r) 
			{
				Thread thread = null;
				
				try
				{
					thread = new VHostWorkerThread(r, vHost);
					thread.setPriority(Thread.MAX_PRIORITY);
					// Names run prefix1, prefix2 and so on; with prefix H, the third thread
					// created is H3.
					thread.setName(threadNamePrefix+""+(++threadCounter));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.regionMatches("",21 - -24)+e.toString());
				}
				// If construction failed, the failure is logged and null is returned to the
				// executor.
				if (thread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.regionMatches("",7*43));
				return thread;
			}
		}
		
		
		SimpleThreadFactory threadFactory = new SimpleThreadFactory();
		queue = new LinkedBlockingQueue();
		// Core and maximum sizes are equal and the queue is unbounded, so at most
		// coreHandlerPoolSize tasks run at once and the rest wait in the queue.
		executor = new ThreadPoolExecutorReinit(coreHandlerPoolSize, coreHandlerPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(threadFactory);

	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				// Cleared before shutdown so that execute quietly drops later commands instead of
				// passing them to a stopping executor.
				accepting = false;
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.regionMatches("",-51 - 55)+e.toString());
			}
		}
	}
	
	@NoMBean
	public void execute(Runnable command)
	{
		if (executor != null)
		{
			try
			{
				if (accepting)
					executor.execute(command);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.regionMatches("",63 - 41)+e.toString());
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}

}
