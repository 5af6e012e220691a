/*
 * Turns server request messages into HTTP streaming responses. service either retries a request
 * that was parked on the connection or closes idle and stalled connections, and serviceMsg routes
 * every other request by path suffix to one handler: a playlist, an audio or video fragment, a
 * data fragment, a policy file or a publish acknowledgement. The playlist and fragment handlers
 * share one flow: parse the URL, find the application context, get or create an HTTP session with
 * this class as the session factory, resolve the stream name, validate and authorize the session,
 * then fetch content from a live packetizer, a DVR store or a file index. Each handler wraps its
 * work in a labeled block, so an early break lands in a shared tail that either parks the request
 * for a later retry, when content is not ready, or answers 404. The live playlist chosen at
 * playlist time is stored on the session, and fragment URLs carry that session id so later
 * requests find it again.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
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
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used by every log call in the adapter.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> logClass = HTTPStreamerAdapterSmoothStreamer.class;
	
	/**
	 * Global switch shared by all adapter instances; when true the handlers print URLs, playlist
	 * text and byte counts to standard output, and canHandle logs each decision.
	 */
	public static boolean doDebug = false;
	/**
	 * Minimum age, in milliseconds, of the cached policy text before onClientAccessPolicy reads
	 * the file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Policy file path, which may hold environment-style variables; init can replace it from
	 * properties, and getClientAccessPolicyFile expands it once.
	 */
	protected String clientAccessPolicyPath = JSON.regionMatches("", 63 - -25);
	/**
	 * Set after the path has been expanded, so expansion happens at most once for each adapter.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time the policy file was last read; -1 means never, and the null check on the cached text
	 * forces the first read in any case.
	 */
	protected long lastClientAccessPolicyRead = -1L;
	/**
	 * Cached policy text; while it is null or empty the policy handler answers 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a parked request may keep being retried by service before it is dropped with
	 * 404; for example, a request created at 0 that is still pending at 12001 is dropped.
	 */
	protected int requestTimeout = 12000;

	/**
	 * Idle milliseconds after which service closes a close-on-idle connection that has nothing
	 * queued to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for keep-alive connections; it is also how long the queued byte count may
	 * stay unchanged before service treats the writer as stalled and closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Per-session record of fragment requests that were received but not yet written; while it is
	 * null, the fragment handlers skip all debug tracking.
	 */
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * Background thread that prints debugSessions once a second.
	 */
	private DebugThread debugThread = null;
	
	/**
	 * Query parameter name whose value overrides the session's play start; the playlist handler
	 * also writes this name into a placeholder in the playlist text.
	 */
	protected String playStartQueryParameter	= JSON.regionMatches("", 74 - 35);
	/**
	 * Query parameter name whose value overrides the session's play duration; it is substituted
	 * into the playlist text in the same way as the start parameter.
	 */
	protected String playDurationQueryParameter = JSON.regionMatches("", 9 * 53);

	/**
	 * Starts the dump thread only when debug tracking exists at construction.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{		
		// the debug requests thread will dump requests that have not started being sent
		if(debugSessions!=null)
			debugThread.start();
	}
	
	@Override
	public void init()
	{
		super.init();
		
		// Fixes the session protocol used by this adapter to 0.
		setSessionProtocol(0);
		
		// The playlist and fragment handlers cast dvrPlayerAdapter to
		// DvrPlayerAdapterSmoothStreaming, so this assignment must keep that type.
		dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		clientAccessPolicyPath = properties.getPropertyStr(Base64.subSequence(8 - -61, ""), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 455 / 84), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.regionMatches("", -33 - 19), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.subSequence(12 + 25, ""), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 776 / 151), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 76 + 2), playDurationQueryParameter);
	}

	@Override
	public boolean canHandle(String uri)
	{
		// Truncates the URI at the delimiter, when it is present, before the base class check, so
		// any text after it cannot affect matching.
		int pos = uri.indexOf("");
		if(pos >= 0)
			uri = uri.substring(0,pos);

		boolean res = super.canHandle(uri);						
					
		if(doDebug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(60 - 47, "")+uri+Base64.subSequence(28 - -40, "")+res);
		
		return res;
	}
	
	/**
	 * Debug record for one client session: its id and its outstanding fragment requests, keyed by
	 * start timecode when they are stored.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * Fragment type and start timecode of one outstanding fragment request.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * run loops forever, calling dumpDebugRequests on the adapter field once a second; an
	 * exception is printed and the outer loop starts again, so the thread never stops on its own.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;
		
		@Override
		public void run()
		{
			System.out.println(JSON.regionMatches("", -13 - -11));

			while (true)
			{
				try
				{
					while (true)
					{
						adapter.dumpDebugRequests();
						Thread.sleep(1000L);
					}
				}
				catch (Exception e)
				{
					System.out.println(Base64.subSequence(31 * 3, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Builds one text block that lists the session key, request key and fragment type of each
	 * outstanding request. It holds the debugSessions lock during the walk, so the handlers cannot
	 * change the maps while they are being read. Printing happens after the lock is released.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(JSON.regionMatches("", 628 / 161));
		synchronized(debugSessions)
		{
			Set<String> keySet1 = debugSessions.keySet();
			for(String k1 : keySet1)
			{
				DebugSession dbgSession = debugSessions.get(k1);
				if(dbgSession == null)
					continue;
				
				Set<String> keySet2 = dbgSession.requests.keySet();
				
				for(String k2 : keySet2)
				{
					DebugRequest dbgReq = dbgSession.requests.get(k2);
					
					out.append(Base64.subSequence(194 / 41, "")+k1+""+k2+""+dbgReq.fragmentType+"\n");
				}
			}
		}
		
		if(out.length() > 0)
			System.out.println(out.toString());
	}
	
	/**
	 * Called for every message on a connection. Real requests go to serviceMsg. Type 3 messages
	 * drive retries of parked requests and idle checks.
	 */
	public void service(IoSession session, RtmpRequestMessage srcMsg, RtmpResponseMessage destMsg)
	{
		long now = System.currentTimeMillis();
		
		// For type 3 the incoming message itself is never serviced; it only triggers the retry or
		// the idle and stall checks below.
		if(srcMsg.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", -26 - -58));
			// Taking and clearing the parked request first lets serviceMsg park it again if its
			// content is still not ready.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if(pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, destMsg);

				// If serviceMsg parked the request again and it is older than requestTimeout, it
				// is cleared and answered with 404 instead of being retried once more.
				if(sessionInfo.isPendingRequest() && (now-pendingRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", -43 - -31)+requestTimeout);
					sessionInfo.getAndClearPendingRequest();
					destMsg.setResponseCode(404);
				}
			}
			else
			{
				// Time since the connection last did any I/O; the idle limits below are compared
				// against it.
				long diffIoTime = now-session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				boolean didClose = false;
				// Nothing is queued to write, so the stall tracker is reset. A close-on-idle
				// connection closes after tcpTimeToLive (for example, 600 ms idle against 500);
				// any other connection closes after tcpKeepAliveTimeout.
				if(scheduledWriteBytes<=0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					if(sessionInfo.isCloseOnIdle())
					{
						if(diffIoTime>=tcpTimeToLive)
							session.close();
					}
					else
					{
						if(diffIoTime>=tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
				}
				else
				{
					// Bytes are still queued. If the count equals the one seen before, the writer
					// has made no progress since bytesToWriteTimecode. For example, 4096 bytes
					// seen at 1000 and still 4096 at 6001 gives 5001 > 5000, so the connection is
					// closed.
					long bytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long bytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if(bytesToWriteBytes != -1 && bytesToWriteBytes == scheduledWriteBytes)
					{
						if((now-bytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
					else
					{
						// The count changed, or tracking was reset to -1, so the stall clock
						// restarts from now with the new count.
						sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				// Only the keep-alive close and the stall close set didClose; when it is set, the
				// sessions of the closed connection are not touched.
				if(didClose)
					return;
				
				// Touching every HTTP session bound to this connection keeps them from expiring
				// while the connection is open but quiet.
				Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
				for(IHTTPStreamerSession httpSession : httpSessions)
				{
					httpSession.touch(now);
				}
			}
		}
		else
		{
			serviceMsg(now, session, srcMsg, destMsg);
		}
	}
	
	/**
	 * Wraps one request and hands it to the handler that matches its path. Any exception is logged
	 * and swallowed, so a failing handler does not stop the connection's processing.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage srcMsg, RtmpResponseMessage destMsg)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(14 - 18, ""));
		
			// Chunked messages skip the request wrapping and go to onPublishChunked as raw
			// messages.
			if(srcMsg.isChunkedMsg())
			{
				onPublishChunked(now, session, srcMsg.getVHost(), srcMsg, destMsg);
			}
			else
			{
				String path = srcMsg.getPath();
				
				// Strips the path at the delimiter before the suffix tests, in the same way
				// canHandle does.
				int pos = path.indexOf("");
				if(pos >= 0)
					path = path.substring(0,pos);
		
				HTTPStreamerRequest req = new HTTPStreamerRequest(srcMsg);
				HTTPStreamerResponse res = new HTTPStreamerResponse(destMsg);
				IVHost vhost = srcMsg.getVHost();
				
				boolean closeOnIdle = false;
				// A request header is compared, ignoring case, to a fixed value to set
				// close-on-idle. It is set again on every request, and service uses it to choose
				// between tcpTimeToLive and tcpKeepAliveTimeout.
				String connectionHeader = req.getHeader(JSON.regionMatches("", -16 - 27)); 
				if(connectionHeader!=null && connectionHeader.equalsIgnoreCase(Base64.subSequence(55 * 35, "")))
					closeOnIdle = true;
				sessionInfo.setCloseOnIdle(closeOnIdle);
	
				// The first matching suffix wins, so the order matters if one suffix ends with
				// another. The last branch also matches a fixed substring anywhere in the path. A
				// path that matches nothing gets no handler and no response code here.
				if (path.endsWith(Base64.subSequence(100 + 95, "")))
					onManifest(now, session, vhost, req, res);
				else if (path.endsWith(JSON.regionMatches("", 344 / 67))
					|| path.endsWith(JSON.regionMatches("", 21 + 12)))
					onISMVData(now, session, vhost, req, res);
				else if (path.endsWith(JSON.regionMatches("", 33 * 25)))
					onISMDData(now, session, vhost, req, res);
				else if (path.endsWith(JSON.regionMatches("", 25 - -31)))
					onClientAccessPolicy(now, session, vhost, req, res);
				else if (path.endsWith(JSON.regionMatches("", 17 - -47)) || (path.indexOf(Base64.subSequence(882 / 130, ""))>=0))
					onPublish(now, session, vhost, req, res);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -17 - 4) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * On the first call made while vhost is set, expands variables in the path with the vhost's
	 * name and home path. While vhost is null the raw path is used and expansion is tried again on
	 * the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> environmentMap = new HashMap<String, String>();

			environmentMap.put(Base64.subSequence(-63 + 108, ""), vhost.getName());
			environmentMap.put(JSON.regionMatches("", 1059 / 167), vhost.getHomePath());
			
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, environmentMap);
			clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file from a cache that is refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds. A missing or empty policy answers 404, and
	 * all exceptions are logged rather than thrown.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		try
		{
			// Reloads when nothing is cached or the cache is older than 5000 ms; for example, text
			// read at 10000 is read again by a request at 15001.
			if (clientAccessPolicyStr == null || (now - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File file = getClientAccessPolicyFile();
				// A missing file leaves the cached text and the read time unchanged, so an earlier
				// copy is still served and every request checks the file again.
				if (file.exists())
				{
					BufferedReader br = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(file));
						String line = null;
						// Lines are joined again with a newline, so line endings are normalised
						// and a trailing newline is always added.
						while ((line = br.readLine()) != null)
						{
							sb.append(line + "\n");
						}
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (br != null)
						{
							try
							{
								br.close();
							}
							catch (Exception e2)
							{
							}
						}
					}
					// The read time is stamped even when the read failed, so a failing file is
					// tried again only after the next 5000 ms window, while any older text stays
					// cached.
					lastClientAccessPolicyRead = now;
				}
			}

			// Null or empty text means there is no policy, which leads to 404 below.
			boolean bHasPolicy = true;

			if (clientAccessPolicyStr == null)
				bHasPolicy = false;
			else if (clientAccessPolicyStr.length() == 0)
				bHasPolicy = false;

			try
			{
				if (bHasPolicy)
				{
					res.setHeader(JSON.regionMatches("", -1 - 6), "");
					res.setHeader(JSON.regionMatches("", 35 - -30), "");
					res.setHeader(Base64.subSequence(11 - 22, ""), "");
					// The text is encoded with the platform default charset that getBytes uses.
					res.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					res.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 68 + 121) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(116 / 35, "") + e.toString());
			e.printStackTrace();
		}

		return;
	}
	
	/**
	 * Stream-name resolution needs a session. When none exists, a throwaway session is built and
	 * filled from the request, so resolution sees the same request data a real session would. The
	 * object made here is not registered with anything.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		// if we don't have a media session then we need to
		// set all the values that come in from the request
		if(phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if(req != null)
				phantomSession.extractHTTPRequestInfo(req);
		}
		
		return phantomSession;
	}
	
	/**
	 * Builds and writes the playlist for a stream. It checks readiness for DVR, live or file
	 * content, validates the session, renders a playlist string for the mode, fills its query and
	 * session placeholders, and writes it with cache headers. Content that is not ready yet parks
	 * the request for service to retry.
	 */
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean bAccepted = false;
		boolean streamNotFound = false;
		
		// Fetched outside the try so the tail after the labeled block can park or reject the
		// request even when the try ends early.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("", 17 * 63));
		// Each break handleRequest skips the rest and falls to the tail. With bAccepted false, the
		// request is parked when streamNotFound is set and answered with 404 otherwise. Branches
		// that already wrote a response set bAccepted before they break.
		handleRequest:
		{
		try
		{
			// If the request carries no URL header, nothing below runs and the tail answers 404.
			String url = req.getHeader(Base64.subSequence(44 - 4, ""));
			if(url != null)
			{
				String urlLC = HTTPStreamerUtils.urlDecode(url);
				if(doDebug)
					System.out.println(JSON.regionMatches("", -4 - -17)+urlLC);
				
				SmoothStreamingURL ssmUrl = new SmoothStreamingURL(urlLC, true);
				
				String appName = ssmUrl.getAppName();
				String appInstanceName = ssmUrl.getAppInstanceName();
				String streamName = ssmUrl.getStreamName();
				String queryStr = ssmUrl.getQueryStr();
				Map<String, String> uriParams = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(586 / 101, "")+urlLC+JSON.regionMatches("", 7 * 25)+appName+""+appInstanceName);
				}
				else
				{
	
					// appCtx is null for other context types; only the minimum playlist duration
					// lookup below checks for that.
					HTTPStreamerApplicationContextSmoothStreamer appCtx = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? ((HTTPStreamerApplicationContextSmoothStreamer) appContext):null; 

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	
					boolean isLiveStream = isLive(appInstance);
					boolean isLiveRepeater = isRepeater(appInstance);
					boolean isDVR = isDvr(appInstance, uriParams);
					
					// determineDvrStreamVersion fills this with the store version chosen for each
					// DVR stream; it is then saved on a new session so later requests reuse the
					// same versions.
					HashMap<String, String> requestedDvrStreamVersions = new HashMap<String, String> ();
					
					DvrPlaylistRequest playlistRequest = null;
					
					IDvrMbrPlaylistAlignment playlistAlignment = null;
					
					String dvrVersion = determineDvrId(isDVR, isLiveRepeater);
					
					// Stays null, so the session is found or created from the request alone.
					String requestedSessionId = null;
				
					boolean httpOriginMode = appContext.isHTTPOriginOn();
					// In origin mode the licence check runs at most once every 5000 ms across all
					// requests. Any failure, including an exception inside the check, ends the
					// request with a LicensingException.
					if (httpOriginMode && (lastHTTPOriginLicenseCheck < 0 || now - lastHTTPOriginLicenseCheck > 5000L))
					{	
						lastHTTPOriginLicenseCheck = now;

						// check license
						try
						{
							String t = (String)MediaStreamBase.sinfo.get("");
							BigInteger w = (BigInteger)MediaStreamBase.sinfo.get("");
							byte b[] = w.toByteArray();
							String s = RTMPRequestAdapter.fS(b,t);

							String s1 = ModuleConnect.getN(172);

							if((s.indexOf(JSON.regionMatches("", -53 - 3) + RTMPRequestAdapter.fN(s1)) < 0) && (s.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 34 - -3)) + "" + RTMPRequestAdapter.fN(s1)) < 0))
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

						}
						catch(Exception exreq)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					// Passing this as the factory makes any new session come from
					// createHTTPSessionInstance; didCreate tells the code below to initialise and
					// announce it.
					HTTPSessionGetResponse getHTTPSessionResponse = getOrCreateSession(req, this, appContext, requestedSessionId, streamDomainStr, httpOriginMode, now);
					IHTTPStreamerSession httpSession = getHTTPSessionResponse.httpStreamerSession;
					boolean newSession = getHTTPSessionResponse.didCreate;

					// A fresh throwaway session is used here even when a real session exists.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isLiveRepeater, streamName);
					if(streamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						IDvrStreamManager streamManager = null;
						IDvrStreamStore streamStore = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						
						boolean streamMangerAvailable = true;
						boolean isPlaylist = false;
						
						if(isDVR)
						{
							// Content type 2 marks a multi-bitrate playlist, and then every listed
							// bitrate must have a ready DVR store.
							isPlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
							if(isPlaylist)
							{								
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
								if(livePlaylist==null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(59 + 78, "")+urlLC);
									break handleRequest;
								}
								
								// bitrateLongs feeds the multi-bitrate alignment lookup;
								// smoothStreamStore collects each bitrate's store in playlist
								// order.
								List<String> bitrates = livePlaylist.getBitrates();
								
								List<Long> bitrateLongs = bitratesToLongs( bitrates );
								Iterator<String> bitrateIter = bitrates.iterator();
								List<IDvrStreamStore> smoothStreamStore = new ArrayList<IDvrStreamStore>();
								
								while(bitrateIter.hasNext())
								{
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateIter.next());
									HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isLiveRepeater, entry.getStreamName());
									// An entry whose name does not resolve ends the scan without
									// marking failure, so later entries are not checked.
									if(entryNameParts.resolvedName == null)	
										break;
						
									if (isLiveRepeater)
									{
										startDvrRepeat(appContext, entryNameParts.repeaterName);
									}
									
									String dvrStreamName = entryNameParts.resolvedName;
									streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersion, dvrStreamName, true);
									// A missing manager or store marks failure but the loop goes
									// on, so every repeater is still started before the request
									// gives up. For a repeater the request is parked for retry;
									// otherwise a warning is logged and the tail answers 404.
									if (streamManager == null)
									{
										if (isLiveRepeater)
											streamNotFound = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 748 / 112),Base64.subSequence(-24 - -19, ""),urlLC,dvrStreamName));
										streamMangerAvailable = false;
										continue;
									}
									
									String version = determineDvrStreamVersion(requestedDvrStreamVersions,streamManager,dvrStreamName);
									
									streamStore = streamManager.getStreamStore(version);
									if (streamStore == null)
									{
										if (isLiveRepeater)
											streamNotFound = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-64 - -25, ""),Base64.subSequence(934 / 156, ""),urlLC,version!=null ? version : dvrStreamName));
										streamMangerAvailable = false;
										continue;
									}
				
									smoothStreamStore.add(streamStore);

								}
								
								// not all streams were available
								if(streamMangerAvailable==false)
									break handleRequest;

								// One playlist request, built from the query parameters, is reused
								// for the readiness check, the alignment and the session's DVR
								// info.
								if (playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, smoothStreamStore, uriParams);
								
								// A store that is not ready yet parks the request instead of
								// failing it, so service retries it until requestTimeout.
								boolean dvrReady = dvrPlayerAdapter.isPlaylistReady(smoothStreamStore, playlistRequest);
								if(!dvrReady)
								{
									streamNotFound = true;
									break handleRequest;
								}
								
								// Alignment across bitrates is looked up once for the whole store
								// set; its id is later stored on a new session.
								if (playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrateLongs, smoothStreamStore);
								
							}
							else
							{
								// A single DVR stream follows the same steps as one playlist entry
								// but stops at the first failure.
								if(streamNameParts.resolvedName == null)	
									break handleRequest;
					
								if (isLiveRepeater)
								{
									startDvrRepeat(appContext, streamNameParts.repeaterName);
								}
								
								String dvrStreamName = streamNameParts.resolvedName;
								streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersion, dvrStreamName, true);
								if (streamManager == null)
								{
									if (isLiveRepeater)
									{
										streamNotFound = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(59 + 92, ""),JSON.regionMatches("", 90 - 2),urlLC,dvrStreamName));
									break handleRequest;
								}
								String version = determineDvrStreamVersion(requestedDvrStreamVersions,streamManager,dvrStreamName);
								
								streamStore = streamManager.getStreamStore(version);
								if (streamStore == null)
								{
									if (isLiveRepeater)
									{
										streamNotFound = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -11 - -14),JSON.regionMatches("", 31 * 31),urlLC,version));
									break handleRequest;
								}
							
	
								if (playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, uriParams);
	
								boolean dvrReady = dvrPlayerAdapter.isPlaylistReady(streamStore, playlistRequest);
								if(!dvrReady)
								{
									streamNotFound = true;
									break handleRequest;
								}
	
							}
						}
						else if(isLiveStream)
						{								
							MediaStreamMap streamMap = appInstance.getStreams();
							
							// The same content type 2 test decides between a live multi-bitrate
							// playlist and a single live stream.
							isPlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
							
							// Falls back to 20000 when the context is not the smooth streaming
							// type.
							int minPlaylistDuration = (appCtx != null) ? appCtx.getMinPlaylistStartDuration() : 20000;
							
							
							if(isPlaylist)
							{								
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
								if(livePlaylist==null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(46 - 34, "")+urlLC);
									break handleRequest;
								}
								
								boolean bitratesAvaialble = true;
								
								List<String> bitrates = livePlaylist.getBitrates();
								for(String bitrate : bitrates)
								{
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isLiveRepeater, entry.getStreamName());
									if(entryNameParts.resolvedName == null)	
										break;

									if (isLiveRepeater)
									{
										startLiveStreamRepeat(appContext, entryNameParts.repeaterName);
									}
									
									// Looks up the live packetizer for each entry; a missing one
									// marks failure but the remaining entries are still checked.
									ILiveStreamPacketizer entryPacketizer = streamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, this.liveStreamPacketizer, false);
									
									if(entryPacketizer == null)
									{
										if (isLiveRepeater)
											streamNotFound = true;
										else									
											WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(772 / 133, "")+entryNameParts.resolvedName+JSON.regionMatches("", 59 * 53)+this.liveStreamPacketizer);
										
										bitratesAvaialble = false;
										continue;
									}

									// A packetizer holding less than minPlaylistDuration counts as
									// not ready: the request is parked and retried by service
									// until requestTimeout.
									if(((LiveStreamPacketizerSmoothStreaming)entryPacketizer).testPlaylistDuration(minPlaylistDuration)==false)
									{
										streamNotFound = true;
										bitratesAvaialble = false;
									}
								}
								
								// not all streams were available
								if(bitratesAvaialble==false)
									break handleRequest;
							}
							else
							{
								if(streamNameParts.resolvedName == null)	
									break handleRequest;
					
								if (isLiveRepeater)
								{
									startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
								}
								
								// For a single live stream the packetizer found here is kept and
								// used again to render the playlist below.
								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
								
								if(liveStreamPacketizer == null)
								{
									if (isLiveRepeater)
									{
										streamNotFound = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(43 * 27, "")+urlLC+Base64.subSequence(33 - -42, "")+this.liveStreamPacketizer);
									
									break handleRequest;
								}

								if(((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minPlaylistDuration)==false)
								{
									streamNotFound = true;
									break handleRequest;
								}
								
							}
						}
						
						// A new session takes the resolved stream name and extension. In DVR mode
						// it also records the versions, playlist request and alignment id, so
						// later fragment requests match this playlist.
						if(newSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							if (isDVR)
							{
								String mClipId = null; 
								if (playlistAlignment != null)
									mClipId = playlistAlignment.getId();
								
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrVersion, requestedDvrStreamVersions, playlistRequest, mClipId));
							}
						}
						
						// With no session the request cannot be validated, so it falls to the
						// tail, which answers 404.
						if (httpSession == null)
						{
	
							WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(1455 / 237, "")+urlLC+JSON.regionMatches("", 48 - -54)+appName+""+appInstanceName);
	
							break handleRequest;
						}
						
						boolean bHasStreamAuth = false;
						boolean bIsActive = false;
						if (httpSession != null)
						{
							// Binding the session to the connection lets service touch it while
							// the connection is open.
							HTTPStreamerSessionValid httpSessionIsValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.regionMatches("", 18 + 6), httpSession, req.getRemoteAddr(), now, isDVR, isLiveStream);
							bHasStreamAuth = httpSessionIsValid.isValidated;
							bIsActive = httpSessionIsValid.isActive;
							sessionInfo.addHTTPSession(httpSession);
						}
	
						// Failed stream authorization is answered with 403 right away and is never
						// parked.
						if (!bHasStreamAuth)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(617 / 185, "")+urlLC+JSON.regionMatches("", 41 - 11));
	
							res.setResponseCode(403);
							bAccepted = true;
	
							break handleRequest;
						}
						
						// An inactive session is refused with 403 without a warning.
						if(bIsActive==false)
						{
							res.setResponseCode(403);
							bAccepted = true;
							
							break handleRequest;
						}
	
						// A new session is announced only after it passes validation, so a
						// rejected session is never announced.
						if (newSession)
						{
							notifySessionCreate(httpSession, appInstance);
						}
						
						// The session may still be refused after it is announced; that is also
						// answered with 403.
						if (!httpSession.isAcceptSession())
						{
							res.setResponseCode(403);
							bAccepted = true;
	
							break handleRequest;
						}
						
						// The session writes its own redirect response, and nothing else is
						// written.
						if(httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(-45 - 45, "")+urlLC+Base64.subSequence(33 * 15, "")+httpSession.getSessionId()+JSON.regionMatches("", 1535 / 232)+httpSession.getRedirectSessionURL());

							httpSession.doSessionRedirect(res);
							bAccepted = true;
							break handleRequest;
						}
	
						// The session must be valid for the stream domain, but only while domain
						// protection is active.
						if (httpSession.isValidStreamDomainStr(streamDomainStr) == false && appContext.isStreamDomainProtectionActive()==true)
						{
							res.setResponseCode(403);
							bAccepted = true;
	
							break handleRequest;
						}
						
						httpSession.touch(now);
	
						// The live playlist is kept on the session so fragment requests can map a
						// requested bitrate back to a stream.
						if (isPlaylist)
						{
							((HTTPStreamerSessionSmoothStreamer) httpSession).setLivePlaylist(livePlaylist);
						}
	
						if (bIsActive)
						{
							// Defaults come from the session. Removing the two parameters from
							// uriParams keeps them out of urlQueryStr, which is copied into the
							// playlist tokens. A value that is not a number is ignored, and the
							// session value is kept.
							long curPlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
							long curPlaylistDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
							
							String ps = uriParams.remove(this.playStartQueryParameter);
							if(ps != null)
							{
								try
								{
									curPlayStart = Long.parseLong(ps);
								}
								catch(Exception e)
								{}
							}
	
							String pd = uriParams.remove(this.playDurationQueryParameter);
							if(pd != null)
							{
								try
								{
									curPlaylistDuration = Long.parseLong(pd);
								}
								catch(Exception e)
								{}
							}
	
							// Rebuilds the remaining parameters into a query string and appends
							// the session's own query string, when it has one.
							String urlQueryStr = HTTPUtils.assembleQueryStr(uriParams);
	
							String userQueryStr = httpSession.getUserQueryStr();
							if(userQueryStr!=null)
							{
								if(urlQueryStr.length()>0)
									urlQueryStr+="";
								
								urlQueryStr += userQueryStr;
							}
							
							boolean applyQueryStrTokens = true;
							
							String playlistStr = "";
							
							// Neither live nor DVR: the playlist comes from the session's file
							// index for the requested play range.
							if(isLiveStream == false && isDVR == false)
							{
								IHTTPStreamerSmoothStreamerIndex smoothStreamerIndex = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession,appContext,streamNameParts.streamExt,streamNameParts.resolvedName,curPlayStart,curPlaylistDuration);
								if(smoothStreamerIndex == null)
									break handleRequest;
								
								List<String> streamNames = smoothStreamerIndex.getStreamNames();
								// Registers every stream the index refers to, so domain protection
								// accepts later fragment requests for them.
								httpSession.addStreamDomainStrs(streamNames);
								playlistStr = smoothStreamerIndex.getPlaylistStr();
							}
							else 
							{
								if(isDVR)
								{
									if(isPlaylist == false)
									{
										String dvrStreamName = streamNameParts.resolvedName;
										
										// The DVR lookups are repeated here because the readiness
										// checks above ran before the session and its recorded
										// versions were final.
										streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersion, dvrStreamName, true);
										if (streamManager == null)
										{
											break handleRequest;
										}

										// Uses the store version recorded on the session when
										// there is one, so all requests of a session read the same
										// version.
										streamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName));
										if (streamStore == null)
										{
											break handleRequest;
										}
										
										if (playlistRequest == null)
											playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, uriParams);
										
										byte[] absPlaylist = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(appContext, streamStore, playlistRequest);
										// An empty absolute playlist falls to the tail and gets
										// 404; it is not parked.
										if(ArrayUtils.isEmpty(absPlaylist))
											break handleRequest;
										
										playlistStr = new String(absPlaylist);
									}
									else
									{
										if (livePlaylist != null)
										{
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											
											// The playlist request saved on the session replaces
											// the one built for this call, so every playlist for a
											// session uses the range of the first one.
											playlistRequest = dvrSessionInfo.getPlaylistRequest();
											
											long playlistStartTime = 0;
											
											Map<String, String> playlistIndexes = new HashMap<String, String>();
											boolean indexesUnique = true;
											
											boolean smoothStreamUseSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
								
											List<String> bitrates = livePlaylist.getBitrates();
											for(String bitrate : bitrates)
											{
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
												HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, entry.getStreamName());
												if(entryNameParts.resolvedName == null)	
													break;
												
												String dvrStreamName = entryNameParts.resolvedName;
												streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersion, dvrStreamName, true);
												if (streamManager == null)
												{
													continue;
												}
												
												streamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName));
												if (streamStore == null)
												{
													continue;
												}
												
												// The entry's own video bitrate overrides the
												// playlist key when it is positive; for example, key
												// 800000 with an entry bitrate of 750000 gives
												// 750000.
												String bitrateStr = bitrate;
												if(entry.getEntryBitrateVideo() > 0)
													bitrateStr = entry.getEntryBitrateVideo()+"";
												
												// The session's playlist start is converted to the
												// store's time scale before the bitrate is measured
												// at that point.
												if(playlistRequest != null)
												{
													DvrPlaylistRequest tmpPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, playlistRequest);
													if(tmpPlaylistRequest != null)
														playlistStartTime = tmpPlaylistRequest.getPlaylistStart();
												}
												
												// With SMIL bitrates on, the index is the bitrate
												// string; otherwise it is the video bitrate (type 9)
												// that the DVR adapter measures in the store from
												// the playlist start.
												String newIndex = smoothStreamUseSMILBitrate ? bitrateStr : dvrPlayerAdapter.calcBitrate(streamStore, 9, playlistStartTime)+"";
												
												// A computed index that is already a key in the map
												// marks the indexes as not unique, which stops
												// remapping for the whole playlist.
												if(playlistIndexes.containsKey(newIndex))
												{
													indexesUnique = false;
												}
												else
												{
													playlistIndexes.put(bitrate, newIndex);
												}
												
											}
											
											// Remapping changes the playlist's bitrate keys, so
											// later fragment requests must use the new keys to
											// find an entry.
											if(indexesUnique)
												livePlaylist.remapBitrates(playlistIndexes);
											
											// The last flag asks for measured bitrates when SMIL
											// bitrates are off.
											playlistStr = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(appContext, uriParams, appInstance, dvrSessionInfo, streamNameParts.resolvedName, smoothStreamUseSMILBitrate == false, livePlaylist, playlistRequest, playlistAlignment);
											
											if(httpSession != null)
											{
												List<String> streamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												// Registers the playlist streams for domain
												// protection and, for repeaters, locks them with the
												// DVR packetizer and repeater.
												if(isLiveRepeater)
													httpSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
											}
										}
									}
								}
								else if(isLiveStream)
								{
									if (isPlaylist)
									{
										if(livePlaylist != null)
										{
											boolean isAudio = false;
											boolean isVideo = false;
											boolean isData = false;
											boolean isProtection = false;
											
											String xmlSmoothStreamingMedia = "";
											
											String qualityLevelsVideo = "";
											String xmlStreamIndexVideo = "";
											String xmlSamplesVideo = "";
											
											String xmlQualityLevelAudio = "";
											String xmlStreamIndexAudio = "";
											String xmlSamplesAudio = "";
											
											String xmlData = "";
											String xmlProtection = "";
											
											MediaStreamMap streamMap = appInstance.getStreams();
											Map<String, String> playlistIndexes = new HashMap<String, String>();
											boolean indexesUnique = true;

											boolean smoothStreamUseSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
											String entryAudioStream = null;
											// The playlist's audio stream is preferred as the
											// source of the audio section and of the shared XML
											// sections.
											String audioStream = livePlaylist.getAudioStreamName();
											String firstStreamName = null;
											
											
											List<String> bitrates = livePlaylist.getBitrates();
											for(String bitrate : bitrates)
											{
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
												HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, entry.getStreamName());
												if(entryNameParts.resolvedName == null)	
													break;

												// First pass: computes the new indexes and picks the
												// audio source; entries without a packetizer are
												// skipped.
												ILiveStreamPacketizer entryPacketizer = streamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, this.liveStreamPacketizer, false);
												
												if(entryPacketizer == null)
												{							
													continue;
												}

												LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
												
												
												// The first resolved stream becomes the audio source
												// when no entry matches the playlist's audio stream.
												if(firstStreamName == null)
													firstStreamName = entryNameParts.resolvedName;

												if(entryNameParts.resolvedName.equals(audioStream))
													entryAudioStream = entryNameParts.resolvedName;
												
												String bitrateStr = bitrate;
												if(entry.getEntryBitrateVideo() > 0)
													bitrateStr = entry.getEntryBitrateVideo()+"";
												
												// Without SMIL bitrates the index is the
												// packetizer's live video bitrate.
												String newIndex = smoothStreamUseSMILBitrate ? bitrateStr : lsp.getVideoBitrate()+""; 
												if(playlistIndexes.containsKey(newIndex))
												{
													indexesUnique = false;
												}
												else
												{
													playlistIndexes.put(bitrate, newIndex);
												}
												
											}
										
											if(indexesUnique)
												livePlaylist.remapBitrates(playlistIndexes);
											
											// might not have a matching audio streams so just use the first
											if(entryAudioStream == null)
												entryAudioStream = firstStreamName;
											
											// Second pass over the keys, which may now be
											// remapped; each entry with a packetizer adds one
											// video quality level.
											bitrates = livePlaylist.getBitrates();
											int streamIndex = 0;
											for(String bitrate : bitrates)
											{
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
												HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, entry.getStreamName());
												if(entryNameParts.resolvedName == null)	
													break;

												ILiveStreamPacketizer entryPacketizer = streamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, this.liveStreamPacketizer, false);
												
												if(entryPacketizer == null)
												{							
													continue;
												}

												LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
												
												// Fills two placeholders in the quality level with
												// the bitrate key and a running index; for example,
												// three usable entries get indexes 0, 1 and 2.
												String qualityLevelNew = lsp.getXMLQualityLevelVideo().replace(Base64.subSequence(-9 + 50, ""), bitrate).replace(JSON.regionMatches("", 83 - 56), Base64.subSequence(333 / 68, "")+streamIndex+"");
												streamIndex++;
											
												// Only the audio source entry provides the header,
												// the stream index sections, the sample lists and
												// the flags, so these describe that packetizer
												// alone.
												if(entryNameParts.resolvedName.equals(entryAudioStream))
												{
													isVideo = lsp.isXMLIsVideo();
													isAudio = lsp.isXMLIsAudio();
													isData = lsp.isXMLIsData();
													isProtection = lsp.isXMLIsProtection();
													
													String audioQualityLevel = lsp.getXMLQualityLevelAudio();
													int smilAudioBitrate = lsp.getAudioBitrate();
													String newAudioBitrate = smilAudioBitrate+"";
													String playlistEntryBitrate = null;
													
													// The audio bitrate defaults to the packetizer's
													// value. The playlist's entry-level audio bitrate is
													// preferred when positive, then its audio bitrate
													// string, but either one replaces the default only
													// when SMIL bitrates are on; for example, 128000
													// becomes 96000.
													if(livePlaylist.getEntryBitrateAudio() > 0)
														playlistEntryBitrate = livePlaylist.getEntryBitrateAudio()+"";
													else if(livePlaylist.getAudioBitrate() != null)
														playlistEntryBitrate = livePlaylist.getAudioBitrate();
													
													if(smoothStreamUseSMILBitrate && (playlistEntryBitrate != null))
														newAudioBitrate = playlistEntryBitrate;
													
													audioQualityLevel = audioQualityLevel.replace(Base64.subSequence(357 / 115, ""), newAudioBitrate);
													
													xmlSmoothStreamingMedia = lsp.getXMLSmoothStreamingMedia();
													
													xmlStreamIndexVideo = lsp.getXMLStreamIndexVideo();
													qualityLevelsVideo += qualityLevelNew;
													xmlSamplesVideo = lsp.getXMLSamplesVideo();
													
													xmlStreamIndexAudio = lsp.getXMLStreamIndexAudio();
													xmlQualityLevelAudio = audioQualityLevel;
													xmlSamplesAudio = lsp.getXMLSamplesAudio();
													
													xmlData = lsp.getXMLData();
													xmlProtection = lsp.getXMLProtection();
													
												}
												else
												{
													qualityLevelsVideo += qualityLevelNew;
												}

											}

											// Assembly order: prefix, media header, audio section,
											// video section, data, protection, closing text, each
											// section included only when its flag from the audio
											// source is set.
											StringBuffer sb = new StringBuffer();
											sb.append(Base64.subSequence(2 - -64, ""));
											sb.append(xmlSmoothStreamingMedia);
											
											if(isAudio)
											{
												sb.append(xmlStreamIndexAudio);
												sb.append(xmlQualityLevelAudio);
												sb.append(xmlSamplesAudio);
												sb.append(JSON.regionMatches("", 86 + 49));
											}
												
											if(isVideo)
											{
												// After the loop, streamIndex equals the number of
												// quality levels added (3 in the example above), and
												// it is written into the video stream index.
												sb.append(xmlStreamIndexVideo.replace(Base64.subSequence(-25 - -7, ""), streamIndex+""));
												sb.append(qualityLevelsVideo);
												sb.append(xmlSamplesVideo);
												sb.append(JSON.regionMatches("", 47 * 41));
											}
											
											if(isData)
												sb.append(xmlData);
	
											if(isProtection)
												sb.append(xmlProtection);
											
											sb.append(JSON.regionMatches("", 51 * 19));
	
											playlistStr = sb.toString();
										}

										if(httpSession != null)
										{
											// Registers the playlist streams for domain protection
											// and, for repeaters, locks them with the live
											// packetizer and repeater.
											List<String> streamNames = livePlaylist.getStreamNames();
											httpSession.addStreamDomainStrs(streamNames);
											if(isLiveRepeater)
												httpSession.lockRepeaterStreams(streamNames, this.liveStreamPacketizer, liveStreamRepeater, appContext.getStreamTypeStr());
										}
										
									}
									else
									{
										// A single live stream uses the packetizer found during
										// the readiness check.
										if(liveStreamPacketizer == null)
											break handleRequest;
										
										String streamManifestXML = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
										int vbr = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
										int abr = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
										// Fills the video and audio bitrate placeholders in the
										// packetizer's playlist XML with its current bitrates.
										playlistStr = streamManifestXML.replace(Base64.subSequence(-26 - 63, ""), vbr+"").replace(Base64.subSequence(265 / 42, ""), abr+"");
										
									}								
								}
							}
	
							httpSession.touch(now);
	 
							// applyQueryStrTokens is always true here, so the placeholder
							// substitution always runs.
							if (applyQueryStrTokens)
							{
								// The query string is adjusted for embedding, then parameter names
								// and query tokens are substituted into the playlist text.
								String tokenQueryStr = urlQueryStr.replace("", JSON.regionMatches("", 24 - 17));
								playlistStr = playlistStr.replace(Base64.subSequence(45 - 9, ""), playStartQueryParameter);
								playlistStr = playlistStr.replace(Base64.subSequence(17 * 37, ""), playDurationQueryParameter);
	
								playlistStr = playlistStr.replace(JSON.regionMatches("", -41 - 24), tokenQueryStr.length() > 0 ? "" + tokenQueryStr : "");
	
								playlistStr = playlistStr.replace(JSON.regionMatches("", 15 * 3), tokenQueryStr.length() > 0 ? "" + tokenQueryStr + JSON.regionMatches("", 19 * 21) : "");
								
								// In origin mode the session-id placeholder gets no session id;
								// otherwise it is filled with this session's id.
								if (httpOriginMode)
									playlistStr = playlistStr.replace(JSON.regionMatches("", -22 - -46), "");
								else
									playlistStr = playlistStr.replace(Base64.subSequence(39 * 63, ""), httpSession.getSessionId());
							}
	
							if (doDebug)
							{
								System.out.println(Base64.subSequence(402 / 124, "")+playlistStr);
							}
							
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(res);
							
							// Playlist cache headers come from the context's playlist cache
							// setting, and the date header is stamped at write time.
							res.setHeader(JSON.regionMatches("", 108 - 14), "");
							
							res.setHeader(Base64.subSequence(20 + 35, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
							res.setHeader(JSON.regionMatches("", 13 * 19), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
								
							res.setHeader(Base64.subSequence(-25 - 61, ""), getHTTPDate());
							byte[] outBuffer = playlistStr.getBytes();
							res.getOutputStream().write(outBuffer);
							
							bAccepted = true;
							httpSession.touch(now);
							
							// The session's output counter counts the body plus the header size as
							// one message.
							if(outBuffer!=null && httpSession!=null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(outBuffer.length + res.getHeaderSize(), 1);
							
						}	
					}	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(1576 / 229, "")+e.toString());
			e.printStackTrace();
		}
		}

		// Shared tail: a request that was neither answered nor failed outright is parked for
		// service to retry when its content was not ready, and is answered with 404 otherwise.
		if(bAccepted == false)
		{
			if(streamNotFound==true)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				res.setResponseCode(404);
			}
		}
		
	}
	
	/**
	 * Serves one audio or video fragment. The fragment id parsed from the URL gives the session
	 * id, the type, the bitrate and the start timecode. Depending on the mode, the fragment comes
	 * from a DVR store, a live packetizer or the session's file index. A fragment that does not
	 * exist yet parks the request for a retry.
	 */
	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean bAccepted = false;
		boolean streamNotFound = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("", 43 - -3));
		handleRequest:
		{
		try
		{
			String url = req.getHeader(Base64.subSequence(49 + 124, ""));
			if(url != null)
			{
				String urlLC = HTTPStreamerUtils.urlDecode(url);
				SmoothStreamingURL ssmUrl = new SmoothStreamingURL(urlLC, true);
				
				String appName = ssmUrl.getAppName();
				String appInstanceName = ssmUrl.getAppInstanceName();
				String streamName = ssmUrl.getStreamName();
				String queryStr = ssmUrl.getQueryStr();
				Map<String, String> uriParams = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(43 * 5, "")+urlLC+JSON.regionMatches("", 916 / 217)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtx = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? ((HTTPStreamerApplicationContextSmoothStreamer) appContext):null; 

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName); 
					
					IDvrStreamManager streamManager = null;
					IDvrStreamStore streamStore = null;
	
					boolean isLive = isLive(appInstance);
					boolean isLiveRepeater = isRepeater(appInstance);
					boolean isDVR = isDvr(appInstance,uriParams);
					
					String dvrVersion = determineDvrId(isDVR, isLiveRepeater);
					
					// A URL that does not parse as a fragment id is logged and falls to the tail,
					// which answers 404.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(urlLC);
					if(fragmentId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", -50 - -48)+urlLC+"");
					}
					else
					{
						
						DebugSession dbgSession = null;
						DebugRequest dbgRequest = null;
						// Records the request as outstanding under its session; the record is
						// removed once the fragment has been written.
						if(debugSessions!=null)
						{
							synchronized(debugSessions)
							{
								dbgSession = debugSessions.get(fragmentId.getSessionId());
								if(dbgSession == null)
								{
									dbgSession = new DebugSession();
									dbgSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(dbgSession.sessionId, dbgSession);
								}
								
								String dbgRequestKey = fragmentId.getChunkId()+"";
								dbgRequest = dbgSession.requests.get(dbgRequestKey);
								if(dbgRequest == null)
								{
									dbgRequest = new DebugRequest();
									dbgRequest.fragmentType = fragmentId.getFragmentType();
									dbgRequest.startTimecode = fragmentId.getStartTimecode()+"";
									dbgSession.requests.put(dbgRequest.startTimecode,dbgRequest);
								}
							}
						}
						
						// The session id from the fragment URL looks up the session again that the
						// playlist request created.
						String streamId = fragmentId.getSessionId();
					
						boolean httpOriginMode = appContext.isHTTPOriginOn();
						if (httpOriginMode && (lastHTTPOriginLicenseCheck < 0 || now - lastHTTPOriginLicenseCheck > 5000L))
						{	
							lastHTTPOriginLicenseCheck = now;

							// check license
							try
							{
								String t = (String)MediaStreamBase.sinfo.get("");
								BigInteger w = (BigInteger)MediaStreamBase.sinfo.get("");
								byte b[] = w.toByteArray();
								String s = RTMPRequestAdapter.fS(b,t);

								String s1 = ModuleConnect.getN(172);

								if((s.indexOf(Base64.subSequence(50 - 38, "") + RTMPRequestAdapter.fN(s1)) < 0) && (s.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence(57 * 55, "")) + "" + RTMPRequestAdapter.fN(s1)) < 0))
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									
							}
							catch(Exception exreq)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						
						HTTPSessionGetResponse getHTTPSessionResponse = getOrCreateSession(req, this, appContext, streamId, streamDomainStr, httpOriginMode, now);
						IHTTPStreamerSession httpSession = getHTTPSessionResponse.httpStreamerSession;
						boolean newSession = getHTTPSessionResponse.didCreate;
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, streamName);
						if(streamNameParts.resolvedName != null)
						{	
							if(newSession)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
								
								if(isDVR)
								{
									// A new DVR session here records only the DVR id, without the
									// versions and playlist request set at playlist time.
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrVersion));
								}
							}
							
							if (httpSession == null)
								break handleRequest;
												
							boolean bHasStreamAuth = false;
							boolean bIsActive = false;
							
							if (httpSession != null)
							{
								HTTPStreamerSessionValid httpSessionIsValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.subSequence(1086 / 187, ""), httpSession, req.getRemoteAddr(), now, isDVR, isLive);
								bHasStreamAuth = httpSessionIsValid.isValidated;
								bIsActive = httpSessionIsValid.isActive;
								httpSession.getSessionType();
								sessionInfo.addHTTPSession(httpSession);
							}
							
							if (!bHasStreamAuth)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 21 * 9)+urlLC+Base64.subSequence(63 * 15, ""));
	
								res.setResponseCode(403);
								bAccepted = true;
	
								break handleRequest;
							}
							
							if(bIsActive==false)
							{
								res.setResponseCode(403);
								bAccepted = true;
								
								break handleRequest;
							}
	
							if (newSession)
							{
								notifySessionCreate(httpSession, appInstance);
							}
							
							if (!httpSession.isAcceptSession())
							{
								res.setResponseCode(403);
								bAccepted = true;
	
								break handleRequest;
							}
							
							if(httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(1 - 57, "")+urlLC+Base64.subSequence(1340 / 232, "")+httpSession.getSessionId()+Base64.subSequence(110 + 15, "")+httpSession.getRedirectSessionURL());

								httpSession.doSessionRedirect(res);
								bAccepted = true;
								break handleRequest;
							}

							if (httpSession.isValidStreamDomainStr(streamDomainStr) == false && appContext.isStreamDomainProtectionActive()==true)
							{
								res.setResponseCode(403);
								bAccepted = true;
	
								break handleRequest;
							}
						
							long curPlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
							long curPlaylistDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
							
							// Unlike the playlist handler, these parameters are read without being
							// removed.
							String ps = uriParams.get(this.playStartQueryParameter);
							if(ps != null)
							{
								try
								{
									curPlayStart = Long.parseLong(ps);
								}
								catch(Exception e)
								{}
							}
	
							String pd = uriParams.get(this.playDurationQueryParameter);
							if(pd != null)
							{
								try
								{
									curPlaylistDuration = Long.parseLong(pd);
								}
								catch(Exception e)
								{}
							}
							
							PacketFragmentList frags = null;
							
							if(isDVR)
							{
								boolean isPlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
								
								// 8 is audio, 9 is video
								int fragType = fragmentId.getFragmentType();
								// Only audio (8) and video (9) fragments are served from DVR;
								// other types get 404.
								if(fragType != 9 && fragType != 8)
									break handleRequest;
								
								// Integer division by 10000 gives the time passed to the DVR
								// lookups; for example, 20000000 becomes 2000.
								long time = fragmentId.getStartTimecode()/10000;
								
								if(isPlaylist == false)
								{
									if (isLiveRepeater)
									{
										startDvrRepeat(appCtx, streamNameParts.repeaterName);
									}
									
									String dvrStreamName = streamNameParts.resolvedName;
									streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersion, dvrStreamName, true);
									if (streamManager == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 1018 / 198),Base64.subSequence(-11 - 37, ""),urlLC,dvrStreamName));
										break handleRequest;
									}

									String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
									
									streamStore = streamManager.getStreamStore(version);
									if (streamStore == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 452 / 77), Base64.subSequence(-64 - -52, ""),urlLC,version));
										break handleRequest;
									}
									
									// A single stream fetches fragments by time from the version
									// recorded on the session.
									frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, fragType, time);
								}
								else
								{
									// re-index the requested bitrate and pick the right stream for the timecode
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
									if(livePlaylist==null)
										break handleRequest;
									
									// Audio always comes from the first playlist entry, because
									// the playlist shares one audio source.
									if(fragType == 8)
									{
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
										streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, entry.getStreamName());
										if(streamNameParts.resolvedName == null)	
											break handleRequest;

										if (isLiveRepeater)
										{
											startDvrRepeat(appCtx, streamNameParts.repeaterName);
										}
										
										String dvrStreamName = streamNameParts.resolvedName;
										streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersion, dvrStreamName, true);
										if (streamManager == null)
										{
											break handleRequest;
										}

										String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
										
										streamStore = streamManager.getStreamStore(version);
										if (streamStore == null)
										{
											break handleRequest;
										}
										
										// With alignment across bitrates, the time is first turned
										// into a playlist index so that every bitrate cuts at the
										// same boundaries; without it, lookup is by time.
										IDvrMbrPlaylistAlignment alignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										if(alignment != null)
										{
											long clipTime = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, streamStore, fragType, time, alignment);
											frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, streamStore, fragType, clipTime, alignment);
										}
										else
										{
											frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, fragType, time);
										}
										
									}
									else if (fragType == 9)
									{
										// Video uses the entry for the requested bitrate, or the
										// first entry when that bitrate is not in the playlist.
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate()+"");
										if(entry == null)
											entry = livePlaylist.get(0);
										
										streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, entry.getStreamName());
										if(streamNameParts.resolvedName == null)	
											break handleRequest;

										if (isLiveRepeater)
										{
											startDvrRepeat(appCtx, streamNameParts.repeaterName);
										}
										
										String dvrStreamName = streamNameParts.resolvedName;
										streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersion, dvrStreamName, true);
										if (streamManager == null)
										{
											break handleRequest;
										}

										String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
										
										streamStore = streamManager.getStreamStore(version);
										if (streamStore == null)
										{
											break handleRequest;
										}
										
										IDvrMbrPlaylistAlignment alignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										if(alignment != null)
										{
											long clipTime = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, streamStore, fragType, time, alignment);
											frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, streamStore, fragType, clipTime, alignment);
										}
										else
										{
											frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, fragType, time);
										}

										
										// If a higher entry has no fragment for that time, the
										// first entry is tried once with the same time.
										if(frags == null)
										{		
											if(entry.getIndex() > 0)
											{
												entry = livePlaylist.get(0);
												streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, entry.getStreamName());
												if(streamNameParts.resolvedName == null)	
													break handleRequest;

												dvrStreamName = streamNameParts.resolvedName;
												
												streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrVersion, dvrStreamName, true);
												if (streamManager == null)
												{
													break handleRequest;
												}

												version = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
												
												streamStore = streamManager.getStreamStore(version);
												if (streamStore == null)
												{
													break handleRequest;
												}
												
												alignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
												if(alignment != null)
												{
													long clipTime = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, streamStore, fragType, time, alignment);
													frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, streamStore, fragType, clipTime, alignment);
												}
												else
												{
													frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, fragType, time);
												}
											}
										}
										
									}
									
								}
								
							}
							else if(isLive)
							{
								boolean isPlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
								
								MediaStreamMap streamMap = appInstance.getStreams();

								// The key-frame alignment tolerance, in milliseconds, lets a video
								// lookup match a timecode that is close to a fragment boundary.
								int matchMS = appCtx.getKeyFrameAlignmentTolerance(); 
								
								ILiveStreamPacketizer liveStreamPacketizer = null;
								
								if(isPlaylist)
								{
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
									if(livePlaylist==null)
										break handleRequest;
								
									if(fragmentId.getFragmentType() == 8)
									{
										// In live mode audio also comes from the first playlist
										// entry.
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
										streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, entry.getStreamName());
										if(streamNameParts.resolvedName == null)	
											break handleRequest;

										liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
										
										if(liveStreamPacketizer == null)
										{							
											break handleRequest;
										}
																				
										frags = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
									}
									else if(fragmentId.getFragmentType() == 9)
									{
										// In live mode video uses the entry for the requested
										// bitrate, or the first entry when that bitrate is
										// missing.
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate()+"");
										if(entry == null)
											entry = livePlaylist.get(0);
										
										streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, entry.getStreamName());
										if(streamNameParts.resolvedName == null)	
											break handleRequest;

										liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
										
										if(liveStreamPacketizer == null)
										{							
											break handleRequest;
										}

										frags = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), matchMS);
												
										// If a higher entry has no fragment for that timecode, the
										// first entry is tried once.
										if(frags == null)
										{		
											if(entry.getIndex() > 0)
											{
												entry = livePlaylist.get(0);
												
												streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, entry.getStreamName());
												if(streamNameParts.resolvedName == null)	
													break handleRequest;

												liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
												
												if(liveStreamPacketizer == null)
												{							
													break handleRequest;
												}
												
												frags = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), matchMS);
												
											}
										}
										
									}

								}
								else
								{								
									// A single live stream serves audio or video from one
									// packetizer by fragment type; any other type leaves frags
									// null.
									liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);								
									if(liveStreamPacketizer == null)
									{									
										WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 47 * 23)+ urlLC + JSON.regionMatches("", 105 - 64)+ this.liveStreamPacketizer);
										
										break handleRequest;
									}
									
									if(fragmentId.getFragmentType() == 9)
									{
										frags = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), matchMS);
									}
									else if(fragmentId.getFragmentType() == 8)
									{
										frags = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
									}
								}
								
								((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, frags);
							}
							else
							{
								// Neither live nor DVR: the fragment comes from the session's file
								// index by type, bitrate and start timecode.
								IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession,appContext,streamNameParts.streamExt,streamNameParts.resolvedName,curPlayStart,curPlaylistDuration);
								if(index == null)
									break handleRequest;
								
								frags = index.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
								
								((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, frags);
								
							}

							// A fragment that does not exist yet parks the request, so service
							// retries it until requestTimeout.
							if(frags == null)
							{
								if(doDebug)
									System.out.println(JSON.regionMatches("", 658 / 180)+urlLC+"");
								streamNotFound = true;
								break handleRequest;
							}
							
							// The play is logged once for each session.
							if(httpSession.checkAndSetPlayLogged() == false)
								WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(),JSON.regionMatches("", 113 - 4), "", 200, httpSession.getStreamName());

							if (httpSession != null)
								httpSession.addUserHTTPHeaders(res);
							
							// Fragment cache headers come from the context's media chunk setting.
							res.setHeader(JSON.regionMatches("", 33 - -60), "");
							res.setHeader(JSON.regionMatches("", 43 - 41), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
							res.setHeader(JSON.regionMatches("", 43 * 13), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
							res.setHeader(JSON.regionMatches("", 53 * 11), getHTTPDate());
							
							int bytesWritten = 0;
							
							OutputStream os = res.getOutputStream();
							IFasterByteArrayWriteReference elf = null;
							// When the stream supports the faster write interface, fragment
							// buffers are handed over through it instead of the plain write.
							if(os instanceof IFasterByteArrayWriteReference)
								elf = (IFasterByteArrayWriteReference)os;
							
							// Fragments are written in list order, and bytesWritten adds up their
							// lengths for the counters.
							for(IPacketFragment frag : (List<IPacketFragment>)(List)frags.getFragments())
							{
								if(elf != null)
									elf.write(frag.getBuffer(), frag.getOffset(), frag.getLen(), true);
								else
									os.write(frag.getBuffer(), frag.getOffset(), frag.getLen());
								
								bytesWritten += frag.getLen();
							}
							
							// The stream counter gets body bytes only; the session counter also
							// adds the header size.
							if(httpSession != null)
							{
								IMediaStream stream = httpSession.getStream();
								if(stream != null)
									stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
								
								httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + res.getHeaderSize(), 1);
							}
							
							if(doDebug)
								System.out.println(Base64.subSequence(61 * 7, "")+urlLC+Base64.subSequence(101 + 82, "")+bytesWritten);
							
							bAccepted = true;
							// The request is written, so its outstanding debug record is removed.
							if(debugSessions!=null)
							{
								synchronized(debugSessions)
								{
									if(dbgRequest!=null)
										dbgSession.requests.remove(fragmentId.getStartTimecode()+"");
								}
							}
							
						}
					
					}	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(11 * 7, "")+e.toString());
			e.printStackTrace();
		}
		}

		// Same tail as the playlist handler: park the request when the fragment was missing,
		// otherwise answer 404.
		if(bAccepted == false)
		{
			if(streamNotFound==true)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				res.setResponseCode(404);
			}
		}
		return;
	}
	
	/**
	 * Serves one data fragment for a live, non-DVR stream through the same session flow as the
	 * media fragment handler. A data fragment that does not exist yet parks the request for a
	 * retry.
	 */
	public void onISMDData(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean bAccepted = false;
		boolean streamNotFound = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(619 / 186, ""));
		handleRequest:
		{
		try
		{
			String url = req.getHeader(JSON.regionMatches("", 700 / 178));
			if(url != null)
			{
				String urlLC = HTTPStreamerUtils.urlDecode(url);
				SmoothStreamingURL ssmUrl = new SmoothStreamingURL(urlLC, true);
				
				String appName = ssmUrl.getAppName();
				String appInstanceName = ssmUrl.getAppInstanceName();
				String streamName = ssmUrl.getStreamName();
				String queryStr = ssmUrl.getQueryStr();
				Map<String, String> uriParams = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 61 * 17)+urlLC+Base64.subSequence(-37 - -11, "")+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtx = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? ((HTTPStreamerApplicationContextSmoothStreamer) appContext):null;
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	
					boolean isLive = isLive(appInstance);
					boolean isLiveRepeater = isRepeater(appInstance);
					boolean isDVR = isDvr(appInstance,uriParams);
					
					String dvrVersion = determineDvrId(isDVR, isLiveRepeater);
					
					// Data fragments use the same URL fragment id; one that does not parse is
					// logged and answered with 404.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(urlLC);
					if(fragmentId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(603 / 141, "")+ urlLC+ "");
					}
					else
					{				
						DebugSession dbgSession = null;
						DebugRequest dbgRequest = null;
						if(debugSessions!=null)
						{
							synchronized(debugSessions)
							{
								dbgSession = debugSessions.get(fragmentId.getSessionId());
								if(dbgSession == null)
								{
									dbgSession = new DebugSession();
									dbgSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(dbgSession.sessionId, dbgSession);
								}
								
								String dbgRequestKey = fragmentId.getChunkId()+"";
								dbgRequest = dbgSession.requests.get(dbgRequestKey);
								if(dbgRequest == null)
								{
									dbgRequest = new DebugRequest();
									dbgRequest.fragmentType = fragmentId.getFragmentType();
									dbgRequest.startTimecode = fragmentId.getStartTimecode()+"";
									dbgSession.requests.put(dbgRequest.startTimecode,dbgRequest);
								}
							}
						}
						
						// As in the media fragment handler, the session id from the URL looks up
						// the playlist's session again.
						String streamId = fragmentId.getSessionId();
						
						boolean httpOriginMode = appContext.isHTTPOriginOn();
						if (httpOriginMode && (lastHTTPOriginLicenseCheck < 0 || now - lastHTTPOriginLicenseCheck > 5000L))
						{	
							lastHTTPOriginLicenseCheck = now;

							// check license
							try
							{
								String t = (String)MediaStreamBase.sinfo.get("");
								BigInteger w = (BigInteger)MediaStreamBase.sinfo.get("");
								byte b[] = w.toByteArray();
								String s = RTMPRequestAdapter.fS(b,t);

								String s1 = ModuleConnect.getN(172);

								if((s.indexOf(Base64.subSequence(18 + 11, "") + RTMPRequestAdapter.fN(s1)) < 0) && (s.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 32 + 85)) + "" + RTMPRequestAdapter.fN(s1)) < 0))
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									
							}
							catch(Exception exreq)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}

						HTTPSessionGetResponse getHTTPSessionResponse = getOrCreateSession(req, this, appContext, streamId, streamDomainStr, httpOriginMode, now);
						IHTTPStreamerSession httpSession = getHTTPSessionResponse.httpStreamerSession;
						boolean newSession = getHTTPSessionResponse.didCreate;
	
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isLiveRepeater, streamName);
						if(streamNameParts.resolvedName != null)
						{	
							if(newSession)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
								
								if(isDVR)
								{
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrVersion));
								}
								
							}
							
							if (httpSession == null)
								break handleRequest;
						
							boolean bHasStreamAuth = false;
							boolean bIsActive = false;
							
							if (httpSession != null)
							{
								HTTPStreamerSessionValid httpSessionIsValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.subSequence(61 * 63, ""), httpSession, req.getRemoteAddr(), now, isDVR, isLive);
								bHasStreamAuth = httpSessionIsValid.isValidated;
								bIsActive = httpSessionIsValid.isActive;
								httpSession.getSessionType();
								sessionInfo.addHTTPSession(httpSession);
							}
							
							if (!bHasStreamAuth)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 14 - -47)+urlLC+JSON.regionMatches("", 800 / 136));
	
								res.setResponseCode(403);
								bAccepted = true;
	
								break handleRequest;
							}
							
							if(bIsActive==false)
							{
								res.setResponseCode(403);
								bAccepted = true;
								
								break handleRequest;
							}
	
							if (newSession)
							{
								notifySessionCreate(httpSession, appInstance);
							}
							
							if (!httpSession.isAcceptSession())
							{
								res.setResponseCode(403);
								bAccepted = true;
	
								break handleRequest;
							}
							
							if(httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 71 + 53)+urlLC+JSON.regionMatches("", 19 - -32)+httpSession.getSessionId()+JSON.regionMatches("", 229 / 65)+httpSession.getRedirectSessionURL());

								httpSession.doSessionRedirect(res);
								bAccepted = true;
								break handleRequest;
							}
							
							if (httpSession.isValidStreamDomainStr(streamDomainStr) == false && appContext.isStreamDomainProtectionActive()==true)
							{
								res.setResponseCode(403);
								bAccepted = true;
	
								break handleRequest;
							}
							
							byte[] fragment = null;
	
							// Only live streams outside DVR mode have data fragments; any other
							// mode falls to the tail and gets 404.
							if(isDVR==false && isLive)
							{			
								ILiveStreamPacketizer packetizer = null;
								
								MediaStreamMap streamMap = appInstance.getStreams();
								
								packetizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);								
								if(packetizer == null)
								{									
									WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 43 - -14)+ urlLC + JSON.regionMatches("", 61 * 37)+ this.liveStreamPacketizer);
								
									break handleRequest;
								}
								
								// Takes the data packet at the requested start timecode from the
								// stream's live packetizer.
								fragment = ((LiveStreamPacketizerSmoothStreaming)packetizer).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
							}
							else
							{
								break handleRequest;
							}
	
							// A data packet that is not there yet parks the request for retry.
							if(fragment == null)
							{
								if(doDebug)
									System.out.println(Base64.subSequence(24 - 14, "")+urlLC+"");
								streamNotFound = true;
								break handleRequest;
							}
							
							if(httpSession.checkAndSetPlayLogged() == false)
								WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(),Base64.subSequence(1182 / 176, ""), "", 200, httpSession.getStreamName());

							if (httpSession != null)
								httpSession.addUserHTTPHeaders(res);
							
							if(httpSession.checkAndSetPlayLogged() == false)
								WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(),Base64.subSequence(23 - -61, ""), "", 200, httpSession.getStreamName());

							if (httpSession != null)
								httpSession.addUserHTTPHeaders(res);
								
							// Data cache headers come from the context's data chunk setting.
							res.setHeader(JSON.regionMatches("", -53 - -7), "");
							res.setHeader(JSON.regionMatches("", -42 - 23), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
							res.setHeader(Base64.subSequence(528 / 109, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
							res.setHeader(JSON.regionMatches("", -31 - 18), getHTTPDate());
	
							// The whole data packet is written in one call.
							res.getOutputStream().write(fragment);
							
							bAccepted = true;
							if(doDebug)
								System.out.println(Base64.subSequence(121 - 9, "")+urlLC+Base64.subSequence(-28 - -8, "")+fragment.length);
							
							bAccepted = true;
							// The request is written, so its outstanding debug record is removed.
							if(debugSessions!=null)
							{
								synchronized(debugSessions)
								{
									if(dbgRequest!=null)
										dbgSession.requests.remove(fragmentId.getStartTimecode()+"");
								}
							}
						}
					}	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 23 * 9)+e.toString());
			e.printStackTrace();
		}
		}

		// Same tail as the other handlers: park the request when the data was missing, otherwise
		// answer 404.
		if(bAccepted == false)
		{
			if(streamNotFound==true)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				res.setResponseCode(404);
			}
		}
		return;
	}

	/**
	 * Handles a chunked upload message. If it has headers, it checks authentication for the target
	 * application. It then copies the body and answers 200 only when the body ends with the final
	 * chunk.
	 */
	public void onPublishChunked(long now, IoSession session, IVHost vhost, RtmpRequestMessage srcMsg, RtmpResponseMessage destMsg)
	{
		System.out.println(JSON.regionMatches("", -16 - -5));
		int contentLength = srcMsg.getContentLength();
		int headerLength = srcMsg.getHeaderLength();
		ByteBuffer bb = srcMsg.getBody();

		HTTPStreamerRequest req = null;
		// A positive header length means the message starts with request headers, so the URL and
		// authentication are checked before the body.
		if(headerLength > 0)
		{
			req = new HTTPStreamerRequest(srcMsg);
			String url = req.getHeader(JSON.regionMatches("", 53 - 52));
			if(url != null)
			{
				System.out.println(Base64.subSequence(3 + 116, "")+url);
				
				String url1 = url;
				
				// The URL is cut at the first case-insensitive match of a marker before it is
				// parsed into application and stream names.
				url1=url1.substring(0,url1.toLowerCase().indexOf(JSON.regionMatches("", 63 * 33)));
				SmoothStreamingURL ssmUrl = new SmoothStreamingURL(url1, false);
				
				String appName = ssmUrl.getAppName();
				String appInstanceName = ssmUrl.getAppInstanceName();
				String streamName = ssmUrl.getStreamName();
				String queryStr = ssmUrl.getQueryStr();
				Map<String, String> uriParams = HTTPUtils.splitQueryStr(queryStr);

				System.out.println(JSON.regionMatches("", 471 / 79)+appName+""+appInstanceName);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 39 * 29)+url+JSON.regionMatches("", 47 - -44)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtx = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? ((HTTPStreamerApplicationContextSmoothStreamer) appContext):null; 
					
					setThreadContext(appContext.getAppInstance());
					IAuthenticate auth = appCtx.getAuthenticateHandler(); 
					// A failed authentication sets the response headers and returns before the
					// body is looked at.
					if(auth != null && !((IAuthenticateHTTPProvider)auth).authenticateHTTPProvider(vhost, req, new HTTPStreamerResponse(destMsg)))
					{
						destMsg.setHeader(JSON.regionMatches("", 825 / 229), "");
						destMsg.setHeader(Base64.subSequence(57 * 11, ""), "");
						destMsg.setHeader(JSON.regionMatches("", 11 * 35), getHTTPDate());
						destMsg.removeHeader(Base64.subSequence(103 + 5, ""));
						destMsg.removeHeader(JSON.regionMatches("", 730 / 216));
						
						return;
					}
				}
			}
		}
		
		// handle the content length if it exists		
		if(contentLength <= 0)
			return;
		
		// A negative header length, or a body longer than the space left after the header, returns
		// quietly; for example, limit 100, header 40 and content 70 is more than 60, so it
		// returns.
		if(headerLength < 0 || contentLength > bb.limit() - headerLength)
			return;
		
		// Copies exactly contentLength bytes that start right after the header.
		byte[] buf = new byte[contentLength];
		bb.position(headerLength);
		bb.get(buf);
		
		System.out.println(JSON.regionMatches("", 47 + 77)+buf.length);
		
		// Only a body that ends with the zero-length final chunk of HTTP chunked encoding gets a
		// 200; earlier chunks get no response code here.
		if(buf.length >= 5)
		{
			// 0\r\n\r\n
			if(buf[buf.length-5] ==48 && buf[buf.length-4] ==13 && buf[buf.length-3] ==10 && buf[buf.length-2] ==13 && buf[buf.length-1] ==10)
			{
				destMsg.setResponseCode(200);
				destMsg.setHeader(Base64.subSequence(11 * 9, ""), "");
				destMsg.setHeader(JSON.regionMatches("", 61 * 3), "");
				destMsg.setHeader(JSON.regionMatches("", 48 - 17), getHTTPDate());
				destMsg.removeHeader(JSON.regionMatches("", 1 - 57));
				destMsg.removeHeader(Base64.subSequence(105 - 59, ""));
				destMsg.removeHeader(Base64.subSequence(29 * 23, ""));
				System.out.println(JSON.regionMatches("", 73 - 44));
			}
		}
	}

	/**
	 * Handles a publish request without chunking. After printing the header and body bytes, it
	 * checks the URL against two suffixes: one runs the authentication check and answers it, the
	 * other answers 404. Any other URL also ends in 404.
	 */
	public void onPublish(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean bAccepted = false;
		boolean streamNotFound = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(738 / 110, ""));
		System.out.println(JSON.regionMatches("", 51 * 47));

		// Prints the header and body bytes of every publish request for inspection.
		byte[] headerBytes = req.getHeaderBytes();
		if(headerBytes!=null)
			System.out.println(Base64.subSequence(61 * 11, "")+headerBytes.length+Base64.subSequence(63 * 51, "")+DebugUtils.formatBytes(headerBytes));

		byte[] msgBytes = req.getMsgBytes();
		if(msgBytes!=null)
			System.out.println(JSON.regionMatches("", 3 - 38)+msgBytes.length+JSON.regionMatches("", 532 / 130)+DebugUtils.formatBytes(msgBytes));

		try
		{
			String url = req.getHeader(Base64.subSequence(86 - 78, ""));
			if(url != null)
			{
				String urlLC = HTTPStreamerUtils.urlDecode(url);
				if(doDebug)
					System.out.println(JSON.regionMatches("", 33 * 7)+urlLC);
				
				String url1 = urlLC;
				// The URL is cut at a case-insensitive marker before it is parsed, as in
				// onPublishChunked.
				url1=urlLC.substring(0,urlLC.toLowerCase().indexOf(JSON.regionMatches("", 104 + 95)));
				SmoothStreamingURL ssmUrl = new SmoothStreamingURL(url1, false);
				
				String appName = ssmUrl.getAppName();
				String appInstanceName = ssmUrl.getAppInstanceName();
				String streamName = ssmUrl.getStreamName();
				String queryStr = ssmUrl.getQueryStr();
				Map<String, String> uriParams = HTTPUtils.splitQueryStr(queryStr);
				
				System.out.println(Base64.subSequence(9 - -5, "")+appName+""+appInstanceName);
	
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(29 * 41, "")+urlLC+Base64.subSequence(394 / 104, "")+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtx = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? ((HTTPStreamerApplicationContextSmoothStreamer) appContext):null; 

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	
					boolean isLive = isLive(appInstance);
					boolean isLiveRepeater = isRepeater(appInstance);
					boolean isDVR = isDvr(appInstance,uriParams);
					
					long contentLength = req.getContentLength();
					System.out.println(JSON.regionMatches("", 305 / 51)+contentLength);				

					System.out.println(Base64.subSequence(113 + 81, "")+urlLC);
					// With the first suffix, a failed authentication sets headers and keeps the
					// current response code, while a pass answers 200; both count as answered.
					if(urlLC.endsWith(Base64.subSequence(-63 - -12, "")))
					{
						IAuthenticate auth = appCtx.getAuthenticateHandler(); 
						if(auth != null && !((IAuthenticateHTTPProvider)auth).authenticateHTTPProvider(vhost, req, res))
						{
							res.setHeader(JSON.regionMatches("", 91 - 14), "");
							res.setHeader(JSON.regionMatches("", 846 / 228), "");
							res.setHeader(Base64.subSequence(45 * 53, ""), getHTTPDate());
							res.removeHeader(JSON.regionMatches("", 810 / 181));
							res.removeHeader(JSON.regionMatches("", 85 - 47));
							bAccepted = true;
						}
						else
						{
							res.setHeader(Base64.subSequence(35 * 49, ""), "");
							res.setHeader(Base64.subSequence(-22 - -51, ""), "");
							res.setHeader(Base64.subSequence(37 + 81, ""), getHTTPDate());
							res.removeHeader(Base64.subSequence(-24 - -11, ""));
							res.removeHeader(Base64.subSequence(47 + 99, ""));
							res.setResponseCode(200);
							bAccepted = true;
						}
					}
					else if(urlLC.endsWith(JSON.regionMatches("", -18 - -2)))
					{
						res.setHeader(JSON.regionMatches("", 540 / 99), "");
						res.setHeader(Base64.subSequence(13 - -48, ""), "");
						res.setHeader(Base64.subSequence(26 - 57, ""), getHTTPDate());
						res.removeHeader(Base64.subSequence(27 * 33, ""));
						res.removeHeader(JSON.regionMatches("", 866 / 165));
						res.setResponseCode(404);
						bAccepted = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 33 * 43)+e.toString());
			e.printStackTrace();
		}

		// streamNotFound is never set in this handler, so an unanswered publish request always
		// ends in 404.
		if(bAccepted == false)
		{
			if(streamNotFound==true)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				res.setResponseCode(404);
			}
		}
		return;
	}

	/**
	 * getOrCreateSession calls this factory method when it needs a new session, because the
	 * handlers pass the adapter as the factory; the fragment handlers cast sessions to
	 * HTTPStreamerSessionSmoothStreamer, so that cast relies on it.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
}
