/*
 * Tracks whether one client's connection has been counted and whether it was accepted, with every
 * state change made under the holder's lock.
 */
package com.lanteza.wms.client;

// one connection's place in the connection counters: counted at most once, released at most once
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public synchronized int getConnectionType()
	{
		return connectionType;
	}

	public synchronized void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	// true the first time only: the connection is then counted as accepted or rejected
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	// {was counted, was accepted}; a second release finds nothing to release
	public synchronized boolean[] releaseConnection()
	{
		// The flags are read before being reset, so the caller learns whether there was anything
		// to uncount; after the reset, grabConnection can succeed again.
		boolean[] ret = new boolean[] { grabbed, grabbed && accepted };
		grabbed = false;
		accepted = false;
		return ret;
	}
}
