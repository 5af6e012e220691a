/*
 * A process-wide registry shares one multicast listener per host among callers, who hold reference
 * ids. acquireAuthorizer creates and starts a listener for a host not yet seen and issues a fresh
 * id on every call. releaseAuthorizer drops an id and shuts the listener down once its host has no
 * ids left. Both maps change together under lock, while listeners are started and stopped only
 * after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String host = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;

	/**
	 * Creation happens under staticLock, so concurrent first calls all receive the same instance.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized (staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	/**
	 * Ids start at 1 and grow by one per acquire, so 0 and negative values never name an entry.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByHost = new HashMap<String, AuthorizerEntry>();

	private Object lock = new Object();

	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authorizerId)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		Long key = new Long(authorizerId);
		synchronized (lock)
		{
			AuthorizerEntry entry = entriesById.get(key);
			if (entry != null)
				authorizer = entry.authorizer;
		}

		return authorizer;
	}

	public boolean releaseAuthorizer(long authorizerId)
	{
		boolean result = false;
		Long key = new Long(authorizerId);
		AuthorizerEntry entry = null;
		boolean shutdown = false;
		synchronized (lock)
		{
			// An unknown or already released id returns false and changes nothing.
			entry = entriesById.remove(key);
			if (entry != null)
			{
				result = true;
				entry.ids.remove(key);
				if (entry.ids.size() <= 0)
				{
					// remove from hosts
					entriesByHost.remove(entry.host);
					shutdown = true;
				}
			}
		}

		// The shutdown call sits outside the lock; it only clears the listener's running flag, and
		// the thread exits after its next receive or timeout.
		if (shutdown)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.subSequence(0x134 / 52, "") + e.toString());
			}
		}

		return result;
	}

	public long acquireAuthorizer(final String host)
	{
		return acquireAuthorizer(host, 0);
	}

	public long acquireAuthorizer(final String host, int port)
	{
		long authorizerId = -1;
		AuthorizerEntry entry = null;
		boolean start = false;
		synchronized (lock)
		{
			// A known host keeps its existing listener and only gains another id.
			entry = entriesByHost.get(host);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.host = host;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(host);
				start = true;
				entriesByHost.put(host, entry);
			}

			authorizerId = nextId;

			Long key = new Long(nextId);
			entry.ids.add(key);
			entriesById.put(key, entry);

			nextId++;
		}

		if (start)
		{
			try
			{
				// init logs its own setup failures instead of throwing, so the id is returned even
				// when the listener never started. A concurrent acquire for the same host can also
				// return before init has run.
				entry.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.regionMatches("", 72 - 61) + e.toString());
			}
		}

		return authorizerId;
	}

}
