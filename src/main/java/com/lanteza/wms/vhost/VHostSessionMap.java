/*
 * Tracks the network sessions of one virtual host in a map from session object to
 * VHostSessionHolder, and attaches a protocol-specific idle handler to each. addSession creates
 * the holder. notifySessionOpen picks a handler by protocol id and registers it with the host's
 * idle workers. removeSession drops the holder and unregisters its handler. notifySessionOpen
 * ignores sessions that were never added. The statistics methods copy the key set under this
 * object's lock, then read each session outside it. Their totals are therefore a snapshot that may
 * miss sessions opened or closed meanwhile.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.MinaAdditions;

public class VHostSessionMap
{
	/**
	 * Keys are the session objects themselves; every access goes through this object's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
	private IVHost vhost = null;

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// Only BaseIoSession instances can be added. Any other type throws ClassCastException
		// before the map changes.
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = this.vhost;
		sessionHolders.put(session, sessionHolder);
	}

	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		// Unregistering keeps the idle workers from calling onIdle for a session no longer in the
		// map. A session that was never opened has no handler to drop.
		if (sessionHolder != null && sessionHolder.idleNotify != null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	public synchronized void notifySessionOpen(Object session, int protocolId, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		// A non-null idleNotify marks a session as already opened, so repeat calls change nothing.
		if (sessionHolder != null && sessionHolder.idleNotify == null)
		{
			IIdleNotify idleNotify = null;

			// pick the idle handler that matches the session's protocol id
			switch (protocolId)
			{
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
				case 40:
					idleNotify = new VHostSessionIdleSIP(sessionHolder);
					break;
				case 1:
				case 4:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
			}
			
			// The three fields are set under the holder's lock, so a reader that takes the same
			// lock sees them set together.
			synchronized (sessionHolder)
			{
				// client must be a Client or null; any other IClient type throws
				// ClassCastException here.
				sessionHolder.client = (Client)client;
				sessionHolder.protocol = protocolId;
				sessionHolder.idleNotify = idleNotify;
			}
				
			// Protocol ids without a case leave idleNotify null. The holder still records client
			// and protocol, but no handler is registered.
			if (idleNotify != null)
			{
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
			}
		}
	}

	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}
	
	/**
	 * Returns the largest scheduled write byte count of any one session, or 0 when the map is
	 * empty.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		
		long ret = 0;
		List ioSessions = null;
		
		synchronized (this)
		{
			ioSessions = new ArrayList(sessionHolders.keySet());
		}
		
		if (ioSessions != null)
		{
			for(Iterator it = ioSessions.iterator(); it.hasNext(); )
			{
				IoSession ioSession = (IoSession)it.next();
				int v = ioSession.getScheduledWriteBytes();
				if (v > ret)
					ret = v;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the client id of the session with the most scheduled write bytes. A tie keeps the
	 * first session found, and a session with 0 bytes never wins. Example: sessions with 500 bytes
	 * (id 7), 800 bytes (no session info) and 300 bytes give 0, since the 800 session wins.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int ret = 0;
		
		long cmp = 0;
		List ioSessions = null;
		
		synchronized (this)
		{
			ioSessions = new ArrayList(sessionHolders.keySet());
		}
		
		if (ioSessions != null)
		{
			for(Iterator it = ioSessions.iterator(); it.hasNext(); )
			{
				IoSession ioSession = (IoSession)it.next();
				int v = ioSession.getScheduledWriteBytes();
				if (v > cmp)
				{
					RtmpSessionInfo ioSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(48 - -27, ""));
					if (ioSessionInfo != null)
						ret = ioSessionInfo.getClientId();
					else
						ret = 0;
					cmp = v;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Largest number of read bytes waiting in any one session, as reported by MinaAdditions.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		
		long ret = 0;
		List ioSessions = null;
		
		synchronized (this)
		{
			ioSessions = new ArrayList(sessionHolders.keySet());
		}
		
		if (ioSessions != null)
		{
			for(Iterator it = ioSessions.iterator(); it.hasNext(); )
			{
				IoSession ioSession = (IoSession)it.next();
				long v = MinaAdditions.getMessageBytesWaiting(ioSession);
				if (v > ret)
					ret = v;
			}
		}
		
		return ret;
	}
	
	/**
	 * Counts sessions that have at least one pending write request, not the requests themselves.
	 * Example: sessions with 0, 3 and 1 pending give 2.
	 */
	public long getScheduledWriteSessions()
	{
		long ret = 0;
		List ioSessions = null;
		
		synchronized (this)
		{
			ioSessions = new ArrayList(sessionHolders.keySet());
		}
		
		if (ioSessions != null)
		{
			for(Iterator it = ioSessions.iterator(); it.hasNext(); )
			{
				IoSession ioSession = (IoSession)it.next();
				int v = ioSession.getScheduledWriteRequests();
				if (v > 0)
				{
					ret += 1;
				}
			}
		}		
		return ret;
	}

	/**
	 * Sums pending write requests over all sessions; the same 0, 3 and 1 give 4.
	 */
	public long getScheduledWriteRequests()
	{
		long ret = 0;
		List ioSessions = null;
		
		synchronized (this)
		{
			ioSessions = new ArrayList(sessionHolders.keySet());
		}
		
		if (ioSessions != null)
		{
			for(Iterator it = ioSessions.iterator(); it.hasNext(); )
			{
				IoSession ioSession = (IoSession)it.next();
				ret += ioSession.getScheduledWriteRequests();
			}
		}
		
		return ret;
	}

	/**
	 * Total scheduled write bytes across all sessions, summed into a long.
	 */
	public long getScheduledWriteBytes()
	{
		long ret = 0;
		List ioSessions = null;
		
		synchronized (this)
		{
			ioSessions = new ArrayList(sessionHolders.keySet());
		}
		
		if (ioSessions != null)
		{
			for(Iterator it = ioSessions.iterator(); it.hasNext(); )
			{
				IoSession ioSession = (IoSession)it.next();
				ret += ioSession.getScheduledWriteBytes();
			}
		}
		
		return ret;
	}

	/**
	 * Total read bytes waiting across all sessions, as reported by MinaAdditions.
	 */
	public long getWaitingReadBytes()
	{
		long ret = 0;
		List ioSessions = null;
		
		synchronized (this)
		{
			ioSessions = new ArrayList(sessionHolders.keySet());
		}
		
		if (ioSessions != null)
		{
			for(Iterator it = ioSessions.iterator(); it.hasNext(); )
			{
				IoSession ioSession = (IoSession)it.next();
				ret += MinaAdditions.getMessageBytesWaiting(ioSession);
			}
		}
		
		return ret;
	}

}
