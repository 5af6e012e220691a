/*
 * Tracks pings that are waiting for a reply from a client. add queues a pending ping, and
 * handleResult completes the queued pings, records the round-trip time and calls their callbacks.
 * checkPingTimeout, called with the current connection-relative time, reports a failed result when
 * a ping has waited longer than the client's ping timeout.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ClientPingResults
{
	private List<PendingPing> pendingPings = new ArrayList<PendingPing>();;
	
	/**
	 * pingTime is in milliseconds since the client connected, the same scale handleResult
	 * computes.
	 */
	class PendingPing
	{
		protected long pingTime = -1;
		protected int pingId = -1;
		protected IModulePingResult resultObj = null;
	
	}
	
	public ClientPingResults()
	{
	}
	
	public int add(long pingTime, int pingId, IModulePingResult resultObj)
	{
		new HashMap();
		
		PendingPing pendingPing = new PendingPing();
		pendingPing.pingTime = pingTime;
		pendingPing.pingId = pingId;
		pendingPing.resultObj = resultObj;
		
		synchronized (this)
		{
			pendingPings.add(pendingPing);
		}

		return pingId;
	}
	
	/**
	 * Drains every pending ping, whatever pingId is passed, and runs the callbacks outside the
	 * lock so they can call back into this object.
	 */
	public void handleResult(IClient client, int pingId, boolean result)
	{
		List<PendingPing> pendingPingsCopy = null;
		synchronized (this)
		{
			if (pendingPings.size() > 0)
			{
				pendingPingsCopy = new ArrayList<PendingPing>();
				pendingPingsCopy.addAll(pendingPings);
				pendingPings.clear();
			}
		}
		
		if (pendingPingsCopy != null)
		{
			long rtt = -1;
			long serverTime = System.currentTimeMillis() - client.getConnectTime();
			
			Iterator<PendingPing> it = pendingPingsCopy.iterator();
			while (it.hasNext())
			{
				PendingPing pendingPing = it.next();
				// For a client connected at 10000 ms with a current time of 12500 ms, serverTime
				// is 2500. A ping sent at 2300 then gives an rtt of 200.
				rtt = serverTime - pendingPing.pingTime;

				// track the last ping
				((Client)client).setPingRoundTripTime(rtt);
				if (pendingPing.resultObj != null)
					pendingPing.resultObj.onResult(client, pendingPing.pingTime, pendingPing.pingId, result);
			}
		}
	}
	
	public void checkPingTimeout(IClient client, long serverTime)
	{
		List<PendingPing> pendingPingsCopy = null;
		synchronized (this)
		{
			if (pendingPings.size() > 0)
			{
				pendingPingsCopy = new ArrayList<PendingPing>();
				pendingPingsCopy.addAll(pendingPings);
			}
		}
		
		if (pendingPingsCopy != null)
		{
			int pingTimeout = client.getPingTimeout();
			
			Iterator<PendingPing> it = pendingPingsCopy.iterator();
			while (it.hasNext())
			{
				PendingPing pendingPing = it.next();
				// With pingTime 1000, serverTime 7000 and a timeout of 5000, the wait is 6000,
				// which is more than 5000, so the ping times out.
				if (serverTime - pendingPing.pingTime > pingTimeout)
				{
					synchronized (this)
					{
						// This removes the ping only from the local copy. The handleResult call
						// then clears the real list, so every other pending ping is also completed
						// with a false result.
						it.remove();
					}

					handleResult(client, pendingPing.pingId, false);
				}
			}
		}
	}
	
}
