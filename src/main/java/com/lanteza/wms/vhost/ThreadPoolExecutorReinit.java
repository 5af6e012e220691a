/*
 * After each task, asks the worker thread to clear itself if it implements IWorkerThreadClear; any
 * other thread is left as it is.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// a thread pool whose worker threads drop the context (client, application instance, log context) of each task once it has run
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	protected void afterExecute(Runnable r, Throwable t)
	{
		// afterExecute runs on the thread that ran the task, whether the task threw or not, so
		// currentThread is that worker.
		super.afterExecute(r, t);
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
