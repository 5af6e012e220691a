/*
 * Keeps the RTP sessions of one virtual host in a map keyed by session id, and passes create and
 * destroy events on to registered listeners. Ids come from the server-wide client id generator and
 * go back to it when a session is removed. The session map and the listener list are guarded by
 * separate locks. Notification copies the listener list before calling out, so listeners can
 * register or unregister from inside a callback without a concurrent modification error.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String,RTPSession> sessions = new HashMap<String,RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> notifiers = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Returns the generator's next number as a decimal string; the id is not placed in the map
	 * until addSession.
	 */
	public String getNextSessionId()
	{
		String sessionId = Server.getInstance().getClientIdGenerator().getNextId()+"";
		return  sessionId;
	}
	
	/**
	 * Returns a copy, so callers can iterate it while sessions are added or removed.
	 */
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized(sessions)
		{
			sessionIds.addAll(sessions.keySet());
		}
		
		return sessionIds;
	}
	
	/**
	 * A non-numeric id such as "abc" fails to parse and leaves -1, so nothing is released, while
	 * "42" releases id 42.
	 */
	public void releaseSessionId(String sessionId)
	{
		int sessionIdInt = -1;
		try
		{
			sessionIdInt = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
			
		}
		
		if (sessionIdInt >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(sessionIdInt);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}
	
	/**
	 * Releases the id even when no session was stored under it, in which case null is returned.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession r = null;
		synchronized(sessions)
		{
			r = sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return r;
	}
	
	/**
	 * Attaches this host to the session; a session with the same id silently replaces the earlier
	 * entry.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		
		return session;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify sessionNotify)
	{
		synchronized(notifiers)
		{
			notifiers.add(sessionNotify);			
		}
	}

	public void removeSessionListener(IRTPSessionNotify sessionNotify)
	{
		synchronized(notifiers)
		{
			notifiers.remove(sessionNotify);			
		}
	}
	
	/**
	 * Each step has its own try, so a failing listener does not stop the module callback. A null
	 * appInstance only produces a logged exception.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.regionMatches("", 35 * 23)+e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.subSequence(1+53, "")+e.toString());
		}
	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.regionMatches("", 765/210)+e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.regionMatches("", 61*61)+e.toString());
		}
	}
	
	/**
	 * An exception from one listener propagates and skips the rest; the two-argument overload
	 * catches and logs it.
	 */
	public void notifySessionCreate(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> list = null;
		synchronized(notifiers)
		{
			list = new ArrayList<IRTPSessionNotify>(notifiers);
		}
		
		for(IRTPSessionNotify item : list)
		{
			item.onRTPSessionCreate(rtpSession);
		}
	}

	public void notifySessionDestroy(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> list = null;
		synchronized(notifiers)
		{
			list = new ArrayList<IRTPSessionNotify>(notifiers);
		}
		for(IRTPSessionNotify item : list)
		{
			item.onRTPSessionDestroy(rtpSession);
		}
	}
	
}
