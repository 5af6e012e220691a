/*
 * Runs IIORequest tasks and plain Runnables on a cached thread pool that init creates and
 * terminate shuts down. execute marks a request as scheduled before handing it to the pool and
 * drops it silently when no pool exists; executeRaw has no such check, so it needs init first.
 * Pool threads come from SimpleThreadFactory, which numbers them from a shared counter.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler 
{
	public static final int DEFAULT_POOLSIZE = 20;
	
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	
	/**
	 * Incremented without locking each time the factory makes a thread, so the first thread's name
	 * ends in 1.
	 */
	private int threadCounter = 0;
	
	class SimpleThreadFactory implements ThreadFactory 
	{
		public Thread newThread(Runnable r) 
		{
			Thread thread = null;
			try 
			{
				thread = new Thread(r);
				thread.setPriority(5);
				thread.setName(Base64.subSequence(87 - 51, "")+(++threadCounter));
			}catch (Exception e) 
			{
				// A failure here is logged and null is returned to the pool in place of a thread.
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence(97 + 51, "")+e.toString());
			}
			if (thread == null)
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence(-54 - -52, ""));
			return thread;
		}
	}
	
	@NoMBean
	public void init(int poolSize)
	{
		SimpleThreadFactory factory = new SimpleThreadFactory();
		queue = new LinkedBlockingQueue();
		executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		executor.setThreadFactory(factory);
	}

	@NoMBean
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		// Nulling the pool makes later execute calls no-ops and makes the count getters return 0.
		executor = null;
	}

	@NoMBean
	public void execute(IIORequest r)
	{
		if (executor != null)
		{
			// The state is set before submission, so it already reads as scheduled when a worker
			// starts the request.
			r.setState(IIORequest.STATE_SCHEDULED);
			executor.execute((Runnable)r);
		}
	}
	
	@NoMBean
	public void executeRaw(Runnable runnable)
	{
		executor.execute(runnable);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		if (executor != null)
			return executor.getActiveCount();
		return 0;
	}

	public int getPoolSize()
	{
		// For a pool from newCachedThreadPool this is Integer.MAX_VALUE.
		if (executor != null)
			return executor.getMaximumPoolSize();
		return 0;
	}

	public int getQueueSize()
	{
		if (queue != null)
			return queue.size();
		return 0;
	}
}
