/*
 * A listener told when a slot of a shared object is set or deleted.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(SharedObject sharedObject, ISharedObjectSlot slot);
	public void onSlotDelete(SharedObject sharedObject, ISharedObjectSlot slot);
}
