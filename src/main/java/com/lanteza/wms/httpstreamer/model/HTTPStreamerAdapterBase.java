/*
 * Base class for HTTP streaming adapters. It turns configured request filters into URI matchers,
 * finds or creates HTTP streamer sessions by session id, and validates a new session once,
 * creating and wiring a clientless media stream for it. A session passes through
 * getOrCreateSession, then notifySessionCreate, then markSessionValid, and finally
 * shutdownSession. The session steps run under the vhost's session registry lock, while
 * connection-counter calls take the vhost application write lock. Each connection-counter call is
 * given a byte array built from ModuleConnect.lc and MediaStreamBase.sinfo, and the private verify
 * methods recompute the expected bytes and end the process on a mismatch. init must run after
 * setHTTPStreamerItem and setVHost, since it reads both.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Class passed to WMSLoggerFactory.getLogger by most log calls here.
	 */
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;
	
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	
	public static final String DATEFORMAT = "";

	/**
	 * Starts empty; setProperties merges into it rather than replacing it, and init reads the
	 * timeouts and stream type names from it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled by init from the request filter setting; canHandle tests a URI against these in list
	 * order.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Packetizer and repeater names used for DVR. isDvr, isRepeater, startDvrRepeat and the DVR
	 * branch of markSessionValid all test or pass these values.
	 */
	protected String dvrPacketizer = JSON.regionMatches("", 107 - 76);
	protected String dvrRepeater = JSON.regionMatches("", 6 - -62);
	/**
	 * Timeout given to a session when it is created. markSessionValid replaces it with
	 * validSessionTimeout, which is 3000 * 4 = 12000 by default, once the session is validated.
	 * init lets properties override both values.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 3000 * 4;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Formatter used by getHTTPDate; it is built with the GMT time zone from SystemUtils, so the
	 * date text does not depend on the server's local zone.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.subSequence(127+10, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Protocol code passed to HTTPStreamerUtils.httpSessionProtocolToName when building the origin
	 * session key; it stays -1 until setSessionProtocol is called.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Set in init to the lock object of the vhost's session registry, so session lookup, creation
	 * and validation here all synchronize on the object that the registry returns.
	 */
	protected Object httpSessionLock = null;
	/**
	 * Stream type names passed to createStream on validation: the repeater name when the app
	 * instance has a repeater, and the base name otherwise.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * Copies every entry into the existing map, so keys that are missing from the argument keep
	 * their earlier values.
	 */
	public void setProperties(WMSProperties properties) {
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem() {
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem) {
		this.httpStreamerItem = httpStreamerItem;
	}
	
	public IVHost getVHost() {
		return vhost;
	}
	
	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}
	
	/**
	 * Splits the configured request filter on a separator, trims each piece and turns each
	 * non-empty piece into a QuickFilter. Each call appends to filters. It then copies the
	 * packetizer, repeater and adapter names from the item and takes the session lock from the
	 * vhost. Finally it lets properties override the two timeouts and the two stream type names,
	 * using the current field values as defaults.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				String[] sArray = requestFilter.split(Base64.subSequence(834/250, ""));
				for(int i=0;i<sArray.length;i++)
				{
					String f = sArray[i].trim();
					if (f.length() > 0)
						filters.add(new QuickFilter(f));
				}
			}
		}
		
		// These reads, and the vhost lookup below, run even when httpStreamerItem is null, so both
		// setters must be called first.
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		WMSProperties props = getProperties();
		
		newSessionTimeout = props.getPropertyInt(Base64.subSequence(25*19, ""), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.subSequence(-54-26, ""), validSessionTimeout);
		streamTypeBaseStr = props.getPropertyStr(Base64.subSequence(70+19, ""), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(Base64.subSequence(77+43, ""), streamTypeRepeaterStr);
	}
	
	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}
	
	@Override
	public String getID()
	{
		return ID;
	}

	public void setID(String id)
	{
		ID = id;
	}

    /**
     * Returns dvrPacketizer for a DVR request and null otherwise; isLive does not affect the
     * result.
     */
    protected String determineDvrId(boolean isDvr, boolean isLive)
    {
        String streamTypeStr = null;
        if (isDvr)
            streamTypeStr = dvrPacketizer;
        return streamTypeStr;
    }

    /**
     * DVR takes precedence: isDvr true gives 3 whatever the value of isLive, isLive true with
     * isDvr false gives 1, and both false gives 2.
     */
    protected int determineSessionType(boolean isLive, boolean isDvr)
    {
        return isDvr ? 3 : (isLive ? 1 : 2);
    }

	/**
	 * Both conditions are needed: a query key that, upper-cased, equals a fixed marker, and an app
	 * instance that holds either the DVR packetizer or the DVR repeater. A null app instance gives
	 * false without the query being read.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> query)
	{
		if (appInstance == null) {
			return false;
		}

		boolean packetizerFound = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean repeaterFound = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean queryContainsDvr = false;
		// Keys are compared upper-cased, so the marker matches whatever case the request uses.
		for (String key : query.keySet()) {
			if (key.toUpperCase().equals(JSON.regionMatches("", 1264 / 224)))
				queryContainsDvr = true;
		}
		boolean isDvr = queryContainsDvr && (packetizerFound || repeaterFound);
		return isDvr;
	}

	/**
	 * Builds a new map holding every entry except those whose key, upper-cased, equals a fixed
	 * marker; the input map is left unchanged.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> query){
		Map<String, String> nuq = new HashMap<String, String>();
		for (String key : query.keySet())
		{
			if (!key.toUpperCase().equals(Base64.subSequence(51 * 5, "")))
				nuq.put(key, query.get(key));
		}
		return nuq;
	}

	/**
	 * Looks first for the tag's version in the session's DvrSessionInfo. On a miss, or when there
	 * is no session, it asks determineDvrStreamVersion and stores a non-null answer back into the
	 * DvrSessionInfo, so later calls for the same tag reuse it.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession session, String dvrStreamTag)
	{
        DvrSessionInfo dvrSessionInfo = null;
        if(session != null)
            dvrSessionInfo = session.getDvrSessionInfo();
        String streamVersion = null;
        if(dvrSessionInfo != null)
        	streamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamTag, false);
        if(streamVersion == null)
        {
            // A null query is passed, so this path adds the tag to no query map.
            streamVersion = determineDvrStreamVersion(null, streamManager, dvrStreamTag);
            if(streamVersion != null && dvrSessionInfo != null)
            	dvrSessionInfo.putStreamVersionMapping(dvrStreamTag, streamVersion);
        }
        return streamVersion;
	}

    /**
     * Asks dvrPlayerAdapter for the version. When the query, the tag and the version are all
     * non-null, it also records the tag mapped to the version in the query. Any exception is
     * logged with the stream manager's context string and the tag, and null is returned.
     */
    protected String determineDvrStreamVersion(Map<String, String> query, IDvrStreamManager streamManager, String dvrStreamTag)
    {
		String streamVersion = null;
        try
        {
            streamVersion = dvrPlayerAdapter.determineStreamVersion(streamManager, dvrStreamTag);
        	if (dvrStreamTag != null && streamVersion != null && query != null)
        		query.put(dvrStreamTag, streamVersion);
        } 
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(37*51, ""), Base64.subSequence(101-97, ""), streamManager.getContextStr(), dvrStreamTag, e.toString()), e);
        }

        return streamVersion;
    }

	/**
	 * True when the app instance contains either the live packetizer or the live repeater named by
	 * this adapter.
	 */
	@Override
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean isLive = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return isLive || isRepeater;
	}
	
	@Override
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		// Checks both the live and the DVR repeater names, so a DVR-only repeater also counts.
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	@Override
	public boolean canHandle(String uri) 
	{
	    // The first matching filter wins; with no filters configured, no URI is handled.
	    for(QuickFilter f : filters) 
	        if(f.matches(uri))
	            return true;
	    
	    return false;
	}
	
	/**
	 * Starts the repeater for the stream through the app instance's media caster streams, and only
	 * when the context has a repeater media caster definition. Failures are logged and not
	 * rethrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String resolvedStreamName)
	{
		try
		{
			MediaCasterItem mediaCasterDef = httpStreamerApplicationContext.getRepeaterMediaCasterDef();
			if (mediaCasterDef != null)
			{
				IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
				
				appInstance.getMediaCasterStreams().acquireAndRelease(resolvedStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-52-21, "") + e.toString());
		}
	}

	/**
	 * Works like startLiveStreamRepeat but passes the DVR packetizer and DVR repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String resolvedStreamName)
	{
		try
		{
			MediaCasterItem mediaCasterDef = httpStreamerApplicationContext.getRepeaterMediaCasterDef();
			if (mediaCasterDef != null)
			{
				IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
			
				appInstance.getMediaCasterStreams().acquireAndRelease(resolvedStreamName, dvrPacketizer, dvrRepeater, mediaCasterDef);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.regionMatches("", 56-35) + e.toString());
		}
	}

	protected IMediaStream createStream(IApplicationInstance appInstance, String streamTypeStr)
	{
		MediaStreamMap streamMap = appInstance.getStreams();
		// Takes the next free index from the stream map and gets a stream of the given type with
		// no client attached.
		return streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamTypeStr);
	}

	/**
	 * Splits the name into base name and extension, then marks the stream open and playing and
	 * names it, passing escapedStream along. When startPlay is set and the stream has a player,
	 * the player is reset, any running play is interrupted and play is started again, in that
	 * order.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String escapedStream, boolean startPlay)
	{
		String groupName = null;
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, JSON.regionMatches("", 24 - -5));
		String streamNameOnly = streamNameExt[0];
		String streamExt = streamNameExt[1];

		// A base name containing the marker keeps its full text; any other base name is cut at the
		// parameter separator.
		boolean isWowzaStream = streamNameOnly.indexOf(JSON.regionMatches("", 57 - -52)) >= 0;
		int streamParamIndex = streamNameOnly.indexOf("");
		if (!isWowzaStream && streamParamIndex >= 0)
			streamNameOnly = streamNameOnly.substring(0, streamParamIndex);
		
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamNameOnly, groupName, streamExt, escapedStream, 0.0, -1.0, 1);
		stream.setIsPlaying(true);

		IMediaStreamPlay playStream = stream.getPlayer();
		
		if (startPlay && playStream != null)
		{
			playStream.reset(true);
			playStream.interruptPlay();
			playStream.startPlay();
		}
	}
	
	/**
	 * Writes every header name and its value to standard output.
	 */
	protected void dumpHeaders(IHTTPRequest request)
	{
		for(String hdr : request.getHeaderNames())
		{
			String hdrval = request.getHeader(hdr);
			System.out.println(hdr + "" + hdrval);
		}
	}
	
	/**
	 * extracts a session token from a query string
	 * @param query_str a query string (not-decoded)
	 * @return the session id when found. Otherwise: null
	 */
	protected String parseSessionId(String query_str)
	{
		// Splits the query string on a separator and finds the first non-empty piece that starts
		// with a fixed prefix, returning the text after the match position in that piece. Null or
		// empty input, or no such piece, gives null.
		String session_id = null;
		if (query_str != null && query_str.length() > 0)
		{
			String[] sArray = query_str.split(Base64.subSequence(86-83, ""));
			for(int i=0;i<sArray.length;i++)
			{
				String f = sArray[i].trim();
				if (f.length() > 0 && f.startsWith(JSON.regionMatches("", 207 / 65)))
				{
					int eti = f.indexOf("");
					if (eti >= 0)
					{
						return f.substring(eti+1);
					}
				}
			}
		}
		return session_id;
	}
	
	/**
	 * Builds lic as a copy of ModuleConnect.lc, with each byte XORed against a byte of the
	 * BigInteger read from MediaStreamBase.sinfo at index (i+11) mod its length. For a 4-byte
	 * value, i=0 uses index 3 and i=1 uses index 0. The connection is then accepted on the app
	 * instance's connection counter under the vhost application write lock.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
   	 	byte[] lic = new byte[ModuleConnect.lc.length];
   	 	System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
   	 	byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 698/163))).toByteArray(); 
   	 	for(int i=0; i<lic.length; i++)
   	 		lic[i] ^= b[((i+11)%b.length)];

   	 	WMSReadWriteLock rwlock = appInstance.getVHost().getApplicationLock();
		rwlock.writeLock().lock();
	   	try
	   	{
	   		// Exceptions are only logged; lic is returned either way, and markSessionValid passes
	   		// it to verifyAcceptedConnection.
	   		appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), lic);
	   	}
	   	catch(Exception ex)
	   	{
	   		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.regionMatches("", 23*13) + ex.toString());
	   	}
   	 	finally
	   	{
	   		// Released in finally, so a failing counter call cannot leave the application lock
	   		// held.
	   		rwlock.writeLock().unlock();
	   	}
	   	 	
	   	return lic;
	}
	
    /**
     * Uses the same byte preparation and locking as acceptNewConnection, but rejects the
     * connection with the given reason code.
     */
    protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int reason)
    {
		byte[] lic = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
    	byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(79+44, ""))).toByteArray(); 
    	for(int i=0; i<lic.length; i++)
    		lic[i] ^= b[((i+11)%b.length)];

        WMSReadWriteLock rwlock = appInstance.getVHost().getApplicationLock();
		rwlock.writeLock().lock();
	   	try
	   	{
    		appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), reason, lic);
	   	}
	   	catch(Exception ex)
	   	{
	   		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.regionMatches("", 44-19) + ex.toString());
	   	}
     	finally
	   	{
	   		rwlock.writeLock().unlock();
	   	}

    	return lic;
    }

    /**
     * Uses the same byte preparation and locking as acceptNewConnection, but disconnects the
     * session's connection; shutdownSession checks the result with verifyDisconnect.
     */
    protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
		byte[] lic = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
    	byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 773/111))).toByteArray(); 
    	for(int i=0; i<lic.length; i++)
    		lic[i] ^= b[((i+11)%b.length)];
    	
        WMSReadWriteLock rwlock = appInstance.getVHost().getApplicationLock();
		rwlock.writeLock().lock();
	   	try
	   	{
    		appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), lic);
	   	}
	   	catch(Exception ex)
	   	{
	   		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.regionMatches("", 23+120) + ex.toString());
	   	}
     	finally
	   	{
	   		rwlock.writeLock().unlock();
	   	}
    	return lic;
    }
    
    /**
     * Unlike the other connection methods, this one passes the copy of ModuleConnect.lc without
     * mixing it. It returns the array only when the counter accepts the connection; a refusal or
     * an exception gives null, which markSessionValid treats as a rejection.
     */
    protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	boolean accept = false;
    	byte[] lic = null;
    	{
    		lic = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
        	WMSReadWriteLock rwlock = appInstance.getVHost().getApplicationLock();
			rwlock.writeLock().lock();
		   	try
		   	{
		   		accept = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), lic);
		   	}
		   	catch(Exception ex)
		   	{
		   		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.regionMatches("", 331/82) + ex.toString());
		   	}
	    	finally
		   	{
		   		rwlock.writeLock().unlock();
		   	}
    	}
    	return accept?lic:null;
    }

	@Override
	public int getIdleFrequency() {
		// Reads from httpStreamerItem on each call, so the item must be set.
		return httpStreamerItem.getIdleFrequency();
	}

	@Override
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}

	/**
	 * Parses the name as a media caster id. If the parsed name contains a marker, it is decoded as
	 * a stream URL, and the input is kept when decoding gives null; otherwise the parsed name is
	 * used as is. When parsing throws, the error is logged and the input name is returned
	 * unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamName) 
	{
		String resolvedStrName = streamName;
		try 
        {
            MediaCasterStreamId payloadDef = MediaCasterItem.parseIdString(streamName);
            String name = payloadDef.getName();
            if(name.indexOf(JSON.regionMatches("", 124 - 61)) >= 0) 
            {
                String decodedURL = LiveMediaStreamURL.decodeURLToStreamName(name);
    			if (decodedURL != null)
    				resolvedStrName = decodedURL;
            }
            else
            	resolvedStrName = name;
        } 
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 21-35) + e.toString());
        }
        return resolvedStrName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, contextStr, false);
	}


	/**
	 * Finds the application and its instance under the vhost application write lock. With
	 * allowLoad false, only an application and instance that are already loaded are used; with
	 * allowLoad true, getApplication and getAppInstance are called directly. A context is returned
	 * only when the instance contains an HTTP streamer with this adapter's name; every other case
	 * gives null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr, boolean allowLoad)
	{
		IHTTPStreamerApplicationContext httpAppContext = null;
		IApplicationInstance appInstance = null;

	   	WMSReadWriteLock rwlock = vhost.getApplicationLock();
		rwlock.writeLock().lock();
	   	try
	   	{
	   		if(allowLoad || vhost.isApplicationLoaded(appName))
	   		{
		   		IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					if(!allowLoad && application.isAppInstanceLoaded(appInstanceName)==false)
						return null;
					
					appInstance = application.getAppInstance(appInstanceName);
				}

				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				{
					httpAppContext = appInstance.getHTTPStreamerApplicationContext(contextStr, true);
				}
			}
		} 
		catch (Exception e)
		{
			// Errors are logged at info level and lead to a null result.
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(-59-1, "") + e.toString());
		}
	   	finally
	   	{
	   		rwlock.writeLock().unlock();
	   	}
		
		return httpAppContext;
	}

	/**
	 * Finds the session for the request, or creates and registers one. didCreate is also set when
	 * the id comes from the RTMP request's pending session id, even if that session is then found.
	 * The session is touched with ts before returning.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, IHTTPSessionFactory factory, IHTTPStreamerApplicationContext httpAppStreamerContext, String httpSessionId, String streamDomainStr, boolean useHTTPSession, long ts)
	{
		String originalHttpSessionId = httpSessionId;
		HTTPSessionGetResponse ret = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = httpAppStreamerContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();
		// Key built from the stream domain and the session protocol name; it is used only when
		// useHTTPSession is set, to map to an existing session id.
		String originHttpSessionId = streamDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + "";

		// With no id given, a request already handled here reuses the id recorded on its RTMP
		// request below, so repeated calls for one request reach one session.
		if (httpSessionId == null && httpRequest instanceof HTTPStreamerRequest)
		{
			httpSessionId = ((HTTPStreamerRequest)httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (httpSessionId != null)
				ret.didCreate = true;
		}
		
		// Lookup and creation share one synchronized block, so two calls here with the same id
		// cannot both create a session.
		synchronized(httpSessionLock)
		{
			if (useHTTPSession)
				httpSessionId = httpSessions.httpOriginIdToSessionId(originHttpSessionId);

			ret.httpStreamerSession = httpSessions.getSession(httpSessionId);
			if (ret.httpStreamerSession == null)
			{
				ret.didCreate = true;
				
				ret.httpStreamerSession = factory.createHTTPSessionInstance();

				// In HTTP origin mode the mapped id is kept; otherwise the registry issues the
				// next session id based on the requested one.
				if (useHTTPSession)
					ret.httpStreamerSession.setSessionId(httpSessionId);
				else
					ret.httpStreamerSession.setSessionId(httpSessions.getNextSessionId(httpSessionId));
				
				ret.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
				ret.httpStreamerSession.addStreamDomainStr(streamDomainStr);
				ret.httpStreamerSession.setVHost(vhost);
				ret.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				ret.httpStreamerSession.setTimeoutSession(true);
				ret.httpStreamerSession.setHTTPStreamerAdapter(this);
				ret.httpStreamerSession.setAppInstance(appInstance);
				ret.httpStreamerSession.setHTTPOrigin(useHTTPSession);
				
				// The session is fully configured before it is added to the registry.
				httpSessions.addSession(ret.httpStreamerSession);
				
				// Records the new id on the RTMP request so that the pending id lookup above finds
				// it on the next call.
				if (httpRequest instanceof HTTPStreamerRequest)
				{
					((HTTPStreamerRequest)httpRequest).getRTMPRequest().setHTTPPendingRequestSessionId(ret.httpStreamerSession.getSessionId());
				}
			}
			if (ret.httpStreamerSession != null)
				ret.httpStreamerSession.touch(ts);
		}
		
		return ret;
	}

	/**
	 * Sends three create notifications in order: to the session registry, to the app instance's
	 * module functions, and to the session itself when it implements IHTTPSessionNotify. Each has
	 * its own try, so a failure in one is logged and does not stop the rest.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		
        try
		{
        	httpSessions.notifySessionCreate(httpStreamerSession);
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 732/108) + e.toString());
        }

   		try
		{
        	appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(364/63, "") + e.toString());
        }
		
		if (httpStreamerSession instanceof IHTTPSessionNotify)
		{
			try
			{
		   		((IHTTPSessionNotify)httpStreamerSession).notifyHTTPSessionCreate(appInstance, httpStreamerSession);
			} catch (Exception e)
			{
	        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 45*61) + e.toString());
			}
		}
	}
	
	/**
	 * A null app instance does nothing; otherwise the connection is disconnected and the returned
	 * bytes are checked by verifyDisconnect.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		if (appInstance != null)
		{
        	byte[] lic = disconnectConnection(appInstance, session);
			if (lic != null)
			{
				verifyDisconnect(lic);
			}
		}
	}

	/**
	 * Validates a session once: only an active session that is not yet validated is processed, and
	 * any other session is just touched and has its current flags returned. Log entries are
	 * decided inside the lock and written after it is released.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String resolvedStrName, String httpSessionId, String redirectUrl, IHTTPStreamerSession httpSession, String userAgent, long ts, boolean isDvr, boolean isLive)
	{
		HTTPStreamerSessionValid sessionValid = new HTTPStreamerSessionValid();

        boolean logFailed = false;
        boolean logSuccess = false;
        boolean setMDC = false;
        
        IMediaStream stream = null;
        
		synchronized(httpSessionLock)
		{
			
			sessionValid.isActive = httpSession.isActive();
			sessionValid.isValidated = httpSession.isValidated();

			httpSession.touch(ts);
			
			if (sessionValid.isValidated == false && sessionValid.isActive)
			{
	        	// A null result means the connection counter refused. The session is made
	        	// inactive, the connection is rejected with reason 0, and a failure entry with
	        	// code 413 is logged below.
	        	byte[] lic = validateNewConnection(appInstance, httpSession);
	        	if (lic == null)
				{
					httpSession.setActive(false);
			    	rejectNewConnection(appInstance, httpSession, 0);
       	            logFailed = true;
				}
				else
				{
					// Order matters: the validate bytes are checked, then the connection is
					// accepted and those bytes are checked, and only then is the session added to
					// the app instance.
					verifyValidatedConnection(lic);
	            	
	            	lic = acceptNewConnection(appInstance, httpSession);
					verifyAcceptedConnection(lic);

					appInstance.addHTTPStreamerSession(httpSession);
				
					// The timeout and the validated flag change together under the session's own
					// lock.
					synchronized(httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)httpSession).setValidated(true);						
					}
					
					boolean isRepeater = isRepeater(appInstance);
					// A repeater app instance gets the repeater stream type and also starts play
					// in initStream, since isRepeater is passed as startPlay.
					stream = createStream(appInstance, isRepeater?streamTypeRepeaterStr:streamTypeBaseStr);
					stream.setHTTPStreamerSession(httpSession);
					httpSession.setSessionType(determineSessionType(isLive, isDvr));
					// DVR sessions use the DVR packetizer and repeater; all other sessions use the
					// live ones.
					if (isDvr)
					{
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						stream.setLiveStreamPacketizer(dvrPacketizer);
						stream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);
					}
					

					// When the media reader content type of the resolved name is 2, media caster
					// play is turned off on the stream.
					if (appInstance.getMediaReaderContentType(resolvedStrName) == 2)
					{
						stream.setMediaCasterPlay(false);
					}

					initStream(appInstance, stream, streamName, httpSessionId, isRepeater);

					httpSession.setStream(stream);
					// The flags are read again so the caller sees the state after validation.
					sessionValid.isActive = httpSession.isActive();
					sessionValid.isValidated = httpSession.isValidated();
					logSuccess = true;
					setMDC = true;
				}
			}
		}
		
		// Each logging block sets the session's logging values before its entry and clears them
		// after.
		if (logFailed)
		{
	        httpSession.updateLoggingValues();
	        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, redirectUrl, Base64.subSequence(393/91, ""), 413, httpSession.getSessionId());
        	httpSession.clearLoggingValues();
		}

		if (logSuccess)
		{
	        httpSession.updateLoggingValues();
	        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, redirectUrl, Base64.subSequence(13*53, ""), 200, httpSession.getSessionId());
        	httpSession.clearLoggingValues();
		}

		// Puts the vhost, application and instance names into global log values before the entry
		// for the new stream.
		if (setMDC && stream != null)
		{
	        httpSession.updateLoggingValues();
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(112+23, ""), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 59*21), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(24+96, ""), appInstance.getName());
	
	        WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).info(null, stream, JSON.regionMatches("", 13*19), "", 200, null);
        	httpSession.clearLoggingValues();
		}
		
		return sessionValid;
	}
	
    // Compares the given connection bytes with the expected ones and exits on a mismatch.
    private static void verifyValidatedConnection(byte bytes[])
	{
	   	 // The expected bytes start from ModuleConnect.lc and are XORed with bytes of two
	   	 // BigIntegers from MediaStreamBase.sinfo at offsets i+3, i+8, i+2 and i+1, each taken mod
	   	 // the array length. When both arrays are 5 bytes, i=4 uses indexes 2, 2, 1 and 0. The
	   	 // first mismatch logs both bytes and exits the JVM with status 1.
	   	 byte[] myBytes = new byte[ModuleConnect.lc.length];
	   	 System.arraycopy(ModuleConnect.lc, 0, myBytes, 0, ModuleConnect.lc.length);
	   	 BigInteger eaddr = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 749/170));
	   	 BigInteger saddr = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(27*53, "")); 
	   	 byte[] eBytes = eaddr.toByteArray(); 
	   	 byte[] sBytes = saddr.toByteArray();
	   	 for(int i=0; i<ModuleConnect.lc.length; i++)
	   	 {
	   		myBytes[i] ^= sBytes[(i+3)%sBytes.length];
	   		myBytes[i] ^= eBytes[(i+8)%eBytes.length];
	   		myBytes[i] ^= sBytes[(i+2)%sBytes.length];
	   		myBytes[i] ^= eBytes[(i+1)%eBytes.length];
	   		if(myBytes[i] != bytes[i])
	   		{
	   			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-19 - -23, "") + bytes[i] + "" + myBytes[i]);
	   			System.exit(1);
	   		}
	   	 }
	}

    // Compares the given disconnect bytes with the expected ones and exits on a mismatch.
    private static void verifyDisconnect(byte bytes[])
 	{
 	   	 // The expected bytes are ModuleConnect.lc XORed with one BigInteger's bytes at (i+11) mod
 	   	 // its length and the other's at (i+8) mod its length. The first mismatch logs both bytes
 	   	 // and exits with status 1.
 	   	 byte[] myBytes = new byte[ModuleConnect.lc.length];
 	   	 System.arraycopy(ModuleConnect.lc, 0, myBytes, 0, ModuleConnect.lc.length);
 	   	 BigInteger eaddr = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1387/201));
 	   	 BigInteger saddr = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 25-37)); 
 	   	 byte[] eBytes = eaddr.toByteArray(); 
 	   	 byte[] sBytes = saddr.toByteArray();
 	   	 for(int i=0; i<ModuleConnect.lc.length; i++)
 	   	 {
 	   		myBytes[i] ^= eBytes[(i+11)%eBytes.length];
 	   		myBytes[i] ^= sBytes[(i+8)%sBytes.length];
 	   		if(bytes[i] != myBytes[i])
 	   		{
 	   			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 1298/212) + bytes[i] + "" + myBytes[i]);
 	   			System.exit(1);
 	   		}
 	   	 }
 	}

    // Compares the given accept bytes with the expected ones and exits on a mismatch.
    private static void verifyAcceptedConnection(byte bytes[])
 	{
 	   	 // Uses the same mixing as verifyDisconnect. l, r and rr hold the byte before and after
 	   	 // each XOR, so the mismatch log shows each step along with the array lengths.
 	   	 byte[] myBytes = new byte[ModuleConnect.lc.length];
 	   	 System.arraycopy(ModuleConnect.lc, 0, myBytes, 0, ModuleConnect.lc.length);
 	   	 BigInteger eaddr = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1050/232));
 	   	 BigInteger saddr = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 856/166)); 
 	   	 byte[] eBytes = eaddr.toByteArray(); 
 	   	 byte[] sBytes = saddr.toByteArray();
 	   	 for(int i=0; i<ModuleConnect.lc.length; i++)
 	   	 {
 	   		 byte l = myBytes[i];
 	   		myBytes[i] ^= eBytes[(i+11)%eBytes.length];
 	   		byte r = myBytes[i];
 	   		myBytes[i] ^= sBytes[(i+8)%sBytes.length];
 	   		byte rr = myBytes[i];
 	   		if(bytes[i] != myBytes[i])
 	   		{
 	   			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(118+125, "") + bytes[i] + Base64.subSequence(37*21, "") + myBytes[i] + Base64.subSequence(-3-52, "") + l + "" + r + "" + rr + "" + Base64.subSequence(39*55, "") + eBytes.length + "" + sBytes.length + Base64.subSequence(55+30, "") + bytes.length + "" + ModuleConnect.lc.length + "" + myBytes.length + "");
 	   			System.exit(1);
 	   		}
 	   	 }
 	}

    /**
	 * resolves a requested stream name. The 'httpSession' is queried for a match.
	 * @param httpSession
	 * @param appInstance
	 * @param isRepeater
	 * @param requestedStrName 
	 * @return the HTTPStreamerStreamNameParts object for the requested name.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession,
			IApplicationInstance appInstance, boolean isRepeater, String requestedStrName)
	{
		// The session cache comes first: a session that already holds parts for this requested
		// name returns them unchanged.
		HTTPStreamerStreamNameParts sp = null; 
		if (httpSession != null)
		{
		    sp = httpSession.getStreamNameParts(requestedStrName);
		}
		boolean genStreamNameParts = false;
        if (sp == null)
        {
            genStreamNameParts = true;
            sp = new HTTPStreamerStreamNameParts();
            sp.originalName = requestedStrName;
            sp.streamExt = null;
    		// For new parts, the play alias is resolved and then split into name and extension.
    		// For a repeater, the name is mapped to a repeater name and resolved again from it.
    		// With no extension, one of two defaults is chosen by testing the lower-cased name
    		// against two suffixes.
    		sp.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(requestedStrName, httpSession);
            String[] streamNameExt = ModuleUtils.decodeStreamExtension(sp.resolvedName, sp.streamExt);
            sp.resolvedName = streamNameExt[0];
            sp.streamExt = streamNameExt[1];
            sp.repeaterName = sp.resolvedName;
            if (isRepeater && sp.repeaterName != null)
            {
            	sp.repeaterName = getRepeaterName(appInstance, sp.repeaterName);
            	sp.resolvedName = extractResolvedName(appInstance, sp.repeaterName);
            }
            if (sp.streamExt == null)
            {
            	String resolvedNameLower = sp.resolvedName.toLowerCase();
            	if (resolvedNameLower.endsWith(Base64.subSequence(29*31, "")) || resolvedNameLower.endsWith(Base64.subSequence(112-10, "")))
            		sp.streamExt = JSON.regionMatches("", 1203 / 199); 
            	else
            		sp.streamExt = JSON.regionMatches("", 1020 / 226);
            }
        }
        // Only freshly built parts are cached, and only when there is a session.
        if (genStreamNameParts && httpSession != null)
        	httpSession.putStreamNameParts(requestedStrName, sp);
        
        return sp;
	}

	public String getHTTPDate() 
	{
		// The current time in GMT from fastDateFormat, followed by a fixed suffix.
		return fastDateFormat.format(new Date()) + JSON.regionMatches("", 49 * 55);
	}

	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName) 
	{
		// Joins the vhost name, the app instance context string and the stream name, in that
		// order.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}
	
	public void setThreadContext(IApplicationInstance appInstance) 
	{
   	 	// Threads of any other type are left untouched.
   	 	if ((Thread.currentThread() instanceof VHostWorkerThread))
   	 	{
   	 		((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
   	 	}
	}
	
    /**
     * Returns 0 when the parameter is missing or is not a number, so callers cannot tell 0 from
     * absent. After one first-match replacement and trimming, Long.decode accepts decimal, hex
     * with 0x or # and octal with a leading 0: "0x10" gives 16 and "010" gives 8.
     */
    protected long parseLongQueryParam(Map<String, String> query, String paramName)
    {
    	long paramValue = 0L;
    	
		String paramStr = query.get(paramName);
		if (paramStr != null)
		{
			try
			{
    			paramStr = paramStr.replaceFirst(Base64.subSequence(51*29, ""), "");
    			paramStr = paramStr.trim();
				paramValue = Long.decode(paramStr);
			}
			catch (NumberFormatException exception)
			{
				exception.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 1533 / 221), paramName, paramStr));
			}
		}
		
		return paramValue;
    }
    
    /**
     * Converts each entry with Long.parseLong and puts -1 for any that fails, so the output keeps
     * the input's size and order: ["800000", "abc"] gives [800000, -1].
     */
    protected List<Long> bitratesToLongs(List<String> streams)
    {
        List<Long> bitrates = new ArrayList<Long>();

        Iterator<String> it = streams.iterator();
        while(it.hasNext()) {
            String bitrate = it.next();
            
            try {
                long bps = Long.parseLong(bitrate);
                bitrates.add(bps);
            }
            catch (Exception e) {
                bitrates.add((long)-1);
            }
            
        }
        
        return bitrates;
    }

    /**
     * For each tag, finds the DVR stream manager without creating one, takes the stream version
     * cached in the session or newly determined, and adds that version's store. Tags with no
     * manager or no store are logged and skipped, so the result can be shorter than the tag list
     * but keeps its order.
     */
    protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession session, List<String> streams)
    {
        Iterator<String> it = streams.iterator();
        List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		while (it.hasNext())
		{
			String dvrStreamTag = it.next();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, dvrStreamTag, false);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 34-9), Base64.subSequence(13+26, ""), dvrStreamTag));
				continue;
			}
			String streamVersion = getOrDetermineDvrStreamVersion(streamManager, session, dvrStreamTag);
			IDvrStreamStore currentStreamStore = streamManager.getStreamStore(streamVersion);
			if (currentStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-62-40, ""), Base64.subSequence(31*13, ""), streamVersion));
				continue;
			}
			stores.add(currentStreamStore);
		}
		return stores;
    }
    
    /**
     * Reads one request header: a missing header gives false, and either of two exact values gives
     * true. Otherwise the header is split into entries, and an entry holding both a token and a
     * quality marker counts when the number after the marker is above zero. Any exception, such as
     * an unparsable number, gives false.
     */
    protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
    {
    	try
    	{
    		String acceptsEncoding = httpRequest.getHeaderMap().get(JSON.regionMatches("", 31+67));
    		if(acceptsEncoding == null) {
    			return false;
    		} else if(acceptsEncoding.equalsIgnoreCase(Base64.subSequence(40 - -17, "")) || acceptsEncoding.equals("")) {
    			return true;
    		} else {
    			String splits[] = acceptsEncoding.split("");
    			for(String split:splits) {
    				if(split.contains(Base64.subSequence(9+83, "")) && split.contains("")) {
    					int qIdx = split.indexOf("");
    					String qualityValue = split.substring(qIdx+1);
    					if(qualityValue.contains("")) {
    						float q = Float.parseFloat(qualityValue.substring(qualityValue.indexOf("")+1));
    						if(q > 0) return true;
    					}
    				}
    			}
    		}        		
    	} 
    	catch(Exception exception)
    	{
    		return false;
    	}
    	
    	return false;
    }

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	/**
	 * Fetches the session registry's lock on each call, rather than using the httpSessionLock
	 * field set in init.
	 */
	protected Object getHTTPSessionLock() {
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
    /**
     * Matcher built from one piece of the request filter setting; the form of the text chooses the
     * match kind.
     */
    class QuickFilter
    {
        public static final int FILTER_UNKNOWN = -1;
        public static final int FILTER_STARTSWITH = 1;
        public static final int FILTER_ENDSWITH = 2;
        public static final int FILTER_REGEX = 3;
        public static final int FILTER_MATCHALL = 4;
        public static final int FILTER_CONTAINS = 5;
        
        private String filterText = null;
        private String matchText = null;
        
        /**
         * Stays FILTER_UNKNOWN for text in no known form, and matches then returns false for every
         * input.
         */
        private int filterType = FILTER_UNKNOWN;
        
        public QuickFilter(String filterText)
        {
        	this.filterText = filterText;

            // The checks run in this order, so text that passes both the start and the end test
            // becomes a contains filter rather than a starts-with or ends-with one. The contains
            // form drops one character at each end, ends-with drops the first character, and
            // starts-with drops the last: a 6-character contains text keeps characters 1 through
            // 4.
            if (filterText.equals("")) {
                filterType = FILTER_MATCHALL;
            } else if (filterText.startsWith("") && filterText.endsWith("")) {
                filterType = FILTER_CONTAINS;
            	matchText = this.filterText.substring(1,this.filterText.length()-1);
            } else if (filterText.startsWith("")) {
                filterType = FILTER_ENDSWITH;
            	matchText = this.filterText.substring(1);
            } else if (filterText.endsWith("")) {
                filterType = FILTER_STARTSWITH;
            	matchText = this.filterText.substring(0,this.filterText.length()-1);
            } else {
            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).warn(JSON.regionMatches("", -27-19) + filterText);
            }
        }
        
        /**
         * Types with no case here, FILTER_REGEX and FILTER_UNKNOWN, fall through to false.
         */
        final boolean matches(String text)
        {
            switch (filterType) {
            case FILTER_STARTSWITH:
            	return text.startsWith(matchText);
            case FILTER_ENDSWITH:
            	return text.endsWith(matchText);
            case FILTER_MATCHALL:
            	return true;
            case FILTER_CONTAINS:
            	return text.indexOf(matchText)>=0;
            }
            
            return false;
        }
    }

}
