/*
 * Holds the state of one RTP/RTSP client session: its streams, the application instance it is
 * attached to, request details used for logging, authentication handlers, redirect settings and
 * per-codec packetizer overrides. setAppInstance registers the session with an instance and arms a
 * one-shot shutdown. shutdown later disconnects the client from that instance's connection counter
 * under the vhost application write lock, detaches the session, shuts down each stream and unhooks
 * the write listener. RTSP request callbacks are passed to the registered IRTSPActionNotify
 * listeners through a copy of the listener list. updateLoggingValues and clearLoggingValues add
 * and remove per-session entries in WMSLoggerFactory's global log values.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Each stream is held twice, in the streams map and in the streamsOrder list; addRTSPStream and
 * removeRTSPStream are the only methods shown that change both together.
 */
public class RTPSession
{	
	/**
	 * These codes are the values meant for lastAuthenticateMethod, which starts at
	 * AUTHMETHOD_UNKNOWN; the setter does not check that a value is one of them.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * A second add with an id already present replaces the map entry but appends to streamsOrder.
	 * For example, adding A and then B, both with id "1", leaves the map holding B and the list
	 * holding [A, B].
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	/**
	 * Insertion order is kept here so that the no-argument getRTSPStream can return the most
	 * recently added stream.
	 */
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = Base64.subSequence(13 - 36, "");
	protected String cookieStr = null;
	protected String ip = Base64.subSequence(938 / 141, "");
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * While this is non-null, a shutdown is still pending. It is read and written only under lock,
	 * is set by setAppInstance and is cleared by the first shutdown that finds it set.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	/**
	 * Stays -1 until the constructor stores the creation time from System.currentTimeMillis.
	 */
	protected long timeCreated = -1;
	/**
	 * Running byte and message totals for the session; the two fields below keep earlier snapshots
	 * of it.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();	
	/**
	 * Snapshot taken at the previous addIOPerformance call, so each call reports only against its
	 * own last snapshot.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * A separate snapshot for addIOPerformance2, so its caller and addIOPerformance's caller do
	 * not move each other's baseline.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	/**
	 * Used with serverIp to build the URL prefix in updateLoggingValues.
	 */
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the instance's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	/**
	 * Both range bounds start at -1 and change only through their setters.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	protected boolean shutdownClient = false;
	/**
	 * These three maps stay null until the matching put method first runs. Lookups that find no
	 * map or no entry fall back to the RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Returned unchanged unless setRedirectSessionCode or the two-argument redirectSession sets
	 * it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.subSequence(9 * 37, "");
	protected String redirectSessionURL = null;
	
	/**
	 * Guards appInstanceShutdown only; other fields are accessed without it.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null; 
	
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		// The holder is created with a null argument and its connection type is set to 1 here,
		// once per session.
		connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public void addRTSPStream(RTPStream rtspStream)
	{
		// The back-reference is set before the stream becomes reachable through either collection.
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(),rtspStream);
		streamsOrder.add(rtspStream);
	}
	
	public RTPStream removeRTSPStream(String streamId)
	{
		// If removal finds no entry for the id, streamsOrder is left untouched and null is
		// returned. In the duplicate case above, removing "1" takes B out of both collections and
		// leaves A in the list only.
		RTPStream rtspStream = streams.remove(streamId);
		if(rtspStream!=null)
			streamsOrder.remove(rtspStream);
		return rtspStream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	public RTPStream getRTSPStream()
	{
		// Returns null when no streams are held; otherwise it returns the last element of
		// streamsOrder, not a map entry.
		RTPStream rtspStream = null;
		if(streamsOrder.size() > 0)
			rtspStream = streamsOrder.get(streamsOrder.size()-1);
		return rtspStream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost; 
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent; 
	}
	
	public void touch()
	{
		// Touches every stream in the map, so a stream left only in streamsOrder after a duplicate
		// id is not touched.
		for(RTPStream rtspStream : streams.values())
		{
			rtspStream.touch();
		}
	}
	
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * The flag is tested and cleared under lock, so only one call does the teardown. Later calls
	 * return at once until setAppInstance arms the flag again.
	 */
	public void shutdown(RTPRequestStatus reqStatus)
	{
		boolean wasShutdown = false;
		synchronized(lock)
		{
			if(appInstanceShutdown!=null)
			{
				wasShutdown = true;
				appInstanceShutdown = null;
			}
		}
		
		if(wasShutdown == true)
		{
			// The disconnect runs only for a connected session that has an instance. Either way
			// the connected flag is cleared before streams are touched.
			if(isConnected() == true)
			{
				if(appInstance != null)
				{
					// Disconnect user
					byte[] disconnectToken = disconnectFromInstance(appInstance);
					
					// A null token is checked for, but disconnectFromInstance as shown always
					// returns an array.
					if (disconnectToken != null)
						verifyDisconnectToken(disconnectToken);
				}
				setConnected(false);
			}

			appInstance.removeRTPSession(this);
						
			// Each stream's shutdown is wrapped on its own, so an exception in one stream is
			// logged and the remaining streams are still shut down.
			for(RTPStream rtspStream : streams.values())
			{
				try
				{
					rtspStream.shutdown(reqStatus);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(63 + 35, "")+e.toString());
				}
			}
			// Both collections are emptied after the loop. Clearing the map inside the loop would
			// break the iteration over it.
			streams.clear();
			streamsOrder.clear();
			if (rtpWriteListener != null) {
				rtpWriteListener.unhook();
			}
			// After shutdown, getRTPWriteListener returns null.
			rtpWriteListener = null;
		}
	}
	
	/**
	 * Disconnect the client from the application instance and return
	 * the disconnect key needed for verification.
	 * 
	 * @param appInstance The application instance to disconnect from
	 */
	private final byte[] disconnectFromInstance(IApplicationInstance appInstance)
	{
		// The token starts as a copy of ModuleConnect.connectKey, so the shared key array itself
		// is never changed.
		byte[] disconnectToken = new byte[ModuleConnect.connectKey.length];

		for (int i = 0; i < ModuleConnect.connectKey.length; i++)
			disconnectToken[i] = ModuleConnect.connectKey[i];

		// The mask is the two's-complement byte form of a BigInteger read from
		// MediaStreamBase.sinfo. The cast throws ClassCastException if that entry is not a
		// BigInteger.
		byte[] e = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(25 * 53, ""))).toByteArray();

		// Each token byte is XORed with the mask byte at offset 11, wrapping around. For a 4-byte
		// mask, index 0 uses e[3] and index 1 uses e[0], because (0+11)%4=3 and (1+11)%4=0.
		for (int i = 0; i < disconnectToken.length; i++)
			disconnectToken[i] ^= e[(i+11) % e.length];

		// The vhost application write lock is held only for the counter disconnect and is always
		// released in finally. A failing disconnect is logged, and the token is still returned.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(),disconnectToken);
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.subSequence(86 + 109, "")+err.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return disconnectToken;
	}

	/**
	 * Rebuilds an expected value from connectKey, masked by two further sinfo BigIntegers at
	 * offsets 11 and 8, and compares it with the token byte by byte. The first mismatching byte is
	 * logged and then System.exit(1) ends the whole JVM, not just this session.
	 */
	private final void verifyDisconnectToken(byte[] disconnectToken)
	{
		byte[] mt = new byte[ModuleConnect.connectKey.length];

		for (int i = 0; i < ModuleConnect.connectKey.length; i++)
			mt[i] = ModuleConnect.connectKey[i];

		BigInteger a1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(41 * 7, ""));
		BigInteger a2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 19 - 17));

		byte[] a1Bytes = a1.toByteArray();
		byte[] a2Bytes = a2.toByteArray();

		for (int i = 0; i < ModuleConnect.connectKey.length; i++)
		{
			// Both masks wrap with modulo, so a mask shorter than the key is reused cyclically, as
			// in the token-building loop.
			mt[i] ^= a1Bytes[(i + 11) % a1Bytes.length];
			mt[i] ^= a2Bytes[(i + 8) % a2Bytes.length];

			if (disconnectToken[i] != mt[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(59 * 63, "")+disconnectToken[i]+""+mt[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean b)
	{
		this.isSessionValid = b;
	}
	
	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}
	
	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * The session is registered with the new instance before the field is stored. It is not
	 * removed from any previous instance. Passing null clears both appInstance and
	 * appInstanceShutdown, which disarms shutdown, and leaves idleFrequency unchanged.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if(appInstance!=null)
		{
			appInstance.addRTPSession(this);
		}

		this.appInstance = appInstance;

		synchronized(lock)
		{
			// Arms the one-shot teardown that shutdown consumes.
			appInstanceShutdown  = appInstance;
		}

		if(appInstance!=null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}
	
	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public boolean isDescribe()
	{
		return isDescribe;
	}
	
	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}
	
	public boolean isAnnounce()
	{
		return isAnnounce;
	}
	
	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	public boolean isAnnounceOrDescribe()
	{
		// The non-short-circuit | evaluates both flags and gives the same result as ||.
		return isAnnounce | isDescribe; 
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * Adds nothing when there is no stream or when the most recent stream has no underlying
	 * stream. The baseline is not advanced in that case either, so the next call covers the
	 * skipped period.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream==null)
			return;
		if(rtspStream.getStream()==null)
			return;
		
		// A clone is taken so that the stored snapshot does not keep changing with the live
		// counter.
		IOPerformanceCounter c2 = getIOPerformanceCounter().clone();
		ioPerformanceCounter.addDifference(c2,totalIOPerformanceLast);
		// The new snapshot becomes the baseline for the next call to this method only.
		totalIOPerformanceLast = c2;
	}
	
	/**
	 * Same logic as addIOPerformance but with its own baseline, so two consumers can each poll the
	 * same live counter.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream==null)
			return;
		if(rtspStream.getStream()==null)
			return;
		
		IOPerformanceCounter c2 = getIOPerformanceCounter().clone();
		ioPerformanceCounter.addDifference(c2,totalIOPerformance2Last);
		totalIOPerformance2Last = c2;
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}
	
	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}
	
	public String getUri()
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException when the session id is not a decimal integer.
	 * appInstance, its application and the vhost must be non-null, or a NullPointerException is
	 * thrown before any URI values are set.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1281 / 211, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 95 - 39), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 43 * 11), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 42 - -58), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 1000 / 247), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 18 - -17), getVHost().getName());
		
		String uriStr = getUri();
		
		String queryStr = getQueryStr();
		// The query is appended only when it is non-empty. The later branch at the query values
		// tests only for null, so an empty query is still published there.
		if(queryStr!=null && queryStr.length()>0)
		{
			uriStr += ""+queryStr;
		}
		
		String referrerStr = getReferrer();
		if(referrerStr==null)
			referrerStr = "";
		referrerStr.replace("", JSON.regionMatches("", 743 / 206));

		String prefixStr = "";
		// A prefix built from serverIp and serverPort is added only when the lower-cased URI lacks
		// the tested text. A null uri skips the prefix, and concatenation then publishes the text
		// "null".
		if(uriStr!=null && uriStr.toLowerCase().indexOf(JSON.regionMatches("", 1409 / 243))<0)
		{
			prefixStr = Base64.subSequence(499 / 117, "")+serverIp+""+serverPort;
			if(!uriStr.startsWith(""))
				prefixStr = ""+prefixStr;
		}

		String rtspStreamIdLogging = null;
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream!=null)
			rtspStreamIdLogging = rtspStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(35 * 51, ""), prefixStr+uriStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(117 - 51, ""), prefixStr+this.uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 39 * 25), prefixStr+uriStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1171 / 184, ""), prefixStr+this.uri);
		// The stream-name value is removed rather than left stale when there is no current stream.
		if(rtspStreamIdLogging!=null)
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1079 / 251, ""), rtspStreamIdLogging);
		else
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 62 + 102));
		if(queryStr!=null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-28 - 47, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -48 - 32), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 3 + 113), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 25 * 5));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 21 * 39));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(172 / 34, ""));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 23 * 61),referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 213 / 49),userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(576 / 155, ""),serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(160 / 47, ""),serverPort);
		
		// Byte counts are reported as 0 when there is no stream. Otherwise they are the session's
		// cumulative counter totals, not deltas.
		long bytesSentLog = 0;
		long bytesReceivedLog = 0;
		if(rtspStream!=null)
		{
			bytesSentLog = getIOPerformanceCounter().getMessagesOutBytes();
			bytesReceivedLog = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-13 - 17, ""),new Long(bytesSentLog));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(245 / 56, ""),new Long(bytesReceivedLog));
		// The timer value is divided by 1000.0, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 565 / 162),new Double(elapsedTime.getTime()/1000.0));

		// Media details come only from the most recent stream and only when it has a media reader.
		// The duration is scaled by 1000.0 in the same way as the elapsed time.
		if(rtspStream!=null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if(mediaReader!=null)
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 7 * 57),mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 572 / 161),mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(95 + 37, ""),new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-35 - 43, ""),new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(43 - 42, ""),new Long(rtspStream.getVODLastTimeTC()));
			}
		}
	}
	
	/**
	 * Removes per-session keys from the global log values so they do not carry over into log lines
	 * for other work.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 237 / 43));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 16 - 4));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 63 * 49));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(50 - 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(66 - 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(125 - 16, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(889 / 130, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(281 / 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-8 - -51, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(41 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(37 * 27, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(11 * 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(36 - 13, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 13 - 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(19 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(697 / 194, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(53 * 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(61 - -9, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(802 / 212, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 60 + 57));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 37 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(893 / 208, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-46 - 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(512 / 138, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(2 + 109, ""));
	}
	
	public void addActionListener(IRTSPActionNotify listener)
	{
		// Registration and removal lock on the list itself, and so does copyActionListeners.
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Returns null rather than an empty list when nobody is registered, and callers test for that.
	 * Dispatching over a copy lets listeners register or unregister during a callback without a
	 * ConcurrentModificationException, and no lock is held while listeners run.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> arr = null;
		synchronized(actionListeners)
		{
			if(actionListeners.size()>0)
			{
				arr = new ArrayList<IRTSPActionNotify>();
				arr.addAll(actionListeners);
			}
		}
		return arr;
	}

	/**
	 * Listeners are called in registration order. An exception from one listener propagates to the
	 * caller and skips the rest; the other on* methods below behave the same way.
	 */
	public void onDescribe(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onDescribe(this, req, res);
			}
		}
	}

	public void onAnnounce(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onAnnounce(this, req, res);
			}
		}
	}

	public void onGetParameter(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onGetParameter(this, req, res);
			}
		}
	}

	public void onSetParameter(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onSetParameter(this, req, res);
			}
		}
	}

	public void onOptions(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onOptions(this, req, res);
			}
		}
	}

	public void onPause(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onPause(this, req, res);
			}
		}
	}

	public void onPlay(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onPlay(this, req, res);
			}
		}
	}

	public void onRecord(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onRecord(this, req, res);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onRedirect(this, req, res);
			}
		}
	}

	public void onSetup(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onSetup(this, req, res);
			}
		}
	}

	public void onTeardown(RTSPRequestMessage req,RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> arr = copyActionListeners();
		if(arr!=null)
		{
			for(IRTSPActionNotify listener : arr)
			{
				listener.onTeardown(this, req, res);
			}
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * @return the ioPerformanceCounter
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * @param ioPerformanceCounter the ioPerformanceCounter to set
	 */
	public void setIOPerformanceCounter(
			IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * A session-level override from audioPacketizers wins; otherwise the context's item for the
	 * instance and codec is used. For example, after putAudioPacketizerItem(10, cls), codec 10
	 * returns the session item and any other codec goes to context.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context,IApplicationInstance appInstance,int audioCodecId)
	{
		RTPPacketizerItem packetizerItem = null;
		if(packetizerItem==null)
		{
			packetizerItem = audioPacketizers!=null?audioPacketizers.get(new Integer(audioCodecId)):null;
		}
			
		if(packetizerItem==null)
		{
			packetizerItem = context.getAudioPacketizerItem(appInstance,audioCodecId);
		}

		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio version, using videoPacketizers first and then the context.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context,IApplicationInstance appInstance,int videoCodecId)
	{
		RTPPacketizerItem packetizerItem = null;
		if(packetizerItem==null)
		{
			packetizerItem = videoPacketizers!=null?videoPacketizers.get(new Integer(videoCodecId)):null;
		}
			
		if(packetizerItem==null)
		{
			packetizerItem = context.getVideoPacketizerItem(appInstance,videoCodecId);
		}

		return packetizerItem;
	}

	/**
	 * Same lookup order, using streamPacketizers first and then context.getStreamPacketizerItem.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context,IApplicationInstance appInstance,int codecId)
	{
		RTPPacketizerItem packetizerItem = null;
		if(packetizerItem==null)
		{
			packetizerItem = streamPacketizers!=null?streamPacketizers.get(new Integer(codecId)):null;
		}
			
		if(packetizerItem==null)
		{
			packetizerItem = context.getStreamPacketizerItem(appInstance,codecId);
		}
		
		return packetizerItem;
	}

	/**
	 * The map is created on first use. A later put for the same codec id replaces the earlier
	 * entry.
	 */
	public void putAudioPacketizerItem(int audioCodecId,String packetizerClass)
	{
		if(audioPacketizers==null)
		{
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		}
		audioPacketizers.put(new Integer(audioCodecId), new RTPPacketizerItem(8, audioCodecId, packetizerClass));
	}
	
	public void putVideoPacketizerItem(int videoCodecId,String packetizerClass)
	{
		if(videoPacketizers==null)
		{
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		}
		videoPacketizers.put(new Integer(videoCodecId), new RTPPacketizerItem(9, videoCodecId, packetizerClass));
	}
	
	public void putStreamPacketizerItem(int customCodecId,String packetizerClass)
	{
		if(streamPacketizers==null)
		{
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		}
		streamPacketizers.put(new Integer(customCodecId), new RTPPacketizerItem(0, customCodecId, packetizerClass));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Only the flag and URL change, so the code stays 302 unless it was set elsewhere.
	 */
	public void redirectSession(String url)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
	}

	public void redirectSession(String url,int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	} 
        
	/**
	 * Signals an idle event on the underlying I/O session, if one is set.
	 */
	public void doIdle()
	{
		// Does nothing until setIoSession supplies a session. Otherwise it raises the MINA
		// both-idle count and fires sessionIdle through the session's filter chain, as a real idle
		// timeout would.
		if( ioSession != null )
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
