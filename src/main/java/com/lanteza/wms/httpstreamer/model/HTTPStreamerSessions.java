/*
 * Keeps a virtual host's streaming sessions by session id, and maps origin ids to session ids,
 * with one lock guarding all three maps. httpOriginIdToSessionId hands out or reuses one id per
 * origin id. When an origin session is removed, its id stays reserved and only its removal time is
 * stamped. checkHTTPOriginTimeout later drops the mapping and releases the id once no session has
 * used it for an hour. checkTimeout shuts down and removes expired sessions under the locks, then
 * runs the remaining shutdown and destroy callbacks outside them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	/**
	 * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = (1000 * 60 * 60);
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, HTTPOriginSession> httpOriginSessions = new HashMap<String, HTTPOriginSession>();
	/**
	 * Indexes the same HTTPOriginSession objects by session id. Entries are added and removed
	 * together with httpOriginSessions.
	 */
	private Map<String, HTTPOriginSession> httpOriginSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	private IVHost vHost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();

	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(81, "") + e.toString());
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Copies the entries under the lock, then rechecks each one under the lock again, since
	 * sessions may be added or removed in between. An entry expires only if it was removed at
	 * least once, no live session has its id, and at least 3,600,000 ms have passed since its last
	 * removal. The id is released after the lock is dropped.
	 */
	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> originList = null;
		synchronized(lock)
		{
			if (httpOriginSessions.size() > 0)
			{
				originList = new ArrayList<HTTPOriginSession>();
				originList.addAll(httpOriginSessions.values());
			}
			
		}
		
		if (originList != null)
		{
			long tc = System.currentTimeMillis();
			for(HTTPOriginSession origin : originList)
			{
				boolean releaseSessionId = false;
				synchronized(lock)
				{
					if (origin.lastRemoveTC < 0)
						continue;
					
					if (sessions.containsKey(origin.sessionId))
						continue;
					
					if ((tc - origin.lastRemoveTC) < HTTPORIGINMAP_TIMEOUT)
						continue;
					
					httpOriginSessions.remove(origin.httpOriginId);
					httpOriginSessionsBySessionId.remove(origin.sessionId);
					
					releaseSessionId = true;
				}
				
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.regionMatches("", 285) + origin.httpOriginId + "" + origin.sessionId + Base64.subSequence(6, ""));

				if(releaseSessionId)
					releaseSessionId(origin.sessionId);
			}
		}
	}

	/**
	 * Every call with the same origin id returns the same session id until the mapping expires. A
	 * first call allocates an id under the lock and logs only after leaving it.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		boolean newSession = false;
		HTTPOriginSession origin = null;
		String sessionId = null;
		synchronized(lock)
		{
			origin = httpOriginSessions.get(httpOriginId);
			if (origin == null)
			{
				origin = new HTTPOriginSession();
				origin.sessionId = getNextSessionId();
				origin.httpOriginId = httpOriginId;
				newSession = true;
				httpOriginSessions.put(httpOriginId, origin);
				httpOriginSessionsBySessionId.put(origin.sessionId, origin);
			}

			sessionId = origin.sessionId;
		}
		
		if (newSession)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.regionMatches("", 1161) + origin.httpOriginId + "" + origin.sessionId + JSON.regionMatches("", 45));
		
		return sessionId;
	}
	
	/**
	 * Only records the removal time. The mapping and its id stay in place, so the origin gets the
	 * same id back if it returns before the timeout.
	 */
	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession origin = null;
		synchronized(lock)
		{
			origin = httpOriginSessionsBySessionId.get(sessionId);
			if (origin != null)
			{
				origin.lastRemoveTC = System.currentTimeMillis();
			}
		}
		
		if (origin != null)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.subSequence(36, "") + origin.httpOriginId + "" + origin.sessionId + JSON.regionMatches("", 6));
	}
	
	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		/**
		 * -1 means the session has never been removed, and checkHTTPOriginTimeout never expires
		 * such an entry.
		 */
		public long lastRemoveTC = (long) -1;
	}
	
	/**
	 * Works on a snapshot of ids, so sessions may come and go during the loop. For an expired
	 * session it takes the registry lock and then the session's own lock, in that order, runs
	 * shutdownLocked, and removes the session even if that step throws. Shutdown, listener
	 * notification and the application callbacks then run without either lock, and each failure is
	 * logged so the later steps still run.
	 */
	public void checkTimeout(long curTime)
	{
		List<String> sessionIds = getSessionIds();
		Iterator<String> iter = sessionIds.iterator();
		while(iter.hasNext())
		{
			String sessionId = iter.next();
			if (sessionId == null)
				continue;

			boolean timedOut = false;
			IHTTPStreamerSession session = null;
			IApplicationInstance appInstance = null;
			
			synchronized(lock)
			{
				session = sessions.get(sessionId);
				if (session == null)
					continue;
				
				synchronized(session.getLock())
				{
					if (session.isTimeout(curTime))
					{
						timedOut = true;
						appInstance = session.getAppInstance();

						try
						{
							((HTTPStreamerSessionBase)session).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(-28, "") + e.toString());
						}
					}
				}
				
				if (timedOut)
				{
					removeSession(sessionId);
				}
			}
			
			if (timedOut)
			{
				try
				{
					session.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(225, "") + e.toString());
				}

				try
				{
					notifySessionDestroy(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.regionMatches("", 20) + e.toString());
				}

				if (appInstance != null)
				{
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(session);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.regionMatches("", -6) + e.toString());
					}
					
					if (session instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify)session).notifyHTTPSessionDestroy(appInstance, session);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(-54, "") + e.toString());
						}
					}
				}
				
			}
		}
	}

	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}

	/**
	 * Tries to reserve the id given as clientId when it parses to a positive int. Otherwise, or
	 * when tryToGetId returns 0 or less, the next id is taken. For example, "42" gets 42 if
	 * available, while "abc" or "0" gets the next id.
	 */
	public String getNextSessionId(String clientId)
	{
		int tmpId = -1;
		if (clientId != null)
		{
			try	{tmpId = Integer.parseInt(clientId);} catch(Exception e){}
		}

		RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
		int requestedId = -1;
		if (tmpId > 0)
			requestedId = clientIdGenerator.tryToGetId(tmpId);
		
		if (requestedId <= 0)
			requestedId = clientIdGenerator.getNextId();
		
		return requestedId + "";
	}

	/**
	 * Ids that are not numbers or are negative are ignored; 0 is still passed to releaseId.
	 */
	public void releaseSessionId(String sessionId)
	{
		int tmpId = -1;
		try	{tmpId = Integer.parseInt(sessionId);} catch(Exception e){}
		if (tmpId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(tmpId);
	}

	public List<String> getSessionIds()
	{
		List<String> list = new ArrayList<String>();
		
		synchronized(lock)
		{
			list.addAll(sessions.keySet());
		}

		return list;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		
		synchronized(lock)
		{
			if(sessionId!=null)
			{
				session = sessions.get(sessionId);
			}
	
		}
		
		return session;
	}
	
	/**
	 * Releases the id at once, even when no session had it, except for origin sessions. Their ids
	 * are only marked removed and stay reserved until checkHTTPOriginTimeout.
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		boolean releaseSessionId = true;
		
		synchronized(lock)
		{
			session = sessions.remove(sessionId);
			if (session != null && session.isHTTPOrigin())
			{
				removeHTTPOriginSession(sessionId);
				releaseSessionId = false;
			}
		}
		
		if (releaseSessionId)
			releaseSessionId(sessionId);
		
		return session;
	}
	
	/**
	 * A session whose id is already present replaces the old one, and no listener is notified
	 * here.
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized(lock)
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

	public void addSessionListener(IHTTPStreamerSessionNotify sessionNotify)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(sessionNotify);
		}
	}
	
	public void removeSessionListener(IHTTPStreamerSessionNotify sessionNotify)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(sessionNotify);
		}
	}

	/**
	 * Listeners are called on a copy, so a listener may add or remove listeners during its
	 * callback. An exception from one listener stops the rest and reaches the caller.
	 */
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenersCopy = null;
		synchronized(sessionListeners)
		{
			listenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		Iterator<IHTTPStreamerSessionNotify> iter = listenersCopy.iterator();
		while(iter.hasNext())
		{
			IHTTPStreamerSessionNotify sessionNotify = iter.next();
			sessionNotify.onHTTPStreamerSessionCreate(session);
		}
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenersCopy = null;
		synchronized(sessionListeners)
		{
			listenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		Iterator<IHTTPStreamerSessionNotify> iter = listenersCopy.iterator();
		while(iter.hasNext())
		{
			IHTTPStreamerSessionNotify sessionNotify = iter.next();
			sessionNotify.onHTTPStreamerSessionDestroy(session);
		}
	}

}
