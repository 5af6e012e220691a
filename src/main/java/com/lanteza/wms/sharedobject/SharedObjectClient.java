/*
 * Pairs a client with its send version; the version getter and setter are synchronized, so a
 * version one thread sets is seen by other threads that read it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

// a client connected to a shared object and the version of the object it was last sent
public class SharedObjectClient
{
	private IClient client = null;
	private int version = -1; // -1: nothing sent yet, the next update carries the whole object

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public synchronized int getVersion()
	{
		return version;
	}

	public synchronized void setVersion(int version)
	{
		this.version = version;
	}
}
