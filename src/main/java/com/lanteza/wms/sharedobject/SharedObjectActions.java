/*
 * Static entry points that carry out a client's shared-object requests: connect, set a slot value,
 * send a message, disconnect and delete a slot. Each one works on the object stored under soPath
 * in the persistent or non-persistent collection of the client's application instance. Every
 * action except disconnect first reads a flag array from SharedObject.getAccess. Index 1 gates
 * creating and changing the object, and index 0 is checked once a client has joined. Failures are
 * reported back to the client through the error writers instead of being thrown, and each overload
 * without a deserialization context passes null.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{

	public static void connect(IClient client, String soPath, boolean isPersistentObject)
	{
		SharedObjectActions.connect(client, soPath, isPersistentObject, null);
	}
    
    /**
     * An unknown path creates a new object only when acls[1] is set; otherwise the client gets an
     * error with the final flag true and no object is registered.
     */
    public static void connect(IClient client, String soPath, boolean isPersistentObject,AMFDataContextDeserialize dc)
    {
    	boolean[] acls = SharedObject.getAccess(client, soPath);
    	ISharedObjects objects = client.getAppInstance().getSharedObjects(isPersistentObject);
    	ISharedObject so = objects.get(soPath);
    	if (so == null)
    	{
    		if (acls[1])
    		{
				// The new object uses the collection's storage directory, and registering it under
				// soPath lets later actions on the same path find it.
				so = new SharedObject(soPath, isPersistentObject, objects.getStorageDir());
    			objects.put(soPath, so);
    		}
    		else
    		{
				SharedObject.writeError(client, soPath, isPersistentObject, Base64.subSequence(78, ""), true);
    		}
    	}
    	// Covers both an object that already existed and one just created. The client is added
    	// before the acls[0] check, and that check only writes an error without removing the
    	// client again.
    	if(so != null)
    	{
    		so.addClient(client);
			if (!acls[0])
			{
				SharedObject.writeError(client, soPath, isPersistentObject, Base64.subSequence(835 / 160, ""), true);
			}
    	}
    }
    
    public static void setValue(IClient client, String soPath, boolean isPersistentObject, String slotName, byte[] value)
    {
    	setValue(client, soPath, isPersistentObject, slotName, value, null);
    }

    /**
     * The stored object is cast to SharedObject, so any other ISharedObject implementation under
     * this path raises ClassCastException here.
     */
    public static void setValue(IClient client, String soPath, boolean isPersistentObject, String slotName, byte[] value,AMFDataContextDeserialize dc)
    {
        boolean[] acls = SharedObject.getAccess(client, soPath);
        ISharedObjects objects = client.getAppInstance().getSharedObjects(isPersistentObject);
        ISharedObject so = objects.get(soPath);
        if (so != null)
        {
            if (acls[1])
            {
				((SharedObject)so).setSlotValue(client, slotName, value,dc);
            }
            else
            {
                // A denied change is reported through the object's own set-value error writer,
                // which takes the slot name, rather than through the general error path.
                so.writeSetValueError(client, soPath, isPersistentObject, slotName, Base64.subSequence(217, ""));
            }
        }
        else
        {
			// A missing object is reported with the final flag false, unlike the denied-create
			// case in connect, which passes true.
			SharedObject.writeError(client, soPath, isPersistentObject, JSON.regionMatches("", 610 / 95), false);
        }
    }
    
    public static void send(IClient client, String soPath, boolean isPersistentObject, String srvMethodName, byte[] value)
    {
    	send(client, soPath, isPersistentObject, srvMethodName, value, null);
    }

    /**
     * Same gate as setValue: the object must exist and acls[1] must be set before sendInternal
     * hands the payload and context to the object.
     */
    public static void send(IClient client, String soPath, boolean isPersistentObject, String srvMethodName, byte[] value,AMFDataContextDeserialize dc)
    {
        boolean[] acls = SharedObject.getAccess(client, soPath);
        ISharedObjects objects = client.getAppInstance().getSharedObjects(isPersistentObject);
        ISharedObject so = objects.get(soPath);
        if (so != null)
        {
            if (acls[1])
            {
				((SharedObject) so).sendInternal(client, srvMethodName, value, dc);
            }
            else
            {
				String errorValue = JSON.regionMatches("", 803 / 180);
				// The path and name passed to this error writer come from string lookups, not from
				// soPath or srvMethodName.
				so.writeSetValueError(client, Base64.subSequence(-41 - 34, ""), isPersistentObject, JSON.regionMatches("", 825), errorValue);
            }
        }
        else
        {
			SharedObject.writeError(client, soPath, isPersistentObject, Base64.subSequence(42, ""), false);
        }
    }

    public static void disconnect(IClient client, String soPath, boolean isPersistentObject)
    {
    	disconnect(client, soPath, isPersistentObject, null);
    }
    
    /**
     * Disconnect does no access check; it only needs the object to exist, and otherwise it writes
     * an error with the final flag false.
     */
    public static void disconnect(IClient client, String soPath, boolean isPersistentObject, AMFDataContextDeserialize dc)
    {
        ISharedObjects objects = client.getAppInstance().getSharedObjects(isPersistentObject);
        ISharedObject so = objects.get(soPath);
        if (so != null)
        {
            so.removeClient(client);
        }
        else
        {
			SharedObject.writeError(client, soPath, isPersistentObject, Base64.subSequence(158, ""), false);
        }
    }

    public static void delete(IClient client, String soPath, boolean isPersistentObject, String slotName)
    {
    	delete(client, soPath, isPersistentObject, slotName, null);
    }
    
    /**
     * Deleting follows the same order as setValue: existence first, then acls[1], with a
     * slot-specific delete error when the flag is not set.
     */
    public static void delete(IClient client, String soPath, boolean isPersistentObject, String slotName, AMFDataContextDeserialize dc)
    {
        boolean[] acls = SharedObject.getAccess(client, soPath);
        ISharedObjects objects = client.getAppInstance().getSharedObjects(isPersistentObject);
        ISharedObject so = objects.get(soPath);
        if (so != null)
        {
            if (acls[1])
            {
                so.deleteSlot(client, slotName);
            }
            else
            {
                so.writeDeleteError(client, soPath, isPersistentObject, slotName, JSON.regionMatches("", 29 * 17));
            }
        }
        else
        {
			SharedObject.writeError(client, soPath, isPersistentObject, JSON.regionMatches("", 85 + 2), false);
		}
	}
    
}
