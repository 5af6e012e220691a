/*
 * Serves HTTP streaming requests for live, DVR and VOD content. Connection messages enter through
 * service. Messages of type 3 either replay a request stored as pending on the connection's
 * RtmpSessionInfo or run idle and stalled-write timeouts. Every other message goes to serviceMsg,
 * which routes by path to onPlaylist (manifest or bootstrap data), onMediaFile (one media
 * fragment) or onCrossdomain. The playlist and fragment handlers resolve the application context,
 * run a licence check at most every five seconds, get or create the HTTP streamer session,
 * validate it and write the bytes. When onPlaylist finds a stream that is not ready yet, it stores
 * the request so a later type 3 call can retry it; requests that are neither handled nor pending
 * get a 404. init must run first: it loads the configuration fields and creates the DVR player
 * adapter that the DVR paths cast and use.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Acts both as the request adapter and as the session factory. onPlaylist and onMediaFile pass
 * this adapter to getOrCreateSession, so sessions come from createHTTPSessionInstance. The
 * handlers then cast sessions to HTTPStreamerSessionSanJose.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key for all logging in this adapter, and the class whose debug level init checks.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> thisClass = HTTPStreamerAdapterSanJoseStreamer.class;
    
    /**
     * Gates the extra info logging of request strings, paths, session ids and the first bytes of
     * responses. Only init turns it on, when the logger has debug enabled.
     */
    protected boolean debugLog = false;

    /**
     * Minimum age in milliseconds of the cached crossdomain content before onCrossdomain reads the
     * file again.
     */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

    /**
     * Milliseconds, counted from the request's creation time, that a replayed request may keep
     * going pending before service drops it with a 404.
     */
    protected int requestTimeout = 8000;
    /**
     * Idle milliseconds after which a connection marked close-on-idle, with nothing queued to
     * write, is closed by service.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle milliseconds after which other connections with an empty write queue are closed. It is
     * also how long a non-empty write queue may keep the same byte count before the connection is
     * treated as stalled and closed.
     */
    protected int tcpKeepAliveTimeout = 5 * 1000;
    
    /**
     * Default content types. init may replace each one from the adapter properties.
     */
    protected String playlistMimeType = Base64.subSequence(8 - -24, "");
    protected String videoMimeType = JSON.regionMatches("", 504 / 103);
    protected String audioAACMimeType = Base64.subSequence(-23 - 47, "");
	protected String audioMP3MimeType = JSON.regionMatches("", 904 / 203);
	protected String keyMimeType = Base64.subSequence(-12 - -14, "");
	
    /**
     * Crossdomain file path. It may hold placeholders that getCrossdomainFile expands once, using
     * the vhost's name and home path.
     */
    protected String crossdomainPath = JSON.regionMatches("", 86 + 125);
    /**
     * Set once the placeholders in crossdomainPath have been expanded, so expansion happens at
     * most once.
     */
    protected boolean crossdomainResolved = false;
    /**
     * Time of the last crossdomain read; -1 until the file has been found once.
     */
    protected long lastCrossdomainRead = -1;
	/**
	 * Cached crossdomain file content. It stays null until a read succeeds and keeps its last
	 * value when a later read fails.
	 */
	protected String crossdomainStr = null;

    /**
     * Query parameter names. onPlaylist reads the play start and duration values;
     * buildTimedTextRequest reads the caption language and file values. Each name can be
     * overridden in init.
     */
    protected String playStartQueryParameter = Base64.subSequence(110 + 29, "");
    protected String playDurationQueryParameter = Base64.subSequence(59 - -48, "");
    protected String captionLanguageQueryParameter = Base64.subSequence(37 + 52, "");
    protected String captionFilenameQueryParameter = JSON.regionMatches("", 24 - 40);
    
	public HTTPStreamerAdapterSanJoseStreamer()
    {
        super();
    }

    /**
     * Calls the base init first, then overrides each configuration field from the adapter
     * properties. Each lookup passes the field's current value as the fallback, so a missing
     * property keeps the default declared above.
     */
    @Override
    public void init()
    {
        super.init();

        setSessionProtocol(2);
        
        // Must be a DvrPlayerAdapterSanJose: onPlaylist and getDvrChunk cast dvrPlayerAdapter to
        // this type to build manifests, bootstrap data and fragments.
        dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
    	
        // This lookup goes through the properties field directly, while the ones below go through
        // getProperties().
        crossdomainPath = properties.getPropertyStr(Base64.subSequence(-54 - -19, ""), crossdomainPath);

        playlistMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 29 * 63), playlistMimeType);
    	videoMimeType = getProperties().getPropertyStr(Base64.subSequence(63 * 9, ""), videoMimeType);
        audioAACMimeType = getProperties().getPropertyStr(Base64.subSequence(-33 - -37, ""), audioAACMimeType);
        audioMP3MimeType = getProperties().getPropertyStr(Base64.subSequence(658 / 189, ""), audioMP3MimeType);
    	keyMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 107 + 101), keyMimeType);

        // The three timeouts are integers in milliseconds; service reads them on every type 3
        // message.
        requestTimeout = getProperties().getPropertyInt(JSON.regionMatches("", -37 - -54), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(JSON.regionMatches("", -39 - -8), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.subSequence(33 * 55, ""), tcpKeepAliveTimeout);

        playStartQueryParameter = getProperties().getPropertyStr(Base64.subSequence(511 / 165, ""), playStartQueryParameter);
        playDurationQueryParameter = getProperties().getPropertyStr(Base64.subSequence(9 * 3, ""), playDurationQueryParameter);
        captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 1493 / 246), captionLanguageQueryParameter);
        captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.subSequence(118 + 68, ""), captionFilenameQueryParameter);

        // Debug logging is decided once, here, from the logger level at initialisation time.
        if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
            debugLog = true;
    }
    
    /**
     * Trims the request string at the marker it searches for, then asks the base class whether it
     * can handle the request. If the base declines, the request is still accepted when it contains
     * a fixed token. In debug mode the trimmed string and the decision are logged.
     */
    @Override
	public boolean canHandle(String requestStr)
    {
    	int startSession = requestStr.indexOf("");
    	if (startSession >= 0)
    		requestStr = requestStr.substring(0, startSession);
    	
    	boolean ret = super.canHandle(requestStr);
    	if (!ret) {
    		ret = requestStr.indexOf(Base64.subSequence(11 - 46, "")) >= 0;
    	}
        
        if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence(41 * 17, "") + requestStr + Base64.subSequence(5 * 41, "") + ret);

        return ret;
    }

    /**
     * Entry point for each connection message. A type 3 message carries no new request here. It
     * either retries the pending request stored on the connection or checks whether the idle
     * connection should be closed. Any other message goes straight to serviceMsg.
     */
    public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
    {
    	long now = System.currentTimeMillis();
    	if (req.getType() == 3)
    	{
    		// retry a pending request or check the connection timeouts
    		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(91 + 68, ""));
    		// Clearing the slot before the replay lets onPlaylist store the same request again if
    		// it is still pending, and isPendingRequest then shows that it did.
    		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
    		if (pendingRequest != null)
    		{
    			serviceMsg(now, session, pendingRequest, resp);
    			// The request is given up only if the replay stored it again and its age exceeds
    			// requestTimeout. For example, created at 1000 and replayed at 9500 with the
    			// default 8000 gives 8500 > 8000, so the slot is cleared and a 404 is returned.
    			if (sessionInfo.isPendingRequest() && now - pendingRequest.getCreateTime() > requestTimeout)
    			{
    				WMSLoggerFactory.getLogger(thisClass).warn(JSON.regionMatches("", 55 * 11) + requestTimeout);
    				sessionInfo.getAndClearPendingRequest();
    				resp.setResponseCode(404);
    			}
    		}
    		else
    		{
    			// Idle time is measured from the connection's last I/O. The queued write byte
    			// count tells an idle but drained connection apart from one whose writes are not
    			// moving.
    			long idleTime = now - session.getLastIoTime();
    			long scheduledWriteBytes = session.getScheduledWriteBytes();
    			boolean closed = false;
    			if (scheduledWriteBytes <= 0)
    			{
    				// Resetting the tracker to -1 means no byte count is being watched. The next
    				// non-empty queue then starts a new stall window instead of being compared
    				// with an old count.
    				sessionInfo.setLastBytesToWriteBytes(-1L);
    				// Close-on-idle connections use the short tcpTimeToLive (500 ms by default).
    				// The others use tcpKeepAliveTimeout (5000 ms by default).
    				if (sessionInfo.isCloseOnIdle())
    				{
    					if (idleTime >= tcpTimeToLive)
    						session.close();
    				}
    				else if (idleTime >= tcpKeepAliveTimeout)
    				{
    					session.close();
    					closed = true;
    				}
    			}
    			else
    			{
    				long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
    				long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
    				// A stall is the same non-zero queued byte count seen on two checks. For
    				// example, 2000 bytes first seen at 0 and still 2000 at 6000 exceeds 5000, so
    				// the connection is closed. Any change in the count records the new count and
    				// time instead, which restarts the window.
    				if (lastBytesToWriteBytes != -1L && lastBytesToWriteBytes == scheduledWriteBytes)
    				{
    					// nothing was written since the last check
    					if (now - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
    					{
    						session.close();
    						closed = true;
    					}
    				}
    				else
    				{
    					sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
    					sessionInfo.setLastBytesToWriteTimecode(now);
    				}
    			}
    			
    			// Touching every HTTP session on a connection that stays open keeps those sessions
    			// alive between requests.
    			if (!closed)
    			{
    				for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession())
    					httpSession.touch(now);
    			}
    		}
    	}
    	else
    	{
    		serviceMsg(now, session, req, resp);
    	}
    }

    /**
     * Normalises the request path and routes it to one handler, wrapping the raw request and
     * response in HTTP streamer adapters. Any exception is logged and swallowed, so the response
     * keeps whatever the handler had set before failing.
     */
    public void serviceMsg(long now, IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
    {
    	try
    	{
    		// The RtmpSessionInfo on the connection is shared with service and the handlers. It
    		// holds the close-on-idle flag, the pending request and the registered HTTP sessions.
    		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 68 + 72));
    		String path = req.getPath();
    		// Removes a single trailing character so the suffix tests below see the bare resource
    		// name.
    		if (path.endsWith(Base64.subSequence(30 - 41, "")))
    			path = path.substring(0, path.length() - 1);
    		
    		if (debugLog)
    			WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence(791 / 122, "") + path);
    		
    		HTTPStreamerRequest httpReq = new HTTPStreamerRequest(req);
    		HTTPStreamerResponse httpRes = new HTTPStreamerResponse(resp);
    		IVHost vhost = req.getVHost();
    		
    		httpReq.getHeader(Base64.subSequence(51 - 14, ""));
    		String headerValue = httpReq.getHeader(Base64.subSequence(17 * 27, ""));
    		// Close-on-idle is decided again on every request from a header value compared without
    		// regard to case. It selects which idle timeout service applies to this connection.
    		boolean closeOnIdle = false;
    		if (headerValue != null && headerValue.equalsIgnoreCase(Base64.subSequence(70 + 80, "")))
    			closeOnIdle = true;
    		sessionInfo.setCloseOnIdle(closeOnIdle);
    		
    		// The query part is cut off before the suffix tests, so query parameters cannot change
    		// the routing.
    		int queryIndex = path.indexOf("");
    		if (queryIndex >= 0)
    			path = path.substring(0, queryIndex);
    		
    		// A path with neither playlist suffix goes to onMediaFile when it contains the
    		// fragment marker, or to onCrossdomain when it ends with the crossdomain suffix. Any
    		// other such path gets no handler call.
    		if (!path.endsWith(JSON.regionMatches("", 118 + 82)) && !path.endsWith(Base64.subSequence(39 * 19, "")))
    		{
    			if (path.indexOf(Base64.subSequence(61 * 53, "")) >= 0)
    				onMediaFile(now, session, vhost, httpReq, httpRes);
    			else if (path.endsWith(Base64.subSequence(-44 - -26, "")))
    				onCrossdomain(now, session, vhost, httpReq, httpRes);
    		}
    		else
    		{
    			// The boolean tells onPlaylist whether to build a manifest (text) or bootstrap
    			// bytes, chosen by which of the two suffixes the path ends with.
    			onPlaylist(now, session, vhost, httpReq, httpRes, path.endsWith(JSON.regionMatches("", -4 - -12)));
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(thisClass).error(JSON.regionMatches("", -55 - 27) + e.toString());
    		e.printStackTrace();
    	}
    }

    /**
     * Returns the given session unchanged. When there is none, it builds a new
     * HTTPStreamerSessionSanJose and fills it with the request's details. The new session is not
     * stored anywhere by this method; callers use it only so that stream-name resolution has a
     * session to read from.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpReq)
    {
        IHTTPStreamerSession phantomSession = httpSession;
        if (phantomSession == null)
        {
            phantomSession = new HTTPStreamerSessionSanJose();
            if (httpReq != null)
                phantomSession.extractHTTPRequestInfo(httpReq);
        }
        
        return phantomSession;
    }

    /**
     * Expands placeholders in crossdomainPath on the first call that has a vhost, then marks the
     * path resolved. While the vhost is null, each call returns a File for the unexpanded path and
     * expansion is tried again next time.
     */
    public File getCrossdomainFile()
    {
    	if (!crossdomainResolved && super.vhost != null)
    	{
	        Map map = new HashMap<>();
	        map.put(JSON.regionMatches("", 59 * 59), super.vhost.getName());
	        map.put(Base64.subSequence(459 / 75, ""), super.vhost.getHomePath());
	        crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, map);
	        crossdomainResolved = true;
    	}
    	
    	return new File(crossdomainPath);
    }
    
    /**
     * Serves the crossdomain file from an in-memory copy that is reloaded at most every
     * CROSSDOMAIN_READ_FREQUENCY milliseconds. A missing or empty copy gives a 404.
     */
    public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
    {
        try
        {
        	// Reloads when nothing is cached yet or the copy is older than 5000 ms. For example,
        	// with the last read at 10000, a request at 14000 uses the cache and one at 15001
        	// reads the file again.
        	if (crossdomainStr == null || (now - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
        	{
        		File crossdomainFile = getCrossdomainFile();
        		// When the file does not exist, neither the cache nor the read time changes, so
        		// earlier content keeps being served.
        		if (crossdomainFile.exists())
        		{
        	        BufferedReader reader = null;
        			try
        			{
            	        // Lines are rejoined with a newline after each one, the last included, so
            	        // line endings are normalised to newlines.
            	        StringBuffer crossdomainBuff = new StringBuffer();
                        reader = new BufferedReader(new FileReader(crossdomainFile));
                        String line = null;
                        while ((line = reader.readLine()) != null)
                        	crossdomainBuff.append(line + "\n");
                        crossdomainStr = crossdomainBuff.toString();
        			}
        			catch (Exception e)
        			{
        			}
        			finally
        			{
        				if (reader != null)
        				{
        					try
        					{
        						reader.close();
        					}
        					catch (Exception e)
        					{
        					}
        				}
        			}
        			// The read time is updated even when reading failed, so a failed read is
        			// retried on the next request only if nothing was cached yet.
        			lastCrossdomainRead = now;
        		}
        	}
        	
        	// Both null and zero-length content count as no file and give a 404.
        	boolean crossdomainStrIsValid = true;
        	
        	if (crossdomainStr == null)
        		crossdomainStrIsValid = false;
        	else if (crossdomainStr.length() == 0)
        		crossdomainStrIsValid = false;

            try
            {
            	if (crossdomainStrIsValid)
            	{
	    			httpRes.setHeader(JSON.regionMatches("", 51 * 37), "");
	    			httpRes.setHeader(JSON.regionMatches("", 274 / 44), "");
	    			httpRes.setHeader(Base64.subSequence(59 * 47, ""), "");
	    			// Headers are set before the body is written. The text is converted with the
	    			// platform default charset.
	    			httpRes.getOutputStream().write(crossdomainStr.getBytes());
            	}
            	else
            	{
            		httpRes.setResponseCode(404);
            	}
            }
            catch (Exception e)
            {
    			// Write failures are only logged; the response is left as it was when the failure
    			// happened.
    			WMSLoggerFactory.getLogger(thisClass).error(JSON.regionMatches("", 101 + 31) + e.toString());
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence(41 * 43, "") + e.toString());
			e.printStackTrace();
        }
    }

	/**
	 * Answers a manifest or bootstrap request in three phases inside the labelled block. First,
	 * for DVR, repeater-live and live streams, it checks that every stream and playlist exists and
	 * is ready. Next, it gets or creates the session and validates it. Last, it builds the text
	 * manifest or bootstrap bytes from DVR stores, live packetizers or a VOD index and writes
	 * them. Any break out of the block jumps to the closing step: a stream that is not ready yet
	 * stores the request for a retry, and anything else not handled gets a 404.
	 */
	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes, boolean isManifest)
    {
    	// handled becomes true only once a status code or a body has been set. pending asks the
    	// closing step to keep the request for a retry instead of answering 404.
    	boolean handled = false;
    	boolean pending = false;
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 96 - 83));
    	
    	String sessionQueryStr = null;
    	// Collects the stream version chosen for each DVR stream during the readiness checks, so a
    	// new session's DvrSessionInfo can record them.
    	HashMap<String,String> streamVersions = new HashMap<String,String>();
    	// Set during the DVR readiness checks and used again when the new session's DvrSessionInfo
    	// and the bootstrap data are built later in this call.
    	DvrPlaylistRequest dvrPlaylistRequest = null;
    	IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
    	
    	String logPrefix = "";
    	
    	process:
    	{
    	try
        {
			// Everything depends on the original URL header. Without it nothing is done and the
			// request ends with a 404.
			String origUrl = httpReq.getHeader(Base64.subSequence(93 + 121, ""));
	    	if (origUrl != null)
	    	{
	    		origUrl = HTTPStreamerUtils.urlDecode(origUrl);	    		
	        	if (origUrl.endsWith(Base64.subSequence(89 + 113, "")))
	        		origUrl = origUrl.substring(0, origUrl.length() - 1);

	    		// Parses the URL into application, instance, stream name and query string.
	    		// onMediaFile passes 2 where this passes 1.
	    		SanJoseStreamingURL sjReq = new SanJoseStreamingURL(origUrl, 1);
	    		String appName = sjReq.getAppName();
	    		String appInstName = sjReq.getAppInstanceName();
	    		String asName = sjReq.getStreamName();
	    		httpReq.getHeader(Base64.subSequence(61 * 59, ""));
	    		String queryStr = sjReq.getQueryStr();
	    		
	    		// userQueryStr is the request's own query reassembled from its parsed parameters.
	    		// It is later extended with the session's stored user query and written back into
	    		// the manifest.
	    		Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
	    		String userQueryStr = HTTPUtils.assembleQueryStr(queryParams);
	    		
	    		String abstStreamName = null;
        		logPrefix = "" + origUrl + Base64.subSequence(63 * 53, "") + appName + "" + appInstName;
	    		
        		// Without an application context only a warning is logged, and the request ends
        		// with a 404.
        		IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
	    		if (appContext == null)
		        {
		        	WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence(70 + 48, "") + logPrefix + JSON.regionMatches("", 47 * 9) + appName + "" + appInstName);
		        }
	    		else
	    		{
	    			IApplicationInstance appInstance = appContext.getAppInstance();
	    			setThreadContext(appInstance);
	    			
	    			String streamDomain = getStreamDomainStr(appInstance, asName);
	    			String bitrateString = null;

	    			vhost.getHTTPStreamerContext();

	    			// The live, repeater and DVR flags choose both the readiness checks and the
	    			// content builder. For playlists, DVR is decided from the application and the
	    			// query parameters, while onMediaFile decides it from the URL.
	    			boolean isLive = isLive(appInstance);
	    			boolean isRepeater = isRepeater(appInstance);
	    			boolean isDvr = isDvr(appInstance, queryParams);
					String dvrId = determineDvrId(isDvr, isRepeater);
	    			TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryParams);
    				
	    			// For bootstrap requests the URL also carries a session id and a bitrate.
	    			// bitrateString stays null when the bitrate is not positive, and the later
	    			// bitrate-to-stream lookups are given that null.
	    			if (!isManifest)
	    			{
		    			SanJoseFragmentId sanJoseFragData = SanJoseFragmentId.parseURL(origUrl, false);
		    			if (sanJoseFragData != null)
		    			{
		    				sessionQueryStr = sanJoseFragData.getSessionId();
		    				if (sanJoseFragData.getBitrate() > 0)
		    					bitrateString = sanJoseFragData.getBitrate()+"";
		    			}
	    			}	
	    			
	    			// do only once / 5 seconds
	    			boolean authenticateClient = appContext.isHTTPOriginOn();
	    			// The timestamp lives in the base class and is updated before the check runs,
	    			// so across all requests the check runs at most once per 5000 ms. Any failure
	    			// inside it, including an exception from the lookups, is turned into a
	    			// LicensingException.
	    			if (authenticateClient && (super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck) > 5000L))
	    			{
	    				super.lastHTTPOriginLicenseCheck = now;
    		    		try
		    			{
    		            	String seeds = (String)MediaStreamBase.sinfo.get("");
    		            	String magic = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), seeds);
    		            	if (magic.indexOf(Base64.subSequence(-37 - -4, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && magic.indexOf(""+((String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 198 / 50)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
    		            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    		            } catch (Exception e) {
    		            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		    			}
	    			}
	    			// Returns the session for the session id and domain, or a new one, together
	    			// with whether it was created by this call. httpSession may be null, which the
	    			// later steps test for.
	    			HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpReq, this, appContext, sessionQueryStr, streamDomain, authenticateClient, now);
	    			IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
			    	boolean newSession = sessionResponse.didCreate;    			

	        		// The DVR readiness check needs only resolved stream names, so a phantom
	        		// session is used. When the name cannot be resolved the request ends with a
	        		// 404 rather than as pending.
	        		if (isDvr)
		    		{
	        			// only the stream names are needed here, so pass in a phantom session
	        			HTTPStreamerStreamNameParts tmpParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstance, isRepeater, asName);
	        			if (tmpParts.resolvedName == null)
	        				break process;
	        			// Content type 2 resolves to an index listing several stream names. Each
	        			// of those names must have a ready DVR store. Other content types check
	        			// the single resolved stream.
	        			if (appInstance.getMediaReaderContentType(tmpParts.streamExt) == 2)
	        			{
	        				IHTTPStreamerSanJoseIndex sanJoseIndex;
	        				// Uses the session's cached index when a session exists. Otherwise an
	        				// index is created without one.
	        				if (httpSession != null)
	        					sanJoseIndex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, asName, tmpParts.streamExt, tmpParts.resolvedName);
	        				else
	        					sanJoseIndex = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, asName, tmpParts.streamExt, tmpParts.resolvedName);
	            			// A missing index, or one with no bitrates, ends with a 404, not a
	            			// retry.
	            			if (sanJoseIndex == null || sanJoseIndex.getBitrates().isEmpty())
	    	            		break process;
	            			
	            			Iterator<String> streamNameIter = sanJoseIndex.getStreamNames().iterator();
	            			List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
	            			while(streamNameIter.hasNext()) {
		        				String dvrStreamName = streamNameIter.next();
		        				// For repeaters the DVR repeat is started for each stream before
		        				// its manager is looked up, so a stream missing now can appear by
		        				// the time the request is retried.
		        				if (isRepeater)
		        					startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, dvrStreamName));
	            				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
	            				// A missing manager or store marks the request pending but keeps
	            				// looping, so every stream's repeat is started in the same pass.
	            				if (dvrStreamManager == null)
	            				{
	            					pending = true;
	                    			continue;
	            				}
	
	            				String streamVersion = null;
		            			// An existing session reuses its stored version and playlist
		            			// request, so the client stays on the same recording. A new
		            			// session picks the version with determineDvrStreamVersion, which
		            			// also records the choice in streamVersions.
		            			if (!newSession)
		            			{
		            				DvrSessionInfo dvrSessionInfo = null;
		            				if (httpSession != null)
		            					dvrSessionInfo = httpSession.getDvrSessionInfo();
		            				if (dvrSessionInfo != null)
		            				{
			            				streamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
			            				dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
		            				}
		            			}
		            			if (streamVersion == null)
		            			{
		            				streamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, dvrStreamName);
		            			}
		            			
	            				IDvrStreamStore dvrStoreLocal = dvrStreamManager.getStreamStore(streamVersion);
	            				if (dvrStoreLocal == null)
	            				{
	            					pending = true;
	                    			continue;
	            				}
	            				dvrStores.add(dvrStoreLocal);
	            			}
	        				// stop if any of the streams is missing
	            			if (pending)
	            				break process;
	            			// The playlist request is built once from all the collected stores and
	            			// the query parameters when the session had none. A null result means
	            			// it is not ready yet.
	            			if (dvrPlaylistRequest == null)
	            				dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryParams);
	            			if (dvrPlaylistRequest == null)
	            			{
	            				pending = true;
	            				break process;
	            			}
	            			// The alignment is looked up from the index bitrates and the stores.
	            			// Its id is later saved in a new session's DvrSessionInfo and it is
	            			// passed to the bootstrap builder.
	            			if (dvrPlaylistAlignment == null)
	            			{
	            				dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, sanJoseIndex.getBitrates(), dvrStores);
	            			}
	            			
	                        if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
	                        {
	                            pending = true;
	                            break process;
	                        }
	        			}
	        			else
	        			{
		        			// Single-stream DVR performs the same steps as the loop above for one
		        			// resolved name: start the repeat, then require a manager, a store and
		        			// a ready playlist, marking pending otherwise.
		        			if (isRepeater)
		    					startDvrRepeat(appContext, tmpParts.repeaterName);
		    				
			        		String dvrStreamName = tmpParts.resolvedName;
		    				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
		        			if (dvrStreamManager == null)
		        			{
		        				pending = true;
		        				break process;
		        			}
		            		
		        			String streamVersion = null;
			    			if (!newSession)
			    			{
			    				DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
			    				if (dvrSessionInfo != null)
			    				{
				    				streamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
				    				dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
			    				}
			    			}
			    			if (streamVersion == null)
			    			{
			    				streamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, dvrStreamName);
			    			}
			    			
		        			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
		        			if (dvrStreamStore == null)
		        			{
		        				pending = true;
		        				break process;
		        			}
		                    if (dvrPlaylistRequest == null)
		                        dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
		                    // exit if playlist is not ready
		                    if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
		                    {
		                        pending = true;
		                        break process;
		                    }
	        			}
	        		}
		            else if (isRepeater && isLive)
		            {
		    			MediaStreamMap mediaStreams = appInstance.getStreams();
		    			
	        			// only the stream names are needed here, so pass in a phantom session
		            	HTTPStreamerStreamNameParts genericNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstance, isRepeater, asName);
		    			if (genericNameParts.resolvedName == null)
		    				break process;
	        			if (appInstance.getMediaReaderContentType(genericNameParts.streamExt) == 2)
	        			{
	        				IHTTPStreamerSanJoseIndex sanJoseIndex;
	        				if (httpSession != null)
	        					sanJoseIndex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, asName, genericNameParts.streamExt, genericNameParts.resolvedName);
	        				else
	        					sanJoseIndex = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, asName, genericNameParts.streamExt, genericNameParts.resolvedName);
	            			// A missing index ends with a 404. A not-ready packetizer sets pending
	            			// but the loop continues, so every rendition's repeat gets started.
	            			if (sanJoseIndex == null)
	            				break process;
		            		List<String> renditions = sanJoseIndex.getStreamNames();
		            		Iterator<String> renIter = renditions.iterator();
		            		while (renIter.hasNext()) {
		            			String renditionStreamName = renIter.next();
		            			if (isRepeater)
		            				startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, renditionStreamName));
		
			    				ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(renditionStreamName, super.liveStreamPacketizer, false);
			    				if (liveStreamPacketizer == null) {
		            				pending = true;
			            			continue;
			    				}
			    				if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
			    					pending = true;
		            		}
		        			// exit if not all streams are ready
		    				if (pending)
		    					break process;
	        			}
	        			else
	        			{
		            		if (isRepeater)
		    					startLiveStreamRepeat(appContext, genericNameParts.repeaterName);
		
			    			ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(genericNameParts.resolvedName, super.liveStreamPacketizer, false);
			    			
			    			// exit if stream that should exist does not
				    		if (liveStreamPacketizer == null)
				    		{
				    			pending = true;
				    			break process;
				    		}
			    			// exit if playlist is not ready
			    			if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
			    			{
			    				pending = true;
					    		break process;
			    			}
	        			}
		            }
	    			else if (isLive) 
	    			{	
	        			MediaStreamMap mediaStreams = appInstance.getStreams();
	        			
		            	HTTPStreamerStreamNameParts genericNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstance, isRepeater, asName);
		    			if (genericNameParts.resolvedName == null)
		    				break process;
	        			if (appInstance.getMediaReaderContentType(genericNameParts.streamExt) != 2)
    	    			{
	        				abstStreamName = genericNameParts.resolvedName;
    		    			ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(genericNameParts.resolvedName, super.liveStreamPacketizer, false);
    		    			
    		    			// exit if stream that should exist does not
    			    		if (liveStreamPacketizer == null)
    			    		{
    			    			if (isRepeater)
    			    				pending = true;
    			    			break process;
    			    		}
    		    			// exit if playlist is not ready
    		    			if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
    		    			{
    		    				pending = true;
    				    		break process;
    		    			}
    	    			}
	    			}

	    			if (debugLog)
	    				WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence(7 * 39, "") + sessionQueryStr);
	    			// Resolves the name with the real session when there is one, so the result can
	    			// depend on session state. An unresolved name ends with a 404.
	    			HTTPStreamerStreamNameParts vodNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, isRepeater, asName);
	    			if (vodNameParts.resolvedName != null) {
	    				if (httpSession == null) {
	    		    		WMSLoggerFactory.getLogger(thisClass).warn(JSON.regionMatches("", 75 - 11)+origUrl+Base64.subSequence(189 / 43, "")+appName+""+appInstName);
	    				}
	    				else
	    				{
			    			// Only a new session is given its stream name and extension and, for
			    			// DVR, a DvrSessionInfo holding the version choices, playlist request
			    			// and alignment id gathered above.
			    			if (newSession)
			    			{
		    	    			httpSession.setStreamExt(vodNameParts.streamExt);
		    	    			httpSession.setStreamName(vodNameParts.resolvedName);
		    	    			if (isDvr)
		    	    			{
		    	    				String dvrPlaylistAlignmentId = null;
		    	    				if (dvrPlaylistAlignment != null)
		    	    					dvrPlaylistAlignmentId = dvrPlaylistAlignment.getId();
		    	    				httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersions, dvrPlaylistRequest, dvrPlaylistAlignmentId));
		    	    			}
			    			}
	
			    			// The session id is added to the query parameters, so the playlist
			    			// requests built from queryParams further down include it.
			    			queryParams.put(Base64.subSequence(23 * 19, ""), httpSession.getSessionId());
			    			// Registers the session on the connection, so each later type 3 tick
			    			// in service touches it.
			    			sessionInfo.addHTTPSession(httpSession);
			    			
			    			boolean isReady = false;
			    			boolean valid = false;
	    	    			if (httpSession != null)
	    	    			{
	    	    				// A session that is not validated gets a 403 with a warning; one
	    	    				// that is validated but not active gets a 403 without one.
	    	    				HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, vodNameParts.resolvedName, vodNameParts.streamExt, queryStr, JSON.regionMatches("", 37 * 3), httpSession, httpReq.getRemoteAddr(), now, isDvr, isLive);
	    	    	    		valid = sessionValid.isValidated;
	    	    				isReady = sessionValid.isActive;
	    	    			}
			    			
			    			if (!valid)
			    			{
	                            WMSLoggerFactory.getLogger(thisClass).warn(JSON.regionMatches("", 589 / 153));
	                            httpRes.setResponseCode(403);
	                            handled = true;
			    			}
			    			else if (!isReady)
			    			{
	                            httpRes.setResponseCode(403);
	                            handled = true;
			    			}
			    			else
			    			{
		    	    			// Creation is announced only for new sessions that passed both
		    	    			// checks, and before the accept, redirect and domain checks.
		    	    			if (newSession)
		    	    			{
		    	    				notifySessionCreate(httpSession, appInstance);
		    	    			}
		    	    			
		    	    			if (!httpSession.isAcceptSession())
		    	    			{
			                        httpRes.setResponseCode(403);
			                        handled = true;
		    	    			}
		    	    			else if (httpSession.isRedirectSession())
		    	    			{
		    	    	    		WMSLoggerFactory.getLogger(thisClass).info(JSON.regionMatches("", 33 * 7)+origUrl+JSON.regionMatches("", 47 * 35)+httpSession.getSessionId()+Base64.subSequence(97 - 61, "")+httpSession.getRedirectSessionURL());
		    	    				httpSession.doSessionRedirect(httpRes);
			                        handled = true;
		    	    			}
		    	    			else if (!httpSession.isValidStreamDomainStr(streamDomain) && appContext.isStreamDomainProtectionActive())
		    	    			{
			                        httpRes.setResponseCode(403);
			                        handled = true;
		    	    			} 
		    	    			else
		    	    			{
		    		    			// The session's stored user query is appended after the
		    		    			// request's own one, joined by the separator when both are
		    		    			// present.
		    		    			String userQueryStr2 = httpSession.getUserQueryStr();
		    		    			if (userQueryStr2 != null)
		    		    			{
			    	    				if (userQueryStr.length() > 0)
			    	    					userQueryStr += "";
			    	    				userQueryStr += userQueryStr2;
		    		    			}
		    	    			
				    		        // The play window starts from the session's values and can be
				    		        // overridden by query parameters. A value that does not parse
				    		        // is ignored; for example, a start value of 30000 replaces the
				    		        // session's start, while a non-numeric value keeps it.
				    		        long playStartOffset = httpSession == null ? 0 : httpSession.getPlayStart();
				    		        long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
	
				    		        String qval = null;
				    		        qval = queryParams.get(playStartQueryParameter);
				    		        if (qval != null) {
				    		        	try {
				    		        		playStartOffset = Long.parseLong(qval);
				    		        	} catch (Exception e) {}
				    		        }
				    		        qval = queryParams.get(playDurationQueryParameter);
				    		        if (qval != null) {
				    		        	try {
				    		        		playDuration = Long.parseLong(qval);
				    		        	} catch (Exception e) {}
				    		        }
				                    
		    	    				// xml holds text manifests and bytes holds bootstrap data. The
		    	    				// bootstrap version stays -1 and the chunk range stays null
		    	    				// unless the context has fragment request error debugging
		    	    				// turned on; only then are the extra headers sent.
		    	    				String xml = null;
									byte bytes[] = null;
									int abstBootstrapVersion = -1;
									long chunkRange[] = null;
		    	    				
		    	    				if (isDvr)
			    	    			{
			    	        			if (appInstance.getMediaReaderContentType(vodNameParts.streamExt) == 2)
			    	        			{
			    	            			IHTTPStreamerSanJoseIndex tempIndexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, asName, vodNameParts.streamExt, vodNameParts.resolvedName);
			    	            			if (tempIndexLive == null)
			    	    	            		break process;
			
			    	            			if (httpSession != null)
				    	    				{
				    	    					// Every listed stream name becomes a valid domain
				    	    					// string for the session. Repeaters also lock those
				    	    					// streams against the DVR packetizer and repeater.
				    	    					List<String> lockParts = tempIndexLive.getStreamNames();
			                                    httpSession.addStreamDomainStrs(lockParts);
				    	    					if (isRepeater)
				        			        		httpSession.lockRepeaterStreams(lockParts, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
				    	    				}
			    	            			
			    	            			// For a manifest, a store is collected for every
			    	            			// listed stream. These manager lookups pass false
			    	            			// where the readiness checks passed true. A missing
			    	            			// piece makes a repeater request pending and is only
			    	            			// logged otherwise; in both cases the request ends
			    	            			// once the loop is done.
			    	            			if (isManifest) {
			    		            			DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
			                                    DvrPlaylistRequest tempPlaylistRequest = dvrSessionInfo.getPlaylistRequest();

				    	            			Iterator<String> streamNameIter = tempIndexLive.getStreamNames().iterator();
					            				boolean notReady2 = false;
				    	            			List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
				    	            			while(streamNameIter.hasNext()) {
						        					String dvrStreamName = streamNameIter.next();
		            			            		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
			    				            		if (dvrStreamManager == null)
			    				            		{
			            								notReady2 = true;
				                            			if (isRepeater)
				                            			{
				                            				pending = true;
				    				            			continue;
				                            			}
		    		                            		WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(650 / 115, ""), JSON.regionMatches("", 36 + 22), origUrl, dvrStreamName));
				    	            					continue;
					            					}

				            						// Takes the version already mapped in the session
				            						// for this stream, or determines one.
				            						String dvrStreamStoreName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
				            						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamStoreName);
				    	            				if (dvrStreamStore == null)
				    	            				{
				            							notReady2 = true;
				                            			if (isRepeater)
				                            			{
				                            				pending = true;
				    				            			continue;
				                            			}
		    		                            		WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(11 + 31, ""), Base64.subSequence(571 / 151, ""), origUrl, dvrStreamStoreName));
				    	            					continue;
					            					}
				    	            			
					            					dvrStores.add(dvrStreamStore);
				            					}

				            					// exit if something is missing
					            				if (notReady2)
					            					break process;
		            	            		
				    	            			// Prefers the session's playlist request and builds
				    	            			// one from the collected stores only when the
				    	            			// session has none. A playlist that is not ready
				    	            			// makes the request pending.
				    	            			if (tempPlaylistRequest == null)
				    	            				tempPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryParams);
				
				    	        				if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, tempPlaylistRequest))
				    		                	{
				    		                    	notReady2 = true;
				    		                    	pending = true;
				    		                	}
				    				    	
				    	            			if (notReady2)
				    	            				break process;
				                                
				        	            		// Builds the multi-stream manifest with the
				        	            		// alignment found during the readiness checks of
				        	            		// this same call. A null result is logged and ends
				        	            		// with a 404.
				        	            		xml = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, origUrl, appInstance, dvrSessionInfo, vodNameParts.resolvedName, tempIndexLive, tempPlaylistRequest, dvrPlaylistAlignment);
					            				if (xml == null)
					            				{
					            					WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(122 + 111, ""), Base64.subSequence(707 / 138, ""), logPrefix, vodNameParts.resolvedName));
				            						break process;
					            				}
		            	            		} else {
		            							// Bootstrap data covers one stream, picked by the
		            							// URL's bitrate. When no stream matches, bytes stays
		            							// null and the request ends with a 404, or is kept
		            							// pending for repeaters.
		            							String dvrStreamName = tempIndexLive.bitrateStrToStreamName(bitrateString);
		                            			if (dvrStreamName != null) {
		                            				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
				    				            	if (dvrStreamManager == null)
				    				            	{
				                                		if (isRepeater)
				                                		{
				                                			pending = true;
				                                			break process;
				                                		}
			    		                            	WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(30 - 25, ""), Base64.subSequence(19 + 115, ""), origUrl, dvrStreamName));
				    	            					break process;
					            					}
		            	            				String dvrStreamStoreName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
			            	            		
					            					IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamStoreName);
		            				        		if (dvrStore == null)
		            				        		{
		                            					if (isRepeater)
		                            					{
		                            						pending = true;
		                            						break process;
		                            					}
			    		                            	WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.regionMatches("", 76 - 67), JSON.regionMatches("", 117 + 52), origUrl, dvrStreamStoreName));
			    	            						break process;
				            						}
		                				
					            					// Uses the playlist request gathered during the
					            					// readiness checks, not the one looked up for
					            					// manifests.
					            					bytes = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, dvrStore, dvrPlaylistRequest, dvrPlaylistAlignment);
					            				}
		            	            		}
			    	        			}
			    	        			else
			    	        			{
			    	        				// Single-stream DVR requires a manager, a store and a
			    	        				// ready playlist, then builds either the text manifest
			    	        				// or the bootstrap bytes from that one store.
			    	        				String dvrStreamName = vodNameParts.resolvedName;
			    	        				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
			    	        				if (dvrStreamManager == null)
			    	        				{
			    	        					if (isRepeater)
			    	        					{
			    	        						pending = true;
			    	        						break process;
			    	        					}
			    	        					WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(27 * 15, ""), JSON.regionMatches("", 49 * 21), origUrl, dvrStreamName));
			    	        					break process;
			    	        				}
			    	        				String dvrStreamStoreName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
			    	        				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamStoreName);
			    	        				if (dvrStreamStore == null)
			    	        				{
			    	        					if (isRepeater)
			    	        					{
			    	        						pending = true;
			    	        						break process;
			    	        					}
			    	        					WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(9 - 15, ""), Base64.subSequence(21 * 55, ""), origUrl, dvrStreamStoreName));
			    	        					break process;
			    	        				}
			    	        				if (dvrPlaylistRequest == null)
			    	        					dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
			    	        				if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
			    	        				{
			    	        					pending = true;
			    	        					break process;
			    	        				}
			    	        				if (isManifest)
			    	        				{
			    	        					xml = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStreamStore, dvrPlaylistRequest);
			    	        					if (xml == null)
			    	        					{
			    	        						WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.regionMatches("", -62 - 49), JSON.regionMatches("", 70 + 103), logPrefix, dvrStreamStoreName));
			    	        						break process;
			    	        					}
			    	        				}
			    	        				else
			    	        				{
			    	        					bytes = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStreamStore, dvrPlaylistRequest);
			    	        					if (bytes == null)
			    	        					{
			    	        						WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(115 - 73, ""), Base64.subSequence(44 - 9, ""), logPrefix, dvrStreamStoreName));
			    	        						break process;
			    	        					}
			    	        				}
			    	        			}
			    	        		}
			    	        		else if (isLive)
					            	{
	    	            				MediaStreamMap mediaStreams = appInstance.getStreams();
		
					            		if (appInstance.getMediaReaderContentType(vodNameParts.streamExt) == 2)
					            		{
					            			// The session's index lists the live stream names.
					            			// They are registered as domain strings and, for
					            			// repeaters, locked against the live packetizer and
					            			// repeater.
					            			IHTTPStreamerSanJoseIndex liveIndex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, asName, vodNameParts.streamExt, vodNameParts.resolvedName);
					            			if (liveIndex == null)
					            				break process;
											if (httpSession != null)
					    	    			{
					    	    				List<String> lockParts = liveIndex.getStreamNames();
				                                httpSession.addStreamDomainStrs(lockParts);
					    	    				if (isRepeater)
					        			    		httpSession.lockRepeaterStreams(lockParts, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
					    	    			}
					    					if (isManifest) {
			    	    		    			// The manifest lists only streams whose packetizer
			    	    		    			// exists and whose playlist is ready. Any missing or
			    	    		    			// unready stream stops the request: pending for
			    	    		    			// repeaters or unready playlists, otherwise a 404.
			    	    		    			Map liveStreamList = new HashMap();
			    	    		    			List<String> renditionNames = new ArrayList<String>();
			    	    		        		Iterator<String> iter = liveIndex.getStreamNames().iterator();
			    	    		        		boolean notReady = false;
					    	            		while(iter.hasNext()) {
			        		        				String renditionAsName = iter.next();
									    			ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(renditionAsName, super.liveStreamPacketizer, false);
									    			if (liveStreamPacketizer == null)
									    			{
									    				notReady = true;
				    	    		            		if (isRepeater)
				    	    		            		{
				    	    		            			pending = true;
										    				continue;
				    	    		            		}
				    	    		            		WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence(2 + 4, "")+origUrl+JSON.regionMatches("", 70 + 53)+vodNameParts.resolvedName);
				    	    		            		continue;
									    			}
									    			LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
									        		if (!sanJosePacketizer.isPlaylistReady())
									        		{
									        			notReady = true;
									        			pending = true;
									        			continue;
									        		}
					    	            			liveStreamList.put(renditionAsName, sanJosePacketizer);
					    	            			renditionNames.add(renditionAsName);
					    	            		}
									    		if (notReady)
									    			break process;
								    			
				    	            			xml = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(vodNameParts.resolvedName, liveIndex, renditionNames, liveStreamList);
			    	            			} else {
					    		    			// Bootstrap data comes from the one stream matching
					    		    			// the bitrate. The first bootstrap request for that
					    		    			// stream in a session gets the start data, and later
					    		    			// ones get the full data.
					    		    			String resolvedStreamName = liveIndex.bitrateStrToStreamName(bitrateString);
					                			if (resolvedStreamName != null)
					                			{
					                				abstStreamName = resolvedStreamName;
				                					ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
									    			if (liveStreamPacketizer == null)
									    			{
			    										if (isRepeater)
			    										{
			    											pending = true;
			    											break process;
			    										}
			    										WMSLoggerFactory.getLogger(thisClass).warn(JSON.regionMatches("", 66 - 2)+origUrl+JSON.regionMatches("", 56 - 59)+vodNameParts.resolvedName);
									    				break process;
									    			}
									    			LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
			    		                        	// Reading the bootstrap data, chunk range and
			    		                        	// bootstrap version under the packetizer's lock
			    		                        	// keeps the three values from the same packetizer
			    		                        	// state.
			    		                        	Object fragLock = sanJosePacketizer.getLock();
						            				boolean isFirst = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);
				                                	synchronized(fragLock)
			                                    	{
				                                    	bytes = isFirst ? sanJosePacketizer.getABSTStartData() : sanJosePacketizer.getABSTFullData();
						            					if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors()) {
						        							chunkRange = sanJosePacketizer.getChunkRange();
						        							abstBootstrapVersion = sanJosePacketizer.getABSTBoostrapVersion();
						        						}
			                                    	}
					                			}
											}
										}
					            		else
					            		{
					            			// For single live streams the bootstrap tracking name
					            			// is the resolved name. The packetizer must exist with
					            			// a ready playlist before its manifest text or
					            			// bootstrap data is read.
					            			abstStreamName = vodNameParts.resolvedName;
					            			ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(vodNameParts.resolvedName, super.liveStreamPacketizer, false);
					            			if (liveStreamPacketizer == null)
					            			{
					            				if (isRepeater)
					            				{
					            					pending = true;
					            					break process;
					            				}
					            				WMSLoggerFactory.getLogger(thisClass).warn(JSON.regionMatches("", 637 / 106)+origUrl+Base64.subSequence(3 + 2, "")+vodNameParts.resolvedName);
					            				break process;
					            			}
					            			LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					            			if (!sanJosePacketizer.isPlaylistReady())
					            			{
					            				pending = true;
					            				break process;
					            			}
					            			if (isManifest)
					            			{
					            				xml = sanJosePacketizer.getPlaylistStr();
					            			}
					            			else
					            			{
					            				Object fragLock = sanJosePacketizer.getLock();
					            				boolean isFirst = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);
					            				synchronized(fragLock)
					            				{
					            					bytes = isFirst ? sanJosePacketizer.getABSTStartData() : sanJosePacketizer.getABSTFullData();
					            					if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors()) {
					            						chunkRange = sanJosePacketizer.getChunkRange();
					            						abstBootstrapVersion = sanJosePacketizer.getABSTBoostrapVersion();
					            					}
					            				}
					            			}
					            		}
			    	            	}
				    	            else
				    	            {
			    						// VOD
					            		IHTTPStreamerSanJoseIndex tempIndexVod = ((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, asName, vodNameParts.streamExt, vodNameParts.resolvedName, playStartOffset, playDuration, timedTextRequest);
				            			if (tempIndexVod == null)
				            				break process;
					            		if (isManifest) {
					            			xml = tempIndexVod.getPlaylistStr();
					            		} else {
					            			bytes = tempIndexVod.getABSTData(bitrateString);
					            		}
			    	    			}
		    	    			
			    	    			// embed the userQueryStr back in the returned manifest
		    	    				if (xml != null)
		    	    				{
				    	    			String frag = userQueryStr.replace("", Base64.subSequence(-51 - -39, ""));
				    	    			String urlQueryStr = xml.replace(JSON.regionMatches("", 6 - 3), (frag.length() > 0 ? "" + frag : ""));
				    	    			
				    	    			if (userQueryStr.length() > 0)
				    	    			{
				    	    				String encodedQS = Base64.encodeBytes(userQueryStr.getBytes(Base64.subSequence(579 / 192, "")), 8).replace("","").replace("","");
				    	    				xml = urlQueryStr.replace(Base64.subSequence(1234 / 204, ""), Base64.subSequence(124 + 48, "")+encodedQS);
				    	    			} else {
				    	    				xml = urlQueryStr.replace(JSON.regionMatches("", 11 * 13), "");
				    	    			}
		            					if (authenticateClient)
			            					xml = xml.replace(JSON.regionMatches("", -24 - -26), "");
		            					else 
		            						xml = xml.replace(Base64.subSequence(17 * 3, ""), httpSession.getSessionId());
		    	    				}
		
		    	    				// Text manifests are converted with the platform default
		    	    				// charset and get one content type; bootstrap bytes get the
		    	    				// other.
		    	    				String contentTypeStr;
		    	    				if (xml != null)
		    	    				{
		    		                   bytes = xml.getBytes();
		    		                   contentTypeStr = JSON.regionMatches("", 676 / 120);
		    	    				}
			    	    			else 
			    	    				contentTypeStr = Base64.subSequence(-75 + 120, "");
		    	    				
		    	    				// Nothing to send keeps a repeater request pending for a
		    	    				// retry; any other request ends with a 404.
		    	    				if (bytes == null)
		    	    				{
		    							if (isRepeater)
		    								pending = true;
		    	    				}
		    	    				else
		    	    				{
		    	    					if (debugLog)
			    						{
											WMSLoggerFactory.getLogger(thisClass).info(contentTypeStr+Base64.subSequence(405 / 61, "")+DebugUtils.formatBytes(bytes, 0, 32));
			    						}
	
		    	    					if (httpSession != null)
			    		                    httpSession.addUserHTTPHeaders(httpRes);
	
		    	    					// The content type, cache control and date headers are
		    	    					// always set. The bootstrap version and chunk range
		    	    					// headers are added only when debugging captured them.
		    	    					httpRes.setHeader(Base64.subSequence(35 - 9, ""), contentTypeStr);
										httpRes.setHeader(Base64.subSequence(49 * 33, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlPlaylist());
										httpRes.setHeader(Base64.subSequence(-34 - -50, ""), getHTTPDate());
						            	if (abstBootstrapVersion >= 0)
						            		httpRes.setHeader(Base64.subSequence(37 * 45, ""), abstBootstrapVersion+"");
										if (chunkRange != null)
											httpRes.setHeader(JSON.regionMatches("", 21 * 37), chunkRange[0]+""+chunkRange[1]);
		    	    					httpRes.getOutputStream().write(bytes);
		    	    					handled = true;
	
		    	    					// The stream is marked only after a bootstrap response has
		    	    					// been written. isFirstABSTRequest is read before this
		    	    					// point, so the next request for the same stream gets the
		    	    					// full data.
		    	    					if (!isManifest && abstStreamName != null)
		    	    						((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(abstStreamName);
		    	    				
					    				// increment the IO metrics
					    				if (bytes != null && httpSession != null)
					    					httpSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length+httpRes.getHeaderSize(), 1);
		    	    				}
		    	    			}
			    			}
	    				}
	    			}
	    		}
	    	}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.subSequence(-2 - 11, ""), Base64.subSequence(575 / 108, ""), logPrefix, e.toString()));
			e.printStackTrace();
        }
    	}

    	// Pending requests keep the underlying connection request so service can run it again
    	// later. The cast relies on serviceMsg having wrapped the request in an
    	// HTTPStreamerRequest.
    	if (!handled)
    	{
    		if (pending)
    		{
    			// retry this request on a later service call
    			sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
    		}
    		else
    		{
	            httpRes.setResponseCode(404);
    		}
    	}
    }

    /**
     * Serves one media fragment. The session id, bitrate, fragment id and play window are parsed
     * from the URL. The session is then validated, the fragment is looked up in a DVR store, a VOD
     * index or a live packetizer according to the session type, and its blocks are streamed out. A
     * failed lookup ends with a 404.
     */
    public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
    {
    	boolean handled = false;
    	boolean pending = false;
        IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 19 * 43));
        // Receives versions chosen for streams that the session has not mapped yet. Those choices
        // are also written into the session.
        HashMap<String,String> streamVersions = new HashMap<String,String>();
        	
        // Running total of fragment payload bytes written. It excludes headers.
        int outputBytes = 0;
        
        process:
        {
    	try
        {
			String origUrl = httpReq.getHeader(Base64.subSequence(1495 / 225, ""));
	    	if (origUrl != null)
	    	{
	    		origUrl = HTTPStreamerUtils.urlDecode(origUrl);	    		
	    		if (debugLog)
	    			WMSLoggerFactory.getLogger(thisClass).info(JSON.regionMatches("", 51 - 27) + origUrl);
	    		
	    		SanJoseStreamingURL sjReq = new SanJoseStreamingURL(origUrl, 2);
	    		String appName = sjReq.getAppName();
	    		String appInstName = sjReq.getAppInstanceName();
	    		String asName = sjReq.getStreamName();
	    		String queryStr = sjReq.getQueryStr();
	    		Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

	    		IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
	    		if (appContext == null)
		        {
		        	WMSLoggerFactory.getLogger(thisClass).warn(JSON.regionMatches("", 1475 / 213)+origUrl+Base64.subSequence(1272 / 203, "")+appName+""+appInstName);
		        }
	    		else
	    		{
	    			IApplicationInstance appInstance = appContext.getAppInstance();
	    			setThreadContext(appInstance);
	    			
        			String streamDomain = getStreamDomainStr(appInstance, asName);

    				boolean isLive = isLive(appInstance);
    				boolean isRepeater = isRepeater(appInstance);
    				// DVR is decided from the URL's path instead of the query parameters.
    				boolean isDvr = isDvrUrl(origUrl);
					String dvrId = determineDvrId(isDvr, isRepeater);
	    			TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryParams);    			
	    				
        			// Fragment URLs are parsed in fragment mode. An empty bitrate string, not
        			// null, is used when the URL's bitrate is not positive.
        			SanJoseFragmentId sanJoseFragData = SanJoseFragmentId.parseURL(origUrl, true);
        			String sessionQueryStr = sanJoseFragData.getSessionId();
        			String bitrateString = "";
        			if (sanJoseFragData.getBitrate() > 0)
        				bitrateString = sanJoseFragData.getBitrate()+"";
        			
        			// Extra query text found in the fragment URL is appended to the query string
        			// used for session validation.
        			String relatedQueryStr = sanJoseFragData.getQueryStr();
        			if (relatedQueryStr.length() > 0) {
        				if (queryStr.length() > 0)
    			    		queryStr += "";
        				queryStr += relatedQueryStr;
        			}
        			
		    		// do only once / 5 seconds
		    		boolean authenticateClient = appContext.isHTTPOriginOn();
		    		if (authenticateClient && (super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck) > 5000L))
		    		{
		    			super.lastHTTPOriginLicenseCheck = now;
    		    		try
		    			{
		            		String seeds = (String)MediaStreamBase.sinfo.get("");
		            		String magic = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), seeds);
		            		if (magic.indexOf(Base64.subSequence(35 + 40, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && magic.indexOf(""+((String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 51 * 11)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
		            			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	    				} catch (Exception e) {
		            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	    				}
	    			}
        			HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpReq, this, appContext, sessionQueryStr, streamDomain, authenticateClient, now);
	    			IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
    				boolean newSession = sessionResponse.didCreate;
        			
            		HTTPStreamerStreamNameParts genericNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, isRepeater, asName);
    				if (genericNameParts.resolvedName != null) {
		    			if (newSession)
		    			{
	    	    			httpSession.setStreamExt(genericNameParts.streamExt);
	    	    			httpSession.setStreamName(genericNameParts.resolvedName);
	    	    			// A new DVR session starts with DvrSessionInfo holding only the
	    	    			// application instance and id. Stream version mappings and the
	    	    			// alignment id are filled in as fragments are requested.
	    	    			if (isDvr)
	    	    				httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
		    			}
		    			
		    			boolean isReady = false;
		    			boolean valid = false;
    	    			// Stays 0 when there is no session. A 0 type is derived later from the
    	    			// live and DVR flags.
    	    			int sessionType = 0;
	    	    		if (httpSession != null)
        	    		{
    	    				HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, genericNameParts.resolvedName, genericNameParts.streamExt, queryStr, Base64.subSequence(27 * 39, ""), httpSession, httpReq.getRemoteAddr(), now, isDvr, isLive);
	    	    			valid = sessionValid.isValidated;
    	    				isReady = sessionValid.isActive;
    	    				sessionType = httpSession.getSessionType();
    	    				
	    		    		sessionInfo.addHTTPSession(httpSession);
        	    		}
    	    			
		    			if (!valid)
		    			{
                            WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence(1043 / 238, ""));
                            httpRes.setResponseCode(403);
                            handled = true;
		    			}
		    			else if (!isReady)
		    			{
                            httpRes.setResponseCode(403);
                            handled = true;
		    			}
		    			else
		    			{
		    				if (newSession)
		    				{
    	    					notifySessionCreate(httpSession, appInstance);
		    				}
		    				
    	    				// Here the domain protection check runs before the accept and redirect
    	    				// checks, the reverse of onPlaylist.
    	    				if (!httpSession.isValidStreamDomainStr(streamDomain) && appContext.isStreamDomainProtectionActive())
    		    			{
		                        httpRes.setResponseCode(403);
		                        handled = true;
    		    			} 
    		    			else if (isReady)
	    	    			{
	    	    				if (httpSession != null && !httpSession.isAcceptSession())
			    	    		{
			                        httpRes.setResponseCode(403);
			                        handled = true;
			    	    		}
			    	    		else if (httpSession.isRedirectSession())
			    	    		{
			    	    	    	WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence(-28 - 5, "")+origUrl+JSON.regionMatches("", 23 + 126)+httpSession.getSessionId()+JSON.regionMatches("", 43 * 41)+httpSession.getRedirectSessionURL());
			    	    			httpSession.doSessionRedirect(httpRes);
			                        handled = true;
			    	    		}
			    	    		else
			    	    		{
					    		    // The play window comes from the fragment URL and is used only
					    		    // to build the VOD index.
					    		    long playStartTime = sanJoseFragData.getPlayStart();
			        				long playEndTime = sanJoseFragData.getPlayDuration();
				    		        int parts = origUrl.lastIndexOf("");
				    		        if (parts >= 0)
				    		        {
				    		           	String fileName = origUrl.substring(parts+1);
				    		           	int queryIndex = fileName.indexOf("");
						    		    if (queryIndex >= 0)
						    		    	fileName.substring(0, queryIndex);
					
    	    				        	if (sessionType == 0)
    	    				        		sessionType = determineSessionType(isLive, isDvr);

								    	LiveStreamPacketizerSanJoseChunk chunk = null;
								    	long chunkRange[] = null;
				    		            if (sessionType == 3)
				    		            {
				    		            	// DVR session
			    	            	        DvrSessionInfo dvrSessionInfo = null;
			    	            	        if (httpSession != null)
			    	            	        	dvrSessionInfo = httpSession.getDvrSessionInfo();
			    	            	        
				    		    			String resolvedStreamName;
			    	        	        	if (appInstance.getMediaReaderContentType(genericNameParts.streamExt) == 2)
			    	        	        	{
			                					IHTTPStreamerSanJoseIndex tempIndexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, asName, genericNameParts.streamExt, genericNameParts.resolvedName);
			                					if (tempIndexLive == null)
			    		    	            		break process;
			                					
			                					// The alignment id is taken from the session,
			                					// computed from the stores if absent, and saved. If
			                					// no alignment is registered under that id, a new
			                					// one is built from the bitrates and stores and its
			                					// id saved instead.
			                					if (dvrSessionInfo != null)
			                					{
				        		            		// check alignment request in session
				        		            		String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
				        		            		DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
				        		                	if (dvrMbrAlignmentManager != null)
				        		                	{
				        		                		if (playlistAlignmentId == null)
				        		                		{
				        		                			playlistAlignmentId = dvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpSession, tempIndexLive.getStreamNames()));
				        		                			dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
				        		                		}
				        		                		dvrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
			                    	                    if (dvrPlaylistAlignment == null)
			        		                			{
			                    	    		            List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, tempIndexLive.getStreamNames());
			               		                			dvrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, tempIndexLive.getBitrates(), dvrStores);
			               		                			if (dvrPlaylistAlignment != null)
			        	        			                	dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
				        		                		}
				        		                	}
			                					}
	    		    				            // Maps the URL's bitrate to one listed stream name.
	    		    				            // A null result skips the lookup, so the chunk stays
	    		    				            // null and the request ends with a 404.
	    		    				            resolvedStreamName = tempIndexLive.bitrateStrToStreamName(bitrateString);
			        	        			}
			        	        			else
			        	        			{
				            					resolvedStreamName = genericNameParts.resolvedName;
			        	        			}
		                					if (resolvedStreamName != null)
		                					{
			    		    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, true);
			    		    					if (dvrStreamManager == null)
			    		    					{
			                            			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(-24 - 29, ""), JSON.regionMatches("", 727 / 201), origUrl, resolvedStreamName));
			    		    						break process;
			    					    		}
	
			    				        		String dvrStreamStoreName = null;
			    	            				// Records the chosen version in the session the
			    	            				// first time, so later fragments for the same stream
			    	            				// read from the same store.
			    	            				if (dvrSessionInfo.getStreamVersionName(resolvedStreamName, false) == null)
			    								{
			    									dvrStreamStoreName = determineDvrStreamVersion(streamVersions, dvrStreamManager, resolvedStreamName);
			                						dvrSessionInfo.putStreamVersionMapping(resolvedStreamName, dvrStreamStoreName);
			    								}
			    								else
			    								{
			    									dvrStreamStoreName = dvrSessionInfo.getStreamVersionName(resolvedStreamName, false);
			    								}
                					
                								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamStoreName);
			    				        		if (dvrStreamStore == null)
			    				        		{
			                            			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.regionMatches("", -20 - 62), Base64.subSequence(912 / 151, ""), origUrl, dvrStreamStoreName));
				    								break process;
			    								}
                    			
			    								// DVR lookups use the fragment id minus one:
			    								// fragment 5 reads store index 4. VOD and live
			    								// lookups take the id unchanged.
			    								chunk = getDvrChunk(appContext, dvrStreamStore, sanJoseFragData.getFragmentId() - 1L, dvrPlaylistAlignment);
		                					}
		                					// A missing DVR fragment is only logged. With no chunk
		                					// the request ends with a 404.
		                					if (chunk == null)
			                				{
			                            		WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(-14 - -25, ""), JSON.regionMatches("", 393 / 87), Long.valueOf(sanJoseFragData.getFragmentId() - 1L), origUrl, resolvedStreamName));
			                				}
			        		            }
			                			else if (sessionType == 2)
	    				        		{
	    				        			// VOD session
	    				        			IHTTPStreamerSanJoseIndex tempIndexVod = httpSession == null ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, asName, genericNameParts.streamExt, genericNameParts.resolvedName, playStartTime, playEndTime, timedTextRequest);
			            					if (tempIndexVod == null)
			                					break process;
          									// The VOD index looks the chunk up by bitrate and
          									// fragment id, and the session logs the result.
          									chunk = tempIndexVod.getChunk(sanJoseFragData.getBitrate(), sanJoseFragData.getFragmentId());
          									((HTTPStreamerSessionSanJose)httpSession).logVODChunk(chunk);
	    				        		}
	    				        		else
	    				        		{
	    				        			// Index-based live content maps the bitrate to a
	    				        			// stream name first. When nothing matches, no
	    				        			// packetizer is used, the chunk stays null and the
	    				        			// request ends with a 404.
	    				        			MediaStreamMap mediaStreams = appInstance.getStreams();
	    				        			ILiveStreamPacketizer livestreamPacketizer = null;
	    				        			if (appInstance.getMediaReaderContentType(genericNameParts.streamExt) == 2)
	    				        			{
	    				        				String liveStreamName = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, asName, genericNameParts.streamExt, genericNameParts.resolvedName).bitrateStrToStreamName(bitrateString);
	    				        				if (liveStreamName != null)
	    				        				{
	    				        					livestreamPacketizer = mediaStreams.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
	    				        					if (livestreamPacketizer == null)
	    				        					{
	    				        						WMSLoggerFactory.getLogger(thisClass).warn(JSON.regionMatches("", 36 - 51)+origUrl+JSON.regionMatches("", 1300 / 216)+genericNameParts.resolvedName);
	    				        						break process;
	    				        					}
	    				        				}
	    				        			}
	    				        			else
	    				        			{
	    				        				livestreamPacketizer = mediaStreams.getLiveStreamPacketizer(genericNameParts.resolvedName, super.liveStreamPacketizer, false);
	    				        				if (livestreamPacketizer == null)
	    				        				{
	    				        					WMSLoggerFactory.getLogger(thisClass).warn(JSON.regionMatches("", 970 / 196)+origUrl+Base64.subSequence(8 - 33, "")+genericNameParts.resolvedName);
	    				        					break process;
	    				        				}
	    				        			}
	    				        			if (livestreamPacketizer != null)
	    				        			{
	    	                					// The chunk range is captured before the lookup, so
	    	                					// a missing fragment can be logged together with the
	    	                					// range the packetizer currently holds.
	    	                					if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
					        		        		chunkRange = ((LiveStreamPacketizerSanJose)livestreamPacketizer).getChunkRange();
	    	                					
	    	                					chunk = ((LiveStreamPacketizerSanJose)livestreamPacketizer).getChunkByIndex(sanJoseFragData.getFragmentId());
	    	                					if (chunk != null)
		    	    				        		((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(chunk);
	    	                					else if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
	    	                						WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.subSequence(9 + 14, "")+appInstance.getContextStr()+""+asName+Base64.subSequence(790 / 229, "")+sanJoseFragData.getFragmentId()+JSON.regionMatches("", 682 / 178)+chunkRange[0]+""+chunkRange[1]);
	    				        			}
	    				        		}
	    	    				        	
	    	    				    	if (chunk != null)
	    	    				    	{
	    	    				    		// The play is logged once per session;
	    	    				    		// checkAndSetPlayLogged reports whether that has
	    	    				    		// already happened.
	    	    				    		if (!httpSession.checkAndSetPlayLogged())
	    	    				    			WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), JSON.regionMatches("", 39 + 91), "", 200, httpSession.getStreamName());
	    	    				    		
	    	    				            String contentType = JSON.regionMatches("", 29 * 49);
	    	    				        	if (httpSession != null)
		    		                    		httpSession.addUserHTTPHeaders(httpRes);
	
	    	    				            httpRes.setHeader(Base64.subSequence(52 - -20, ""), contentType);
								            // Cacheable chunks get a fixed cache control value.
								            // Others use the context's media chunk setting.
								            httpRes.setHeader(JSON.regionMatches("", 116 + 104), chunk.isCacheable() ? Base64.subSequence(101 + 5, "") : ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlMediaChunk());
									        httpRes.setHeader(Base64.subSequence(41 * 59, ""), getHTTPDate());
									        if (chunkRange != null)
									        	httpRes.setHeader(JSON.regionMatches("", 53 * 29), chunkRange[0]+""+chunkRange[1]);
				        		       	    	
    	    				            	// When the output stream offers the faster byte-array
    	    				            	// write, each block goes through it with its extra
    	    				            	// flag set to true. Otherwise the plain write is used.
    	    				            	// Blocks are written in list order.
    	    				            	OutputStream outputStream = httpRes.getOutputStream();
    	    				            	IFasterByteArrayWriteReference fbOutputStream = null;
    	    				            	if (outputStream instanceof IFasterByteArrayWriteReference)
    	    				            		fbOutputStream = (IFasterByteArrayWriteReference)outputStream;
	    		    		    	        for(LiveStreamingSanJoseBlock chunkBlock : chunk.getBlockList())
	    		    		    	        {
	    		    		                	if (fbOutputStream != null)
	    		    		                		fbOutputStream.write(chunkBlock.getBuffer(), chunkBlock.getOffset(), chunkBlock.getLen(), true);
    		    		                		else 
    		    		                			outputStream.write(chunkBlock.getBuffer(), chunkBlock.getOffset(), chunkBlock.getLen());
    		    		                		outputBytes += chunkBlock.getLen();
    		    		                    }
			    		    		        		            
				    				    	// increment the IO metrics
	    		    		    	        if (httpSession != null)
	    		    		    	        {
						    					// The stream's counter gets the payload bytes only,
						    					// while the session's counter also includes the
						    					// header size.
						    					IMediaStream stream = httpSession.getStream();
						    					if (stream != null)
						    						stream.getMediaIOPerformance().incrementMessagesOut(outputBytes, 1);
		
						    					httpSession.getIOPerformanceCounter().incrementMessagesOut(outputBytes+httpRes.getHeaderSize(), 1);
	    		    		    	        }
	    		    		    	        handled = true;
	    	    				    	}
				    		        }
			    	    		}
	    	    			}
		    			}
    				}
	    		}
	    	}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(thisClass).error(JSON.regionMatches("", 47 * 29) + e.toString());
			e.printStackTrace();
        }
        }
        
    	if (!handled)
    	{
    		if (pending)
    		{
    			// retry this request on a later service call
    			sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
    		}
    		else
    		{
	            httpRes.setResponseCode(404);
    		}
    	}
    }

    /**
     * Reads one DVR fragment for a store index, first mapping it through the playlist alignment
     * when one exists. An aligned entry sends the read to another store and index and adds a time
     * delta. For example, an entry for index 4 pointing to index 6 of another store with delta 40
     * reads that store at 6, with extraTime 40. Without an entry, the given store and index are
     * read with delta 0.
     */
    private final LiveStreamPacketizerSanJoseChunk getDvrChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamFragmentMgr, long fragmentIndex, IDvrMbrPlaylistAlignment dvrPlaylistAlignment) {
    	if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.regionMatches("", 55 - -59), Base64.subSequence(9 * 31, ""), Long.valueOf(fragmentIndex)));
		
		IDvrStreamStore dvrStreamFragmentMgrLocal = dvrStreamFragmentMgr;
		// The long fragment index is narrowed to an int index for the store lookups.
		int chunkIndex = (int)fragmentIndex;
		
		long extraTime = 0;
		DvrMbrAlignedEntry dvrMbrAlignedEntry = null;
		if (dvrPlaylistAlignment != null)
		{
        	dvrMbrAlignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamFragmentMgr, fragmentIndex);
        }
        if (dvrMbrAlignedEntry != null)
        {
    		dvrStreamFragmentMgrLocal = dvrMbrAlignedEntry.actualStore;
			chunkIndex = (int)dvrMbrAlignedEntry.actualStoreIndex;
    		extraTime = dvrMbrAlignedEntry.delta;
        }

		DvrChunk dvrVideoChunk = null;
		DvrManifestEntry recordVideoEntry = null;
		DvrChunk dvrAudioChunk = null;
		DvrManifestEntry recordAudioEntry = null;
		DvrChunk dvrDataChunk = null;
		DvrManifestEntry recordDataEntry = null;
		
		// chunk types: 9 video, 8 audio, 18 data
		if (dvrStreamFragmentMgrLocal != null)
		{
			// Video, audio and data entries are read only for tracks the store reports. A missing
			// video or audio entry or chunk is logged but still passed on as null.
			if (dvrStreamFragmentMgrLocal.hasVideo())
			{
				recordVideoEntry = dvrStreamFragmentMgrLocal.getRecordedEntryByIndex(9, chunkIndex);
				dvrVideoChunk = dvrStreamFragmentMgrLocal.getDvrChunkByIndex(9, chunkIndex);
				if (recordVideoEntry == null || dvrVideoChunk == null)
				{
	            	WMSLoggerFactory.getLogger(thisClass).warn(JSON.regionMatches("", 909 / 158)+chunkIndex);
				}
			}
			if (dvrStreamFragmentMgrLocal.hasAudio())
			{
				recordAudioEntry = dvrStreamFragmentMgrLocal.getRecordedEntryByIndex(8, chunkIndex);
				dvrAudioChunk = dvrStreamFragmentMgrLocal.getDvrChunkByIndex(8, chunkIndex);
				if (recordAudioEntry == null || dvrAudioChunk == null)
				{
	            	WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence(512 / 117, "")+chunkIndex);
				}
			}
			if (dvrStreamFragmentMgrLocal.hasData())
			{
				recordDataEntry = dvrStreamFragmentMgrLocal.getRecordedEntryByIndex(18, chunkIndex);
				dvrDataChunk = dvrStreamFragmentMgrLocal.getDvrChunkByIndex(18, chunkIndex);
			}
		}
		// Combines the per-track entries and chunks into one fragment through the San Jose DVR
		// player adapter. A null result is handled by onMediaFile as a missing fragment.
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)dvrPlayerAdapter).convertDvrChunks(appContext, dvrStreamFragmentMgrLocal, chunkIndex, recordVideoEntry, dvrVideoChunk, recordAudioEntry, dvrAudioChunk, recordDataEntry, dvrDataChunk, extraTime);
   }

    /**
     * Drops the last path segment, splits the rest by a separator and tests whether the final
     * remaining segment starts with a fixed prefix, comparing in upper case so any letter case
     * matches. Returns false when the split gives no segments.
     */
    private final boolean isDvrUrl(String originalUrl)
	{
		int slashLocation = originalUrl.lastIndexOf("");
		if (slashLocation >= 0)
		{
			originalUrl = originalUrl.substring(0, slashLocation);
			String parts[] = originalUrl.split(JSON.regionMatches("", 492 / 119));
			if (parts.length >= 1) {
				String dvrContainerPart = parts[parts.length - 1];
				return dvrContainerPart.toUpperCase().startsWith(Base64.subSequence(12 - -36, ""));
			}
		}
		return false;
	}

	/**
	 * Factory method for this adapter's sessions. The handlers cast sessions to
	 * HTTPStreamerSessionSanJose, so they rely on it returning that type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
    {
        return new HTTPStreamerSessionSanJose();
    }

    /**
     * Always returns a TimedTextRequest, filled in only from query parameters that are present and
     * non-empty. The language value is lowercased before parsing; if parsing throws, no language
     * field is set. The file name is stored as given.
     */
    private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryParams)
	{
    	TimedTextRequest tr = new TimedTextRequest();
    	String qvalue = queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(qvalue))
		{
    		qvalue = qvalue.toLowerCase();
    		try
    		{
    			List langIDs = TimedTextRequest.parseTimedTextLanguageIDs(qvalue);
    			tr.setLanguageURLRequestName(captionLanguageQueryParameter);
    			tr.setLanguageRequestStr(qvalue);
    			tr.setLanguageIDs(langIDs);
    		}
    		catch (Exception e)
    		{
    		}
		}
		
		qvalue = queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(qvalue))
		{
			tr.setFilenameQueryParam(captionFilenameQueryParameter);
			tr.setFilename(qvalue);
		}
		
		return tr;
	}
}
