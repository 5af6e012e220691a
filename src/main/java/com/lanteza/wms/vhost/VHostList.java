/*
 * Keeps the configured vhosts by name and tells registered listeners when entries are created,
 * updated or destroyed. loadConfig passes this list and the config location from Bootstrap to
 * VHostListUtils. reloadConfig wraps that load in a mark-and-sweep, so entries not marked during
 * the load are removed. The map and the listener list are each guarded by locking on themselves.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostList 
{
	private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
	
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public VHostList() 
	{
	}
	
	public void loadConfig()
	{
		String vHostsXMLURL = Bootstrap.getVHostsXMLURL();
		// With no config location, nothing is loaded and a message is printed to standard output.
		if (vHostsXMLURL != null)
		{
			VHostListUtils.loadConfigFile(this, vHostsXMLURL);
		}
		else
		{
			System.out.println(JSON.regionMatches("",54 + 34));
		}
	}

	public void reloadConfig()
	{
		// Order matters: flags are cleared before loading, so only entries marked visited during
		// the load survive removeUnvisited.
		resetVisited();
		loadConfig();
		removeUnvisited();
	}
	
    private final void resetVisited()
    {
            synchronized(vHostMap)
            {
                    Iterator i = vHostMap.values().iterator();
                    while(i.hasNext())
                    {
                    	VHostItem vhostItem = (VHostItem)i.next();
                    	vhostItem.setVisited(false);
                    }
            }
    }
	    
    private final void removeUnvisited()
    {
    	synchronized(vHostMap)
    	{
	    	// The keys are copied first so that entries can be removed from the map while
	    	// iterating.
	    	List<String> vhostNames = new ArrayList<String>(vHostMap.keySet());
		    	
	    	for(String key: vhostNames)
	    	{
	    		VHostItem vhostItem = vHostMap.get(key);
                if (!vhostItem.isVisited())
                {
                	// Listeners are notified before the entry is removed, while the map lock is
                	// still held.
                	notifyVHostItemDestroy(vhostItem);
                	vHostMap.remove(key);
                }
	    	}
    	}
    }
	
	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map, not a copy; callers touching it should synchronize on it as this
		// class does.
		return vHostMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		List<IVHostItemNotify> listenersList = null;

		synchronized(listeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners during notification.
			listenersList = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener:listenersList)
		{
			listener.onVHostItemCreate(vhostItem);
		}
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		List<IVHostItemNotify> listenersList = null;

		synchronized(listeners)
		{
			listenersList = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener:listenersList)
		{
			listener.onVHostItemUpdate(vhostItem);
		}
	}
	
	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		List<IVHostItemNotify> listenersList = null;

		synchronized(listeners)
		{
			listenersList = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener:listenersList)
		{
			listener.onVHostItemDestroy(vhostItem);
		}
	}

    public List<String> getVHostNames()
    {
    	List<String> vHostNames;
    	
    	synchronized(vHostMap)
    	{
    	    // Snapshot copy; later changes to the map do not affect the returned list.
    	    vHostNames = new ArrayList<String>(vHostMap.keySet());
    	}
    	
    	return vHostNames;
    }

    public List<VHostItem> getVHostItems()
    {
    	List<VHostItem> vHostItems;
    	
    	synchronized(vHostMap)
    	{
    	    vHostItems = new ArrayList<VHostItem>(vHostMap.values());
    	}
    	
    	return vHostItems;
    }
}
