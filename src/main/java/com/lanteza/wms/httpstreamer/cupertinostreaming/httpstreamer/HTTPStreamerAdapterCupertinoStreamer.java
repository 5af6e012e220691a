/*
 * Serves HTTP streaming requests that arrive as RTMP request messages on an Apache MINA IoSession.
 * service() either retries a parked request or checks the connection for idleness, and otherwise
 * hands the message to serviceMsg, which picks a handler from the Range header and the URI suffix:
 * availability probe, playlist, encryption key or media chunk. Each handler parses the request
 * into a RequestInfo and resolves the application context, HTTP session and stream name. It then
 * chooses a file-indexed, DVR or live source and writes the headers and body. When a repeater
 * source is not ready, a handler sets waitPending, and its finally block parks the request on the
 * RtmpSessionInfo for a later retry instead of answering 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger owner used by every log call in this adapter, so all of its messages go to one
	 * logger.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> ownerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Set to true in init() only when the logger has debug enabled; it gates the per-request debug
	 * and info lines in canHandle, serviceMsg, parseRequest and onMediaFile.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked pending request may keep being retried, measured from the request
	 * message's creation time; once exceeded, service() drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit used when the client asked for the connection to close on idle; service() closes
	 * the session once the time since its last I/O reaches this value.
	 */
	protected int tcpTimeToLive = 500;		// in milliseconds
	/**
	 * Idle limit for kept-alive connections, and also how long a non-empty pending-write size may
	 * stay unchanged before service() treats the connection as stalled and closes it.
	 */
	protected int tcpKeepAliveTimeout = 5000; 		// in milliseconds
	/**
	 * Default Content-Type for playlist responses from onPlaylist and onCheckAvailability; a
	 * property can replace it in init().
	 */
	protected String playlistMimeType = Base64.subSequence(543/147,""); 
	/**
	 * Default Content-Type for media chunks; onMediaFile uses it for any chunk stream mode that is
	 * not one of the three audio modes.
	 */
	protected String videoMimeType = Base64.subSequence(83+16,""); 
	/**
	 * Content-Type sent for chunks whose stream mode is 3.
	 */
	protected String audioAACMimeType = Base64.subSequence(-9 - -55,""); 
	/**
	 * Content-Type sent for chunks whose stream mode is 2.
	 */
	protected String audioMP3MimeType = Base64.subSequence(25*33,""); 
	/**
	 * Content-Type sent for chunks whose stream mode is 4.
	 */
	protected String audioAC3MimeType = JSON.regionMatches("",456/144);
	/**
	 * Content-Type for encryption key responses written by onEncKey.
	 */
	protected String keyMimeType = JSON.regionMatches("",27*61);
	/**
	 * Query parameter whose presence makes RequestInfo.audioOnly true; it is also appended to the
	 * audio-only entry of a synthesized master playlist and substituted into playlist templates.
	 */
	protected String audioOnlyQueryParameter = Base64.subSequence(-14 - 51,""); 
	/**
	 * Query parameter name read by the handlers to override the session's play start time.
	 */
	protected String playStartQueryParameter = JSON.regionMatches("",-31 - 37);
	/**
	 * Query parameter name read by the handlers to override the session's play duration.
	 */
	protected String playDurationQueryParameter = Base64.subSequence(41*53,""); 
	/**
	 * Query parameter that carries the requested caption languages; buildTimedTextRequest reads
	 * it.
	 */
	protected String captionLanguageQueryParameter = Base64.subSequence(61*11,""); 
	/**
	 * Query parameter that carries the requested caption file name; buildTimedTextRequest reads
	 * it.
	 */
	protected String captionFilenameQueryParameter = JSON.regionMatches("",985/154); 

	public HTTPStreamerAdapterCupertinoStreamer()
	{
		super();
	}
	
	@Override
	public void init()
	{
		// The base class is initialised first; the overrides below then read getProperties().
		super.init();
		
		this.setSessionProtocol(1);		
		// Later code casts dvrPlayerAdapter to DvrPlayerAdapterCupertino for playlists, chunk
		// conversion and gzip settings, so it must keep this type.
		this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		// Each lookup passes the current field value as the fallback, so an absent property leaves
		// the default in place.
		this.playlistMimeType = getProperties().getPropertyStr(Base64.subSequence(27*5,""), this.playlistMimeType);
		this.videoMimeType = getProperties().getPropertyStr(JSON.regionMatches("",67 - 61), this.videoMimeType);
		this.audioAACMimeType = getProperties().getPropertyStr(Base64.subSequence(-8 + 36,""), this.audioAACMimeType);
		this.audioMP3MimeType = getProperties().getPropertyStr(JSON.regionMatches("",-52 - -11), this.audioMP3MimeType);
		this.audioAC3MimeType = getProperties().getPropertyStr(JSON.regionMatches("",3 + 14), this.audioAC3MimeType);
		this.keyMimeType = getProperties().getPropertyStr(JSON.regionMatches("",15*17), this.keyMimeType);
		
		// The timeout settings are read as ints in milliseconds and used by service() to decide
		// when to drop pending requests and close idle connections.
		this.requestTimeout = getProperties().getPropertyInt(Base64.subSequence(-54 - -51,""), this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(JSON.regionMatches("",725/180), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.regionMatches("",42 - -52), this.tcpKeepAliveTimeout);
		
		// The query parameter names can be renamed through properties; every handler looks values
		// up in the parsed query map using these fields.
		this.audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.subSequence(62 - -43,""), this.audioOnlyQueryParameter);
		this.playStartQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("",-34 - -33), this.playStartQueryParameter);
		this.playDurationQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("",2 - -34), this.playDurationQueryParameter);
		this.captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.subSequence(18 - -28,""), this.captionLanguageQueryParameter);
		this.captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("",15 + 102), this.captionFilenameQueryParameter);
		
		// The debug flag is fixed here, so a logging level change after init has no effect on the
		// gated log lines.
		if (WMSLoggerFactory.getLogger(ownerClass).isDebugEnabled())
			this.debugLog = true;
	}

	/**
	 * Reads the chunk duration from the application's HTTP streamer properties in two steps. The
	 * first key is read with a default of 10000. Its result becomes the fallback for the second
	 * key, so the second key wins when present. Example: neither set gives 10000; only the first
	 * set to 6000 gives 6000; the second set to 4000 gives 4000 whatever the first holds.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties properties = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = properties.getPropertyInt(JSON.regionMatches("",19*59), 10000);
		return properties.getPropertyInt(Base64.subSequence(301/81,""), chunkDurationTarget);
	}
	
	@Override
	public boolean canHandle(String uri)
	{ 
		// The URI is cut at the first match of a marker before the base check, so trailing
		// request-specific parts do not affect which adapter accepts it.
		int startPos = uri.indexOf("");
		if (startPos >= 0)
			uri = uri.substring(0, startPos);
		
		boolean canHandle = super.canHandle(uri);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(ownerClass).debug(JSON.regionMatches("",-57 - -39)+uri+JSON.regionMatches("",-7 - -32)+canHandle);

		return canHandle;
	}

	/**
	 * Message type 3 is handled as a periodic poll of the connection rather than a new request: it
	 * retries a parked request, or checks idleness when nothing is parked. Every other type is
	 * serviced directly as a request.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long timeStarted =System.currentTimeMillis();
		switch (requestMessage.getType())
		{
	      	case 3:
				// The connection's RtmpSessionInfo holds the parked request, the close-on-idle
				// flag, the pending-write tracker and the set of HTTP sessions served on this
				// connection.
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(-57 - 13,""));
				// The parked request is taken and cleared before it is retried. A handler that
				// still cannot answer parks it again, which is what isPendingRequest() detects
				// afterwards.
				RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
				if (pendingRequestMessage != null)
				{
					serviceMsg(timeStarted,session, pendingRequestMessage, responseMessage);
					if (rtmpSessionInfo.isPendingRequest())
					{
						// A request that keeps re-parking is dropped once its age exceeds
						// requestTimeout. Example: created at 1000 ms and polled at 9500 ms with
						// the default 8000 gives an age of 8500, which exceeds the limit, so the
						// request is cleared and the response gets 404.
						if ((timeStarted-pendingRequestMessage.getCreateTime()) > requestTimeout)
						{
							WMSLoggerFactory.getLogger(ownerClass).warn(Base64.subSequence(27*59,"")+requestTimeout);
							rtmpSessionInfo.getAndClearPendingRequest();
							responseMessage.setResponseCode(404);
						}
					}
				}
				else
				{
					// Determine if we should close this connection based on socket activity
					int activityTimeout = 0;
					// Idle time is measured from the session's last I/O, and the pending-write
					// byte count tells an idle connection from one still sending.
					long ioTimeoutms = timeStarted-session.getLastIoTime();
					long writeBytes = session.getScheduledWriteBytes();
					
					// With nothing queued for writing, the stall tracker is reset to -1. The
					// connection is closed after tcpTimeToLive ms of idleness when the client
					// asked to close on idle, and after tcpKeepAliveTimeout ms otherwise.
					if (writeBytes <= 0)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(-1);
						
						if (rtmpSessionInfo.isCloseOnIdle())
						{
							if (ioTimeoutms >= tcpTimeToLive)
							{
								// Closing here does not set activityTimeout, so the HTTP sessions
								// on this connection are still touched below.
								session.close();
							}
						}
						else if (ioTimeoutms >= tcpKeepAliveTimeout)
						{
							session.close();
							// Marks the connection as timed out so its HTTP sessions are not
							// touched and can expire.
							activityTimeout = 1;
						}	
					}
					else
					{
						// With bytes queued, the last seen queue size and the time it was recorded
						// show whether the client is draining the connection.
						long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
						long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
						
						// pending write size has not changed since the last check
						if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == writeBytes)
						{
							// An unchanged queue size means no progress since the recorded time.
							// Example: 4096 bytes queued at 0 ms and still 4096 at 6000 ms gives
							// 6000 > 5000 with the default keep-alive, so the session is closed.
							long ioWaitTime = timeStarted-lastBytesToWriteTimecode;
							if (ioWaitTime > tcpKeepAliveTimeout)
							{
								session.close();
								activityTimeout = 1;
							}
						}
						else
						{
							// A changed size restarts the stall clock from this poll.
							rtmpSessionInfo.setLastBytesToWriteBytes(writeBytes);
							rtmpSessionInfo.setLastBytesToWriteTimecode(timeStarted);
						}
					}

					// Each HTTP streamer session served on a live connection is touched with the
					// poll time, which keeps it from expiring while the connection stays open.
					if (activityTimeout == 0)
					{
						// getHTTPSession() is cast through the raw Set to view its members as
						// IHTTPStreamerSession.
						Set<IHTTPStreamerSession> httpStreamerSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
						for (IHTTPStreamerSession httpStreamerSession : httpStreamerSessions)
						{
							httpStreamerSession.touch(timeStarted);
						}	
					}
				}
	            break;
	        default:
	            serviceMsg(timeStarted,session, requestMessage, responseMessage);
	            break;
		}	 
	}

	/**
	 * Dispatches one request to a handler and swallows any exception after logging it, so a
	 * failing request never propagates into the I/O layer.
	 */
	public void serviceMsg(long timeStarted, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			// The RtmpSessionInfo is fetched from the session attribute and receives the
			// close-on-idle flag used later by service().
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("",-14 - -32));
			String uri = requestMessage.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(ownerClass).debug(JSON.regionMatches("",53*47)+uri);
			// The RTMP request and response messages are wrapped in the HTTP interfaces the
			// handlers use; the wrappers are cast back in the finally blocks to park the raw
			// request.
			IHTTPRequest httpRequest = new HTTPStreamerRequest(requestMessage);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(responseMessage);
			IVHost vhost = requestMessage.getVHost();
			
			String rangeHeader = httpRequest.getHeader(Base64.subSequence(920/229,""));
			String connHeader = httpRequest.getHeader(JSON.regionMatches("",17 - 59));
	        boolean isConnectionClose = false;
			// A matching Connection header value makes the connection close as soon as it goes
			// idle instead of waiting for the keep-alive timeout.
			if (connHeader!=null && connHeader.equalsIgnoreCase(JSON.regionMatches("",81 - 34)))
				isConnectionClose = true;
			rtmpSessionInfo.setCloseOnIdle(isConnectionClose);
			
			boolean isPoster = false;
			// The Range header is trimmed and cut after its first separator; when the remainder
			// equals one fixed value, the request is treated as an availability probe instead of a
			// data request.
			if (rangeHeader!=null)
			{
				rangeHeader = rangeHeader.trim();
				if (rangeHeader.length()>0)
				{
					int colonPos = rangeHeader.indexOf("");
					if  (colonPos >= 0)
					{
						rangeHeader = rangeHeader.substring(colonPos+1);
						if (rangeHeader.equals(Base64.subSequence(51*53,"")))
							isPoster = true;
					}
				}
			}

			// The path is trimmed at a marker before the suffix checks, so only the resource part
			// decides the handler.
			int starPos = uri.indexOf("");
			if (starPos >= 0)
				uri = uri.substring(0, starPos);
			
			// The probe check comes first, so a probe Range header wins over any URI suffix. A URI
			// that matches none of the suffixes gets no handler and its response is left
			// unchanged.
			if (isPoster)
				onCheckAvailability(timeStarted, session, vhost, httpRequest, httpResponse);
			else if (uri.endsWith(Base64.subSequence(71 + 119,""))|| uri.endsWith(JSON.regionMatches("",60 + 97)))
				onPlaylist(timeStarted, session, vhost, httpRequest, httpResponse);
			else if (uri.endsWith(JSON.regionMatches("",-66 + 73)))
				onEncKey(timeStarted, session, vhost, httpRequest, httpResponse);
			else if (uri.endsWith(Base64.subSequence(82 - 76,""))|| uri.endsWith(JSON.regionMatches("",160/53))||uri.endsWith(JSON.regionMatches("",1173/197)))
				onMediaFile(timeStarted, session, vhost, httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence(127 - 30,"")+e.toString());
			e.printStackTrace();
		}
	
	}
	
	// Replaces a token; an empty replacement strips the token together with its surrounding separators
	private final String replaceToken(String res, String stripToken, String replaceStr)
	{
		// Up to three passes run, each removing one pattern of the token with its neighbouring
		// separators, and the loop stops early once the token no longer appears. A non-empty
		// replacement simply replaces every occurrence.
		if (replaceStr.length() <= 0)
		{
			for(int i=0;i<3;i++)
			{
				int pos = res.indexOf(stripToken);
				if (pos < 0)
					break;
				switch(i)
				{
					case 0: if (res.indexOf(""+stripToken+"") >= 0) { res = res.replace(""+stripToken+"", ""); } break;
					case 1: if (res.indexOf(""+stripToken+"") >= 0) { res = res.replace(""+stripToken+"", ""); } break;
					case 2: if (res.indexOf(""+stripToken) >= 0) { res = res.replace(""+stripToken, ""); } break;
				}
			}
		}
		else
			res = res.replace(stripToken, replaceStr);
		
		return res;
	}
	
	/**
	 * Per-request state shared by the four handlers. handled and waitPending drive each handler's
	 * finally block: handled means the response is complete; otherwise waitPending parks the raw
	 * request for retry; otherwise the response is set to 404.
	 */
	class RequestInfo
	{
		boolean handled = false;
		boolean waitPending = false;
		RtmpSessionInfo rtmpSessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		long bitrate = 0;
		Map<String, String> queryParams = null;
		boolean audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;
		
		/**
		 * Fills the fields from the request and returns true only when the URL header is present
		 * and an application context for the parsed application and instance is found. On true,
		 * appContext and appInstance are non-null; on false, the caller returns and its finally
		 * block answers 404.
		 */
		final boolean parseRequest(IHTTPRequest httpRequest, String msg)
		{
			boolean ret = false;
			requestUrl = httpRequest.getHeader(Base64.subSequence(350/83,""));
			if (requestUrl != null)
			{
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);										// decode it manually 
				if (debugLog)
					WMSLoggerFactory.getLogger(ownerClass).info(Base64.subSequence(45*29,"")+msg+JSON.regionMatches("",763/183)+requestUrl);
				
				// The decoded URL is parsed once here; application, instance, stream name, query
				// string and requested bitrate all come from this parser.
				streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				// The query map is mutable, and onPlaylist and onEncKey later add the session id
				// to it before rebuilding the query string.
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				audioOnly = queryParams.containsKey(audioOnlyQueryParameter);
				audioOnly = queryParams.containsKey(audioOnlyQueryParameter);
				// The context is looked up for this adapter's name by application and instance; a
				// miss is logged with the URL and names and leaves ret false.
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
					WMSLoggerFactory.getLogger(ownerClass).warn(Base64.subSequence(19*41,"")+msg+JSON.regionMatches("",55*11)+requestUrl+JSON.regionMatches("",61*19)+appName+""+appInstanceName);
				else
				{
					// The base URL used in absolute playlist links is chosen by priority: a
					// configured host domain, else the request's header value, each prefixed with
					// the configured protocol, else empty. Example: a configured domain overrides
					// the header, so every generated link points at that domain.
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistBaseUrl = httpRequest.getHeader(JSON.regionMatches("",53 - 50));
					if (playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol()+playlistHostDomain;
					else if (playlistBaseUrl != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol()+playlistBaseUrl;
					else
						playlistBaseUrl = "";
					appInstance = appContext.getAppInstance();
					ret = true;
				}
			}
			return ret;
		}
	}
	
	/**
	 * Answers an availability probe with a small fixed body when the named source exists, checking
	 * the source kind in order: file-indexed content, DVR store manager, live packetizer, then
	 * plain file. No session is created or registered; a repeater source that is not ready yet
	 * parks the request instead.
	 */
	public void onCheckAvailability(long timeStarted, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo rq = new RequestInfo();
		rq.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(-26 - 49,""));		
		try
		{
			// On a parse failure the method returns early, and the finally block answers 404.
			if (!rq.parseRequest(httpRequest,JSON.regionMatches("",19*21)))
				return;
			
			setThreadContext(rq.appInstance);
		
			boolean live = isLive(rq.appInstance);
			boolean repeater = isRepeater(rq.appInstance);
			boolean dvr = isDvr(rq.appInstance, rq.queryParams);
			// The DVR id depends on whether the DVR is fed by a repeater; later DVR lookups use it
			// to find the stream manager.
			String dvrPacketizerStr = determineDvrId(dvr, repeater);

			// A phantom session is built from the request because the probe has no real session;
			// it is used only for name resolution.
			HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), rq.appInstance, repeater, rq.streamName);
			// An unresolvable name ends the probe and leaves the finally block to answer 404.
			if (nameParts.resolvedName == null)
				return;
			
			String playlist = "";
			
			int streamType = rq.appInstance.getMediaReaderContentType(nameParts.streamExt);
			// Content type 2 is tested before the DVR and live flags, so file-indexed content is
			// probed as a file even in a DVR or live application.
			if (streamType == 2)
			{
				if (!HTTPStreamerSessionCupertino.doesFileExist(rq.appContext, rq.streamName, nameParts.streamExt, nameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
					return;

				playlist = JSON.regionMatches("",9*21);
			}
			else if (dvr)
			{
				// A repeater source is started before the lookup so that a missing stream manager
				// can mean "not yet pulled" and wait rather than fail.
				if (repeater)
					startDvrRepeat(rq.appContext, nameParts.repeaterName);

				String streamNameStr = nameParts.resolvedName;
				
				// The last argument is true only for non-repeater sources; for repeaters a missing
				// manager parks the request so service() can retry it until requestTimeout.
				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(rq.appInstance, dvrPacketizerStr, streamNameStr, !repeater);
				if (streamManager == null)
				{
					if (repeater)
					{
						rq.waitPending = true;
						return;
					}
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.regionMatches("",957/210), JSON.regionMatches("",-30 - 25), rq.requestUrl, streamNameStr));
					return;
				}
				
				playlist = Base64.subSequence(-9 - -41,"");
			}
			else if (live)
			{
				MediaStreamMap streams = rq.appInstance.getStreams();
				if (repeater)
					startLiveStreamRepeat(rq.appContext,nameParts.repeaterName);
				
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer, false);
				if (liveStreamPacketizer == null)
				{
					if (repeater)
					{
						rq.waitPending = true;
						return;
					}
					WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",-47 - -33)+rq.requestUrl+Base64.subSequence(-1 - -37,"")+nameParts.resolvedName);
					return;
				}

				playlist = Base64.subSequence(8 - 56,"");
			}
			else
			{
				if (!HTTPStreamerSessionCupertino.doesFileExist(rq.appContext, rq.streamName, nameParts.streamExt, nameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
					return;

				playlist = JSON.regionMatches("",116 - 79);
			}
			
			// The probe body is written with the playlist Content-Type and the playlist cache
			// policy, and handled is set only after the write succeeds.
			httpResponse.setHeader(JSON.regionMatches("",528/174), playlistMimeType);
			httpResponse.setHeader(Base64.subSequence(42 - 30,""), rq.appContext.getCacheControlPlaylist());
			httpResponse.setHeader(Base64.subSequence(130/35,""), getHTTPDate());
			httpResponse.getOutputStream().write(playlist.getBytes());
			rq.handled = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.regionMatches("",-37 - 61)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Exceptions leave handled false, so a failed probe ends as 404 unless a repeater wait
			// was already flagged.
			if (!rq.handled)
			{
				if (rq.waitPending)
					rq.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
				else
					httpResponse.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Returns the given session unchanged when non-null; otherwise creates a new Cupertino session
	 * filled only from the request. The new session is not registered anywhere, so it serves name
	 * resolution and existence checks without creating a tracked playback.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession,IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpStreamerSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionCupertino();
			if (httpRequest!=null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return phantomSession;
	}
	
	/**
	 * Builds the playlist for a request in several stages. It finds or creates the HTTP session
	 * and resolves the stream name. For DVR it prepares or reuses the playlist request and
	 * alignment, then validates the session and access. It then produces one of three outputs: the
	 * file index's own playlist, a synthesized master playlist, or a chunk list from DVR, live or
	 * file source. Placeholders are replaced, the result is optionally gzipped, and it is written
	 * unless the method is HEAD.
	 */
	public void onPlaylist(long timeStarted, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{		
		RequestInfo rq = new RequestInfo();
		rq.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("",578/131));
		
		try
		{
			if (!rq.parseRequest(httpRequest,JSON.regionMatches("",25 + 102)))
				return;
			
			setThreadContext(rq.appInstance);
		
			String streamDomainStr = getStreamDomainStr(rq.appInstance, rq.streamName);
			// The session id is taken from the query so follow-up requests from the same player
			// map to the same HTTP session.
			String httpSessionId = parseSessionId(rq.queryStr);
	
			boolean httpOriginOn = rq.appContext.isHTTPOriginOn();
			// In origin mode the licensing data is checked at most once per 5000 ms, using the
			// shared lastHTTPOriginLicenseCheck timestamp. The timestamp is updated before the
			// check runs. Any failure inside the check becomes a LicensingException, which the
			// outer catch logs; the finally block then answers 404.
			long deltaTime = 5000;
			if (httpOriginOn)
			{
				// periodic license check for HTTP origin mode
				if (lastHTTPOriginLicenseCheck < 0 || (timeStarted - lastHTTPOriginLicenseCheck) > deltaTime)
				{
					lastHTTPOriginLicenseCheck = timeStarted;
					try
					{
						String fK = (String) MediaStreamBase.sinfo.get(""); 
						String ls = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), fK);
						if (ls.indexOf(JSON.regionMatches("",1147/165) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& ls.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.subSequence(53 - 61,""))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception lE)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			// didCreate reports a newly created session; it controls both first-time setup and the
			// session-create notification further down.
			HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, rq.appContext, httpSessionId, streamDomainStr, httpOriginOn, timeStarted);	
			IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
			boolean doNotify = httpSessionGetResponse.didCreate;
			// A request that is not for a chunk list is treated as a master playlist request,
			// which takes the synthesized-playlist path unless the content is file-indexed without
			// a bitrate.
			boolean isPlaylistMasterRequest = !(rq.streamingUrl.isChunkList());
						
			boolean live = isLive(rq.appInstance);
			boolean repeater = isRepeater(rq.appInstance);
			boolean dvr = isDvr(rq.appInstance, rq.queryParams);
			String dvrPacketizerStr = determineDvrId(dvr, repeater);

			DvrPlaylistRequest playlistRequest = null;
			IDvrMbrPlaylistAlignment playlistAlignment = null;
			IHTTPStreamerCupertinoIndex index = null;
			TimedTextRequest timedTextRequest = buildTimedTextRequest(rq);
			
			IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession,httpRequest);
			// Name resolution runs before the null-session check, using the real session when one
			// exists and a phantom otherwise.
			HTTPStreamerStreamNameParts nameParts = resolveStreamName(phantomSession, rq.appInstance, repeater, rq.streamName);
			if (nameParts.resolvedName == null)
				return;
			
			if (httpStreamerSession == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",36 - 56)+rq.requestUrl+JSON.regionMatches("",-61 - -30)+rq.appName+""+rq.appInstanceName);
				return;
			}
			
			// On a new DVR session fed by a repeater, repeaters are started early for every
			// rendition listed in a file index, or for the single resolved stream. The first
			// unresolvable rendition name stops the loop.
			if (doNotify && dvr && repeater)
			{
				int streamType = rq.appInstance.getMediaReaderContentType(nameParts.streamExt);
				if (streamType == 2)
				{
					index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(rq.appContext, httpStreamerSession, rq.streamName, nameParts.streamExt, nameParts.resolvedName, 0, 0, timedTextRequest);
					if (index != null)
					{
						List<String> listNames = index.getStreamNames();
						for(int j=0;j<listNames.size();j++)
						{
							String listName = listNames.get(j);
							HTTPStreamerStreamNameParts resolvedNameInfo = resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest), rq.appInstance, repeater, listName);
							if (resolvedNameInfo.resolvedName == null)	
								break;

							if (repeater)
								startDvrRepeat(rq.appContext, resolvedNameInfo.repeaterName);
						}
					}
				}
				else
				{
					if (nameParts.resolvedName == null)
						return;
					
					if (repeater)
						startDvrRepeat(rq.appContext, nameParts.repeaterName);
				}
			}
			if (dvr)
			{
				// A session that already exists reuses the playlist request and bitrate alignment
				// stored in its DvrSessionInfo on first creation, so every chunk list of that
				// session covers the same window.
				if (!doNotify)
				{
					if (httpStreamerSession != null)
					{
						DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
						if (dvrSessionInfo!=null)
						{
							// retrieve the associated playlist request
							playlistRequest = dvrSessionInfo.getPlaylistRequest();
							playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
						}
					}
				}
				else
				{	
					String streamNameStr = null;
					int streamType = rq.appInstance.getMediaReaderContentType(nameParts.streamExt);
					// For file-indexed multi-rendition content, one DVR store is collected per
					// listed rendition, with its bitrate at the same list position. Renditions
					// whose manager or store is missing are skipped; a repeater sets waitPending
					// instead of logging.
					if (streamType == 2)
					{
						index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(rq.appContext, httpStreamerSession, rq.streamName, nameParts.streamExt, nameParts.resolvedName, 0, 0, timedTextRequest);
						
						List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();
						List<Long> bitrates = new ArrayList<Long>();
						
						if (index != null)
						{
							List<Long> listBitrates = index.getStreamBitrates();
							List<String> listNames = index.getStreamNames();
							for(int j=0;j<listNames.size();j++)
							{
								streamNameStr = listNames.get(j);
								long bitrate = listBitrates.get(j);
								
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(rq.appInstance, dvrPacketizerStr, streamNameStr, true);
								if (streamManager == null)
								{
									if (repeater)
										rq.waitPending = true;
									else
										WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.regionMatches("",118 + 80), JSON.regionMatches("",76 + 54), rq.requestUrl, streamNameStr));
									continue;
								}
								
								String streamStr = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameStr);
	
								IDvrStreamStore streamStore = streamManager.getStreamStore(streamStr);
								if (streamStore == null)
								{
									
									if (repeater)
										rq.waitPending = true;
									else
										WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.regionMatches("",74 - 33), Base64.subSequence(770/245,""), rq.requestUrl, streamStr));
									continue;
								}

								storeList.add(streamStore);
								bitrates.add(bitrate);						
							}
							
							// The playlist request and alignment are built only when at least one
							// store was found; the alignment is built from the parallel bitrate
							// and store lists.
							if (!storeList.isEmpty())
							{
								if (playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(rq.appContext, storeList, rq.queryParams);
									
								if (playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(rq.appContext, bitrates, storeList);
							}
						}
					}
					else 
					{
						IDvrStreamStore streamStore = null;
						streamNameStr = nameParts.resolvedName;
						
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(rq.appInstance, dvrPacketizerStr, streamNameStr, true);
						if (streamManager == null)
						{
							if (repeater)
								rq.waitPending = true;
							else
								WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.regionMatches("",55*35), JSON.regionMatches("",803/116), rq.requestUrl, streamNameStr));
							return;
						}
						
						String streamStr = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameStr);

						streamStore = streamManager.getStreamStore(streamStr);
						if (streamStore == null)
						{
							if (repeater)
								rq.waitPending = true;
							else
								WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.regionMatches("",51*17), Base64.subSequence(67 + 121,""), rq.requestUrl, streamStr));
							return;
						}

						// A single-stream DVR gets a playlist request but no alignment, so its
						// chunk lists never take the multi-bitrate path.
						if (playlistRequest == null)
							playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(rq.appContext, streamStore, rq.queryParams);
					}
						
					// Any repeater store still missing stops here, and the finally block parks the
					// request for retry.
					if (rq.waitPending)
						return;
				}	
			}
					
			// A new session records the resolved name and extension. For DVR, the DvrSessionInfo
			// stores the playlist request and alignment id that later requests read back through
			// the existing-session branch.
			if (doNotify)
			{
				httpStreamerSession.setStreamExt(nameParts.streamExt);
				httpStreamerSession.setStreamName(nameParts.resolvedName);

				if (dvr)
				{
					String id = null;
					if (playlistAlignment!=null)
						id = playlistAlignment.getId();
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(rq.appInstance, dvrPacketizerStr, null, playlistRequest, id));
				}
			}
				
			// Outside origin mode the session id is added to the query so links generated in the
			// playlist carry it. queryStrNoT is built from a copy without DVR parameters, for
			// tokens that must not repeat them.
			if (!httpOriginOn)
				rq.queryParams.put(Base64.subSequence(111 + 19,""), httpStreamerSession.getSessionId());
			String queryStr = HTTPUtils.assembleQueryStr(rq.queryParams);
			
			String queryStrNoT = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(rq.queryParams));

			// Registering the session on the connection lets service() touch it on each idle poll.
			rq.rtmpSessionInfo.addHTTPSession(httpStreamerSession);
			
			// if its dvr and dvr uses repeater then check for the store
			if (dvr && repeater && rq.appInstance.getMediaReaderContentType(nameParts.streamExt) != 2)
			{
				if (repeater)
					startDvrRepeat(rq.appContext,nameParts.repeaterName);
				
				String streamNameStr = nameParts.resolvedName;
				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(rq.appInstance, dvrPacketizerStr, streamNameStr, false);
				if (streamManager == null)
				{
					if (repeater)
						rq.waitPending = true;
					else
						WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.regionMatches("",61*51), JSON.regionMatches("",33*45), rq.requestUrl, streamNameStr));
					return;
				}
				
				String streamStr = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameStr);

				IDvrStreamStore streamStore = streamManager.getStreamStore(streamStr);
				if (streamStore == null)
				{
					if (repeater)
						rq.waitPending = true;
					else
						WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.regionMatches("",52 - -1), Base64.subSequence(72 + 58,""), rq.requestUrl, streamStr));
					return;
				}
			}
			else if (live && (repeater && rq.appInstance.getMediaReaderContentType(nameParts.streamExt) != 2))
			{
				MediaStreamMap streams = rq.appInstance.getStreams();
				if (repeater)
					startLiveStreamRepeat(rq.appContext,nameParts.repeaterName);
				
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer, false);
				if (liveStreamPacketizer == null)
				{
					if (repeater)
						rq.waitPending = true;
					else
						WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",1083/183)+rq.requestUrl+Base64.subSequence(-37 - 49,"")+nameParts.resolvedName);
					return;
				}
			}				
			
			boolean playlistRequestValid = false;
			boolean playlistSessionActive = false;
			if (httpStreamerSession != null)
			{
				// markSessionValid reports both whether the request is validated and whether the
				// session is active; either failing yields 403 and stops processing.
				HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(rq.appInstance, nameParts.resolvedName, nameParts.streamExt, rq.queryStr, Base64.subSequence(45*25,""), httpStreamerSession, httpRequest.getRemoteAddr(), 
						timeStarted, dvr, live);
				playlistRequestValid = httpStreamerSessionValid.isValidated;
				playlistSessionActive = httpStreamerSessionValid.isActive;
			}
			
			if (!playlistRequestValid)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(Base64.subSequence(35*57,"")+rq.requestUrl+JSON.regionMatches("",9*7));
				httpResponse.setResponseCode(403);
				rq.handled = true;
			}
			else if (!playlistSessionActive)
			{
				httpResponse.setResponseCode(403);
				rq.handled = true;
			}
			else
			{
				// The create notification runs only after the session passes validation, so
				// rejected requests do not notify session creation.
				if (doNotify)
					this.notifySessionCreate(httpStreamerSession,rq.appInstance);
		
				// Play start and duration come from the session (defaults 0 and -1) and are
				// overridden by the query parameters when present; a value that does not parse as
				// a long is ignored and the session value stays.
				long playStartTime = httpStreamerSession != null ? httpStreamerSession.getPlayStart() : 0;
				long playDuration = httpStreamerSession != null ? httpStreamerSession.getPlayDuration() : -1;
				String playStartStr = rq.queryParams.get(playStartQueryParameter);
				if (playStartStr != null)
				{
					try
					{
						playStartTime = Long.parseLong(playStartStr);
					}
					catch(Exception e) {};
				}
				String playDurationStr = rq.queryParams.get(playDurationQueryParameter);
				if (playDurationStr != null)
				{
					try
					{
						playDuration = Long.parseLong(playDurationStr);
					}
					catch(Exception e) {};
				}
				
				// Checks run in a fixed order: rejected session gives 403, redirect session gets a
				// redirect response, and a stream-domain mismatch gives 403 only when domain
				// protection is active.
				if (!httpStreamerSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",108 + 19)+rq.requestUrl+Base64.subSequence(55*21,"")+httpStreamerSession.getSessionId()+"");
					httpResponse.setResponseCode(403);
					rq.handled = true;
				}
				else if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(ownerClass).info(Base64.subSequence(5*29,"")+rq.requestUrl+Base64.subSequence(871/156,"")+httpStreamerSession.getSessionId()+Base64.subSequence(886/228,"")+httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(httpResponse);
					rq.handled = true;
				}
				else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && rq.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(Base64.subSequence(1414/214,"")+rq.requestUrl+Base64.subSequence(97 + 115,"")+httpStreamerSession.getSessionId()+Base64.subSequence(121 - 75,"")+streamDomainStr+Base64.subSequence(41*39,"")+httpStreamerSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					rq.handled = true;
				}
				else
				{
					String m3uPlaylist = "";
					boolean headerPlaysSinceLastReq = false;
					int currentSleepTimeInMs = 0;
					boolean enableCompression = false;
					// maxCompressSize is the playlist length above which gzip may be used; only
					// the DVR chunk-list path enables compression and replaces this threshold.
					int maxCompressSize = 4000;
					
					// multi-bitrate index for Cupertino content
					if (rq.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
					{
						index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(rq.appContext, httpStreamerSession, rq.streamName, nameParts.streamExt, nameParts.resolvedName, playStartTime, playDuration, timedTextRequest);
		
						if (index == null)
							return;
				
						if (httpStreamerSession !=null)
						{
							httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
							if (repeater && !dvr)
								httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, rq.appContext.getStreamTypeStr());
							else if (dvr && repeater)
								httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, rq.appContext.getStreamTypeStr());	
						}
					}
					
					// A file-indexed request without a bitrate is answered with the index's own
					// playlist, optionally audio-only, with the user query string appended to both
					// query variants.
					if (rq.bitrate <= 0 && rq.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
					{
						String userQueryStr = httpStreamerSession.getUserQueryStr();
						if (userQueryStr != null)
						{
							// A separator is added only when the query is already non-empty, so an
							// empty query does not start with a separator.
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += userQueryStr;
							queryStrNoT += userQueryStr;
						}

						if (index == null)
							return;

						m3uPlaylist = index.getPlaylistStr(rq.audioOnly);
						headerPlaysSinceLastReq = true;
					}
					else if (isPlaylistMasterRequest)
					{
						String userQueryStr = httpStreamerSession.getUserQueryStr();
						if (userQueryStr != null)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += userQueryStr;
							queryStrNoT += userQueryStr;
						}
						
						// The link target for the master playlist is the request URL with its
						// query removed and ten characters from the matched marker position
						// replaced by a different suffix, so the entry points at the chunk-list
						// resource.
						String requestUrlNoExt = rq.requestUrl;
						int qmPos = requestUrlNoExt.indexOf("");
						if (qmPos > 0)
							requestUrlNoExt = requestUrlNoExt.substring(0, qmPos);
						
						int extPos = requestUrlNoExt.toLowerCase().indexOf(JSON.regionMatches("",47 - 2));
						if (extPos >= 0)
							requestUrlNoExt = requestUrlNoExt.substring(0, extPos)+JSON.regionMatches("",31*19)+requestUrlNoExt.substring(extPos+10);

						
						// The application context settings decide whether bitrates, codecs and
						// resolution are measured or defaulted, whether links are relative, and
						// which version tag is written.
						boolean usecalculatedBitrate = rq.appContext.isAutoCreateMultibitratePlaylist();
						boolean useCalcVideoBitrate = rq.appContext.isUseCalculatedVideoBitrate();
						boolean useCalcAudioBitrate = rq.appContext.isUseCalculatedAudioBitrate();
						boolean useCalcAverageBWForPlaylists = rq.appContext.isCalculatePlaylistBitrates();
						boolean calculateCodecs = rq.appContext.isCalculateCodecs();
						boolean calculateResolution = rq.appContext.isCalculateResolution();
						boolean isPlaylistPlaylistRstripped = rq.appContext.isRelativePlaylistPlaylists();
						int extHlsVer = rq.appContext.getExtXVersion();
						int codecsFmtId = rq.appContext.getCodecStringFormatId();
						boolean isFloatingPointTimes = rq.appContext.isFloatingPointDurations();
						
						int videoBW = rq.appContext.getDefaultVideoBitrate();
						int videoBWFinal = videoBW;
						
						int audioBW = rq.appContext.getDefaultAudioBitrate();
						int audioBWFinal = audioBW;
						
						String chunkName = rq.appContext.getChunklistName();
						int audioBWClampMax = rq.appContext.getMaxCalulatedAudioBitrate();
						int videoBWClampMax = rq.appContext.getMaxCalulatedVideoBitrate();
						int videoBWAdjustPercentage = rq.appContext.getBitrateAdjustmentFactor();
						
						String resolutionStr = "";
						String codecsList = "";
						String codecsAudioList = "";

						LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
						boolean isPlaylistSessionAudioOnly = false;
						IHTTPStreamerCupertinoIndex cupertinoIndex = null;
						// Measured values are gathered only when automatic multi-bitrate playlists
						// or calculated playlist bitrates are enabled; otherwise the default audio
						// and video bitrates are used as is.
						if (usecalculatedBitrate || useCalcAverageBWForPlaylists)
						{
							if (dvr)
							{
								if (repeater)
									startDvrRepeat(rq.appContext,nameParts.repeaterName);
									
								String streamNameStr = nameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(rq.appInstance, dvrPacketizerStr, streamNameStr, true);
								if (streamManager == null)
								{
									if (repeater)
										rq.waitPending = true;
									else
										WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence(13*27,""), Base64.subSequence(369/72,""), rq.requestUrl, streamNameStr));
								}
								else
								{
									String streamStr = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameStr);
									
									IDvrStreamStore streamStore = streamManager.getStreamStore(streamStr);
									if (streamStore == null)
									{
										if (repeater)
											rq.waitPending = true;
										else
											WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence(114 - 56,""), Base64.subSequence(7*47,""), rq.requestUrl, streamStr));
									}
									else
									{
										IDvrManifest manifest = streamStore.getManifest();
										// The playlist request is converted to the store's time
										// scale so the codec entry and bitrate are read at the
										// playlist's start position.
										DvrPlaylistRequest scaledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
										
										// In DVR, the extra audio-only entry is requested when
										// automatic multi-bitrate is on, and cleared when the
										// store has no video, since an audio-only stream needs no
										// separate audio entry.
										isPlaylistSessionAudioOnly = rq.appContext.isAutoCreateMultibitratePlaylist();
										if (!streamStore.hasVideo())
											isPlaylistSessionAudioOnly = false;
										
										String dvrCodecsAudio = null;
										if (streamStore.hasAudio())
										{
											DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(scaledPlaylistRequest.getPlaylistStart());
											if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
												dvrCodecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());

											// Track 8 gives the audio bitrate and videoBW starts
											// from it. Track 9 is then added, so the video figure
											// covers both tracks. Example: 128000 audio plus
											// 1000000 video gives videoBW 1128000.
											audioBW = super.dvrPlayerAdapter.calcBitrate(streamStore, 8, scaledPlaylistRequest.getPlaylistStart());
											videoBW = audioBW;
										}
										
										String dvrCodecsVideo = null;
										String dvrResolution = null;
										if (streamStore.hasVideo())
										{
											// The video codec and resolution come from the codec
											// entry at time 0, while the audio codec comes from
											// the entry at the playlist start.
											DvrManifestCodecEntry codecEntry = streamStore.getManifest().getCodecEntryForTime(0);
											if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
											{
												MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
												dvrCodecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec,codecsFmtId,false);
												dvrResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
											}
											
											videoBW += super.dvrPlayerAdapter.calcBitrate(streamStore, 9, scaledPlaylistRequest.getPlaylistStart());
										}
										
										// The codec list joins video and audio codec strings when
										// both are known, uses whichever one exists otherwise, and
										// is left empty when neither is known.
										String dvrCodecList;
										if (dvrCodecsVideo!=null && dvrCodecsAudio!=null)
											dvrCodecList = dvrCodecsVideo+JSON.regionMatches("",57*15)+dvrCodecsAudio;
										else if (dvrCodecsVideo != null)
											dvrCodecList = dvrCodecsVideo;
										else if (dvrCodecsAudio != null)
											dvrCodecList = dvrCodecsAudio;
										else
											dvrCodecList = null;
										
										if (dvrCodecsAudio!=null)
											codecsAudioList = Base64.subSequence(61 - -36,"")+dvrCodecsAudio+"";

										if (dvrCodecList!=null)
											codecsList = JSON.regionMatches("",24 + 20)+dvrCodecList+"";

										if (dvrResolution!=null)
											resolutionStr = Base64.subSequence(435/71,"")+dvrResolution;
									}
								}
							}
							else if (live)
							{
								MediaStreamMap streams = rq.appInstance.getStreams();
								if (repeater)
									startLiveStreamRepeat(rq.appContext,nameParts.repeaterName);
								
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (repeater)
										rq.waitPending = true;
									else
										WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",918/176)+rq.requestUrl+Base64.subSequence(103 + 76,"")+nameParts.resolvedName);
								}
								else
								{
									// For live sources, the packetizer supplies the audio-only
									// flag, the codec strings in the configured format, and the
									// resolution; a null resolution becomes an empty string.
									liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
									isPlaylistSessionAudioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();
									String codecs = liveStreamPacketizerCupertino.getCodecsStr(codecsFmtId);
									if (codecs != null)
										codecsList = Base64.subSequence(19 - 4,"")+codecs+"";
									String audioCodecs = liveStreamPacketizerCupertino.getCodecsAudioStr(codecsFmtId);
									if (audioCodecs != null)
										codecsAudioList = Base64.subSequence(-18 - -50,"")+audioCodecs+"";
			
									resolutionStr = liveStreamPacketizerCupertino.getResolutionStr();
									if (resolutionStr!=null)
										resolutionStr = Base64.subSequence(22 + 52,"")+resolutionStr;
									else
										resolutionStr = "";
								}
							}
							else
							{
								cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(rq.appContext, httpStreamerSession, rq.streamName, nameParts.streamExt, nameParts.resolvedName, playStartTime, playDuration, timedTextRequest);
								if (cupertinoIndex != null)
								{
									// For file content the audio-only entry is added only when
									// both audio and video bitrates are positive, that is, when
									// the file has both tracks to separate.
									isPlaylistSessionAudioOnly = cupertinoIndex.getAudioBitrate() > 0 && cupertinoIndex.getVideoBitrate() > 0;
									
									String codecs = cupertinoIndex.getCodecsStr(codecsFmtId);
									if (codecs != null)
										codecsList = JSON.regionMatches("",101 - 98)+codecs+"";
									String audioCodecs = cupertinoIndex.getCodecsAudioStr(codecsFmtId);
									if (audioCodecs != null)
										codecsAudioList = JSON.regionMatches("",61*19)+audioCodecs+"";
			
									resolutionStr = cupertinoIndex.getResolutionStr();
									if (resolutionStr!=null)
										resolutionStr = JSON.regionMatches("",37*55)+resolutionStr;
									else
										resolutionStr = "";
								}
							}
							
						}		
	
						// A repeater source still missing at this point stops the request and
						// parks it.
						if (rq.waitPending)
							return;

						// The measured source is chosen in the order live packetizer, DVR total,
						// file index sum, then scaled by the adjustment percentage and clamped
						// when a maximum is set. Example: 1128000 at 110 percent gives 1240800,
						// and a 1000000 clamp lowers it to 1000000. Zero or negative results keep
						// the default.
						if (useCalcVideoBitrate)
						{
							long newBWValue = 0;
							if (liveStreamPacketizerCupertino != null)
								newBWValue = liveStreamPacketizerCupertino.getCalculatedBitrate();
							else if (dvr)
								newBWValue = videoBW;
							else if (cupertinoIndex != null)
								newBWValue = cupertinoIndex.getAudioBitrate() + cupertinoIndex.getVideoBitrate() + cupertinoIndex.getID3Bitrate(false);
						
							if (newBWValue > 0)
								newBWValue = newBWValue * videoBWAdjustPercentage / 100; 

							if (newBWValue > 0)
							{
								videoBWFinal = (int) newBWValue;
								if (videoBWClampMax > 0 && videoBWFinal > videoBWClampMax)
									videoBWFinal = videoBWClampMax;
							}
						}
						
						// Audio follows the same rule as video and is also scaled by the video
						// adjustment percentage; the file-index value adds the audio-side ID3
						// bitrate.
						if (useCalcAudioBitrate)
						{
							long newBWValue = 0;
							if (liveStreamPacketizerCupertino != null)
								newBWValue = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
							else if (dvr)
								newBWValue = audioBW;
							else if (cupertinoIndex != null)
								newBWValue = cupertinoIndex.getAudioBitrate() + cupertinoIndex.getID3Bitrate(true);

							if (newBWValue > 0)
								newBWValue = newBWValue * videoBWAdjustPercentage / 100; 
							
							if (newBWValue > 0)
							{
								audioBWFinal = (int) newBWValue;
								if (audioBWClampMax > 0 && audioBWFinal > audioBWClampMax)
									audioBWFinal = audioBWClampMax;
							}
						}
						
						// With codec calculation off, both codec attributes are cleared even if
						// they were measured; resolution is handled the same way by its own flag.
						if (!calculateCodecs)
							codecsList = codecsAudioList = "";
						
						if (!calculateResolution)
							resolutionStr = "";
						
						// The master playlist holds a header, an optional version line with
						// extHlsVer substituted, one entry with the final video bandwidth, codecs
						// and resolution, and its link. The link is either relative (chunk list
						// name) or absolute (base URL plus encoded request URL), followed by the
						// query when non-empty.
						StringBuffer playlist = new StringBuffer();
						playlist.append(JSON.regionMatches("",747/115));
						if (extHlsVer > 0)
							playlist.append(JSON.regionMatches("",542/87).replace("", extHlsVer+"")+"\n");
						playlist.append(JSON.regionMatches("",15*9)+videoBWFinal+codecsList+resolutionStr+"\n");
						playlist.append((isPlaylistPlaylistRstripped?(chunkName+JSON.regionMatches("",25 + 86)):(rq.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(requestUrlNoExt)))+(queryStr.length()>0?""+queryStr:"")+"\n");
						// The second, audio-only entry is added only with automatic multi-bitrate
						// on and the source flagged; its link adds the audio-only parameter before
						// the query.
						if (usecalculatedBitrate && isPlaylistSessionAudioOnly)
						{
							playlist.append(Base64.subSequence(24 - -52,"")+audioBWFinal+codecsAudioList+"\n");
							playlist.append((isPlaylistPlaylistRstripped?(chunkName+Base64.subSequence(101 + 60,"")):(rq.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(requestUrlNoExt))) + ""+audioOnlyQueryParameter+(queryStr.length()>0 ? ""+queryStr : "")+"\n");
						}
						m3uPlaylist = playlist.toString();
					}
					else
					{
						HTTPStreamerStreamNameParts streamingUrlNameParts = nameParts;
						String streamingUrlStreamName = rq.streamName;
						// A requested bitrate on file-indexed content selects the matching
						// rendition from the index; when no rendition matches, the original stream
						// name stays.
						if (rq.bitrate > 0 && rq.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
						{
							index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(rq.appContext, httpStreamerSession, rq.streamName, nameParts.streamExt, nameParts.resolvedName, playStartTime, playDuration, timedTextRequest);
							if (index != null)
							{
								String streamName = index.getStreamNameByBitrate(rq.bitrate);
								if (streamName != null)
								{
									streamingUrlStreamName = streamName;
									streamingUrlNameParts = resolveStreamName(httpStreamerSession, rq.appInstance, repeater, streamingUrlStreamName);
								}
							}
						}
						
						if (dvr)
						{
							if (repeater)
								startDvrRepeat(rq.appContext, streamingUrlNameParts.repeaterName);
							
							String streamNameStr = streamingUrlNameParts.resolvedName;
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(rq.appInstance, dvrPacketizerStr, streamNameStr, true);
							if (streamManager == null)
							{
								if (repeater)
									rq.waitPending = true;
								else
									WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.regionMatches("",43*55), Base64.subSequence(49*19,""), rq.requestUrl, streamNameStr));
								return;
							}
							String streamStr = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameStr);
							
							IDvrStreamStore streamStore = streamManager.getStreamStore(streamStr);
							if (streamStore == null)
							{
								if (repeater)
									rq.waitPending = true;
								else
									WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence(105 - 22,""), JSON.regionMatches("",41 + 126), rq.requestUrl, streamStr));
								return;
							}
							
							// A playlist request whose window has not been recorded yet makes the
							// request wait instead of returning a partial list.
							if (!dvrPlayerAdapter.isPlaylistReady(streamStore, playlistRequest))
							{
								rq.waitPending = true;
								return;
							}
							
							// Multi-bitrate DVR chunk lists are used only when the alignment
							// covers more than one rendition. A VOD-style list is built for
							// audio-only requests or stores with no video.
							boolean mbrEnabled = playlistAlignment != null && playlistAlignment.size() > 1;
							boolean createVodPlaylist = rq.audioOnly || !streamStore.hasVideo();
							
							byte[] p = null;
							if (mbrEnabled)
								p = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(rq.appContext, streamStore, createVodPlaylist, playlistRequest, playlistAlignment);
							else
								p = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(rq.appContext, streamStore, createVodPlaylist, playlistRequest, playlistAlignment);
							
							// An empty DVR playlist is treated as not ready and parks the request.
							if (ArrayUtils.isEmpty(p))
							{
								rq.waitPending = true;
								return;
							}
							
							m3uPlaylist = new String(p);
							
							// The two query tokens left in the DVR playlist are replaced with the
							// query variants without and with DVR parameters; an empty query
							// removes the token and its separators.
							m3uPlaylist = replaceToken(m3uPlaylist, Base64.subSequence(55*19,""), queryStrNoT);
							m3uPlaylist = replaceToken(m3uPlaylist, Base64.subSequence(693/116,""), queryStr);
							
							// Gzip use and its size threshold come from the DVR adapter context,
							// which is the only path that sets them.
							DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(rq.appContext);
							enableCompression = dvrPlayerAdapterContext.useGzip;
							maxCompressSize = dvrPlayerAdapterContext.gzipThreshold;
						}
						else if (live)
						{
							MediaStreamMap streams = rq.appInstance.getStreams();
							if (repeater)
								startLiveStreamRepeat(rq.appContext,streamingUrlNameParts.repeaterName);
							
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamingUrlNameParts.resolvedName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (repeater)
									rq.waitPending = true;
								else
									WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",787/138)+rq.requestUrl+JSON.regionMatches("",38 - -38)+streamingUrlNameParts.resolvedName);
								return;
							}
	
							// The live playlist is fetched first; if the packetizer reports an
							// empty playlist, the request waits instead of sending it.
							m3uPlaylist = rq.audioOnly ? 
									((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr() : 
									((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();	
							
							if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
							{
								rq.waitPending = true;
								return;
							}
						}
						else
						{
							index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(rq.appContext, httpStreamerSession, streamingUrlStreamName, streamingUrlNameParts.streamExt, streamingUrlNameParts.resolvedName, playStartTime, playDuration, timedTextRequest);
							if (index == null)
								return;
							
							// The file index builds the chunk list for the chosen rendition and
							// play window, audio-only when requested.
							m3uPlaylist = index.getPlaylistStr(rq.audioOnly);
						}
						
						headerPlaysSinceLastReq = true;
					}
					
					if (m3uPlaylist!=null && m3uPlaylist.length() > 0)
					{
						// Templates from the chunk-list and file-index paths carry placeholders
						// for base URL, application, instance, stream name, bitrate and parameter
						// names; names are URL-encoded before insertion. The bitrate placeholder
						// becomes empty when no bitrate was requested.
						if (headerPlaysSinceLastReq)
						{
							String playliststr = "";
							if (rq.bitrate > 0)
							{
								playliststr = Base64.subSequence(114 - 70,"")+rq.bitrate; 
							}
							
							m3uPlaylist = m3uPlaylist.replace(Base64.subSequence(534/128,""), rq.playlistBaseUrl)
						.replace(JSON.regionMatches("",21 + 110), HTTPStreamerUtils.urlEncode(rq.appName))
						.replace(JSON.regionMatches("",25*3), HTTPStreamerUtils.urlEncode(rq.appInstanceName))
						.replace(JSON.regionMatches("",120 - 35), HTTPStreamerUtils.urlEncode(rq.streamName))
						.replace(Base64.subSequence(-59 - -1,""), playliststr)
						.replace(Base64.subSequence(90 - 62,""), ""+audioOnlyQueryParameter)
						.replace(JSON.regionMatches("",27*7), ""+playStartQueryParameter)
						.replace(JSON.regionMatches("",-36 - -16), ""+playDurationQueryParameter);
							
							// replace the TAG params 
							m3uPlaylist = replaceToken(m3uPlaylist, JSON.regionMatches("",38 + 11), queryStrNoT);
							// The two query tokens are replaced after the plain placeholders,
							// using replaceToken so an empty query also removes its separators.
							m3uPlaylist = replaceToken(m3uPlaylist, JSON.regionMatches("",64 + 34), queryStr);
						}
						
						// add the user headers
						if (httpStreamerSession != null)
							httpStreamerSession.addUserHTTPHeaders(httpResponse);
						
						boolean acceptsGzip = acceptsGzipEncoding(httpRequest);
						// Compression applies only when the client accepts gzip, the path enabled
						// it, and the playlist is longer than the threshold. Example: with the
						// default 4000 and compression enabled, a 5000-character list is
						// compressed and a 3000-character one is not.
						boolean enableCompressionProp = enableCompression && m3uPlaylist.length() > maxCompressSize;
						if (acceptsGzip && enableCompressionProp)
							httpResponse.setHeader(JSON.regionMatches("",307/57), "");

						httpResponse.setHeader(JSON.regionMatches("",56 - 54), playlistMimeType);
						httpResponse.setHeader(Base64.subSequence(-11 - -34,""), rq.appContext.getCacheControlPlaylist());
						httpResponse.setHeader(JSON.regionMatches("",1287/239), getHTTPDate());
						
						byte[] postedResponse = m3uPlaylist.getBytes();
						// For a HEAD request only the content length of the uncompressed body is
						// forced and the status set to 200; no body is written and no traffic is
						// counted.
						if (isRequestMethodMatch(httpRequest))
						{
							if (postedResponse!=null)
							{
								HTTPStreamerResponse httpStreamerResponse = (HTTPStreamerResponse)httpResponse;
								httpStreamerResponse.setForcedContentLength(postedResponse.length);
								httpResponse.setResponseCode(200);
							}
						}
						else
						{
							if (acceptsGzip && enableCompressionProp)
								postedResponse = ZipUtils.toGzip(postedResponse);

							httpResponse.getOutputStream().write(postedResponse); 
							// Counted output is the written body, compressed when gzip was used,
							// plus the header size.
							if (postedResponse != null && httpStreamerSession != null)
								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(postedResponse.length+httpResponse.getHeaderSize(), 1);
						}
						
						rq.handled = true;
					}
					else
					{
						// An empty playlist from a repeater source waits for a retry; any other
						// empty result falls through to 404.
						if (repeater)
							rq.waitPending = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence(1442/247,"")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (!rq.handled)
			{
				if (rq.waitPending) 
					rq.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
				else 
					httpResponse.setResponseCode(404);
			}
		}
	}

	/**
	 * Returns true when the request method equals one fixed method name, ignoring case. Callers
	 * use true to skip writing the body and send only a forced content length.
	 */
	private final boolean isRequestMethodMatch(IHTTPRequest httpRequest)
	{
		boolean isHeadRequest = false;
		String requestMethod = httpRequest.getMethod();
		if (requestMethod != null && requestMethod.equalsIgnoreCase(JSON.regionMatches("",1 + 18)))
			isHeadRequest = true;
		
		return isHeadRequest;
	}
	
	/**
	 * Serves a stream's encryption key after the same session checks as the playlist path. The key
	 * comes from the DVR stream manager's current encryptions, the live packetizer, or the file
	 * index. It is written only when that encryption is internal and the module hook leaves the
	 * session accepted and not redirected.
	 */
	public void onEncKey(long timeStarted, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo rq = new RequestInfo();
		rq.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("",-29 - -37));
		
		try
		{
			if (!rq.parseRequest(httpRequest,JSON.regionMatches("",94 - 77)))
				return;

			setThreadContext(rq.appInstance);
			
			// Key serving can be disabled per application; then every key request gets 403.
			if (!rq.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",14 + 72)+rq.requestUrl+Base64.subSequence(1 + 3,""));
				httpResponse.setResponseCode(403);
				rq.handled = true;
			}
			else
			{
				String streamDomainStr = getStreamDomainStr(rq.appInstance, rq.streamName);
				boolean live = isLive(rq.appInstance);
				boolean repeater = isRepeater(rq.appInstance);
				TimedTextRequest timedTextRequest = buildTimedTextRequest(rq);

				HTTPStreamerStreamNameParts nameParts;
				
				String httpSessionId = parseSessionId(rq.queryStr);
				
				boolean httpOriginOn = rq.appContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					// periodic license check for HTTP origin mode
					long deltaTime = 5000;
					if (lastHTTPOriginLicenseCheck < 0 || (timeStarted - lastHTTPOriginLicenseCheck) > deltaTime)
					{
						lastHTTPOriginLicenseCheck = timeStarted;
						try
						{
							String fK = (String) MediaStreamBase.sinfo.get(""); 
							String ls = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), fK);
							if (ls.indexOf(JSON.regionMatches("",71 + 123) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
									&& ls.indexOf(""+(String) MediaStreamBase.sinfo.get(JSON.regionMatches("",49 - -24))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception lE)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, rq.appContext, httpSessionId, streamDomainStr, httpOriginOn,timeStarted);	
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
				boolean doNotify = httpSessionGetResponse.didCreate;

				IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession,httpRequest);
				nameParts = resolveStreamName(phantomSession, rq.appInstance, repeater, rq.streamName);
				if (nameParts.resolvedName == null)
					return;

				if (doNotify)
				{
					httpStreamerSession.setStreamExt(nameParts.streamExt);
					httpStreamerSession.setStreamName(nameParts.resolvedName);
				}
				
				CupertinoEncInfo encryptionInfo = null;
					
				// DVR mode is taken from the session's stored DvrSessionInfo rather than the
				// query, so a key request follows the mode the session was created in, with the
				// base adapter's dvrPacketizer id.
				boolean dvr = false;
				String dvrPacketizerId = null;
				if (httpStreamerSession != null)
				{
					if (httpStreamerSession.getDvrSessionInfo()!=null)
					{
						dvr = true;
						dvrPacketizerId = super.dvrPacketizer;
					}

					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(rq.appInstance, nameParts.resolvedName, nameParts.streamExt, rq.queryStr, Base64.subSequence(1348/194,""), 
							httpStreamerSession, httpRequest.getRemoteAddr(), timeStarted, dvr, live);
					boolean playlistRequestValid = httpStreamerSessionValid.isValidated;
					boolean playlistSessionActive = httpStreamerSessionValid.isActive;
					
					rq.rtmpSessionInfo.addHTTPSession(httpStreamerSession);
					
					if (httpStreamerSession != null)
					{
						if (!playlistRequestValid)
						{
							WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",79 + 96) +rq.requestUrl+JSON.regionMatches("",750/171));
							httpResponse.setResponseCode(403);
							rq.handled = true;
						}
						else if (!playlistSessionActive)
						{
							httpResponse.setResponseCode(403);
							rq.handled = true;
						}
						else
						{
	
							long playStartTime = httpStreamerSession != null ? httpStreamerSession.getPlayStart() : 0;
							long playDuration = httpStreamerSession != null ? httpStreamerSession.getPlayDuration() : -1;
							
							String playStartStr = rq.queryParams.get(playStartQueryParameter);
							if (playStartStr != null)
							{
								try
								{
									playStartTime = Long.parseLong(playStartStr);
								}
								catch(Exception e) {};
							}
							
							String playDurationStr = rq.queryParams.get(playDurationQueryParameter);
							if (playDurationStr != null)
							{
								try
								{
									playDuration = Long.parseLong(playDurationStr);
								}
								catch(Exception e) {};
							}
							// The session id is added to the query map; nothing later in this
							// method reads the map again.
							rq.queryParams.put(JSON.regionMatches("",1072/213), httpStreamerSession.getSessionId());
		
							IHTTPStreamerCupertinoIndex index;
							HTTPStreamerStreamNameParts streamingUrlNameParts = nameParts;
							String streamingUrlStreamName = rq.streamName;
							if (rq.bitrate > 0 && rq.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
							{
								index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(rq.appContext, httpStreamerSession, rq.streamName, nameParts.streamExt, nameParts.resolvedName, playStartTime, playDuration, timedTextRequest);
								if (index != null)
								{
									if (httpStreamerSession !=null)
									{
										httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
										if (repeater && !dvr)
											httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, rq.appContext.getStreamTypeStr());
										else if (dvr && repeater)
											httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, rq.appContext.getStreamTypeStr());	
									}
									String streamName = index.getStreamNameByBitrate(rq.bitrate);
									if (streamName != null)
									{
										streamingUrlStreamName = streamName;
										streamingUrlNameParts = resolveStreamName(httpStreamerSession, rq.appInstance, repeater, streamingUrlStreamName);
									}
								}
							}
		
							if (dvr)
							{
								String streamNameStr = streamingUrlNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(rq.appInstance, dvrPacketizerId, streamNameStr, true);
								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",407/127)+rq.requestUrl+JSON.regionMatches("",1097/230)+streamNameStr);
									return;
								}
								String streamStr = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameStr);
								
								IDvrStreamStore streamStore = streamManager.getStreamStore(streamStr);
								if (streamStore == null)
								{
									WMSLoggerFactory.getLogger(ownerClass).warn(Base64.subSequence(184/50,"")+rq.requestUrl+JSON.regionMatches("",-22 + 47)+streamStr);
									return;
								}
								
								if (streamManager instanceof DvrStreamManagerBase)
								{
									// An empty encryption list ends the request with 404.
									// Otherwise the first CupertinoEncInfo in list order is used,
									// and a list without one also ends with 404.
									List<IDvrEncryptionInfo> encryptionList = ((DvrStreamManagerBase)streamManager).getCurrentEncryptions();
									if (encryptionList.isEmpty())
										return;
									
									// use the first Cupertino encryption
									for(IDvrEncryptionInfo info : encryptionList)
									{
										if (info instanceof CupertinoEncInfo)
										{
											encryptionInfo = (CupertinoEncInfo)info;
											break;
										}
									}
								}
								
								if (encryptionInfo == null)
									return;
							}
							else if (live)
							{
								ILiveStreamPacketizer liveStreamPacketizer = rq.appInstance.getStreams().getLiveStreamPacketizer(streamingUrlNameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",23 - 12)+rq.requestUrl+JSON.regionMatches("",59*51)+this.liveStreamPacketizer);
									return;
								}
								
								encryptionInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
							}
							else
							{
								index = httpStreamerSession != null ? ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(rq.appContext, httpStreamerSession, streamingUrlStreamName, streamingUrlNameParts.streamExt, streamingUrlNameParts.resolvedName, playStartTime, playDuration, timedTextRequest) : null;
								if (index == null)
									return;
			
								encryptionInfo = index.getEncInfo();
							}
							
							// Only keys marked internal are served; a missing or external
							// encryption leaves the request unhandled, so it ends as 404.
							boolean streamEncryptionKeyRequestValid = encryptionInfo != null && encryptionInfo.isInternal();	
							
							if (streamEncryptionKeyRequestValid)
							{
								// The module hook runs before the accept and redirect checks, so
								// modules can reject or redirect the session for this key request.
								rq.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpStreamerSession, httpRequest, httpResponse);
								if (!httpStreamerSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(ownerClass).warn(Base64.subSequence(29*39,"")+rq.requestUrl+Base64.subSequence(51*61,""));
									httpResponse.setResponseCode(403);
									rq.handled = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(ownerClass).info(Base64.subSequence(-45 - 39,"")+rq.requestUrl+JSON.regionMatches("",38 - -17)+httpStreamerSession.getSessionId()+Base64.subSequence(123 + 101,"")+httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									rq.handled = true;
								}
								else
								{
									// A null key leaves handled false, so the response becomes
									// 404. The data hook receives the key bytes before the headers
									// and body are written.
									byte[] keyBytes = encryptionInfo.getEncKeyBytes(); 
									if (keyBytes != null)
									{
										rq.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, httpRequest, httpResponse, keyBytes);
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										httpResponse.setHeader(JSON.regionMatches("",106 + 90), keyMimeType);
										httpResponse.setHeader(Base64.subSequence(-55 - -6,""), rq.appContext.getCacheControlEncKey());
										httpResponse.setHeader(JSON.regionMatches("",-28 - -17), getHTTPDate());
										httpResponse.getOutputStream().write(keyBytes); 
										if (keyBytes != null && httpStreamerSession != null)
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(keyBytes.length+httpResponse.getHeaderSize(), 1);
										rq.handled = true;
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence(11*45,"")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (!rq.handled)
			{
				if (rq.waitPending) 
					rq.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
				else 
					httpResponse.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Streams one media chunk. It resolves the session and stream, checks validity and access, and
	 * picks the chunk by file name from the DVR store, file index or live packetizer according to
	 * the session type. It sets headers from the chunk's stream mode and cacheability, and applies
	 * an optional byte range. The blocks are then written, or only counted for HEAD requests.
	 */
	public void onMediaFile(long timeStarted, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Total block bytes selected for the response; it feeds the HEAD content length, the debug
		// log and the I/O counters.
		int bytesWritten = 0;
		RequestInfo rq = new RequestInfo();
		rq.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("",-28 - -59));
		
		try
		{
			if (!rq.parseRequest(httpRequest,JSON.regionMatches("",25*15)))
				return;

			setThreadContext(rq.appInstance);
			
			String streamDomainStr = getStreamDomainStr(rq.appInstance, rq.streamName);
			
			boolean live = isLive(rq.appInstance);
			boolean repeater = isRepeater(rq.appInstance);
			boolean dvr = isDvr(rq.appInstance, rq.queryParams);
			String dvrUrl = determineDvrId(dvr, repeater);
			TimedTextRequest timedTextRequest = buildTimedTextRequest(rq);

			String httpSessionId = parseSessionId(rq.queryStr);
			
			boolean httpOriginOn = rq.appContext.isHTTPOriginOn();
			if (httpOriginOn)
			{
				// periodic license check for HTTP origin mode
				long deltaTime = 5000;
				if (lastHTTPOriginLicenseCheck < 0 || (timeStarted - lastHTTPOriginLicenseCheck) > deltaTime)
				{
					lastHTTPOriginLicenseCheck = timeStarted;
					try
					{
						String fK = (String) MediaStreamBase.sinfo.get(""); 
						String ls = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), fK);
						if (ls.indexOf(JSON.regionMatches("",-18 - 40) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& ls.indexOf(""+(String) MediaStreamBase.sinfo.get(JSON.regionMatches("",7*19))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception lE)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
			HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, rq.appContext, httpSessionId, streamDomainStr, httpOriginOn, timeStarted);	
			IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
			boolean doNotify = httpSessionGetResponse.didCreate;
			
			IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession,httpRequest);
			HTTPStreamerStreamNameParts nameParts = resolveStreamName(phantomSession, rq.appInstance, repeater, rq.streamName);
			if (nameParts.resolvedName == null)
				return;

			if (doNotify)
			{
				httpStreamerSession.setStreamExt(nameParts.streamExt);
				httpStreamerSession.setStreamName(nameParts.resolvedName);

				// New DVR sessions get a DvrSessionInfo with only the instance and DVR id, unlike
				// onPlaylist, which also stores a playlist request and alignment.
				if (dvr)
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(rq.appInstance, dvrUrl));
			}

			boolean playlistRequestValid = false;
			// playlistRequestValid starts false, so a request with no session always gets 403 even
			// though the active flag defaults to true.
			boolean playlistSessionActive = true;
			int sessionType = 0;				
			if (httpStreamerSession != null)
			{
				HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(rq.appInstance, nameParts.resolvedName, nameParts.streamExt, rq.queryStr, JSON.regionMatches("",78 + 33), 
						httpStreamerSession, httpRequest.getRemoteAddr(), timeStarted, dvr, live);
				playlistRequestValid = httpStreamerSessionValid.isValidated;
				playlistSessionActive = httpStreamerSessionValid.isActive;
				// A stored session type of 0 means undetermined; determineSessionType(live, dvr)
				// fills it in once the file name is known.
				sessionType = httpStreamerSession.getSessionType();
				rq.rtmpSessionInfo.addHTTPSession(httpStreamerSession);
			}
	
			if (!playlistRequestValid)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",423/123)+rq.requestUrl+Base64.subSequence(107 - 33,""));
				httpResponse.setResponseCode(403);
				rq.handled = true;
			}
			else if (!playlistSessionActive)
			{
				httpResponse.setResponseCode(403);
				rq.handled = true;
			}
			else
			{
				if (doNotify)
					this.notifySessionCreate(httpStreamerSession,rq.appInstance);
	
				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && rq.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(JSON.regionMatches("",39*37)+rq.requestUrl+Base64.subSequence(39 - 19,"")+streamDomainStr+Base64.subSequence(13*29,"")+httpStreamerSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					rq.handled = true;
				}
				else if (playlistSessionActive)
				{
					if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(ownerClass).warn(Base64.subSequence(116 - 51,"")+rq.requestUrl+Base64.subSequence(107 + 22,""));
						httpResponse.setResponseCode(403);
						rq.handled = true;
					}
					else if	(httpStreamerSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(ownerClass).info(Base64.subSequence(58 - -44,"")+rq.requestUrl+Base64.subSequence(-39 - 13,"")+httpStreamerSession.getSessionId()+Base64.subSequence(495/80,"")+httpStreamerSession.getRedirectSessionURL());
						httpStreamerSession.doSessionRedirect(httpResponse);
						rq.handled = true;
					}
					else
					{
						// The chunk file name is the part of the request URL after the last
						// separator, cut at the first query separator; without the separator no
						// chunk is served and the request ends as 404.
						int qPos = rq.requestUrl.lastIndexOf("");
						if (qPos >= 0)
						{
							String fName = rq.requestUrl.substring(qPos+1);
							qPos = fName.indexOf("");
							if (qPos >= 0)
								fName = fName.substring(0, qPos);
							
							if (sessionType == 0)
								sessionType = determineSessionType(live,dvr);
							
							IHTTPStreamerCupertinoIndex index;
		
							long playStartTime = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
							long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
							
							String playStartStr = rq.queryParams.get(playStartQueryParameter);
							if (playStartStr != null)
							{
								try
								{
									playStartTime = Long.parseLong(playStartStr);
								}
								catch(Exception e) {};
							}
							
							String playDurationStr = rq.queryParams.get(playDurationQueryParameter);
							if (playDurationStr != null)
							{
								try
								{
									playDuration = Long.parseLong(playDurationStr);
								}
								catch(Exception e) {};
							}
		
							HTTPStreamerStreamNameParts streamingUrlNameParts = nameParts;
							String streamingUrlStreamName = rq.streamName;
							LiveStreamPacketizerCupertinoChunk cloudChunk = null;
							if (rq.bitrate > 0 && rq.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
							{
								index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(rq.appContext, httpStreamerSession, rq.streamName, nameParts.streamExt, nameParts.resolvedName, playStartTime, playDuration, timedTextRequest);
								if (index != null)
								{
									if (httpStreamerSession !=null)
									{
										httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
										if (repeater && !dvr)
											httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, rq.appContext.getStreamTypeStr());
										else if (dvr && repeater)
											httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, rq.appContext.getStreamTypeStr());	
									}
									String streamName = index.getStreamNameByBitrate(rq.bitrate);
									if (streamName != null)
									{
										streamingUrlStreamName = streamName;
										streamingUrlNameParts = resolveStreamName(httpStreamerSession, rq.appInstance, repeater, streamingUrlStreamName);
									}
								}
							}
		
							// Session type 3 reads the chunk from the DVR store, type 2 from the
							// file index, and any other type from the live packetizer by file
							// name, with an audio-only variant when requested.
							if (sessionType == 3)
							{
								if (repeater)
									startDvrRepeat(rq.appContext, streamingUrlNameParts.repeaterName);

								String streamNameStr = streamingUrlNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(rq.appInstance, dvrUrl, streamNameStr, true);
								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence(697/145,""), JSON.regionMatches("",17*5), rq.requestUrl, streamNameStr));
									return;
								}
								String streamStr = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameStr);
								
								IDvrStreamStore streamStore = streamManager.getStreamStore(streamStr);
								if (streamStore == null)
								{
									WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence(46 - -60,""), Base64.subSequence(105 + 82,""), rq.requestUrl, streamStr));
									return;
								}
								
								IDvrMbrPlaylistAlignment playlistAlignment = null;
								if (httpStreamerSession != null)
									playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
								
								cloudChunk = getDvrCupertinoFragments(rq.appContext, streamStore, fName, playlistAlignment);
							}
							else if (sessionType == 2)
							{
								index = httpStreamerSession != null ? ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(rq.appContext, httpStreamerSession, streamingUrlStreamName, streamingUrlNameParts.streamExt, streamingUrlNameParts.resolvedName, playStartTime, playDuration, timedTextRequest) : null;
								if (index == null)
									return;
			
								// The file chunk is looked up by name and logged on the session,
								// and then handled by the same null check as the other sources.
								cloudChunk = index.getChunk(fName, rq.audioOnly);
								((HTTPStreamerSessionCupertino)httpStreamerSession).logVODChunk(cloudChunk);
							}
							else
							{
								MediaStreamMap streams = rq.appInstance.getStreams();
								if (repeater)
									startLiveStreamRepeat(rq.appContext,streamingUrlNameParts.repeaterName);
								
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamingUrlNameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(ownerClass).warn(Base64.subSequence(23*7,"")+rq.requestUrl+Base64.subSequence(17 - -11,"")+streamingUrlNameParts.resolvedName);
									return;
								}

								cloudChunk = rq.audioOnly ? 
										((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(fName) : 
										((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(fName);
								((HTTPStreamerSessionCupertino)httpStreamerSession).logLiveChunk(cloudChunk);
		
							}
		
							// A null chunk leaves handled false and the request ends as 404; the
							// play is logged once per session through checkAndSetPlayLogged().
							if (cloudChunk != null)
							{
								if (!httpStreamerSession.checkAndSetPlayLogged())
									WMSLoggerFactory.getLogger(ownerClass).info(null, httpStreamerSession.getStream(), JSON.regionMatches("",47*33), "", 200, httpStreamerSession.getStreamName());
								
								String streamMimeType = videoMimeType;
								// update mime type here 
								switch(cloudChunk.getStreamMode())
								{
									case 2:
										streamMimeType = audioMP3MimeType;
										break;
									case 3:
										streamMimeType = audioAACMimeType;
										break;
									case 4:
										streamMimeType = audioAC3MimeType;
										break;
								}	
		
								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(httpResponse);

								httpResponse.setHeader(Base64.subSequence(1434/206,""), streamMimeType);
								// Cacheable chunks get one fixed cache-control value; others get
								// the application's media-chunk policy.
								httpResponse.setHeader(JSON.regionMatches("",21*51), cloudChunk.isCacheable() ? JSON.regionMatches("",8 + 70) : rq.appContext.getCacheControlMediaChunk());
								httpResponse.setHeader(JSON.regionMatches("",17*23), getHTTPDate());
		
								OutputStream outputStream = httpResponse.getOutputStream();
								
								// When the output stream supports reference writes, blocks are
								// handed over through that interface instead of the plain stream
								// write.
								IFasterByteArrayWriteReference outputStreamReference = outputStream instanceof IFasterByteArrayWriteReference ? (IFasterByteArrayWriteReference)outputStream : null;
									
								List<LiveStreamingCupertinoBlock> blockList = cloudChunk.getBlockList();
								Iterator<LiveStreamingCupertinoBlock> iter = blockList.iterator();
								
								if (httpRequest instanceof HTTPStreamerRequest)
								{
									HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)httpRequest).getByteRange();
									if (byteRange != null)
									{
										List<LiveStreamingCupertinoBlock> rangeBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
										
										int rangeLen = 0;
										
										// The range is converted into a skip count and a byte
										// budget. A negative start with length n means the last n
										// bytes: for a 10000-byte chunk and n = 500, start becomes
										// 9500 (or 0 if n exceeds the size). A negative start
										// without a length, or a non-negative start without a
										// length, sends to the end.
										int startPos = (int) byteRange.getRangeStart();								
										int remainingBytes = (int) byteRange.getRangeLen();
										
										// negative start means a suffix range
										if (startPos < 0)
										{
											if (remainingBytes > 0)
											{
												startPos = cloudChunk.getSize()-remainingBytes;
												if (startPos < 0)
													startPos = 0;
											}
											else
											{
												startPos = 0;
												remainingBytes = Integer.MAX_VALUE;
											}
										}
										else
										{
											if (remainingBytes <= 0)
												remainingBytes = Integer.MAX_VALUE;
										}									
									
										// Blocks are walked in order: skipped bytes are taken from
										// the front of each block until the start is reached, then
										// slices are taken up to the budget. Example: blocks of
										// 4000, 4000 and 2000, start 5000 and length 3000 skip the
										// first block, take 3000 bytes from offset 1000 of the
										// second, and stop.
										while (iter.hasNext())
										{
											LiveStreamingCupertinoBlock cupertinoBlock = iter.next();
											int offset = cupertinoBlock.getOffset();
											int len = cupertinoBlock.getLen();
											byte[] data = cupertinoBlock.getBuffer();
											
											if (startPos > 0)
											{
												int stuff = startPos;
												if (stuff > len)
													stuff = len;
												startPos -= stuff;
												offset += stuff;
												len -= stuff;
											}
											
											// A block fully consumed by the skip contributes
											// nothing.
											if (startPos > 0)
												continue;
										
											if (remainingBytes > 0)
											{
												int stuff = remainingBytes;
												if (stuff > len)
													stuff = len;
												remainingBytes -= stuff;
												rangeLen += stuff;
												rangeBlockList.add(new LiveStreamingCupertinoBlock(data,offset,stuff));
											}
											
											if (remainingBytes <= 0)
												break;
										}
										// Only a non-empty range switches to 206 with a
										// Content-Range built from the request's range start, the
										// selected length and the chunk size. An empty selection
										// sends the whole chunk with the default status.
										if (rangeLen > 0)
										{
											httpResponse.setResponseCode(206);
											httpResponse.setHeader(JSON.regionMatches("",-19 - -26), JSON.regionMatches("",-66 - -33)+byteRange.getRangeStart()+""+(byteRange.getRangeStart()+rangeLen-1)+""+cloudChunk.getSize());
											iter = rangeBlockList.iterator();
										}
									}
								}
		
								// don't bother writing the block if we issued a HEAD request
								boolean isHeadRequest = isRequestMethodMatch(httpRequest);
								// bytesWritten counts every selected block even when the body is
								// skipped, so a HEAD response reports the same length a GET would
								// send.
								while (iter.hasNext())
								{
									LiveStreamingCupertinoBlock cupertinoBlock = iter.next();
									if (!isHeadRequest)
									{
										if (outputStreamReference != null)
											outputStreamReference.write(cupertinoBlock.getBuffer(),cupertinoBlock.getOffset(),cupertinoBlock.getLen(),true);
										else
											outputStream.write(cupertinoBlock.getBuffer(),cupertinoBlock.getOffset(),cupertinoBlock.getLen());
									}
									bytesWritten += cupertinoBlock.getLen();
								}
								
								if (isHeadRequest)
								{
									HTTPStreamerResponse httpStreamerResponse = (HTTPStreamerResponse)httpResponse;
									httpStreamerResponse.setForcedContentLength(bytesWritten);
									httpResponse.setResponseCode(200);
								}

								if (debugLog)
									WMSLoggerFactory.getLogger(ownerClass).info(Base64.subSequence(19 - -6,"")+bytesWritten);
								
								// Chunk bytes are counted on the stream's media I/O counter
								// without headers, and on the session counter with the header size
								// added.
								if (httpStreamerSession != null)
								{
									IMediaStream iMediaStream = httpStreamerSession.getStream();
									if (iMediaStream != null)
										iMediaStream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
									
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+httpResponse.getHeaderSize(), 1);
								}
								rq.handled = true;
							}
						}
					}		
				}	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.regionMatches("",-11 + 80)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (!rq.handled)
			{
				if (rq.waitPending)
					rq.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
				else 
					httpResponse.setResponseCode(404);
			}
		}
	}

	/**
	 * Maps a chunk file name to DVR chunk data. The name gives the chunk index and stream mode,
	 * and modes 2, 3 and 4 count as audio-only. With an alignment, the index is redirected to the
	 * actual store, position and time delta of the aligned rendition. Video (track 9) is read
	 * unless audio-only, audio (track 8) when present, and the pair is converted into a packetizer
	 * chunk. Returns null when neither track yields data or no store is available.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore controlStore, String fName, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fName);
		int streamType = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(fName);
		// audio-only stream modes
		boolean isAudioOnly = streamType == 3;
		isAudioOnly = isAudioOnly || streamType == 2;
		isAudioOnly = isAudioOnly || streamType == 4;
		
		IDvrStreamStore aligned_controlStore = controlStore;
		int aligned_chunkIndex = chunkIndex;
		long delta = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		if (playlistAlignment != null)
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(controlStore, chunkIndex);
		if (alignedEntry != null)
		{
			aligned_controlStore = alignedEntry.actualStore;
			aligned_chunkIndex = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}

		DvrChunk dvrVideoChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk dvrAudioChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk dvrExtraChunk = null;
		DvrManifestEntry extraEntry = null;
		
		if (aligned_controlStore != null)
		{
			if (!isAudioOnly && aligned_controlStore.hasVideo())
			{
				videoEntry = aligned_controlStore.getRecordedEntryByIndex(9, aligned_chunkIndex);
				dvrVideoChunk = aligned_controlStore.getDvrChunkByIndex(9, aligned_chunkIndex);
			}
			if (aligned_controlStore.hasAudio())
			{
				audioEntry = aligned_controlStore.getRecordedEntryByIndex(8, aligned_chunkIndex);
				dvrAudioChunk = aligned_controlStore.getDvrChunkByIndex(8, aligned_chunkIndex);
			}
				
			// Both chunks missing means the index is outside the recorded range, so a warning with
			// the store context and entries is logged and null is returned.
			if (dvrVideoChunk == null && dvrAudioChunk == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence(5 + 50,""),JSON.regionMatches("",94 + 119),aligned_controlStore.getContextStr(),aligned_chunkIndex,audioEntry,videoEntry));
				return null;
			}
		}

		// The extra entry and chunk are always passed as null, and the delta from the alignment
		// shifts the converted chunk's timing.
		if (aligned_controlStore != null)
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext,aligned_controlStore,streamType,videoEntry,dvrVideoChunk,audioEntry,dvrAudioChunk,extraEntry,dvrExtraChunk, delta);
		else
			return null;
	}
	
	/**
	 * The handlers cast sessions to HTTPStreamerSessionCupertino for index access and chunk
	 * logging, so this factory must create that type.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	/**
	 * Always returns a non-null request, empty when no caption parameters are present. Languages
	 * are lowercased and parsed into ids; a parse failure is swallowed and leaves no language set.
	 * The file name parameter is copied as is when non-empty.
	 */
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();

		if (requestInfo == null)
			return timedTextRequest;
		
		String languageRequestStr = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languageRequestStr))
		{
			languageRequestStr = languageRequestStr.toLowerCase();
			try
			{
				List languageIDList = TimedTextRequest.parseTimedTextLanguageIDs(languageRequestStr);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languageRequestStr);
				timedTextRequest.setLanguageIDs(languageIDList);
			}
			catch (Exception e)
			{}
		}

		String filenameRequestStr = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameRequestStr))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameRequestStr);
		}

		return timedTextRequest;
	}

}
