/*
 * Serves raw DVR chunks over HTTP: for each request, it finds the application instance and
 * streamer session, checks them, collects the requested chunk range from the DVR store and writes
 * it out, with optional byte-range slicing. service routes each incoming message. A type 3 message
 * either retries a request parked on the connection or runs idle and stalled-write housekeeping.
 * Any other message goes through serviceMsg, which normalises the path and stores the
 * close-on-idle choice before dispatching to onDvrChunk. Connection state lives in the
 * RtmpSessionInfo attribute of the IoSession. sessionIdMap lets later requests for one application
 * instance reuse a single streamer session. init must run first so that the timeouts and content
 * type come from the adapter properties.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * HTTP streamer adapter that serves raw DVR chunks to DVR repeaters.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory 
{
    /**
     * Class key for every logger lookup in this adapter.
     */
    private static final Class<HTTPStreamerAdapterDvrChunkStreamer> thisClass = HTTPStreamerAdapterDvrChunkStreamer.class;
    
    /**
     * Set once in init from the logger's debug level; guards the verbose info logging throughout.
     */
    protected boolean debugLog = false;

    
    /**
     * 5 * 1000, that is 5000 milliseconds.
     */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 5 * 1000;

    
	
	// How long do we wait for a request to be responded to
	protected int requestTimeout = 8000;
	
	// How long do we wait to time out an idle TCP connection 
	protected int tcpTimeToLive = 500;
	
	// If there is nothing to write and the connection closeOnIdle is false
	// then close the connection after tcpKeepAliveTimeout
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default content type for served chunks; init may replace it with a value from the adapter
	 * properties.
	 */
	protected String chunkMimeType = JSON.regionMatches("", 275 / 40);  

	
	/**
	 * Does nothing itself; configuration happens in init.
	 */
	public HTTPStreamerAdapterDvrChunkStreamer()
    {
    }
	
	@Override
	public void init()
	{
		// The base init runs before any property is read here.
		super.init();

		// Passes the fixed session protocol code 5 to the base class.
		this.setSessionProtocol(5);

		// Each lookup falls back to the field's current value, so the defaults declared above
		// apply when a property is absent.
		this.chunkMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 5 * 37), this.chunkMimeType);
		
		// All three values are in milliseconds, because service compares them against differences
		// of System.currentTimeMillis values.
		this.requestTimeout     = getProperties().getPropertyInt(JSON.regionMatches("", 115 + 79), this.requestTimeout);
		this.tcpTimeToLive      = getProperties().getPropertyInt(Base64.subSequence(54 + 62, ""), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout= getProperties().getPropertyInt(JSON.regionMatches("", -8 - 7), this.tcpKeepAliveTimeout);

		// Read only once, so changing the logger level later does not change debugLog.
		if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
			this.debugLog = true;
	}
	
	/**
	 * Matches when the base class accepts the path, or else when the path contains a fixed marker
	 * string; the result is logged in debug mode.
	 */
	@Override
	public boolean canHandle(String urlPath)
	{
		int i = urlPath.indexOf("");
		if (i >= 0)
			urlPath = urlPath.substring(0, i);
		
	    boolean isMatch = super.canHandle(urlPath);
	    
	    // Fallback test, reached only when the base match fails.
	    if (!isMatch)
	    	isMatch = urlPath.indexOf(Base64.subSequence(85 + 17, "")) >= 0;
	    	
	    if (debugLog)
	    	WMSLoggerFactory.getLogger(thisClass).info(JSON.regionMatches("", -49 + 123) + urlPath + Base64.subSequence(898 / 136, "") + isMatch);
	    
	    return isMatch;
	}
	
	/**
	 * Entry point for every message on a connection; type 3 messages are not served themselves but
	 * drive retries and connection housekeeping.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long timeMillis = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{			
			// Assumes the connection already carries its RtmpSessionInfo attribute; a missing
			// attribute would fail at the next call.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(8 + 55, ""));
			
			// The parked request is removed before it is served again, so serviceMsg must park it
			// anew if it still cannot be answered.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(timeMillis, ioSession, pendingRequest, response);
				
				// Gives up on a request that is still pending past requestTimeout: created at 1000
				// with timeout 8000 and retried at 9500, the age is 8500, so it is cleared and
				// answered with 404.
				if (sessionInfo.isPendingRequest() && (timeMillis-pendingRequest.getCreateTime() > requestTimeout))
				{
					// Log error
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence(734 / 148, "") + requestTimeout);

					sessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// Milliseconds since the last read or write on this connection.
				long idleTime = timeMillis - ioSession.getLastIoTime();
				long bytesToWriteBytes = ioSession.getScheduledWriteBytes();
				boolean writeDone = false;
				
				// Nothing queued to write, so the stall tracker is reset to -1 and only idle time
				// matters.
				if (bytesToWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					// Close-on-idle connections close after tcpTimeToLive; writeDone stays false
					// there, so their sessions are still touched below.
					if (sessionInfo.isCloseOnIdle())
					{
						// How long do we wait to close a connection when there is no new IO
						if (idleTime >= tcpTimeToLive)
							ioSession.close();
					}
					else
					{
						// Close a kept-alive connection that stays idle too long
						if (idleTime >= tcpKeepAliveTimeout)
						{
							ioSession.close();
							writeDone = true;
						}
					}
				}
				else
				{
					// Stall detection: the queued byte count and the time it was first seen
					// unchanged are kept in sessionInfo between calls.
					long prevBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long prevBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					// A first sighting or any change in the queued count restarts the timer; only
					// an unchanged count can trigger the close below.
					if (prevBytesToWriteBytes == -1 || prevBytesToWriteBytes != bytesToWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(timeMillis);
					}
					else
					{
						// Has the remaining bytes to write not changed in tcpKeepAliveTimeout time then 
						//  we probably have a broken connection
						if (timeMillis-prevBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							// Example: 4096 bytes queued at 0 and still 4096 at 5001 with a 5000
							// ms keep-alive, so the connection is treated as broken and closed.
							ioSession.close();
							writeDone = true;
						}
					}
						
				}
				
				// Sessions attached to a connection that was not closed by the keep-alive or stall
				// checks have their last-activity time refreshed.
				if (!writeDone)
				{
					for(IHTTPStreamerSession session : sessionInfo.getHTTPSession())
						session.touch(timeMillis);			
				}
			}
		}
		else
			serviceMsg(timeMillis, ioSession, request, response);
	}
	
	
	/**
	 * Any exception is logged and swallowed, leaving the response code as set so far.
	 */
	public void serviceMsg(long timeMillis, IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// Same per-connection RtmpSessionInfo that service reads.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(1014 / 177, ""));

			String path = request.getPath();
		    
		    // Drops the last character when the path ends with a fixed suffix, before the path is
		    // matched below.
		    if (path.endsWith(JSON.regionMatches("", 1131 / 183)))
				path = path.substring(0, path.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(thisClass).info(JSON.regionMatches("", -16 - -62) + path);
			
			// Wraps the raw messages in the HTTP request and response views that onDvrChunk works
			// with.
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);	
			IVHost vhost = request.getVHost();
	
			// A request header whose value matches a fixed string, ignoring case, turns on
			// close-on-idle; a missing header leaves it off.
			String connectionInfo = httpStreamerRequest.getHeader(Base64.subSequence(108 - 27, ""));
			boolean closeOnIdle = false;
			if (connectionInfo!= null && connectionInfo.equalsIgnoreCase(Base64.subSequence(-39 - -5, "")))
				closeOnIdle = true;
			
			// Stored per connection and read later by the idle branch of service.
			sessionInfo.setCloseOnIdle(closeOnIdle);
					
			int i = path.indexOf("");
			if (i >= 0)
				path = path.substring(0, i);
	
	
			// Only paths with this ending are handled; other paths leave the response untouched.
			if (path.endsWith(JSON.regionMatches("", 527 / 98)))
			{
				onDvrChunk(timeMillis, ioSession, vhost, httpStreamerRequest, httpStreamerResponse);
			}
		}
		catch (Exception e)
		{
			// Log error
			WMSLoggerFactory.getLogger(thisClass).error(JSON.regionMatches("", 128 / 33) + e.toString());
		}

	}
	
	/**
	 * Maps an application instance's context string to the id of the streamer session shared by
	 * requests to that instance.
	 */
	protected Map<String,String> sessionIdMap = new HashMap<String,String>();
	
	/**
	 * Serves the requested DVR chunks of a stream.
	 * 
	 * @param timeMillis - current time
	 * @param ioSession - session
	 * @param vhost - requested VHost
	 * @param request - request
	 * @param response - response
	 */
	public void onDvrChunk(long timeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// True once a branch has fully decided the response; if it is still false at the end, the
		// request is parked or answered with 404.
		boolean returningError=false;
		boolean requestPending = false;
		
		// Per-connection state; used below to attach the session and, at the end, to park a
		// request.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.regionMatches("", 19 * 27));      
		
		// Added to the payload size when traffic statistics are counted.
		int totalBytes = 0;
	    
	    try
	    {
	    	// The DVR URL arrives URL-encoded in a request header rather than in the path; without
	    	// that header the answer is 404.
	    	String encoded = request.getHeader(JSON.regionMatches("", 569 / 98));
			if (encoded == null)
			{
				response.setResponseCode(404);
				return;
			}
			
			String url = HTTPStreamerUtils.urlDecode(encoded);
        	if (debugLog)
        		WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(581 / 126, ""), Base64.subSequence(-64 - 53, ""), url));
	        
           	// Supplies the application, instance, stream name and query string.
           	DvrStreamingURL dvrUrl = new DvrStreamingURL(url, 2);
           	String appName = dvrUrl.getAppName();
           	String appInstanceName = dvrUrl.getAppInstanceName();
          	String streamName = dvrUrl.getStreamName();
           	// The version-stripped name feeds the domain string and name resolution, while the raw
           	// streamName is used for the stream manager and chunk lookups.
           	String versionStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
    		String queryStr = dvrUrl.getQueryStr();
           	
           	// find the app for this parms info
    		String serverInstanceName = getAdapterName();	
    		IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, serverInstanceName, true);
    		// Only a warning is logged; returningError stays false, so the trailing block answers
    		// 404.
    		if (appContext == null)
    		{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(42 - 10, ""), Base64.subSequence(39 * 59, ""), url, serverInstanceName));
   			}
    		else
    		{
    			IApplicationInstance appInstance = appContext.getAppInstance();
    			setThreadContext(appInstance);

	           	// Built from the vhost name and application context only, so every stream of one
	           	// instance shares this domain string.
	           	String dvrStreamDomainStr = getStreamDomainStr(appInstance, versionStreamName);
	           	
	           	// Always true here; it is passed to determineDvrId and markSessionValid.
	           	boolean isRepeatingOriginAsMediaCache = true;
	           	boolean isInDvrRepeaterMode = isRepeater(appInstance);
	           	
	           	String dvrId = determineDvrId(isRepeatingOriginAsMediaCache, isInDvrRepeaterMode);
	           	
	           	// Parse out the ranges
	           	DvrChunkFragmentId fragmentId = DvrChunkFragmentId.parseURL(url);
	
	           	
	           	// Get the sessionID for this app instance
	           	String sessionId = sessionIdMap.get(appInstance.getContextStr());
	
	           	
	           	// Enables the throttled licence check below.
	           	boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
	            
	            // Re-check the HTTP origin license at most every 5 seconds
	            if (isHTTPOriginOn && (this.lastHTTPOriginLicenseCheck < 0 || timeMillis-this.lastHTTPOriginLicenseCheck > 5000L))
	            {
	            	// The timestamp is updated before checking, so the next check waits another
	            	// 5000 ms whatever this one's outcome.
	            	this.lastHTTPOriginLicenseCheck = timeMillis;
	            	
	            	// Every failure inside this block, including the explicit throw and any bad or
	            	// missing entry, ends as the same LicensingException.
	            	try
	            	{
	            		String k = (String)MediaStreamBase.sinfo.get("");
	                    byte[] bs1 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
	                    
	                    String licenseInfo = RTMPRequestAdapter.fS(bs1, k);
	                    // Passes when the decoded licence text contains either of two marker
	                    // strings built from the stored info.
	                    if (licenseInfo.indexOf(JSON.regionMatches("", -10 - 41) + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 &&  licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 636 / 97)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
	                    	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

	            	} 
	            	catch (Exception e)
	            	{
	            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	            	}
	            }
	
	    		// Reuses the cached session id when there is one; this adapter serves as the
	    		// session factory through createHTTPSessionInstance.
	    		HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(
	                request, 
	                this, 
	                appContext, 
	                sessionId, 
	                dvrStreamDomainStr, 
	                isHTTPOriginOn, 
	                timeMillis);
	
	    		IHTTPStreamerSession httpStreamerSession = sessionGetResponse.httpStreamerSession;
	    		boolean isNewSession = sessionGetResponse.didCreate;
	    		// Records the new session's id so that later requests for the same application
	    		// instance find it.
	    		if (isNewSession)
	    			this.sessionIdMap.put(appInstance.getContextStr(), httpStreamerSession.getSessionId());
	
	           	// account for version and clean streamkey+streamExt
	           	HTTPStreamerStreamNameParts sNameParts = resolveStreamName(httpStreamerSession, appInstance, isInDvrRepeaterMode, versionStreamName);
		
	           	// Both stay false when no session exists, which leads to the 403 below.
	           	boolean isValidated = false;
	           	boolean isActive = false;
	            
	            if (httpStreamerSession != null)
	            {
	                // Validates the resolved stream name, extension and query for this client
	                // address and returns both the validated and active flags.
	                HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstance, sNameParts.resolvedName, sNameParts.streamExt, queryStr, Base64.subSequence(5 * 51, ""), httpStreamerSession, request.getRemoteAddr(), timeMillis, isRepeatingOriginAsMediaCache, false);
	                	
	                isValidated = httpSessionValid.isValidated;
	                isActive = httpSessionValid.isActive;
	                
	                // Attaching the session to the connection lets service refresh its activity
	                // time during idle ticks.
	                sessionInfo.addHTTPSession(httpStreamerSession);
	            }
	               	
	            // A failed validation is refused with 403.
	            if (!isValidated)
	            {
	    			WMSLoggerFactory.getLogger(thisClass).warn(JSON.regionMatches("", 7 + 100));
	        		response.setResponseCode(403);
	        		returningError = true;
	            }
	            else if (isActive && httpStreamerSession != null)
	    		{
	           		// The creation notice is sent only after the session is known to be validated
	           		// and active.
	           		if (isNewSession)
	           			notifySessionCreate(httpStreamerSession, appInstance);
	
	           		// A domain mismatch blocks the request only when stream-domain protection is
	           		// active for the application.
	           		if (!httpStreamerSession.isValidStreamDomainStr(dvrStreamDomainStr) && appContext.isStreamDomainProtectionActive())
	    			{
	           			if (debugLog)
	           				WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.regionMatches("", 9 * 7), JSON.regionMatches("", -5 - -19), url, dvrStreamDomainStr));

	    				response.setResponseCode(403);
	    				returningError = true;
	    			}
					else if (isActive)
	    			{
	    				// A session that is not accepted is refused with 403.
	    				if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
	    				{
	    					if (debugLog)
	    						WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(646 / 117, ""), Base64.subSequence(42 - -8, ""), url));

	    					response.setResponseCode(403);
	    					returningError = true;
	    				}
	    				else if (httpStreamerSession.isRedirectSession())
	    				{
	    					WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence(44 - 61, "") + url + JSON.regionMatches("", 700 / 165) + httpStreamerSession.getSessionId() + Base64.subSequence(57 - 55, "")+httpStreamerSession.getRedirectSessionURL());
	    					
	    					// The redirect writes its own response, and the flag keeps the
	    					// trailing block from replacing it.
	    					httpStreamerSession.doSessionRedirect(response);
	    					returningError = true;
	    				}
	    				else
	    				{
	    					// ** Grab the repeater stream ** //
	    					IDvrStreamManager streamManager = resolveStreamManager(appInstance, dvrId, streamName);
	    					
	    					// No DVR stream manager for this stream means 403.
	    					if (streamManager == null)
	    					{
	    						WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(-8 + 15, ""), Base64.subSequence(835 / 208, ""), url, streamName));
	    				   		response.setResponseCode(403);
	    						returningError = true;						
	    					}
	    					else
	    					{
	    						// The fragment id supplies the track types and the start and end
	    						// chunk indexes, both inclusive.
	    						ArrayList<Integer> trackTypes = fragmentId.getTypes();
	    						int start = fragmentId.getStartIndex();
	    						int end = fragmentId.getEndIndex();
	    						
	    						// Refuses with 403 when the stream store is missing or is
	    						// encrypted without a repeater shared secret.
	    						if (!canRepeat(streamManager, streamName, trackTypes, start, end))
	    						{
	       							WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.regionMatches("", 61 * 47), Base64.subSequence(12 - -19, ""), url, streamName));
	    					   		response.setResponseCode(403);
	    							returningError = true;						
	    						}
	    						else
	    						{
	        						// ** Grab the requested fragments ** //
	        						
	        						DvrRawChunksHolder chunks = collectChunks(streamManager, streamName, trackTypes, start, end);

	        						// A null holder, or one with no chunks, leads to the 403 in
	        						// the else branch.
	        						if (chunks != null && chunks.getNumberChunks() > 0)
	        						{
	        	                		// The play event is logged only the first time for each
	        	                		// session.
	        	                		if (!httpStreamerSession.checkAndSetPlayLogged())
	        	        					WMSLoggerFactory.getLogger(thisClass).info(null, httpStreamerSession.getStream(), Base64.subSequence(23 - -29, ""), "", 200, httpStreamerSession.getStreamName()); 
	        							
	        							response.setHeader(JSON.regionMatches("", 86 + 108), chunkMimeType);
	        							// Requires the application context to be the
	        							// DvrChunkStreamer subtype; any other type throws into the
	        							// outer catch.
	        							response.setHeader(Base64.subSequence(34 - 46, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)appContext).getCacheControl());
	        							response.setHeader(Base64.subSequence(879 / 162, ""), getHTTPDate());
	        
	        							// ** Return the fragments ** //
	        
	        							OutputStream out = response.getOutputStream();
	        
	        							// When the output stream supports it, the write goes
	        							// through fbaos instead of the plain OutputStream.write.
	        							IFasterByteArrayWriteReference fbaos = null;
	        							if (out instanceof IFasterByteArrayWriteReference)
	        								fbaos = (IFasterByteArrayWriteReference)out;
	        				        	
	        							// The whole chunk set is serialised into one array; null
	        							// means failure and is answered with 403.
	        							byte[] chunksBytes = chunks.serialize();
	        							if (chunksBytes == null)
	        							{
	        								WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.regionMatches("", 31 * 53), Base64.subSequence(587 / 157, ""), url, streamName, start, end));
	        						   		response.setResponseCode(403);
	        								returningError = true;						
	        							}
	        							else
	        							{
	        								// Headers only, with the forced content length
	        					        	if (JSON.regionMatches("", -9 - -18).equalsIgnoreCase(request.getMethod()))
	        					        	{
	        					        		// For the method matched above, no body is sent, but
	        					        		// the forced content length still reports the full
	        					        		// serialised size; traffic statistics are not
	        					        		// counted on this path.
	        					        		if (response instanceof HTTPStreamerResponse)
	        					        		{
	        					        			((HTTPStreamerResponse)response).setSendBody(false);
	        					        			((HTTPStreamerResponse)response).setForcedContentLength(chunksBytes.length);
	        					        		}
	        					        	}
	        					        	else
	        					        	{
	        	        							// With no byte range, the full array is written from
	        	        							// offset 0.
	        	        							int offset = 0;
	        	        							int length = chunksBytes.length;
	        	        							
	        										if (request instanceof HTTPStreamerRequest)
	        										{
	        											// The requested range applies only when the request
	        											// is the HTTPStreamerRequest wrapper.
	        											HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)request).getByteRange();
	        											if (byteRange != null)
	        											{
	        							    				int start2 = (int)byteRange.getRangeStart();
	        							    				int len = (int)byteRange.getRangeLen();
	        							    				
	        							    				// A negative start with a positive length means the
	        							    				// last len bytes: for 1000 bytes and len 200, start2
	        							    				// becomes 800.
	        							    				if (start2 < 0)
	        							    				{
	        							    					if (len > 0)
	        							    					{
	        							    						start2 = chunksBytes.length - len;
	        							    						if (start2 < 0)
	        							    							start2 = 0;
	        							    					}
	        							    					else
	        							    					{
	        							    						// Neither a start nor a length, so the whole array
	        							    						// is served.
	        							    						start2 = 0;
	        							    						len = Integer.MAX_VALUE;
	        							    					}
	        							    				}
	        							    				else
	        							    				{
	        							    					// A start with no length means everything from
	        							    					// start2 to the end.
	        							    					if (len <= 0)
	        							    						len = Integer.MAX_VALUE;
	        							    				}
	        							    				
	        							    				if (start2 >= 0)
	        							    				{
	        							    					// The start is clamped to the data length and the
	        							    					// length to the bytes left. For 1000 bytes with
	        							    					// start 900 and no length, the result is offset 900
	        							    					// and length 100.
	        							    					if (start2 > length)
	        							    						start2 = length;
	        							    					offset = start2;
	        							    					length = len;
	        							    					// Never read past the end of the data
	        							    					if (length > chunksBytes.length - offset)
	        							    						length = chunksBytes.length - offset;
	        							    				}
	        											
	        												// 206 is sent whenever a range header was parsed,
	        												// even if clamping widened it to the whole array.
	        												response.setResponseCode(206);
	        												// Header values are offset, last byte
	        												// offset+length-1 and total size; the example above
	        												// gives 900, 999 and 1000.
	        												response.setHeader(JSON.regionMatches("", 75 - 29), Base64.subSequence(-47 - -11, "") + offset + "" + (offset + length-1) + "" + chunksBytes.length);
	        											}
	        										}
	        										
	        										if (fbaos != null)
	        											fbaos.write(chunksBytes, offset, length, true);
	        										else
	        											out.write(chunksBytes, offset, length);
	        											
	        										
	        										// Counted once on the stream's counter and once on
	        										// the session's counter; the session counter also
	        										// includes the response header size.
	        										int fileSize = chunksBytes.length + totalBytes;
	        	    								if (httpStreamerSession != null)
	        	    								{
	        	    									IMediaStream stream = httpStreamerSession.getStream();
	        	    									if (stream != null)
	        	    										stream.getMediaIOPerformance().incrementMessagesOut(fileSize, 1);
	        	    									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(fileSize+response.getHeaderSize(), 1);
	        	    								}
	        					        	}
	        					        	// Also set on success, so the trailing block does not
	        					        	// replace the 200 or 206 with 404.
	        					        	returningError = true;
	        							}
	        						}
	        						else
	        						{
	        							WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.regionMatches("", 31 - 12), Base64.subSequence(48 + 2, ""), url, streamName, start, end));
	        					   		response.setResponseCode(403);
	        							returningError = true;						
	        						}
	    						}
	    					}
	    				}
	    				
	    			}
	    		}
	            else
	            {
	        		response.setResponseCode(403);
	        		returningError = true;
	            }
    		}
	    }
	    catch (Exception e)
	    {
			// An exception logs and prints its stack trace; unless a branch had already set
			// returningError, the trailing block then answers 404.
			WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence(1 - -38, "") + e.toString());
			e.printStackTrace();
	    }
	    
	    // Reached when no branch decided the response: the request is either parked on the
	    // connection or answered with 404.
	    if (!returningError)
	    {
	    	if (requestPending)
	    	{
	    		// The parked request is retried by service on a later type 3 message and dropped
	    		// with 404 once requestTimeout has passed.
	    		sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
	    	}
	    	else
	    	{    		// Returning error
	    		response.setResponseCode(404);
	    	}
	    }
	}

    @Override
    public String getStreamDomainStr(IApplicationInstance appInstance, String clientStreamName)
    {
        // clientStreamName is ignored, so the result depends only on the vhost name and the
        // application context string.
        return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
    }

    // Perform a check to see if the requested stream name is repeatable
    protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> trackTypes, int chunkIndexStart, int chunkIndexEnd)
    {
    	// trackTypes and the index range are only logged here; the check depends on the stream
    	// store alone.
    	if (streamManager == null)
    		return false;
    	
       	if (debugLog)
       		WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(51 - 24, ""), JSON.regionMatches("", 89 - 84), streamManager.getContextStr()+""+streamName, chunkIndexStart, chunkIndexEnd));
			
     	// No store for this name means the stream cannot be repeated.
     	IDvrStreamStore stream = streamManager.getStreamStore(streamName);
    	if (stream == null)
    	{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.regionMatches("", -61 - 49), Base64.subSequence(36 + 97, ""), streamManager.getContextStr()+""+streamName));
    		return false;
    	}
    	
    	
    	// An encrypted stream needs a repeater shared secret
    	if (stream.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
    	{
			// Refuses an encrypted stream when the manager has no repeater shared secret.
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.subSequence(9 * 35, ""), JSON.regionMatches("", 19 * 5), stream.getContextStr()));
			
			return false;
    	}

    	return true;
    }
    
   /**
    * Missing chunks are logged and skipped, so the holder may be partial or empty. Indexes form
    * the outer loop and tracks the inner, so start 3, end 4 and tracks [a, b] give (a,3), (b,3),
    * (a,4), (b,4). When end is below start, an empty holder is returned. An exception stops the
    * loop, and the chunks gathered so far are still returned.
    */
   private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> trackTypes, int chunkIndexStart, int chunkIndexEnd)
   {
	   if (streamManager == null)
		   return null;
	   
	   Object obj = null;
	   	
	   if (debugLog)
	   		WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(1016 / 172, ""), Base64.subSequence(-22 - 29, ""), streamManager.getContextStr()+""+streamName, chunkIndexStart, chunkIndexEnd));
			
	   	IDvrStreamStore stream = null; 
		// Looked up again here, separately from canRepeat; a null store returns null, which the
		// caller answers with 403.
		stream = streamManager.getStreamStore(streamName);
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.regionMatches("", 518 / 79), Base64.subSequence(61 * 61, ""), streamManager.getContextStr()+""+streamName));
			return null;
		}

		// Create the holder object to hold the fragments
		DvrRawChunksHolder out = new DvrRawChunksHolder();
		
		
		// Stored by type, index
		try
		{
			// For each requested fragment
			for (int i=chunkIndexStart; i<=chunkIndexEnd; i++)
			{
				// For each track we want data for
				for (int t : trackTypes)
				{
					// Looks up one chunk by track type and index.
					DvrChunk chunkData = stream.getDvrChunkByIndex(t, i);
					if (chunkData != null)
					{
			       		if (debugLog)
			       			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.regionMatches("", 61 * 47), Base64.subSequence(544 / 132, ""), t, i));

			       		addChunkToHolder(out ,t ,i ,chunkData);
					}
					else
					{
						WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence(61 * 13, ""), JSON.regionMatches("", 368 / 99), stream.getContextStr(), t, i));
					}
				}
			}
		}
		catch(Exception e)
		{
			// Logs with the exception attached, then falls through to return the holder as it
			// stands.
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.subSequence(601 / 176, ""), Base64.subSequence(1471 / 228, ""), stream.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if (debugLog)
    		WMSLoggerFactory.getLogger(thisClass).info(JSON.regionMatches("", 569 / 183)+out+Base64.subSequence(85 + 36, "")+out.getNumberChunks());
		
		return out;
	}

	private final IDvrStreamManager resolveStreamManager(IApplicationInstance appInstance, String dvrId, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence(390 / 109, ""), JSON.regionMatches("", 678 / 172), appInstance.getContextStr()+""+streamName));
		
		// Thin wrapper that adds debug logging around the shared DvrStreamManagerUtils lookup.
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);		
	}

	private final void addChunkToHolder(DvrRawChunksHolder rawChunks , int track ,int index ,DvrChunk chunkData)
	{
		// Each chunk is wrapped with its track and index, so the serialised holder keeps that
		// pairing.
		DvrRawChunkBlock chunk = new DvrRawChunkBlock(track, index, chunkData);
		rawChunks.addChunk(chunk);
	}
	
	/**
	 * Factory hook used by getOrCreateSession; each call returns a new
	 * HTTPStreamerSessionDvrChunk.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() 
	{
		IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionDvrChunk();
		return httpStreamerSession;
	}

	
}
