/*
 * Holds the per-client state of an HTTP streaming session and the shared behavior its subclasses
 * build on: request details copied from the incoming request, timeout tracking, the play-logged
 * flag, extra response headers, stream name parts, file info, stream domain keys and redirect
 * settings. One monitor object, lock, guards the timeout, active, validated and play-logged flags,
 * the user headers and the file info, while streamNamePartMap and streamDomainStrSet are guarded
 * by synchronizing on the collections themselves. Teardown comes in two halves: shutdown()
 * releases repeater locks, writes a final play log entry, closes the stream and removes it from
 * the application's stream map, while shutdownLocked() marks the session inactive and detaches it
 * from the adapter and the application instance. updateLoggingValues and clearLoggingValues
 * bracket each log call that relies on global log values.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Base class for sessions.
 * <p>
 *
 * This base class contains methods to manage sessions, acquire locks for session objects,
 * and manage some of the session shutdown logic default behaviors.
 *
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
    public static final String DATEFORMAT = "" + "" + "" + "" + "" + "";
    /**
     * Shared by every call to getHTTPDate; FastDateFormat instances are thread-safe, so one
     * instance per session can be used from several threads without extra locking.
     */
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.subSequence(22+3,""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
    
	/**
	 * Private so that only setValidated, which subclasses can call, changes it; reads and writes
	 * both go through lock.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the times passed to touch and isTimeout, so it is in the
	 * same units as those times; 20000 unless changed with setSessionTimeout.
	 */
	protected int sessionTimeout = 20000;
    /**
     * -1 means touch has not been called yet, which makes isTimeout measure from firstCheck
     * instead.
     */
    protected long lastRequest = -1;
    protected long firstCheck = -1;
    /**
     * Exposed through getLock so outside code can synchronize on the same monitor that guards this
     * session's flags and maps.
     */
    protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
    protected boolean isPlayLogged = false;
    /**
     * Baseline snapshot for addIOPerformance; addIOPerformance2 keeps its own baseline in the next
     * field, so the two callers take their deltas independently.
     */
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
    
    protected IHTTPStreamerAdapter httpStreamerAdapter = null;
    protected String liveStreamingPacketizer = null;
    
    protected String ipAddress = null;

    /**
     * Keyed by stream name and guarded by synchronizing on the map itself, not on lock.
     */
    protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
    protected String streamName = null;
    protected String streamExt = null;
    
    protected String serverIp = null;
    protected int serverPort = 80;

    protected String userAgent = null;
    protected String uri = null;
    protected String referrer = null;
    protected String queryStr = null;
    protected String userQueryStr = null;
    /**
     * Extra headers copied onto responses by addUserHTTPHeaders and doSessionRedirect; every
     * access goes through lock.
     */
    protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
    protected String cookieStr = null;
    
    /**
     * Filled from the request header map by extractHTTPRequestInfo; read without locking.
     */
    protected Map<String, String> httpHeaders = new HashMap<String, String>();
    
    /**
     * Tracks the repeater streams locked by lockRepeaterStreams so shutdown can unlock them.
     */
    protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

    protected long streamPosition = 0;
    protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    
    /**
     * Stream domain keys this session may use, normally built by getStreamDomainStr; guarded by
     * synchronizing on the set.
     */
    protected Set<String> streamDomainStrSet = new HashSet<String>();
    
    protected WMSProperties properties = new WMSProperties();
	
    protected ElapsedTimer elapsedTime = new ElapsedTimer();
    
    protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
    
    protected long playStart = 0;
    protected long playDuration = -1;
    protected boolean redirectSession = false;
    /**
     * Used as the response code by doSessionRedirect unless redirectSession(url, code) or
     * setRedirectSessionCode replaces it.
     */
    protected int redirectSessionCode = 302;
    protected String redirectSessionURL = null;
    protected byte redirectSessionBody[] = null;
    protected String redirectSessionContentType = null;

    private DvrSessionInfo dvrSessionInfo = null;

    protected boolean isHTTPOrigin = false;
    
	/**
	 * Every field has its initial value in its declaration, so nothing is left to set here.
	 */
	public HTTPStreamerSessionBase()
	{
	}

	/**
	 * Concatenates the virtual host name, the application instance's context string and the stream
	 * name into one key; addStreamDomainStrs builds its entries through this method, so stored
	 * keys and looked-up keys must be built the same way to match.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamStr)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamStr;
	}

    /**
     * Delegates to mediaCasterStreamLock with this session's appInstance, so appInstance should be
     * set first; the locks are released by releaseRepeaterLocks during shutdown.
     */
    public void lockRepeaterStreams(List<String> streamNameList, String streamExt, String queryStr, String sessionIp)
    {
        mediaCasterStreamLock.lockRepeaterStreams(streamNameList, appInstance, streamExt, queryStr, sessionIp);
    }
    
    private final void releaseRepeaterLocks()
    {
        mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
    }
    
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Records the time of the latest request under lock; isTimeout measures inactivity from this
	 * value.
	 */
	public void touch(long reqTime)
	{
		synchronized(lock)
		{
			lastRequest = reqTime;
		}
	}

	public long getLastRequest()
	{
		return this.lastRequest;
	}

    /**
     * Example with sessionTimeout 20000 and no touch yet: the first call at 1000 sets firstCheck,
     * a call at 21000 gives 20000, which is not greater, so false, and a call at 21001 gives true.
     * Once touch(5000) has run, timing runs from 5000 instead.
     */
    public boolean isTimeout(long curTime)
    {
        boolean result = false;
        synchronized(lock)
        {
        	// firstCheck is recorded even while timeouts are disabled, so enabling them later
        	// still counts from the first check rather than from that moment.
        	if (firstCheck == -1)
        		firstCheck = curTime;

        	if (!timeoutSession)
        		return false;
        	
        	// measure from the last request, or from the first check if no request was seen yet
        	if (lastRequest >= 0)
        	{
                if (curTime - lastRequest > sessionTimeout)
                    result = true;        		
        	}
        	else if (curTime - firstCheck > sessionTimeout)
        		result = true;
        }
        return result;
    }
	
	@Override
	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;
		}
	}

	@Override
	public boolean isActive()
	{
		synchronized(lock)
		{
			return isActive;
		}
	}

	/**
	 * Only VHostWorkerThread threads get the application instance attached; on any other thread
	 * this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
        Thread curThread = Thread.currentThread();
        if (curThread instanceof VHostWorkerThread)
        {
        	VHostWorkerThread workerThread = (VHostWorkerThread)curThread;
        	workerThread.setAppInstance(appInstance);
        }
	}
	
	/**
	 * appInstance is read once under lock and the local copy is used afterwards, so a concurrent
	 * setAppInstance cannot change it partway through; each step has its own try so a failing
	 * adapter shutdown still lets the session be removed from the application instance.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		synchronized(lock)
		{ 
			appInstance = this.appInstance;
		}
		
		if (appInstance!=null)
			setThreadContext(appInstance);

		// The session is marked inactive before the adapter is told to shut it down, so isActive
		// already reports false while that runs.
		setActive(false);
		
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(4+57,""));
		}
	
		try
		{
			if (appInstance != null)
				appInstance.removeHTTPStreamerSession(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(55*31,""));
		}
	}
	
	/**
	 * stream and appInstance are copied under lock first; every later step uses these copies, and
	 * the stream field is cleared only after the final log entry has been written.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
        IApplicationInstance appInstance = null;
		synchronized (lock)
		{
            stream = this.stream;
            appInstance = this.appInstance;
		}

		MediaStreamMap streamMap = null;
        if (appInstance!=null)
        {
            streamMap = appInstance.getStreams();
            setThreadContext(appInstance);
        }
        
		try
		{
        	// Repeater locks are released first, and a failure is only logged so the stream
        	// cleanup below still runs.
        	releaseRepeaterLocks();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(36-18,""));
		}
    	
        try
        {
			// The final play entry is written only if a play was logged; resetting the flag
			// afterwards keeps a repeated shutdown from logging it twice, and updateLoggingValues
			// throws if sessionId is not numeric or appInstance is null, which the catch below
			// logs.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.subSequence(9-56, ""), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(3*49, ""));
        }

		// The field is cleared under lock before close, so other threads reading it see no stream
		// while it is being closed.
		synchronized (lock)
		{
			this.stream = null;
		}
        
		if (stream != null)
		{
    		try
    		{
    			stream.close();
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("",24+43));
    		}
		}

        // The stream is removed from the application's map by its source, with logging values
        // published around the removal; it is detached from this session even when there is no
        // stream map.
        if (stream != null)
        {
        	if (streamMap != null)
        	{
	    		try
	    		{
					updateLoggingValues();
	        		streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
	    		}
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("",636/99));
	    		}
        	}
        stream.setHTTPStreamerSession(null);
        }
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isTimeoutSession()
	{
		synchronized (lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized (lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized (lock)
		{
			return validated;
		}
	}
	
	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
		    this.validated = validated;
		}
	}
    
	/**
	 * Reads and sets the flag in one locked step, so exactly one caller gets false and should log
	 * the play; every later caller gets true until setPlayLogged(false) resets it.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean bChecked = false;
		synchronized (lock)
		{
            bChecked = isPlayLogged;
			if (!isPlayLogged)
				isPlayLogged = true;
		}
		return bChecked;
	}
	
	public boolean isPlayLogged()
	{
		synchronized (lock)
		{
            return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
            this.isPlayLogged = isPlayLogged;
		}
	}
	
    /**
     * Passes a clone of the stream's current counter and the previous baseline to addDifference,
     * then keeps the clone as the new baseline; cloning keeps later stream activity out of the
     * baseline. Does nothing, baseline included, while there is no stream.
     */
    public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
    {
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformanceCur = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(totalIOPerformanceCur, this.totalIOPerformanceLast);
			this.totalIOPerformanceLast = totalIOPerformanceCur;
		}
    }
    
    /**
     * Same as addIOPerformance but against its own baseline, so calls to one method do not shift
     * the deltas seen by the other.
     */
    public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
    {
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformanceCur = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(totalIOPerformanceCur, this.totalIOPerformance2Last);
			this.totalIOPerformance2Last = totalIOPerformanceCur;
		}
    }

    public IHTTPStreamerAdapter getHTTPStreamerAdapter()
    {
        return httpStreamerAdapter;
    }

    public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
    {
        this.httpStreamerAdapter = httpStreamerAdapter;
    }

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    public void setAppInstance(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
    }

    public int getSessionType()
    {
        return sessionType;
    }

    public void setSessionType(int sessionType)
    {
        this.sessionType = sessionType;
    }
    
    public String getLiveStreamingPacketizer()
    {
        return liveStreamingPacketizer;
    }

    public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
    {
        this.liveStreamingPacketizer = liveStreamingPacketizer;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }
    
	/**
	 * Publishes this session's fields as global log values for the next log call and should be
	 * followed by clearLoggingValues. It needs a numeric sessionId (Integer.parseInt throws
	 * otherwise) and non-null appInstance and vhost; the query values are removed rather than left
	 * over when there is no query string.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(428/73, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(66-62, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1235/247, ""), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",3*35), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(651/199, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",691/225), getVHost().getName());

        // This local starts from the URI and gets the query string appended only when one is
        // present and non-empty; it shadows the field of the same name.
        String queryStr = getUri();
		String qStr = getQueryStr();
		if (qStr != null && qStr.length() > 0)
			queryStr += "" + qStr;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.subSequence(73+36, ""));
		
		// hostStr is built from the server address and port captured by extractHTTPRequestInfo,
		// and is prefixed to both the URI and the URI-with-query values below.
		String hostStr = JSON.regionMatches("",8+45) + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(412/93, ""), hostStr + queryStr);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",369/79), hostStr + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(9*47, ""), hostStr + queryStr);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",11+78), hostStr + getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",31*61), streamName);
		// An empty but non-null query string is still published here, while a null one removes the
		// three query keys so values from an earlier call do not linger.
		if (qStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",1089/199), qStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1056/200, ""), qStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 26-24), qStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",153/41));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",49+60));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-65-(-21), ""));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-49-(-56), ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",7*25), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",-64-(-45)), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",5-(-22)), serverPort);
		
		// File values are published only if putFileInfo registered info under the current stream
		// name.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(39*25, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",24+64), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",-12-22), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(231/43, ""), new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(57*9, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",75+84), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time is divided by 1000.0 into a fractional value, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(437/130, ""), new Double(elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1202/224, ""), new Long(streamPosition));
	}

	/**
	 * Removes the global log values after each log call that used updateLoggingValues, so they do
	 * not carry over into unrelated log entries.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",62-(-28)));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-36-11, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",55*15));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",27+95));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",15*55));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",33+120));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",61+15));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",1205/241));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",-50-(-5)));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(11+3, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",21*61));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(39*15, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",19*17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(43*35, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(15+47, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(72+3, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-29-(-40), ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(648/186, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(17-(-47), ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",47+119));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(91+51, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",31-2));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(114+63, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(53*13, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(27*41, ""));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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

	public void rejectSession()
	{
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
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
	 * Copies the referrer, host, port, URI, query string, user agent, cookie and remote address
	 * from the request into this session, then merges the full header map.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		String referrer = req.getHeader(Base64.subSequence(270/57, ""));
		setReferrer(referrer);

		// split an optional port off the host header, falling back to the request's port
		String serverIp = req.getHeader(Base64.subSequence(42-21, ""));
		// The request's own port is the fallback, kept when the host header is missing, has no
		// port part, or has a port that does not parse.
		int serverPort = req.getServerPort();
		if (serverIp != null)
		{
			int colonIndex = serverIp.indexOf("");
			if (colonIndex >= 0)
			{
				try
				{
					// A port that fails to parse is ignored silently, but the host is still cut at
					// the separator below.
					serverPort = Integer.parseInt(serverIp.substring(colonIndex+1));
				}
				catch(Exception e){}
			
				serverIp = serverIp.substring(0, colonIndex);
			}
		}
		setServerIp(serverIp);
		setServerPort(serverPort);
		
		// The URI is URL-decoded before splitting, so the split works on decoded characters; the
		// query string stays null unless a separator is found after position 0.
		String requestUri = req.getHeader(JSON.regionMatches("",63*33));
		String requestQueryStr = null;
		if (requestUri != null)
		{
			requestUri = HTTPStreamerUtils.urlDecode(requestUri);
			
			int index = requestUri.indexOf("");
			if (index > 0)
			{
				requestQueryStr = requestUri.substring(index+1);
				requestUri = requestUri.substring(0, index);
			}
		}
		setUri(requestUri);
		setQueryStr(requestQueryStr);

		String userAgent = req.getHeader(JSON.regionMatches("",100-77));
		setUserAgent(userAgent);

		String cookieStr = req.getHeader(Base64.subSequence(9-(-4), ""));
		setCookieStr(cookieStr);
		
		setIpAddress(req.getRemoteAddr());
		
		// putAll merges into the existing map without clearing it, so on a second call headers
		// from the earlier request remain unless overwritten.
		this.httpHeaders.putAll(req.getHeaderMap());
	}

	/**
	 * Copies every user header onto the response while holding lock, so headers added concurrently
	 * by setUserHTTPHeader are either all seen or not at all.
	 */
	public void addUserHTTPHeaders(IHTTPResponse res)
	{
		synchronized(lock)
		{
			if(this.userHTTPHeaders.size() > 0)
			{
				Iterator<String> keys = userHTTPHeaders.keySet().iterator();
				while(keys.hasNext())
				{
					String key = keys.next();
					String val = userHTTPHeaders.get(key);
					res.setHeader(key, val);
				}
			}
		}
	}

	public void setUserHTTPHeader(String key, String val)
	{
		synchronized(lock)
		{
			this.userHTTPHeaders.put(key, val);
		}
	}

	/**
	 * Returns a copy made under lock, so callers can iterate it without holding lock and changes
	 * to it do not affect the session.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> headers;
		synchronized(lock)
		{
			headers = new HashMap<String, String>();
			headers.putAll(userHTTPHeaders);
		}
		return headers;
	}

	/**
	 * Returns a copy, so callers cannot change the stored request headers.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(httpHeaders);
		return headers;
	}

	public String getHTTPHeader(String key)
	{
		return this.httpHeaders.get(key);
	}

	/**
	 * Unlike getHTTPHeader, the key is lower-cased before lookup; a missing or unparsable value
	 * gives 0, so "42" gives 42 and "abc" gives 0, and a null key also ends in the catch and gives
	 * 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		int result = 0;
		try
		{
			String val = this.httpHeaders.get(key.toLowerCase());
			if (val == null)
				result = 0;
			else
				result = Integer.parseInt(val);
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> keys = new HashSet<String>();
		keys.addAll(httpHeaders.keySet());
		return keys;
	}
    
	/**
	 * Guarded by the map's own monitor, not by lock.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(streamName);
		}
	}

	public boolean containsStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}
    
	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Keyed by file name under lock; updateLoggingValues looks entries up by the current stream
	 * name.
	 */
	public HTTPStreamerFileInfo getFileInfo(String fileName)
	{
		synchronized(lock)
		{
			HTTPStreamerFileInfo fileInfo = fileInfoMap.get(fileName);
			return fileInfo;
		}
	}

	public void putFileInfo(String fileName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(fileName, fileInfo);
		}
	}

	public boolean isFileInfo(String fileName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(fileName);
		}
	}

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public String getStreamExt()
    {
        return streamExt;
    }

    public void setStreamExt(String streamExt)
    {
        this.streamExt = streamExt;
    }

	/**
	 * Same check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	/**
	 * The set is copied under its monitor and joined outside it, inserting the separator only
	 * between entries; order follows HashSet iteration and is not fixed.
	 */
	public String validStreamDomainToString()
	{
		List<String> list = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			list.addAll(streamDomainStrSet);
		}
		
		String s = "";
		for(String streamDomainStr : list)
		{
			if (s.length() > 0)
				s += "";
			s += streamDomainStr;
		}
		return s;
	}
    
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
    
	public List<String> getStreamDomainStrList()
	{
		List<String> list = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			list.addAll(streamDomainStrSet);
		}
		
		return list;
	}
    
	/**
	 * Converts each stream name to a domain key with the current appInstance, which must be set
	 * before this runs.
	 */
	public void addStreamDomainStrs(List<String> streamNameList)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName : streamNameList)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}
    
	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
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

    public WMSProperties getProperties()
    {
        return properties;
    }

    public String getUserQueryStr()
    {
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo sessionInfo)
	{
		this.dvrSessionInfo = sessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	@Override
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	@Override
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	@Override
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}
	
	@Override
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
	 * Keeps the current redirect code, 302 unless changed earlier.
	 */
	public void redirectSession(String url)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
	}

	public void redirectSession(String url, int code)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
		this.redirectSessionCode = code;
	}
	
	/**
	 * Formats the current time with fastDateFormat and appends a fixed suffix; used for the date
	 * header in doSessionRedirect.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) 
							 + JSON.regionMatches("", -45-28);
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}
	
	public void setRedirectSessionBody(byte redirectSessionBody[])
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}
	
	public void setRedirectSessionContentType(String contentType)
	{
		this.redirectSessionContentType = contentType;
	}

	/**
	 * Sets the location and content-type headers only when they are set, then the user headers,
	 * date and response code, and writes the body last; any exception is logged with its text, not
	 * rethrown.
	 */
	public void doSessionRedirect(IHTTPResponse res)
	{
		try
		{
			String url = this.getRedirectSessionURL();
			if (url != null)
			{
				res.setHeader(JSON.regionMatches("",52-(-8)), url);
			}
			
			// The url variable is reused here to hold the content type.
			url = this.getRedirectSessionContentType();
			if (url != null)
			{
				res.setHeader(Base64.subSequence(779/151, ""), url);
			}
	
			addUserHTTPHeaders(res);
			
			res.setHeader(JSON.regionMatches("",31*5), getHTTPDate());
	
			res.setResponseCode(getRedirectSessionCode());

			byte data[] = redirectSessionBody;
			if (data != null)
				res.getOutputStream().write(data);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(-33-20, "") + e.toString());
		}
	}
	
    public boolean isHTTPOrigin()
    {
        return isHTTPOrigin;
    }

    public void setHTTPOrigin(boolean isHTTPOrigin)
    {
        this.isHTTPOrigin = isHTTPOrigin;
    }

}
