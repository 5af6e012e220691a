/*
 * The worker array is the state that start and halt swap under this object's monitor: null means
 * stopped, and while stopped, clients collect in pending. Listener callbacks and thread start or
 * halt run outside that monitor, on a copy of the listener list. Settings are copied into the
 * workers at start, so changes made while running apply only after a halt and a new start.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The idle workers of a vhost: workerCount threads that call onIdle on the registered clients (sessions,
 * packetizers, recorders, RTP handlers) about every pollFreq ms. A client goes to the worker with the fewest
 * clients. Clients registered before start (or after halt) wait and are handed out at start.
 */
public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 250;
	private int minimumWaitTime = 10;
	private IdleWorkerUtil[] workers = null;
	private List<IIdleNotify> pending = new ArrayList<IIdleNotify>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public void setWorkerCount(int workerCount)
	{
		// Counts below 1 become 1, so leastLoaded always has a worker to return.
		this.workerCount = Math.max(1, workerCount);
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private List<IIdleWorkerNotify> getListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}

	public void start()
	{
		IdleWorkerUtil[] newWorkers = null;
		synchronized(this)
		{
			// A second start while running does nothing.
			if (workers != null)
				return;
			newWorkers = new IdleWorkerUtil[workerCount];
			for (int i = 0; i < workerCount; i++)
				newWorkers[i] = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			workers = newWorkers;
			for (IIdleNotify client : pending)
				leastLoaded().addClient(client);
			pending.clear();
		}
		for (IdleWorkerUtil worker : newWorkers)
		{
			// Each worker is announced to the listeners before its thread starts.
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
			worker.start();
		}
	}

	public void halt()
	{
		IdleWorkerUtil[] oldWorkers = null;
		synchronized(this)
		{
			oldWorkers = workers;
			// Clearing workers first sends clients registered from here on to pending.
			workers = null;
			if (oldWorkers != null)
			{
				// Clients are copied back to pending so that the next start spreads them over the
				// new workers.
				for (IdleWorkerUtil worker : oldWorkers)
					pending.addAll(worker.getClients());
			}
		}
		if (oldWorkers == null)
			return;
		for (IdleWorkerUtil worker : oldWorkers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	private IdleWorkerUtil leastLoaded()
	{
		// Ties go to the lowest index: five clients over four empty workers land on 0, 1, 2, 3 and
		// then 0.
		IdleWorkerUtil ret = workers[0];
		for (int i = 1; i < workers.length; i++)
		{
			if (workers[i].getClientCount() < ret.getClientCount())
				ret = workers[i];
		}
		return ret;
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		if (client == null)
			return;
		if (workers == null)
		{
			if (!pending.contains(client))
				pending.add(client);
			return;
		}
		// addClient only rejects duplicates within one worker, so every worker is checked to keep
		// a client on a single worker.
		for (IdleWorkerUtil worker : workers)
		{
			if (worker.getClients().contains(client))
				return;
		}
		leastLoaded().addClient(client);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		if (client == null)
			return;
		pending.remove(client);
		if (workers == null)
			return;
		for (IdleWorkerUtil worker : workers)
		{
			// Stops at the first worker that held the client, since registration keeps a client on
			// at most one worker.
			if (worker.removeClient(client))
				return;
		}
	}
}
