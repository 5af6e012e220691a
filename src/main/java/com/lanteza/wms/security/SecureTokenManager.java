/*
 * Keeps one token manager per vhost, created on first request. The manager loads its profiles once
 * from the vhost's properties and keeps a map of issued tokens by GUID for callers to fill and
 * read.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

// the secure tokens of one vhost: the profiles they are made from and the tokens handed out
public class SecureTokenManager
{
	// a vhost property "secureTokenDef.NAME" (VHost.xml) holds the shared secret of profile NAME
	public static final String PROPERTY_PREFIX = "secureTokenDef.";

	/**
	 * Entries are added under this map's lock and never removed here, so a vhost keeps the same
	 * manager for the whole run.
	 */
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		synchronized (instances)
		{
			SecureTokenManager manager = instances.get(vhost);
			if (manager == null)
			{
				manager = new SecureTokenManager(vhost);
				instances.put(vhost, manager);
			}
			return manager;
		}
	}

	/**
	 * Profiles are read only here, so property changes made after the first getInstance for a
	 * vhost are not picked up. A null vhost or null properties gives a manager with no profiles.
	 */
	private SecureTokenManager(IVHost vhost)
	{
		WMSProperties props = vhost == null ? null : vhost.getProperties();
		if (props == null)
			return;
		// Holds the properties' lock while walking the key set, so that other code locking props
		// cannot change it during the loop.
		synchronized (props)
		{
			Iterator<?> it = props.keySet().iterator();
			while (it.hasNext())
			{
				Object key = it.next();
				if (!(key instanceof String) || !((String)key).startsWith(PROPERTY_PREFIX))
					continue;
				// For example, the key "secureTokenDef.live" gives the profile name "live".
				String name = ((String)key).substring(PROPERTY_PREFIX.length());
				String secret = props.getPropertyStr((String)key);
				// Entries with an empty name or an empty or missing secret are skipped; a
				// duplicate name replaces the earlier entry.
				if (name.length() > 0 && secret != null && secret.length() > 0)
					secureTokenDefs.put(name, new SecureTokenDef(name, secret));
			}
		}
	}

	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns the live HashMap itself, not a copy, so callers share the manager's state and must
	 * handle locking themselves.
	 */
	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}
}
