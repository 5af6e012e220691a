/*
 * Per-virtual-host HTTP streamer state: owns the session set, a random GUID used to derive
 * per-stream encryption keys, and an idle callback that hands session timeout checks to the host's
 * handler thread pool. init registers with the host's idle workers and shutdown unregisters. In
 * between, onIdle runs at most one check at a time and at most once every idleIntervalMs.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
    private IVHost vHost = null;
    private HTTPStreamerSessions sessions = null;
    
    private int idleIntervalMs = 500;
    private long lastIdleTime = -1;
    private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
    
	/**
	 * One reused task. running is guarded by idleLock and cleared after every check, even a failed
	 * one, so a later idle tick can schedule it again.
	 */
	class HTTPStreamerIdleWorker implements Runnable
    {
    	boolean running = false;
    	long idleTime = -1;

		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(JSON.regionMatches("", 19 * 11) + e.toString());
			}
			synchronized(idleLock)
			{
				running = false;
			}
		}
    }
	private Object idleLock = new Object();

    private String guid = null;
	@NoMBean
	public void doWatchdog()
	{
		if (sessions != null)
			sessions.doWatchdog();
	}
    
    public HTTPStreamerContext(IVHost vHost)
    {
    	this.vHost = vHost;
    	this.sessions = new HTTPStreamerSessions(vHost);
    	this.guid = UUID.randomUUID().toString();
    }
    
    /**
     * A new guid changes every key that getEncKey derives afterwards.
     */
    public void regenerateGuid()
    {
    	synchronized (guid)
		{
    		guid = UUID.randomUUID().toString();
		}
    }
    public String getGuid()
    {
    	synchronized (guid)
		{
    		return guid;
		}
    }
    /**
     * The key is the first 16 bytes of an MD5 over the guid, application name, instance name and
     * src; since MD5 yields 16 bytes, this is the whole hash. Returns null if no hash is produced.
     */
    public byte[] getEncKey(IApplicationInstance appInstance, String src)
    {
    	byte[] ek = null;
    	byte[] hash = MD5DigestUtils.generateHashBytes(getGuid()+""+appInstance.getApplication().getName()+""+appInstance.getName()+""+src);
    	if (hash != null)
    	{
    		ek = new byte[16];
    		System.arraycopy(hash, 0, ek, 0, ek.length);
    	}
    	return ek;
    }
    
    public HTTPStreamerSessions getSessions()
    {
    	return sessions;
    }
    
    public IVHost getVHost()
    {
    	return vHost;
    }
    
    public void onIdle(long idleTime)
    {
    	// Example: after a run at 1000, a tick at 1300 is skipped and one at 1500 passes.
    	// lastIdleTime advances only when a task is actually queued, so while the worker is busy
    	// every later tick tries again.
    	if (lastIdleTime == -1 || (idleTime-lastIdleTime) >= idleIntervalMs)
    	{
    		boolean checkTimeout = false;
    		synchronized(idleLock)
    		{
	    		if (!idleWorker.running)
	    		{
	    			idleWorker.running = true;
	    			idleWorker.idleTime = idleTime;
	    			checkTimeout = true;
	    		}
    		}
    		if (checkTimeout)
    		{
    			lastIdleTime = idleTime;
    			vHost.getHandlerThreadPool().execute(idleWorker);
    		}
    	}
    }
    
	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
	

}
