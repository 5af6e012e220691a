/*
 * A registry of shared objects by name, with a storage directory used by load, listeners for
 * object creation and destruction, and a way to drop a client.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public ISharedObject get(String objectName);
	public String getStorageDir();
	public void load();
	public void put(String objectName, ISharedObject so);
	public void removeClient(IClient client);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void setStorageDir(String storageDir);
}
