/*
 * Defines a named shared object: attached clients come back from getClients as SharedObjectClient
 * entries, each pairing a client with the version last sent to it. Slot values are set by name
 * through typed setProperty overloads. The two error writers report a failed delete or set to a
 * single client, with the slot path and a message.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public void addClient(IClient client);
	public void deleteSlot(IClient client, String slotName);
	public void disconnect(IClient client);
	public void flush();
	public List<SharedObjectClient> getClients();
	public String getName();
	public boolean isPersistent();
	public void removeClient(IClient client);
	public void writeDeleteError(IClient client, String name, boolean persistent, String slotPath, String errMsg);
	public void writeSetValueError(IClient client, String name, boolean persistent, String slotPath, String errMsg);

	/**
	 * There is one overload per value type, so callers can pass primitives, dates, strings or a
	 * ready AMFData without wrapping them first.
	 */
	public void setProperty(String slotName, boolean value);
	public void setProperty(String slotName, Date value);
	public void setProperty(String slotName, double value);
	public void setProperty(String slotName, long value);
	public void setProperty(String slotName, int value);
	public void setProperty(String slotName, String value);
	public void setProperty(String slotName, AMFData value);
}
