/*
 * The client list is guarded by its own monitor, and each round works on a copy of it. Adding or
 * removing clients therefore never waits on a slow onIdle call, and changes show from the next
 * round. halt stops the loop from another thread through the volatile running flag and an
 * interrupt.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * One idle worker thread of a vhost: every pollFreq ms it calls onIdle on each client given to it, then sleeps
 * what is left of the interval, at least minimumWaitTime ms.
 */
public class IdleWorkerUtil extends Thread
{
	private int index = 0;
	private int pollFreq = 250;
	private int minimumWaitTime = 10;
	private List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
	private volatile boolean running = true;
	private long lastRunTime = 0;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
		setName("IdleWorker-" + index);
		// A daemon thread, so a worker left running does not keep the JVM alive.
		setDaemon(true);
	}

	public int getIndex()
	{
		return index;
	}

	public int getClientCount()
	{
		synchronized(clients)
		{
			return clients.size();
		}
	}

	/**
	 * How long the last round of onIdle calls took, in ms.
	 */
	public long getLastRunTime()
	{
		return lastRunTime;
	}

	public void addClient(IIdleNotify client)
	{
		synchronized(clients)
		{
			if (!clients.contains(client))
				clients.add(client);
		}
	}

	public boolean removeClient(IIdleNotify client)
	{
		synchronized(clients)
		{
			return clients.remove(client);
		}
	}

	/**
	 * The clients given to this worker, for handing on when the workers stop.
	 */
	public List<IIdleNotify> getClients()
	{
		synchronized(clients)
		{
			return new ArrayList<IIdleNotify>(clients);
		}
	}

	public void halt()
	{
		running = false;
		interrupt();
	}

	public void run()
	{
		List<IIdleNotify> round = new ArrayList<IIdleNotify>();
		while (running)
		{
			long start = System.currentTimeMillis();
			round.clear();
			synchronized(clients)
			{
				round.addAll(clients);
			}
			for (IIdleNotify client : round)
			{
				// Checked before each client, so a halt during a long round skips the remaining
				// calls.
				if (!running)
					break;
				// Any Throwable from one client is logged and the round goes on, so one client
				// cannot stop the thread.
				try
				{
					// Every client in a round gets the same start time as now.
					client.onIdle(start);
				}
				catch (Throwable e)
				{
					WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error("IdleWorkerUtil.run[" + getName() + "]: " + e.toString());
				}
			}
			long end = System.currentTimeMillis();
			lastRunTime = end - start;

			// With pollFreq 250 and minimumWaitTime 10, a 40 ms round sleeps 210 ms; a 300 ms
			// round gives -50, so it sleeps 10 ms.
			long wait = Math.max(minimumWaitTime, pollFreq - (end - start));
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
				// halt
			}
		}
	}
}
