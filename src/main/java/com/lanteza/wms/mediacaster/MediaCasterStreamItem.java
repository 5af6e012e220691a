/*
 * Tracks one stream backed by a media caster. It creates its IMediaCaster lazily through
 * MediaCasterFactory, keeps the players attached to it and counts outstanding acquire calls. A
 * periodic doWatchdog call shuts the caster down once it has sat unused past the keep-alive time.
 * All shared mutable state is read and written under the private lock object, while calls into the
 * caster and the application instance are made outside it. init must run before anything that can
 * create the caster, since creation reads streamMap and mediaCasterItem.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = Base64.subSequence(23 * 27, "+\"9");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Number of acquire calls not yet matched by release; while it is above zero the watchdog
	 * never expires the item.
	 */
	private int lockCount = 0;
	/**
	 * Set by release, unregisterPlayer and acquireAndRelease; 0 means none has run yet, which
	 * keeps the item from idling out.
	 */
	private long lastActivityTime = 0;
	private Object lock = new Object();
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long name)
	{
		this.uniqueId = name;		
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized (lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized (lock)
		{
			this.valid = valid;
		}
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster()
	{
		IMediaCaster mc = null;
		synchronized(lock)
		{
			mc = mediaCaster;
		}
		return mc;
	}

	/**
	 * Creation happens under lock, so concurrent callers never build two casters; with create
	 * false this only returns the existing caster or null.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean create)
	{
    	IMediaCaster instance = null;
    	synchronized(lock)
    	{
    		if (mediaCaster == null && create)
    		{
    			mediaCaster = MediaCasterFactory.createMediaCaster(this,mediaCasterItem,streamMap.getApplicationInstance(),mediaCasterId,streamExt);
    			((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
    		}
    		instance = mediaCaster;
    	}
    	return instance;
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		// Registering a player creates the caster if needed; a player already in the list is not
		// added twice, but the caster and the application are still told on every call.
		IMediaCaster instance = getOrCreateMediaCaster(true);
		if (instance == null)
			return;

    	synchronized(lock)
    	{
    		if (!players.contains(player))
    			players.add(player);
    	}
		instance.registerPlayer(player);
		((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(instance, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		// Unregistering never creates a caster; it stamps lastActivityTime, which starts the idle
		// clock the watchdog measures.
		IMediaCaster instance = getOrCreateMediaCaster(false);
		if (instance == null)
			return;
    	synchronized(lock)
    	{
    		if (players.contains(player))
    			players.remove(player);
    		lastActivityTime = System.currentTimeMillis();
    	}
		instance.unregisterPlayer(player);
		((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(instance, player);
	}

	public boolean doWatchdog()
	{
		IMediaCaster instance = getOrCreateMediaCaster(false);
		if (instance == null)
			return false;

		boolean shutdownFlag = false;
		long timeNow = System.currentTimeMillis();
		int keepAliveTime = this.mediaCasterItem.getKeepAliveTime();

    	synchronized(lock)
    	{
			// Expires only when no locks are held, no players are attached, keep-alive is positive
			// and an activity time is recorded. Example: with keepAliveTime 30000 and the last
			// release 40000 ms ago, 40000 > 30000, so valid becomes false and the caster is shut
			// down; at 20000 ms the caster's own doWatchdog decides instead.
			if (lockCount == 0)
			{
	    		if (players.size() == 0)
	    		{
	    			if (keepAliveTime > 0)
	    			{
		    			if (lastActivityTime > 0)
		    			{
		    				if ((timeNow - lastActivityTime) > keepAliveTime)
		    				{
		    					valid = false;
		    					shutdownFlag = true;
		    				}
		    			}
	    			}
	    		}
			}
    	}

    	// Shutdown runs after leaving the lock, since it calls into the caster and the application
    	// instance.
    	if (shutdownFlag)
			shutdown(false);
		else
			shutdownFlag = instance.doWatchdog();
		return shutdownFlag;
	}
	
	public void reset()
	{
		IMediaCaster instance = getOrCreateMediaCaster(false);
		if (instance == null)
			return;

		instance.forceReset();
	}
		
	public void shutdown(boolean shutdownOnRelease)
	{
		IMediaCaster instance = getOrCreateMediaCaster(false);
		if (instance == null)
			return;
		
		synchronized(lock)
		{
	    	// Marked invalid and emptied before the caster is shut down; each outside call has its
	    	// own catch, so a failing caster shutdown still leads to the destroy notification. The
	    	// argument is used, not the shutdownOnRelease field.
	    	valid = false;
	    	players.clear();
		}
		
		try
		{
			instance.shutdown(shutdownOnRelease);
		}
		catch(Exception e)
		{}

		try
		{
			((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterDestroy(instance);
		}
		catch(Exception e)
		{}
	}
	
	public int getPlayerCount()
	{
		int playerCount = 0;
    	synchronized(lock)
    	{
			playerCount = players.size();
    	}
		return playerCount;
	}
	
	public int getLockCount()
	{
		int lockCount = 0;
    	synchronized(lock)
    	{
    		lockCount = this.lockCount;
    	}
    	return lockCount;
	}
	
	public void acquireAndRelease()
	{
    	synchronized(lock)
    	{
			// Records activity without touching lockCount, so the keep-alive period starts now and
			// no release call is owed.
			lastActivityTime = System.currentTimeMillis();
    	}
    	getOrCreateMediaCaster(true);
	}
	
	public void acquire()
	{
    	synchronized(lock)
    	{
    		// Each acquire must be paired with one release; the count is raised before the caster
    		// is created.
    		lockCount++;
    	}
    	getOrCreateMediaCaster(true);
	}
	
	public void release()
	{
		synchronized(lock)
		{
			// Release does not shut anything down; it lowers the count and stamps activity,
			// leaving expiry to doWatchdog.
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	    
}
