/*
 * Hands out ids counting up from firstId. After Integer.MAX_VALUE the next id is 1, not firstId,
 * and the class does no locking of its own.
 */
package com.lanteza.wms.netconnection;

// hands out the ids of a vhost's outgoing net connections; callers synchronize on it
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int firstId)
	{
		this.nextId = firstId;
	}

	public int incNetConnectionID()
	{
		int id = nextId;
		nextId = (nextId == Integer.MAX_VALUE) ? 1 : nextId + 1;
		return id;
	}
}
