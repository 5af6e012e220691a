/*
 * Maps names to authentication items behind synchronized methods, so threads share one consistent
 * map.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

// the authentication methods of a vhost (Authentication.xml) by name
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		// A null name gives null without consulting the map. put with an existing name replaces
		// its item.
		if (name == null)
			return null;
		return items.get(name);
	}
}
