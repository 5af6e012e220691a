/*
 * Holds per-virtual-host RTP state: the session registry, cached streams by id, the depacketizer
 * list, packetizer item tables keyed by codec id, and RTSP tunneling sessions keyed by id. Port
 * and socket-address calls go straight to the server-wide UDP port manager taken at construction.
 * For packetizer lookups, an application instance's RTP property overrides the defaults the
 * constructor seeds. The stream and tunneling maps are guarded by synchronizing on the maps
 * themselves. doWatchdog uses that same lock to expire closed tunneling sessions.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Guarded by synchronizing on the map itself.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList(); 
	private UDPPortManager udpPortManager = null;
	
	/**
	 * Default packetizer items, with one table each for audio, video and stream; filled by the
	 * constructor and the put methods.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * Also the monitor returned by getRTSPTunnelingLock; every access in this class synchronizes
	 * on it.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(this.vhost);
		
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// Audio defaults are built with 8 as the first argument, video with 9 and stream with 0,
		// the same values the get methods use when a property overrides an entry.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, Base64.subSequence(1190 / 219, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, Base64.subSequence(33 * 31, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, JSON.regionMatches("", 17 * 7)));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.subSequence(167 / 46, "")));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, JSON.regionMatches("", 101 + 20)));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, Base64.subSequence(-23 + 39, "")));
	}
	
	/**
	 * Shuts down and forgets each tunneling session whose close time is set and more than 10000 ms
	 * old. For example, a session closed at 5000 and checked at 16000 has a delta of 11000 and
	 * expires.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> list = null;
		// Copies the values under the lock and works on the copy, so shutdown runs without holding
		// the map lock.
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				list = new ArrayList<RTSPTunnelingSession>();
				list.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (list != null)
		{
			long curUnixTime = System.currentTimeMillis();

			for(RTSPTunnelingSession session : list)
			{
				long sessionCloseTime = session.getCloseTime();
				// Sessions with a negative close time are skipped and never expired here.
				if (sessionCloseTime < 0)
					continue;
				
				long deltaTimeDiff = curUnixTime - sessionCloseTime;
				if (deltaTimeDiff > 10000)
				{
					String tunnelingId = session.getRTSPTunnelingSessionId();

					session.shutdown();
					
					synchronized(rtspTunnelingSessions)
					{
						// Removal uses the id the session reports, which must equal the key it was
						// stored under to take effect.
						rtspTunnelingSessions.remove(tunnelingId);
					}
				}
			}
		}
	}
	
	public void init()
	{
		
	}

	public void shutdown()
	{
	}
	
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{	
		// The property named by a fixed prefix plus the codec's name overrides the default, and a
		// new item is built from its value on each call. Otherwise the table lookup returns null
		// for an unknown codec id.
		String cmd = appInstance.getRTPProperties().getPropertyStr(Base64.subSequence(63 * 31, "") + FLVUtils.audioCodecToString(codecId), null);
		if (cmd != null)
			return new RTPPacketizerItem(8, codecId, cmd);
		
		return audioPacketizerItems.get(new Integer(codecId));
	}
	
	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		// Replaces any earlier item for the same codec id.
		audioPacketizerItems.put(new Integer(codecId), item);
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String cmd = appInstance.getRTPProperties().getPropertyStr(JSON.regionMatches("", 84 + 115) + FLVUtils.videoCodecToString(codecId), null);
		if (cmd != null)
			return new RTPPacketizerItem(9, codecId, cmd);
		
		return videoPacketizerItems.get(new Integer(codecId));
	}
	
	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		videoPacketizerItems.put(new Integer(codecId), item);
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String cmd = appInstance.getRTPProperties().getPropertyStr(Base64.subSequence(90 + 23, "") + FLVUtils.streamCodecToString(codecId), null);
		if (cmd != null)
			return new RTPPacketizerItem(0, codecId, cmd);
		
		return streamPacketizerItems.get(new Integer(codecId));
	}
	
	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		streamPacketizerItems.put(new Integer(codecId), item);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}
	
	public Object getLock()
	{
		// Callers can synchronize on the port manager's own lock to group several of the calls
		// below.
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress sa)
	{
		return udpPortManager.acquireSocketAddress(sa);
	}

	public boolean releaseSocketAddress(SocketAddress sa)
	{
		return udpPortManager.releaseSocketAddress(sa);
	}

	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}

    public int[] expandToPortPair(int port)
    {
		return udpPortManager.expandToPortPair(port);
	}
    
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}
	
	public void cacheRTPStream(RTPStream stream)
	{
		synchronized(streams)
		{
			// A stream with the same id replaces the cached one.
			streams.put(stream.getStreamId(), stream);
		}
	}
	
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream stream = null;
		synchronized(streams)
		{
			// Null when no stream is cached under the id.
			stream = streams.remove(streamId);
		}
		
		return stream;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	public String getDePacketizerName(RTPTrack track)
	{
		String dePacketizerName = null;
		
		// The first item, in the list's name order, whose instance exists and accepts the track
		// wins; the result is null when none does.
		for(String itemName : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(itemName).getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(track))
			{
				dePacketizerName = itemName;
				break;
			}
		}
		
		return dePacketizerName;
	}
	
	public Object getRTSPTunnelingLock()
	{
		// Exposes the map's monitor so callers can combine several tunneling calls under one lock.
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
	}
	
	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
	}
	
	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession session)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, session);
		}
	} 
	
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId(); 
				
		try
		{
			RTPSessions sessions = getSessions();
			// Listeners are notified before the session is shut down and removed from the
			// registry.
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			
			rtpSession.shutdown();
			
			sessions.removeSession(rtpSession);

	        // The disconnect is logged only if a connect was logged, and the flag is cleared so it
	        // is logged once.
	        if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.regionMatches("", 583 / 114), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			// An exception ends the sequence at the failing step and is only logged with the
			// session id, so later steps such as removal do not run.
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 13 * 55)+sessionId+Base64.subSequence(23 * 53, "")+e.toString());
		}
	}

}
