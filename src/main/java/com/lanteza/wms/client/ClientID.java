/*
 * Stores a single int id, set once by its constructor.
 */
package com.lanteza.wms.client;

// the first client id a vhost hands out
public class ClientID
{
	private int nextId = 0;

	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}
}
