/*
 * Every access locks the list object, so threads can add and read at the same time.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

// the HostPorts a vhost listens on (VHost.xml), in the order they were read
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized HostPort get(int index)
	{
		return hostPorts.get(index);
	}

	public synchronized int size()
	{
		return hostPorts.size();
	}

	public synchronized List<HostPort> getHostPorts()
	{
		// Returns a copy, so callers may iterate while others add.
		return new ArrayList<HostPort>(hostPorts);
	}
}
