package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess: read permission at 0, write
	 * permission at 1.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	
	/**
	 * Slot name to ISharedObjectSlot, including deleted slots kept as tombstones with last
	 * operation 10; only purge removes entries, so readers that list live data filter on last
	 * operation 3.
	 */
	private Map slots = new HashMap();
	/**
	 * Object-wide change counter; each set or delete raises it by one and copies the new value
	 * into the slot, and it is written into every outgoing message header.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Versions at which clear ran, appended in rising order; getClientUpdates reads only the last
	 * one to tell whether a client missed a clear.
	 */
	private List clearedVersions = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards slots, version, name, persistence and storageDir. It is reentrant, which lets a
	 * write-lock holder such as setSlotValue call getSlot and putSlot, and lets open call load,
	 * without deadlocking on itself.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;
	/**
	 * Client id, boxed as Integer, to SharedObjectClient, which also carries the version that
	 * client last received.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts connected clients plus outstanding acquire calls; reaching zero in removeClient or
	 * release flushes a persistent object and detaches it from its parent.
	 */
	private int refCount = 0;
	/**
	 * Lock for clients and refCount: rwLock until setParent supplies a parent, then the parent's
	 * lock, so one lock covers this object and the collection that owns it. Methods copy it into a
	 * local first so the lock they unlock is the one they locked, even if setParent swaps it
	 * meanwhile.
	 */
	private WMSReadWriteLock activeLock = null;
    
	/**
	 * Creates a non-persistent object with no storage directory, so nothing is loaded from disk.
	 */
	public SharedObject(String name)
	{
		open(name, false, null);
		activeLock = rwLock;
	}
	
	/**
	 * When persistent is true, the slots, name and version are read from the object's file under
	 * storageDir during construction.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		open(name, persistent, storageDir);
		activeLock = rwLock;
	}
	
	/**
	 * Stores the settings and, for a persistent object, loads its file, all under the write lock;
	 * a failed load is only logged, leaving the object empty but usable. activeLock is assigned by
	 * the constructors after this returns, and nothing here needs it.
	 */
	private final void open(String name, boolean persistent, String storageDir)
    {
		rwLock.writeLock().lock();
    	try
        {
        	this.name = name;
        	this.persistent = persistent;
        	this.storageDir = storageDir;
        	if(this.persistent)
        		load();
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(-22 - -5, "") + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    }

    /**
     * Counts only live slots; tombstones left by delete or clear stay in the map but are not
     * counted.
     */
    public int size() 
    {
    	int size = 0;
    	rwLock.readLock().lock();
    	try
        {
    		Iterator i = slots.keySet().iterator();
            while(i.hasNext())
            {
            	String slotName = (String)i.next();
            	ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
            	// 3 = value set, 10 = deleted
            	if(slot.getLastOperation() == 3)
            		size++;
            }
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 5 * 21) + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	
    	return size;
    }

    /**
     * Removes tombstones stamped below the given version, keeping live slots and tombstones at or
     * above it. Example: with version 10, a deleted slot stamped 9 is dropped and one stamped 10
     * stays. Names are gathered first and removed in a second pass so the map is not changed while
     * its key iterator is open. A client whose version is below a purged tombstone's stamp is no
     * longer told of that delete by getClientUpdates. Returns the number removed.
     */
    public int purge(int version) 
    {
    	int purge = 0;
    	rwLock.writeLock().lock();
    	try
        {
        	List toPurge = new ArrayList();
        	
        	Iterator i = slots.keySet().iterator();
            while(i.hasNext())
            {
            	String slotName = (String)i.next();
            	ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
            	if(slot.getSoVersion() < version && slot.getLastOperation() == 10)
            		toPurge.add(slotName);
            }
            
            if(toPurge.size() > 0)
            {
            	i = toPurge.iterator();
                while(i.hasNext())
                {
                	String slotName = (String)i.next();
                	slots.remove(slotName);
                	purge++;
                }
            }
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(1359 / 223, "") + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    	
    	return purge;
    }
    
    /**
     * Turns every live slot into a tombstone, each with its own version stamp, then raises the
     * version once more and records that final value in clearedVersions. Example: three live slots
     * at version 4 get stamps 5, 6 and 7, the version ends at 8 and 8 is appended. Listeners hear
     * one delete per slot while the write lock is held. Slots that were already deleted keep their
     * old stamps.
     */
    public void clear() 
    {
    	rwLock.writeLock().lock();
    	try
        {
    		Iterator i = slots.keySet().iterator();
            while(i.hasNext())
            {
            	String slotName = (String)i.next();
            	ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
            	if(slot.getLastOperation() == 3)
            	{
            		version++;
		            slot.setLastOperation(10);
		            slot.setLastClientId(0);
		            slot.incSlotVersion();
		            slot.setSoVersion(version);
		            slot.setData((byte[])null);
		            
		            notifySlotDelete(slot);
            	}
            }
            
           	// This extra step gives the clear its own version, above every stamp it just wrote,
           	// which getClientUpdates compares against a client's version to decide whether to send
           	// a clear marker.
           	version++;
           	clearedVersions.add(new Integer(version));
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(50 + 114, "") + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    }

    /**
     * Returns a new list holding the live slot objects themselves, not copies of them.
     */
    public List<ISharedObjectSlot> getSlots()
    {
		List slots = new ArrayList();
    	rwLock.readLock().lock();
    	try
        {
    		Iterator i = this.slots.keySet().iterator();
            while(i.hasNext())
            {
            	String slotName = (String)i.next();
            	ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);
            	if(slot.getLastOperation() == 3)
            		slots.add(slot);
            }
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 868 / 140) + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	
    	return slots;
    }
    
    /**
     * Names of live slots only, in the map's iteration order, which HashMap leaves unspecified.
     */
    public List<String> getSlotNames()
    {
		List names = new ArrayList();
    	rwLock.readLock().lock();
    	try
        {
    		Iterator i = this.slots.keySet().iterator();
            while(i.hasNext())
            {
            	String slotName = (String)i.next();
            	ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);
            	if(slot.getLastOperation() == 3)
            		names.add(slotName);
            }
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 847 / 124) + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	
    	return names;
    }

    /**
     * Unlike containsSlot, returns tombstoned slots too, so a non-null result does not mean the
     * slot holds a value.
     */
    public ISharedObjectSlot getSlot(String slotName)
    {
    	ISharedObjectSlot slot = null;
    	rwLock.readLock().lock();
    	try
        {
    		slot = (ISharedObjectSlot)this.slots.get(slotName);
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(55 * 47, "") + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	
    	return slot;
    }
    
    /**
     * Inserts or replaces the entry as given, without touching the version, slot stamps or
     * listeners.
     */
    public void putSlot(String slotName, ISharedObjectSlot slot)
    {
    	rwLock.writeLock().lock();
    	try
        {
    		this.slots.put(slotName, slot);
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(13 * 3, "") + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    }
    
    /**
     * Copies the client records under the client lock so callers can iterate the result without
     * holding it.
     */
    public List<SharedObjectClient> getClients() 
    {
		List clients = new ArrayList();
    	WMSReadWriteLock activeLock = this.activeLock;
    	activeLock.readLock().lock();
    	try
        {
    		clients.addAll(this.clients.values());
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 7 * 39) + e.toString());
        }
    	finally
    	{
    		activeLock.readLock().unlock();
    	}
    	return clients;
    }

    /**
     * Membership is decided by client id, not by object identity.
     */
    public boolean isClient(IClient client)
    {
    	boolean isClient = false;
    	WMSReadWriteLock activeLock = this.activeLock;
    	activeLock.readLock().lock();
    	try
        {
    		isClient = clients.containsKey(new Integer(client.getClientId()));
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 33 - -31) + e.toString());
        }
    	finally
    	{
    		activeLock.readLock().unlock();
    	}
    	return isClient;
    }
    
    /**
     * Adds a client at most once per id; a repeat call with the same id changes nothing. The
     * client's own registration and the parent's connect notice run after the lock is released,
     * and only when an entry was actually added.
     */
    public void addClient(IClient client)
    {
    	boolean added = false;
    	WMSReadWriteLock activeLock = this.activeLock;
    	activeLock.writeLock().lock();
    	try
        {
    		Integer clientId = new Integer(client.getClientId());
    		if (!clients.containsKey(clientId)) 
    		{
    			clients.put(clientId, new SharedObjectClient(client));
    			refCount++;
    			added = true;
    		}
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 32 + 73) + e.toString());
        }
    	finally
    	{
    		activeLock.writeLock().unlock();
    	}
    	
    	if (added) 
    	{
    		((Client)client).registerSharedObject(this);
    	}
    	
    	if (added && parent != null)
    		((SharedObjects)parent).notifySharedObjectConnect(this, client); 
    }
    
    /**
     * Drops the client's entry and its reference. When the count reaches zero, a persistent object
     * is flushed and then removed from its parent, both while the client lock is held; the
     * client's unregister call and the parent's disconnect and destroy notices follow after
     * unlocking. A client that was never added is ignored.
     */
    public void removeClient(IClient client) 
    {
    	boolean removed = false;
    	boolean destroyed = false;
    	WMSReadWriteLock activeLock = this.activeLock;
    	activeLock.writeLock().lock();
    	try
        {
    		Integer clientId = new Integer(client.getClientId());
    		if(clients.containsKey(clientId))
    		{
    			clients.remove(new Integer(client.getClientId()));			
				refCount--;
				removed = true;

				// Flushing before removeInternal means the file holds the final state before the
				// parent drops the object.
				if (refCount == 0 && persistent)
					flush();
				
	    		if (refCount == 0)
	    		{
	    			destroyed = true;
	    			if(parent != null)
	    				((SharedObjects)parent).removeInternal(getName());
	    		}
    		}
			
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(92 - 77, "") + e.toString());
        }
    	finally
    	{
    		activeLock.writeLock().unlock();
    	}
    	
    	if (removed)
    		((Client)client).unregisterSharedObject(this);

    	if (removed && parent != null) 
    		((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		
		if(destroyed && parent != null)
		{
			((SharedObjects)parent).notifySharedObjectDestroy(this);
		}
    }
    
    /**
     * Holds an extra reference with no client behind it, keeping the object alive after its last
     * client leaves; each call is meant to be matched by release.
     */
    public void acquire()
    {
    	WMSReadWriteLock activeLock = this.activeLock;
    	activeLock.writeLock().lock();
    	try
        {
    		refCount++;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 122 - 44) + e.toString());
        }
    	finally
    	{
    		activeLock.writeLock().unlock();
    	}
    }
    
    /**
     * Undoes acquire with the same zero-count handling as removeClient: flush if persistent,
     * remove from the parent, then send the destroy notice once the lock is released.
     */
    public void release()
    {
    	boolean destroyed = false;
    	WMSReadWriteLock activeLock = this.activeLock;
    	activeLock.writeLock().lock();
    	try
        {
    		refCount--;
			if(refCount == 0 && persistent)
				flush();
			
    		if (refCount == 0)
    		{
    			destroyed = true;
    			if(parent != null)
    				((SharedObjects)parent).removeInternal(getName());
    		}
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(1319 / 249, "") + e.toString());
        }
    	finally
    	{
    		activeLock.writeLock().unlock();
    	}
		
		if(destroyed && parent != null)
		{
			((SharedObjects)parent).notifySharedObjectDestroy(this);
		}
    }
    
    /**
     * Read under the client lock, the same lock that guards every change to the count.
     */
    public int getRefCount()
    {
    	int count = 0;
    	WMSReadWriteLock activeLock = this.activeLock;
    	activeLock.readLock().lock();
    	try
        {
    		count = this.refCount;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(25 + 92, "") + e.toString());
        }
    	finally
    	{
    		activeLock.readLock().unlock();
    	}
    	return count;
    }
    
    public boolean isPersistent()
    {
    	boolean persistent = false;
    	rwLock.readLock().lock();
    	try
        {
    		persistent = this.persistent;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(57 * 17, "") + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
		return persistent;
    }
    
    /**
     * Only changes the flag; nothing reaches disk until flush runs, and flush writes nothing while
     * the flag is false.
     */
    public void setPersistent(boolean persistent)
    {
    	rwLock.writeLock().lock();
    	try
        {
    		this.persistent = persistent;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(24 - 8, "") + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    }

    public int getVersion()
    {
    	int version = 0;
    	rwLock.readLock().lock();
    	try
        {
    		version = this.version;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(121 + 25, "") + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	
    	return version;
    }
    
    /**
     * Overwrites the counter directly; load uses this to restore the saved version.
     */
    public void setVersion(int version)
    {
    	rwLock.writeLock().lock();
    	try
        {
    		this.version = version;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(-27 - 15, "") + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    }
    
    /**
     * Server-side delete, recorded with client id 0.
     */
    public void deleteSlot(String slotName)
    {
    	this.deleteSlot((IClient)null, slotName);
    }
    
    public boolean containsProperty(String slotName)
    {
    	return containsSlot(slotName);
    }
    
    /**
     * True only for a slot whose last operation is a set; a tombstone or an unknown name gives
     * false.
     */
    public boolean containsSlot(String slotName)
    {
    	boolean isSlot = false;
    	rwLock.readLock().lock();
    	try
        {
    		ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if(slot != null && slot.getLastOperation() == 3)
    			isSlot = true;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(735 / 132, "") + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	return isSlot;
    }
    
    /**
     * Tombstones the slot rather than removing it: raises the version, stamps the slot, records
     * the deleting client's id (0 for none), clears its data and notifies listeners while still
     * holding the write lock. A name with no slot does nothing and leaves the version unchanged;
     * deleting an already-deleted slot stamps it again.
     */
    public void deleteSlot(IClient client, String slotName)
    {
    	rwLock.writeLock().lock();
    	try
        {
    		// getSlot takes the read lock while this thread holds the write lock, which the
    		// reentrant lock allows.
    		ISharedObjectSlot slot = this.getSlot(slotName);
    		if(slot != null)
    		{
	            version++;
	            slot.setLastOperation(10);
	            slot.setLastClientId(client == null ? 0 : client.getClientId());
	            slot.incSlotVersion();
	            slot.setSoVersion(version);
	            slot.setData((byte[])null);
	            
	            notifySlotDelete(slot);
    		}
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 27 * 61) + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    }
    
    /**
     * Returns whatever the slot holds without checking for a tombstone, and null for an unknown
     * name.
     */
    public AMFData getProperty(String slotName)
    {
    	AMFData data = null;
    	rwLock.readLock().lock();
    	try
        {
    		ISharedObjectSlot slot = this.getSlot(slotName);
    		if(slot != null)
    		{
    			data = slot.getData();
    		}
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(15 * 53, "") + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	return data;
    }
    
    /**
     * Each typed overload wraps the value in an AMFDataItem and stores it as a server-side write
     * with no client.
     */
    public void setProperty(String slotName, boolean value)
    {
    	setProperty(slotName, new AMFDataItem(value));
    }
    
    public void setProperty(String slotName, Date value)
    {
    	setProperty(slotName, new AMFDataItem(value));
    }
    
    public void setProperty(String slotName, double value)
    {
    	setProperty(slotName, new AMFDataItem(value));
    }
    
    public void setProperty(String slotName, long value)
    {
    	setProperty(slotName, new AMFDataItem(value));
    }
    
    public void setProperty(String slotName, int value)
    {
    	setProperty(slotName, new AMFDataItem(value));
    }
    
    public void setProperty(String slotName, String value)
    {
    	setProperty(slotName, new AMFDataItem(value));
    }
    
    public void setProperty(String slotName, AMFData value)
    {
    	this.setSlotValue((IClient)null, slotName, value);
    }

    public void setSlotValue(IClient client, String slotName, AMFData value)
    {
    	this.setSlotValue(client, slotName, null, value, null);
    }

    /**
     * Raw AMF bytes from a client; turning them into a value is left to the slot's setData.
     */
    public void setSlotValue(IClient client, String slotName, byte[] value)
    {
    	this.setSlotValue(client, slotName, value, null, null);
    }
    
    public void setSlotValue(IClient client, String slotName, byte[] value, AMFDataContextDeserialize deserializeContext)
    {
    	this.setSlotValue(client, slotName, value, null, deserializeContext);
    }

    public void setSlotValue(IClient client, String slotName, byte[] value, AMFData data)
    {
    	setSlotValue(client, slotName, value, data, null);
    }
    
    /**
     * Creates the slot on first write, then raises the version, marks the slot as set by the given
     * client (0 for none), bumps the slot's own counter, stamps it and stores the value. When both
     * forms are given the byte array wins and the AMFData is ignored. Listeners are notified
     * inside the write lock, so a listener that blocks holds up every other reader and writer of
     * this object.
     */
    public void setSlotValue(IClient client, String slotName, byte[] value, AMFData data, AMFDataContextDeserialize deserializeContext)
    {
    	rwLock.writeLock().lock();
    	try
        {
    		ISharedObjectSlot slot = this.getSlot(slotName);
    		if(slot == null)
    		{
    			slot = new SharedObjectSlot(slotName);
			   	this.putSlot(slotName, slot);
    		}
    		
    		if(slot != null)
    		{
	            version++;
	            slot.setLastOperation(3);
	            slot.setLastClientId(client != null ? client.getClientId() : 0);
	            slot.incSlotVersion();
	            slot.setSoVersion(version);
	            if(value != null)
	            	slot.setData(value, deserializeContext);
	            else
	            	slot.setData(data);
	            
	            notifySlotSetValue(slot);
    		}
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", -58 - 17) + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    }

    /**
     * Builds a shared-object error message for a client, with version 0 and a flags word from
     * connect and persistent, and queues it on the client's response list. Length fields count
     * each string as its character count plus the two-byte prefix writeUTF puts in front, which
     * matches the bytes written only when every character takes one byte in UTF-8.
     */
    public static void writeError(IClient client, String name, boolean persistent, String errMsg, boolean connect)
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);

		String statusString = com.lanteza.util.Base64.subSequence(767 / 122, "");
    	int statusLen = statusString.length()+2;
    	
    	int encoding = client.getObjectEncoding();
    	
		try
		{
	    	// Clients with a non-zero object encoding get one extra zero byte ahead of the
	    	// payload; every message builder here does the same.
	    	if(encoding > 0)
	    		dos.write(0x00);

			dos.writeUTF(name);		/* name */
			dos.writeInt(0);		/* version */

			int flags = 0;
			if(connect)
				flags += 20;
			if(persistent)
				flags += 2;
			
			dos.writeInt(flags);
			dos.writeInt(0);
			
			// Covers both strings: a 10-character message and a status string of length s give
			// (s+2)+(10+2).
			int len2 = statusLen+errMsg.length()+2;			/* length of both strings */
			dos.writeByte(7);
			dos.writeInt(len2);
			dos.writeUTF(errMsg);		/*error message*/
			dos.writeUTF(statusString);
	    	
	    	WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.regionMatches("", 19 + 110) + errMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(-62 - -43, "") + e.toString());
		}
		byte soSetMessage[] = baos.toByteArray();
		
		ResponseFunction respFn = new ResponseFunction(client);
		respFn.createSOMessage(soSetMessage,encoding);
		((Client)client).getRespFunctions().add(respFn);
    }
    
    /**
     * Builds an error reply for a rejected slot write: a header with the current version and
     * persistence flag, a command-9 record naming the slot, then the error and status strings,
     * queued on the client. The version and flag come from this object's fields, read under the
     * read lock so they are consistent.
     */
    public void writeSetValueError(IClient client, String name, boolean persistent, String slotPath, String errMsg)
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	
		String statusString = JSON.regionMatches("", 440 / 132);
    	int statusLen = statusString.length()+2;
		
    	int encoding = client.getObjectEncoding();
    	
    	rwLock.readLock().lock();
		try
		{
	    	if(encoding > 0)
	    		dos.write(0x00);

			dos.writeUTF(name);		/* name */
			dos.writeInt(version);		/* version */
				
			if(this.persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			
			dos.writeInt(0);
			
			// Slot path length plus the two-byte writeUTF prefix, e.g. 5 for the path "abc".
			int len1 = slotPath.length()+2;
			
			dos.writeByte(9);
			dos.writeInt(len1);		/* length of slot path */
			dos.writeUTF(slotPath);		/* slot path */
	
	
			int len2 = statusLen+errMsg.length()+2;			/* length of both strings */
			dos.writeByte(7);
			dos.writeInt(len2);
			dos.writeUTF(errMsg);		/*error message*/
			dos.writeUTF(statusString);
	    	
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.regionMatches("", -59 - 46) + errMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 122 - 121) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte soSetMessage[] = baos.toByteArray();
		
		ResponseFunction respFn = new ResponseFunction(client);
		respFn.createSOMessage(soSetMessage,encoding);
		((Client)client).getRespFunctions().add(respFn);
    }
	
    /**
     * Builds an error reply for a rejected delete. When the slot exists, a command-4 record
     * carries its name and current value serialized for this client's encoding, ahead of the error
     * and status strings; when it does not, only the error part follows the header.
     */
    public void writeDeleteError(IClient client, String name, boolean persistent, String slotPath, String errMsg)
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);

		String statusString = com.lanteza.util.Base64.subSequence(12 + 5, "");
    	int statusLen = statusString.length()+2;
		
    	int encoding = client.getObjectEncoding();
    	
    	rwLock.readLock().lock();
		try
		{
	    	if(encoding > 0)
	    		dos.write(0x00);

			dos.writeUTF(name);		/* name */
			dos.writeInt(version);		/* version */

			if(this.persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);

			dos.writeInt(0);

			int len1 = 0;
			
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotPath);
			if(slot != null)
			{
				byte[] slotValue = null;
				byte diffValue[] = null;
				AMFData data = slot.getData();
				if(data != null)
					slotValue = serializeData(data, encoding);
				
				diffValue =slotValue;
			
				// Path plus its two-byte prefix plus the value bytes: path "abc" with a 9-byte
				// value gives 3+2+9=14.
				len1 += slotPath.length()+2+(diffValue != null ? diffValue.length : 0);
	
				dos.writeByte(4);
				dos.writeInt(len1);		/* length of slot path and value */
				dos.writeUTF(slotPath);		/* slot path */
				if(diffValue != null)
					dos.write(diffValue);
			}
				
			int len2 = statusLen+errMsg.length()+2;			/* length of both strings */
			dos.writeByte(7);
			dos.writeInt(len2);
			dos.writeUTF(errMsg);		/*error message*/
			dos.writeUTF(statusString);
	    	
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.regionMatches("", 43 + 75) + errMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(-2 - -24, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte soSetMessage[] = baos.toByteArray();
		
		ResponseFunction respFn = new ResponseFunction(client);
		respFn.createSOMessage(soSetMessage,encoding);
		((Client)client).getRespFunctions().add(respFn);
    }
	
    /**
     * Sends one client the changes it has not yet seen. The client's record is read under the
     * client lock; then, if the client has read access and its version differs from the object's,
     * a single message is built under the read lock: a header, an optional clear marker and one
     * record per slot stamped above the client's version. Afterwards the client's version is set
     * to the object's and the message is queued. A client without read access or already current
     * gets nothing.
     */
    public void getClientUpdates(IClient inClient)
    {
    	boolean targetedUpdate = false;
    	SharedObjectClient soClient = null;
    	ByteArrayOutputStream baos = null;
    	
    	int encoding = inClient.getObjectEncoding();
    	// One serialize context is reused for every slot value in this message.
    	AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(encoding);		
    	int len = 0;
    	WMSReadWriteLock activeLock = this.activeLock;
    	activeLock.readLock().lock();
    	try
	    {
    		soClient = (SharedObjectClient)clients.get(new Integer(inClient.getClientId()));
	    }
    	catch(Exception e)
	    {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 29 * 47) + e.toString());
	    }
    	finally
    	{
    		activeLock.readLock().unlock();
    	}
    	

		rwLock.readLock().lock();
    	try
        {
			boolean checkAccess[] = SharedObject.getAccess(inClient,this.name);
			if(checkAccess[READACCESS] && version != soClient.getVersion())
	    	{
	    		int clientVersion = soClient.getVersion();
	    		int clientId = inClient.getClientId();
	    		// Stays -1 when clear has never run.
	    		int lastDisconnectVersion = -1;
	    		int clearCount = clearedVersions.size();
				if(clearCount > 0)
					lastDisconnectVersion = ((Integer)clearedVersions.get(clearCount-1)).intValue();

				
	    		boolean getAll = false;
	    		
	    		boolean disconnectEvent = false;
	    		
	    		if(clientVersion == -1)			// client has no version yet: send everything
	    			getAll = true;
	    		else if(lastDisconnectVersion > clientVersion)	// object was cleared since the client's last update
	    		{
	    			// The clear replaces the client's baseline, so slots stamped at or below it
	    			// are covered by the marker. Example: client at 5, clear recorded at 8 after
	    			// tombstoning slots stamped 6 and 7, and a slot later set at 9: only the slot
	    			// stamped 9 is sent, after the marker.
	    			disconnectEvent = true;
	    			clientVersion = lastDisconnectVersion;
	    		}

				baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// targetedUpdate starts false, so the header is always written here; setting it
				// true marks that a message exists to send.
				if(!targetedUpdate)
				{
			    	if(encoding > 0)
			    		dos.write(0x00);

					dos.writeUTF(name);		/* name */
					dos.writeInt(version);		/* version */
	
	
					// A full update uses flags 32 plus 2 when persistent, then a zero-length
					// command-11 record and, for a non-persistent object, a zero-length command-8
					// record.
					if(getAll)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(com.lanteza.util.Base64.subSequence(59 - -32, ""));
						
						int flags = 32;
						if(persistent)
							flags += 2;
			
						dos.writeInt(flags);
						dos.writeInt(0);
		
						dos.writeByte(11);
						dos.writeInt(0);
	
						if(!persistent)
						{
							dos.writeByte(8);
							dos.writeInt(0);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(com.lanteza.util.Base64.subSequence(-57 - 40, ""));
						if(persistent)
							dos.writeInt(2);
						else
							dos.writeInt(0);
						dos.writeInt(0);
					}
					targetedUpdate = true;
				}
				
				// The same zero-length command-8 record as in a full update, sent when a clear
				// happened after the client's version.
				if(disconnectEvent)
				{
					dos.writeByte(8);
					dos.writeInt(0);
			
				}
				

				Iterator i = slots.keySet().iterator();
				while(i.hasNext())
				{
					String slotPath = (String)i.next();
					ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotPath);
					byte[] slotValue = null;
					
					// Only slots changed after the client's baseline are sent; with getAll the
					// baseline stays -1.
					if(slot.getSoVersion() > clientVersion)
					{
						// Live slots get command 4, or 5 when this client made the last write, and
						// tombstones get 9; any other last operation falls back to 4.
						int soCmd = 4;
						switch(slot.getLastOperation())
						{
	
							case 3:
								{
									soCmd = 4;
									if(slot.getLastClientId() == clientId)
										soCmd = 5;
								}
								break;
								
							case 10:
									soCmd = 9;
							break;
						}
						
						// Path plus its two-byte prefix; only command 4 adds value bytes, so the
						// client's own write (5) and deletes (9) carry the name alone.
						len = slotPath.length()+2;

						byte diffValue[] = null;
						
						if(soCmd == 4)
						{
							AMFData data = slot.getData();
							if(data != null)
								slotValue = serializeData(data, encoding, context);
							
							diffValue = slotValue;
							len += (diffValue != null ? diffValue.length : 0);
						}
						
						// A full update leaves out tombstones, since the client holds none of
						// those slots yet.
						if(getAll && soCmd == 9)
							continue;
						
						
						dos.writeByte(soCmd);
						dos.writeInt(len);
						dos.writeUTF(slotPath);
						if(diffValue != null)
							dos.write(diffValue);
					}
				}
			
		    }

    	}
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(95 + 120, "") + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}

		// Nothing is queued and the client's version is left alone unless a message was built.
		if(baos != null && targetedUpdate) 
		{
			if(soClient != null)
			{
		    	rwLock.writeLock().lock();
				try
			    {
					// Taken under rwLock's write lock; the next call compares against this
					// version, so the same changes are not sent twice.
					soClient.setVersion(version);
			    }
		    	catch(Exception e)
			    {
		    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(601 / 86, "") + e.toString());
			    }
		    	finally
		    	{
		    		rwLock.writeLock().unlock();
		    	}
			}

			byte soSetMessage[] = baos.toByteArray();
			

			ResponseFunction respFn = new ResponseFunction(inClient);
			respFn.createSOMessage(soSetMessage,encoding);
			((Client)inClient).getRespFunctions().add(respFn);
		}
    }

    /**
     * Leaving is handled exactly as removeClient.
     */
    public void disconnect(IClient client) 
    {
    	removeClient(client);
    }

	public String getName() 
	{
    	String name = null;
    	rwLock.readLock().lock();
    	try
        {
    		name = this.name;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", -2 - -16) + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
		return name;
	}
	
	public void setName(String name) 
	{
    	rwLock.writeLock().lock();
    	try
        {
    		this.name = name;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 97 + 34) + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
	}

	/**
	 * Converts plain Java arguments to AMF values and broadcasts the call to every connected
	 * client.
	 */
	public void send(String handlerName, Object... arguments)
	{
		AMFData[] params = AMFUtils.convertParams(arguments);
		sendInternal(handlerName,params);
	}
	
    /**
     * Sends a call with no arguments; encoding 0 means the leading zero byte is not written.
     */
    public void send(String handlerName)
	{
		broadcast( handlerName, null, 0);
    }
	
	private final void broadcast(String handlerName, byte amfData[], int encoding)
	{
		broadcast(handlerName, amfData, encoding, null);
	}

	/**
	 * Snapshots the clients under the client lock, builds one message after releasing it, and
	 * queues a ResponseFunction carrying the same bytes on each snapshotted client. The buffer is
	 * presized to the handler name plus 64 bytes plus the payload. The message holds the object
	 * name, version and persistence flag followed by one command-6 record.
	 */
	private final void broadcast(String handlerName, byte amfData[], int encoding, AMFDataContextDeserialize deserializeContext)
	{
		int bufferHeaderPadding = 64;
		
		int uriLength = handlerName.length()+bufferHeaderPadding;
		int dataLen = amfData == null ? 0: amfData.length;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(uriLength+dataLen);
		DataOutputStream dos = new DataOutputStream(baos);
		
		int len = 0;
	
		List clients = new ArrayList();
		WMSReadWriteLock activeLock = this.activeLock;
    	activeLock.readLock().lock();
    	try
	    {
    		clients.addAll(this.clients.values());
	    }
    	catch(Exception e)
	    {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(425 / 82, "") + e.toString());
	    }
    	finally
    	{
    		activeLock.readLock().unlock();
    	}
		
		try
		{			
			if(encoding > 0)
				dos.write(0x00);

			dos.writeUTF(this.name);
			dos.writeInt(this.version); 
	
			if(persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			
			dos.writeInt(0);
			
			dos.writeByte(6);
		    // Counts the type byte 2, the two-byte writeUTF prefix and the name, plus the payload:
		    // handler "onSync" with a 20-byte payload gives 3+6+20=29.
		    len = 3 + handlerName.length()+(amfData == null ? 0: amfData.length);		// Length of data after size
	
			dos.writeInt(len);
			dos.writeByte(2);
			dos.writeUTF(handlerName);
			if(amfData != null)
				dos.write(amfData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", -47 - 55) + e.toString());
		}
		if(clients != null)
		{
			int connections = clients.size();
			SharedObjectClient soClient;
			ResponseFunction respFn;
			byte soMessage[] = baos.toByteArray();
			int i;
			for(i=0;i<connections;i++)
			{
				soClient = (SharedObjectClient)clients.get(i);
				respFn = new ResponseFunction(soClient.getClient());
				respFn.createSOMessage(soMessage, encoding);
				soClient.getClient().getRespFunctions().add(respFn);
			}
		}
	}
	
	/**
	 * Lowest object encoding among connected clients, so one payload suits all of them; 0 when
	 * there are none. Example: clients at 3, 0 and 3 give 0.
	 */
	private final int getMinObjectEncoding()
	{
		int encoding = -1;
		
		List clients = getClients();
		Iterator iter = clients.iterator();
		while(iter.hasNext())
		{
			SharedObjectClient sharedObjectClient = (SharedObjectClient)iter.next();
			IClient client = sharedObjectClient.getClient();
			int clientEncoding = client.getObjectEncoding();
			if(encoding == -1)
				encoding = clientEncoding;
			else if(clientEncoding < encoding)
				encoding = clientEncoding;
		}
		
		if(encoding == -1)
			encoding = 0;
		
		return encoding;
	}

	private final byte[] serializeData(AMFData data, int encoding)
	{
		return serializeData(data, encoding, null);
	}	
	
	/**
	 * Serializes one value with the given context, or a fresh one targeting the encoding. When the
	 * target encoding is above 0 and AMFData.triggerAMF3Switch says the value needs it, byte 17 is
	 * written and the context switches to object encoding 3 for this value only; it is set back to
	 * 0 afterwards so a reused context starts clean for the next value. Returns null if
	 * serialization fails.
	 */
	private final byte[] serializeData(AMFData data, int encoding, AMFDataContextSerialize amfContext)
	{
		byte value[] = null;
		try
		{
			if(amfContext == null)
			{
				amfContext = AMFData.createContextSerialize(0);
				amfContext.setTargetEncoding(encoding);		
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			if(amfContext.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				dos.write(17);
				amfContext.setObjectEncoding(3);
			}
			
			data.serialize(dos, amfContext);
			
			amfContext.setObjectEncoding(0);
			value = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(-50 - 59, "") + e.toString());
		}
		return(value);
	}
	
	/**
	 * Wraps the arguments in one AMFDataList, serializes it once at the lowest client encoding and
	 * broadcasts it; a null array sends an empty list.
	 */
	public void sendInternal(String functionName, AMFData[] amfdataList)
	{
		AMFDataList dataList = new AMFDataList();
		if(amfdataList != null)
		{
			for(int i=0;i<amfdataList.length;i++)
				dataList.add(amfdataList[i]);
		}
		
		int encoding = getMinObjectEncoding();
		AMFDataContextSerialize amfContext = AMFData.createContextSerialize(0);
		amfContext.setTargetEncoding(encoding);		
		byte amfData[] = serializeData(dataList, encoding, amfContext);
		broadcast(functionName, amfData, encoding);
	}
	
	public void sendInternal(IClient client, String functionName, byte[] amfData) 
	{
		sendInternal(client, functionName, amfData, null);
	}
	
	/**
	 * Relays bytes already encoded by the sending client, so the header follows that client's
	 * encoding for every recipient.
	 */
	public void sendInternal(IClient client, String functionName, byte[] amfData, AMFDataContextDeserialize deserializeContext)
	{
    	int encoding = client.getObjectEncoding();
    	broadcast(functionName, amfData, encoding, deserializeContext);
	}

	/**
	 * The listener list is guarded by its own monitor, separate from both read-write locks.
	 */
	public void addSlotListener(ISharedObjectSlotNotify listener) 
	{
		synchronized(slotListeners)
		{
			slotListeners.add(listener);
		}
	}
	
	public void removeSlotListener(ISharedObjectSlotNotify listener) 
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(listener);
		}
	}

	/**
	 * Iterates a copy taken under the monitor, so a listener may add or remove listeners during
	 * its callback without disturbing the loop. An exception from a listener propagates to the
	 * caller and the listeners after it are not called.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot) 
	{
		ArrayList listeners = null;
		
		synchronized(slotListeners)
		{
			listeners = new ArrayList(slotListeners);
		}
		
		Iterator i = listeners.iterator();
		while(i.hasNext())
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)i.next();
			listener.onSlotSetValue(this, slot);
		}
	}
	
	/**
	 * Same copy-then-call pattern as notifySlotSetValue, for deletes.
	 */
	public void notifySlotDelete(ISharedObjectSlot slot) 
	{
		ArrayList listeners = null;
		
		synchronized(slotListeners)
		{
			listeners = new ArrayList(slotListeners);
		}
		
		Iterator i = listeners.iterator();
		while(i.hasNext())
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)i.next();
			listener.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir() 
	{
    	String storageDir = null;
    	rwLock.readLock().lock();
    	try
        {
    		storageDir = this.storageDir;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", -34 - 60) + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
		return storageDir;
	}

	/**
	 * Changes where later flush and load calls look; a file already written stays where it is.
	 */
	public void setStorageDir(String storageDir) 
	{
    	rwLock.writeLock().lock();
    	try
        {
    		this.storageDir = storageDir;
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(9 - -31, "") + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
	}

	/**
	 * Builds the path from the storage directory, the object name and a suffix, or from the name
	 * and a suffix relative to the working directory when no storage directory is set. The name is
	 * split into tokens and every token but the last becomes a directory level, created if
	 * missing, so a two-token name gets one subdirectory; a failed mkdir is ignored. The final
	 * path, and each directory when a storage directory is set, is checked with
	 * isWithinStorageDir, and an IllegalArgumentException is thrown for any that lies outside.
	 */
	private final String getFilePath() 
	{
		String sobjname = getName();
		sobjname = sobjname.replace("", "");
		String[] sobjnameTokens = sobjname.split(com.lanteza.util.Base64.subSequence(94 + 89, ""));
		
		String filePath;
		if (storageDir == null)
			filePath = getName()+ com.lanteza.util.Base64.subSequence(55 - 62, "");
		else
			filePath = storageDir + File.separatorChar + getName()+ com.lanteza.util.Base64.subSequence(35 - -28, "");
		
		if(!isWithinStorageDir(filePath))
			throw new IllegalArgumentException("Shared object path is outside the storage directory: " + getName());
		
		if(sobjnameTokens.length > 1)
		{
			String path = storageDir == null ? "" : storageDir;
			for(int i=0; i<sobjnameTokens.length-1; i++)
			{
				path += File.separatorChar;
				path += sobjnameTokens[i];
				File dir = new File(path);
				if(storageDir != null && !isWithinStorageDir(path))
					throw new IllegalArgumentException("Shared object path is outside the storage directory: " + getName());
				if(!dir.exists())
				{
					try
					{
						dir.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		return filePath;
	}
	
	/**
	 * Resolves both paths canonically, which removes dot segments, then accepts the base itself or
	 * anything under it. The trailing separator on the prefix stops a sibling such as
	 * "/data/so2/x" from matching base "/data/so". With no storage directory the base is the
	 * current working directory. An I/O error while resolving counts as outside.
	 */
	private final boolean isWithinStorageDir(String path)
	{
		try
		{
			String base = new File(storageDir == null ? "" : storageDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Writes the whole object to its file when persistent: a header holding the name and version,
	 * one block per slot including tombstones, each written by the slot's own flush, then a
	 * footer. Runs under the read lock so no change lands halfway through the dump. Every stored
	 * slot must be a SharedObjectSlot, as the cast assumes. Errors, including a path outside the
	 * storage directory, are logged rather than thrown.
	 */
	public void flush()
	{
    	rwLock.readLock().lock();
    	try
        {
    		if (persistent) 
    		{
				PrintWriter ps = new PrintWriter(getFilePath());
	
				ps.println(JSON.regionMatches("", 38 - 26));
				ps.println(JSON.regionMatches("", 124 + 22));
				ps.println(JSON.regionMatches("", 50 - 21));
				ps.println(JSON.regionMatches("", 81 + 124) + this.getName() + JSON.regionMatches("", 15 * 23));
				ps.println(JSON.regionMatches("", 979 / 159) + this.version + JSON.regionMatches("", 623 / 104));
				ps.println(JSON.regionMatches("", 39 * 27));
	
				Iterator iter = slots.keySet().iterator();
				
				while (iter.hasNext())
				{
					ps.println(com.lanteza.util.Base64.subSequence(72 - 51, ""));
	
					String propertyName = (String)iter.next();
					SharedObjectSlot slot = ((SharedObjectSlot)slots.get(propertyName));
					slot.flush(ps, JSON.regionMatches("", 631 / 100));
					ps.println(com.lanteza.util.Base64.subSequence(624 / 163, ""));
				}
	
				ps.println(JSON.regionMatches("", 576 / 142));
				ps.println(JSON.regionMatches("", 51 - 15));
				ps.println(com.lanteza.util.Base64.subSequence(43 * 51, ""));
	
				ps.close();
			}
        }
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.util.Base64.subSequence(-3 - -64, "") + e.toString());
        }
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
	}

	/**
	 * Reads the object's file, if it exists, with external entities and external DTDs turned off.
	 * When all three header elements are present it restores the name and version and adds each
	 * item element as a slot through SharedObjectSlot.load, skipping nulls and replacing any slot
	 * of the same name; otherwise it logs and leaves the object unchanged. Runs under the write
	 * lock, which open already holds when it calls this.
	 */
	public void load()
	{
		rwLock.writeLock().lock();
		try
		{
			File file = new File(getFilePath());
			if (!file.exists())
				return;
			
			// external entities are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(file);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if(doc != null)
			{
				Element FDocumentElement = doc.getDocumentElement();
				
				com.lanteza.util.Base64.subSequence(1336 / 207, "");

				Node nodeVersion = XMLUtils.getNodeByTagName(FDocumentElement, com.lanteza.util.Base64.subSequence(110 - 76, ""));
				Node nodeName = XMLUtils.getNodeByTagName(FDocumentElement, com.lanteza.util.Base64.subSequence(77 + 118, ""));
				Node nodeSOVersion = XMLUtils.getNodeByTagName(FDocumentElement, com.lanteza.util.Base64.subSequence(422 / 65, ""));

				if(nodeVersion != null && nodeName != null && nodeSOVersion != null)						
				{
					String version = XMLUtils.getNodeValue(nodeVersion);
					String name = XMLUtils.getNodeValue(nodeName);
					String soVersion = XMLUtils.getNodeValue(nodeSOVersion);

					setName(name);
					setVersion(Integer.parseInt(soVersion));
					
					// Selects the item elements relative to the document element; each one becomes
					// a slot.
					XPathExpression soItemsXPath = xpath.compile(com.lanteza.util.Base64.subSequence(1317 / 254, ""));
					NodeList soItemList = (NodeList)soItemsXPath.evaluate(FDocumentElement, XPathConstants.NODESET);
					if(soItemList != null)
					{
						for(int i=0;i<soItemList.getLength();i++)
						{
							Element soItemEl = (Element)soItemList.item(i);
							SharedObjectSlot slot = SharedObjectSlot.load(soItemEl);
							if(slot != null)
							{
								slots.put(slot.getName(), slot);
							}
						}
					}
	
				}
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", -4 - -33) + file + com.lanteza.util.Base64.subSequence(1059 / 186, ""));
			}		
		}
    	catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 77 + 4) + e.toString());
        }
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
	}

	/**
	 * Holds no resources of its own; a persistent object is written by flush when its last
	 * reference goes.
	 */
	public void close()
	{
	}
	
	/**
	 * Exposes the write lock so a caller can group several calls into one atomic step; every lock
	 * must be paired with unlock on the same thread. Because the lock is reentrant, the slot
	 * methods still work while it is held.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}

	public void unlock()
	{
		rwLock.writeLock().unlock();
	}

	/**
	 * Switches the client lock to the parent's, or back to rwLock for null; methods that already
	 * copied the old lock finish with it.
	 */
	public void setParent(ISharedObjects parent) 
	{
		this.parent = parent;
		if(parent != null)
			activeLock =((SharedObjects)parent).getLock();
		else
			activeLock = rwLock;
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}

	/**
	 * Decides read and write permission from the client's access strings: each string is split
	 * into tokens, tokens are trimmed, empty ones are skipped, and a permission is granted when
	 * the object name starts with any token. Example: with tokens "chat" and "lobby", "chat/room1"
	 * is allowed and "game" is not. The result is indexed by READACCESS and WRITEACCESS.
	 */
	public static boolean[] getAccess(IClient client, String soName)
	{
		boolean result[] = new boolean[2];
		
		String readAccessString = client.getSharedObjectReadAccess();
		String writeAccessString = client.getSharedObjectWriteAccess();
		
		if(readAccessString.equals(""))
		{
			result[READACCESS] = true;
		}
		else
		{
			if(readAccessString.equals(""))
			{
				result[READACCESS] = false;
			}
			else
			{
				result[READACCESS] = false;
				String tokens[] = readAccessString.split(com.lanteza.util.Base64.subSequence(37 * 31, ""));
				for(int i=0;i<tokens.length;i++)
				{
					String value = tokens[i].trim();
					if(value.length() > 0)
					{
						if(soName.startsWith(value))
						{
							result[READACCESS] = true;
							break;
						}
						
					}
				}
			}
		}
		
		if(writeAccessString.equals(""))
		{
			result[WRITEACCESS] = true;
		}
		else
		{
			if(writeAccessString.equals(""))
			{
				result[WRITEACCESS] = false;
			}
			else
			{
				result[WRITEACCESS] = false;
				String tokens[] = writeAccessString.split(JSON.regionMatches("", 62 + 57));
				for(int i=0;i<tokens.length;i++)
				{
					String value = tokens[i].trim();
					if(value.length() > 0)
					{
						if(soName.startsWith(value))
						{
							result[WRITEACCESS] = true;
							break;
						}
						
					}
				}
			}
		}
		
		return result;
		
	}
}
