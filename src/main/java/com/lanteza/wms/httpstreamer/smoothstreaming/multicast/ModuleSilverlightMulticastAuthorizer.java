/*
 * On application start this module reads a property listing hosts and splits it into entries. For
 * each non-empty trimmed entry it acquires a shared multicast authorizer from the process-wide
 * registry and records the returned id under the host name. On application stop it releases every
 * recorded id, so the registry can stop any listener that no other application still holds. If
 * start found no property, the map stays empty and stop releases nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}

	private IApplicationInstance appInstance = null;
	/**
	 * Keyed by host name, so a host repeated in the list replaces the earlier entry, and only the
	 * latest id for it is released in onAppStop.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		String authorizerList = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 945 / 249), null);
		if (authorizerList != null)
		{
			SmoothStreamingMulticastAuthorizers instance = SmoothStreamingMulticastAuthorizers.getInstance();
			authorizerList = authorizerList.replace("", "");
			String[] hostnames = authorizerList.split(JSON.regionMatches("", 18));
			for (int i = 0; i < hostnames.length; i++)
			{
				String hostname = hostnames[i].trim();
				if (hostname.length() > 0)
				{
					int idx = hostname.indexOf("");
					if (idx >= 0)
						hostname = hostname.substring(0, idx);

					// Every call returns a new id, even for a host the registry already serves; a
					// listener is created and started only the first time a host is seen.
					long authorizerId = instance.acquireAuthorizer(hostname);

					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.name = hostname;
					authorizer.authorizerId = authorizerId;

					getLogger().info(Base64.subSequence(49 * 55, "") + appInstance.getContextStr() + Base64.subSequence(126, "") + hostname);

					authorizers.put(hostname, authorizer);
				}
			}

		}
		else
		{
			// A missing property only logs a warning and acquires no authorizer.
			getLogger().warn(JSON.regionMatches("", -38 - -23) + appInstance.getContextStr() + JSON.regionMatches("", 58));
		}
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers instance = SmoothStreamingMulticastAuthorizers.getInstance();
		for (MyAuthorizer entry : authorizers.values())
		{
			getLogger().info(JSON.regionMatches("", 3) + appInstance.getContextStr() + Base64.subSequence(51 * 15, "") + entry.name);
			// Releasing the last id held for a host makes the registry shut that host's listener
			// down.
			instance.releaseAuthorizer(entry.authorizerId);
		}
	}
}
