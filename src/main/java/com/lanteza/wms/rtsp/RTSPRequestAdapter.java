/*
 * Adapts RTSP traffic on a network connection into RTP session work. service handles each read or
 * idle event: it routes tunnel GET and POST traffic to tunneling-session helpers, sends plain data
 * to decodeMessage, and sends idle ticks to the stream's idle handling. decodeMessage splits bytes
 * into interleaved binary frames and RTSP text requests. handleMessage finds or creates the
 * RTPSession through getSession, authenticates with a play or publish handler, calls RTSPCore and
 * serializes the collected responses. Per-connection state lives in RtmpSessionInfo: leftover
 * bytes between reads, a pending deferred request, and the RTSP and tunnel ids.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.MinaAdditions;

/**
 * Holds only static helpers and keeps no state of its own; everything that must survive between
 * calls sits in RtmpSessionInfo, RTPSession or the vhost's RTPContext.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTPSession by the RTSP session id stored on the connection's session
	 * info. It returns null when the vhost, RTP context, registry, session info or id is missing,
	 * or when no session has that id. Unlike getSession it never creates, touches or writes back a
	 * session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;
		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String sessionId = null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}
					if (sessionId != null)
						rtpSession = sessions.getSession(sessionId);
				}
			}
		}
		return rtpSession;
	}

	/**
	 * Resolves the session for a request. It tries the id the request carries, then a header
	 * value, and drops any id that names no registered session. When nothing is found and
	 * createSession is set, it builds a session from the URL's application and instance, wires
	 * authenticators, runs the connection-counter check and registers it. Returns null when the
	 * application instance cannot be found.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage request, boolean createSession, boolean validateUrl)
	{
		RTPSession rtpSession = null;

		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();

		IVHost vhost = request.getVHost();

		RTPSessions sessions = vhost.getRTPContext().getSessions();

		String sessionId = null;

		// Stays true unless the request itself carried an id, so the id is written back only for
		// sessions found through the header or newly created.
		boolean useResponseSessionId = true;
		
		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				useResponseSessionId = false;
		}

		if (sessionId == null)
			sessionId = request.getHeader(Base64.subSequence(39 * 59, ""));

		// An id that maps to no registered session is discarded, so with createSession set a fresh
		// session replaces it instead of the request failing.
		if (sessionId != null)
		{
			rtpSession = sessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && createSession)
		{
			// validateUrl is passed to RTPUrl as its requirement flag; handleMessage sets it only
			// for SETUP.
			RTPUrl url = getRTPUrl(request, validateUrl);

			String appName = url.getAppName();
			String appInstanceName = url.getAppInstanceName();

			IApplicationInstance appInstance = null;
			IAuthenticateRTSP publishHandler = null;
			IAuthenticateRTSP playHandler = null;

			// Application lookup runs under the vhost application write lock. The finally block
			// releases the lock even when lookup throws. A missing application is only logged and
			// leaves appInstance null.
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence(117 + 107, "") + appName + Base64.subSequence(465 / 76, "")); 
			}
			catch (Exception e)
			{
				// Any exception during lookup is logged and leaves appInstance null, so no session
				// is created below.
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(34 - 21, "") + e.toString());
			}
			finally
			{				
				appLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The connection's request timeout is replaced by an RTP property of the app
				// instance, with the current value as the default when the property is unset.
				// service later compares a deferred request's age against this timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.subSequence(15 * 39, ""), sessionInfo.getRTSPRequestTimeout()));

				String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are built only when both the publish and play methods are configured.
				// With equal method names one instance serves both roles. Otherwise each is
				// created separately and kept only if it implements IAuthenticateRTSP.
				if (publishAuthenticationMethod != null && playAuthenticationMethod != null)
				{
					IAuthenticate authHandler = null;

					if (publishAuthenticationMethod.equals(playAuthenticationMethod))
					{
						authHandler = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authHandler != null)
						{
							playHandler = (IAuthenticateRTSP)authHandler;
							publishHandler = (IAuthenticateRTSP)authHandler;
						}
					}
					else
					{
						IAuthenticate authHandlerPublish = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authHandlerPublish != null && authHandlerPublish instanceof IAuthenticateRTSP)
							publishHandler = (IAuthenticateRTSP)authHandlerPublish;

						IAuthenticate authHandlerPlay = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
						if (authHandlerPlay != null && authHandlerPlay instanceof IAuthenticateRTSP)
							playHandler = (IAuthenticateRTSP)authHandlerPlay;
					}
				}
			}

			// Everything below needs an app instance. Otherwise getSession returns null, and
			// handleMessage then finds no authenticator and answers 403 for any method but OPTIONS
			// and GET_PARAMETER.
			if (appInstance != null)
			{
				// The new id comes from the session registry. The session is bound to its app
				// instance and network connection before the connection counter sees it.
				sessionId = sessions.getNextSessionId();

				rtpSession = new RTPSession(sessionId);

				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.regionMatches("", 1891), rtpSession.isDebugRTSPSession()));

				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());

				rtpSession.setAppInstance(appInstance);

				rtpSession.setIoSession((BaseIoSession)ioSession);

				// A null result means the counter refused the connection: the session is marked
				// invalid and not connected, and the refusal is recorded. Otherwise the token is
				// verified, then the connection is accepted and marked connected. Both paths end
				// in verifyConnectionTokenDetailed, which ends the process when the returned token
				// does not match.
				byte[] rejectHash = validateNewConnectionToken(appInstance, rtpSession);
				if (rejectHash == null)
				{
					rtpSession.setSessionValid(false);
					byte[] invalidHash = rejectConnectionToken(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyConnectionTokenDetailed(invalidHash);
				}
				else
				{
					verifyConnectionToken(rejectHash);
					byte[] hash = acceptConnectionToken(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyConnectionTokenDetailed(hash);
				}

				// init session values
				rtpSession.setReferrer(request.getHeader(JSON.regionMatches("", 924 / 136)));
				String queryStr = null;
				String serverIp = null;
				// 554 is the standard RTSP port. It is kept when the URI has no explicit port,
				// because URI.getPort returns -1 then.
				int serverPort = 554;

				String uri = request.getHeader(JSON.regionMatches("", -50 + 80));
				String tmpUri = uri;
				
				if(tmpUri != null)
				{
					int start = tmpUri.indexOf("");
					if (start >= 0)
						tmpUri = tmpUri.substring(0, start);
				}
				
				URI uriObj = null;

				// A java.net.URI is built only when the header value contains the looked-up
				// marker. A parse failure is swallowed, and the code falls back to reading the
				// query from the raw string.
				if (uri != null && uri.indexOf(Base64.subSequence(115 - 31, "")) >= 0)
				{
					try
					{
						uriObj = new URI(uri);
					}
					catch (Exception e)
					{
					}
				}

				// Host, port (only when positive) and query each replace their defaults only when
				// present. A URI without a host leaves serverIp null and the port at 554.
				if (uriObj != null)
				{
					if (uriObj.getHost() != null)
						serverIp = uriObj.getHost();
					if (uriObj.getPort() > 0)
						serverPort = uriObj.getPort();
					if (uriObj.getQuery() != null)
						queryStr = uriObj.getQuery();
				}
				else if (uri != null)
				{
					int qStart = uri.indexOf("");
					if (qStart >= 0)
						queryStr = uri.substring(qStart + 1);
				}

				// set session values
				rtpSession.setUri(tmpUri);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(request.getHeader(JSON.regionMatches("", 13 + 105)));
				rtpSession.setCookieStr(request.getHeader(Base64.subSequence(1291 / 190, "")));

				rtpSession.setAuthenticatePublishHandler(publishHandler);
				rtpSession.setAuthenticatePlayHandler(playHandler);

				// the app doesn't exist, invalid
				if (appInstance == null)
					rtpSession.setSessionValid(false);

				// The write listener, registration and create notification come last, once every
				// field is set, so listeners receive a fully initialised session.
				rtpSession.setIp(request.getIp());

				MinaAdditions.addWriteListener(ioSession, rtpSession.getRTPWriteListener());
				sessions.addSession(rtpSession);
				
				sessions.notifySessionCreate(appInstance, rtpSession);

			}
		}

		// save session
		if (sessionId != null && useResponseSessionId)
			request.setSessionId(sessionId);

		// touch runs on every successful lookup, not only on creation, so each request refreshes
		// the session.
		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes with URLDecoder using the looked-up charset name. If decoding throws, the error is
	 * logged and the input is returned unchanged.
	 */
	public static String urlDecode(String in)
	{
		String out = in;
		try
		{
			out = URLDecoder.decode(out, JSON.regionMatches("", 53));
			System.out.println(JSON.regionMatches("", 2709) + in + "" + out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.regionMatches("", 39) + in + JSON.regionMatches("", 287 / 49) + e.toString());
		}
		return out;
	}

	/**
	 * Encodes with URLEncoder, then applies four replace calls to the encoded text. Any exception
	 * is logged and returns the original input.
	 */
	public static String urlEncode(String in)
	{
		String out = in;
		try
		{
			out = URLEncoder.encode(in, Base64.subSequence(195 / 55, ""));
			out = out.replace(JSON.regionMatches("", 124), "").replace(JSON.regionMatches("", 552/140), "");
			out = out.replace(Base64.subSequence(-42 - -35, ""), "").replace(Base64.subSequence(-32 - 27, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.regionMatches("", 731) + in + JSON.regionMatches("", 1) + e.toString());
		}
		return out;
	}

	/**
	 * Builds an RTPUrl from a request header. It returns null when the header is missing (logged
	 * as a warning) or when parsing throws, so callers receive null instead of an exception.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean bRequireWSsession)
	{
		RTPUrl rtpurl = null;
		try
		{
			String reqUrl = request.getHeader(Base64.subSequence(82 - 59, ""));
			if (reqUrl == null)
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.regionMatches("", 651/167));
			else
			{
				rtpurl = new RTPUrl(reqUrl, bRequireWSsession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 171) + e.toString());
			e.printStackTrace();
		}
		return rtpurl;
	}

	/**
	 * Entry point for each read or idle event. A deferred request is retried first; on a data
	 * event, any leftover bytes and the new body are merged into one leftover, so decodeMessage
	 * later reads them in order. The retry gets timerExpired true once the deferred request is
	 * older than the connection timeout: for example, a 12000 ms timeout and a 12500 ms age passes
	 * true.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		boolean rc = true;

		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		int timeout = sessionInfo.getRTSPRequestTimeout();

		// The pending request is removed as it is read, so a retry that defers again must be
		// stored anew, which handleMessage does.
		RtmpRequestMessage deferedRequest = sessionInfo.getAndClearPendingRequest();
		if (deferedRequest != null)
		{
			// 0x2 marks a data event. Its bytes cannot be parsed while a deferred request is still
			// waiting, so they are kept as leftover rather than lost.
			if (request.getType() == 0x2)
			{
				byte[] inBuf = null;
				int inLen = 0;

				int savedLen = 0;

				RtmpLeftover savedLeftover = null;

				// copy saved buffer
				if (sessionInfo.isLeftover())
				{
					// Only the first leftover entry is used, and clearLeftover empties the list
					// before the merged buffer is added back.
					savedLeftover = sessionInfo.getLeftovers().get(0);
					savedLen = savedLeftover.len;
					sessionInfo.clearLeftover();
				}

				// copy in buffer
				inBuf = request.getBody().array();
				inLen = request.getBody().limit();

				// Worked size: 10 saved bytes and a 30-byte body give a 40-byte buffer, with the
				// saved bytes first.
				byte[] allBuf = new byte[savedLen + inLen];

				if (savedLeftover != null)
				{
					System.arraycopy(savedLeftover.buffer, savedLeftover.offset, allBuf, 0, savedLeftover.len);
					System.arraycopy(inBuf, 0, allBuf, savedLeftover.len, inLen);
				}
				else
					System.arraycopy(inBuf, 0, allBuf, 0, inLen);

				// save off leftover
				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = allBuf;
				leftover.offset = 0;
				leftover.len = allBuf.length;
				sessionInfo.addLeftover(leftover);
			}

			// continue with the current request only if the deferred one was not deferred again
			rc = !handleMessage(ioSession, deferedRequest, response, true, (System.currentTimeMillis() - deferedRequest.getCreateTime()) > timeout, deferedRequest.getBody().array(), deferedRequest.getBody().arrayOffset(), deferedRequest.getBody().limit());
		}

		// rc is false only when the retried request deferred again. The current event is then not
		// processed now; for data its bytes already sit in the leftover.
		if (rc)
		{
			int request_protocol = request.getProtocol();

			// type 2: data, type 3: idle; protocol 38: tunnel GET, 39: tunnel POST
			switch (request.getType())
			{
			// Tunnel GET or POST data goes to the tunneling handlers; all other data is split into
			// frames by decodeMessage.
			case RtmpRequestMessage.REQTYPE_SEND:
				if (request_protocol == 38)
					handleTunellingGET(ioSession, request, response);
				else if (request_protocol == 39)
					handleTunellingPOST(ioSession, request, response);
				else
					decodeMessage(ioSession, request, response);
				break;
			case RtmpRequestMessage.REQTYPE_IDLE:
				if (request_protocol == 38 || request_protocol == 39)
					handleTunnelingIdle(ioSession, request, response);
				else
					handleIdle(ioSession, request, response);
				break;
			}
		}

	}

	/**
	 * Splits the connection's byte stream into frames. A frame starting with 0x24 is interleaved
	 * binary data with a 4-byte header: marker, channel, then a 16-bit big-endian length. Anything
	 * else is parsed as an RTSP text request, whose total length is taken from quickParseHeader.
	 * Bytes left from the previous read are prepended, and an incomplete tail is saved for the
	 * next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		byte[] inBuf = null;
		int offset = 0;
		int inLen = 0;

		byte[] savedBuf = null;
		int savedLen = 0;

		RtmpLeftover savedLeftover = null;

		inBuf = request.getBody().array();
		inLen = request.getBody().limit();

		// copy saved buffer
		if (sessionInfo.isLeftover())
		{
			savedLeftover = sessionInfo.getLeftovers().get(0);
			savedBuf = savedLeftover.buffer;
			savedLen = savedLeftover.len;
			sessionInfo.clearLeftover();

			byte[] newBuf = new byte[savedLen + inLen];

			System.arraycopy(savedBuf, savedLeftover.offset, newBuf, 0, savedLeftover.len);
			System.arraycopy(inBuf, 0, newBuf, savedLeftover.len, inLen);

			inBuf = newBuf;
			inLen = inBuf.length;
		}

		int[] infoArray = null;
		do
		{
			// 0x24 is the ASCII '$' that RTSP uses to mark interleaved binary data.
			if (inBuf[offset] == 0x24)
			{
				// Fewer than 4 remaining bytes cannot hold the frame header, so parsing stops and
				// the tail becomes leftover.
				if (inLen - offset < 4)
					break;

				// Worked example: bytes 0x01 and 0x2C give 1*256+44 = 300, so the frame needs 304
				// bytes in total including its header.
				int payloadLength = (inBuf[offset + 2] & 0xFF) * 0x100 + (inBuf[offset + 3] & 0xFF);
				if (inLen - offset < payloadLength + 4)
					break;

				// The channel byte selects the handler registered for that interleaved channel. A
				// frame with no handler is still consumed, so parsing continues past it.
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(inBuf[offset + 1] & 0xFF);
				if (handler != null)
					handler.handleMessage(null, inBuf, offset + 4, payloadLength);

				offset += 4 + payloadLength;
			}
			else
			{
				// A null result means no complete header is available yet. Otherwise the first two
				// entries are summed as the full message length, and an incomplete body also stops
				// the loop.
				infoArray = RTSPRequestMessage.quickParseHeader(inBuf, offset, inLen - offset);
				if (infoArray == null)
					break;

				if (inLen - offset < infoArray[0] + infoArray[1])
					break;

				// A true result means handleMessage deferred this request and stored its own copy.
				// The offset still moves past it, and the loop stops so that later bytes become
				// leftover.
				boolean rc = handleMessage(ioSession, request, response, false, false, inBuf, offset, infoArray[0] + infoArray[1]);
				offset += infoArray[0] + infoArray[1];

				if (rc)
					break;
			}

		}
		while (offset < inLen);

		// The unconsumed tail is copied into its own array, so the merged input buffer is not
		// kept.
		if (offset < inLen)
		{
			byte[] buffer = new byte[inLen - offset];
			System.arraycopy(inBuf, offset, buffer, 0, inLen - offset);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = buffer;
			leftover.offset = 0;
			leftover.len = buffer.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Picks the play or publish authenticator for a method and remembers the choice on the
	 * session. DESCRIBE and PLAY choose play, and ANNOUNCE and RECORD choose publish. SETUP keeps
	 * the previous choice or defaults to play, and other methods reuse the last choice. For
	 * example, ANNOUNCE followed by SETUP authenticates the SETUP with the publish handler.
	 */
	private static IAuthenticateRTSP selectAuthenticateRTSP(RTPSession session, int method)
	{
		IAuthenticateRTSP routeHandler = null;

		if (session == null)
			return null;

		// 1 selects the play handler, 2 the publish handler
		int lastAuthMethod = session.getLastAuthenticateMethod();

		switch (method)
		{
		case RTSPRequestMessage.METHOD_UNKNOWN:
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 45 * 19) + method);
			break;
		case RTSPRequestMessage.METHOD_DESCRIBE:
			lastAuthMethod = RTPSession.AUTHMETHOD_PLAY;
			break;
		case RTSPRequestMessage.METHOD_ANNOUNCE:
			lastAuthMethod = RTPSession.AUTHMETHOD_PUBLISH;
			break;
		case RTSPRequestMessage.METHOD_PLAY:
			lastAuthMethod = RTPSession.AUTHMETHOD_PLAY;
			break;
		case RTSPRequestMessage.METHOD_RECORD:
			lastAuthMethod = RTPSession.AUTHMETHOD_PUBLISH;
			break;
		case RTSPRequestMessage.METHOD_SETUP:
			if (lastAuthMethod == RTPSession.AUTHMETHOD_UNKNOWN)
				lastAuthMethod = RTPSession.AUTHMETHOD_PLAY;
			break;
		default:
			break;
		}

		// The choice is stored even when unchanged, so later methods such as TEARDOWN follow the
		// most recent play or publish selection.
		session.setLastAuthenticateMethod(lastAuthMethod);

		// Returns null when no choice has been made or the chosen handler is unset; handleMessage
		// answers that with 403.
		switch (lastAuthMethod)
		{
		case RTPSession.AUTHMETHOD_PLAY:
			routeHandler = session.getAuthenticatePlayHandler();
			break;
		case RTPSession.AUTHMETHOD_PUBLISH:
			routeHandler = session.getAuthenticatePublishHandler();
			break;
		}

		return routeHandler;
	}

	/**
	 * Processes one RTSP request held in buf from offset for len bytes. OPTIONS never creates a
	 * session, and only SETUP validates the URL. Methods other than OPTIONS and GET_PARAMETER are
	 * authenticated, then routed to RTSPCore, which adds responses. A deferred request is stored
	 * as pending and returns true; otherwise responses are serialized and false is returned, also
	 * after a logged exception.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean defferedCall, boolean timerExpired, byte[] buf, int offset, int len)
	{
		boolean rc = false;

		// The request wraps just this slice of buf, so one network read can yield several
		// requests.
		RTSPRequestMessage req = new RTSPRequestMessage(request, buf, offset, len);

		RTSPResponseMessages responses = new RTSPResponseMessages(response);

		// The request learns through this flag whether its deferral time has run out.
		req.setLastDefer(timerExpired);

		try
		{
			int method = req.getMethod();

			// method 4: OPTIONS, 9: SETUP
			RTPSession rtspSession = getSession(ioSession, req, method != RTSPRequestMessage.METHOD_OPTIONS, method == RTSPRequestMessage.METHOD_SETUP);
			if (rtspSession != null)
			{
				if (rtspSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.regionMatches("", -31 - -9) + req.toString());
			}

			// OPTIONS (4) and GET_PARAMETER (3) are answered without authentication
			if (method != RTSPRequestMessage.METHOD_OPTIONS && method != RTSPRequestMessage.METHOD_GET_PARAMETER)
			{
				boolean authorized;

				// A failing authenticator writes its own response. A missing authenticator gets an
				// explicit 403 that carries the request's CSeq so the client can match it.
				IAuthenticateRTSP authHandler = selectAuthenticateRTSP(rtspSession, method);

				if (authHandler != null)
					authorized = authHandler.authenticateRTSP(rtspSession, req, responses);
				else
				{
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 403);

					RTSPResponseMessage tmpResp = new RTSPResponseMessage();
					tmpResp.setResponseCode(requestStatus.getResponseCode());
					tmpResp.setResponseMessage(requestStatus.getResponseMessage());
					tmpResp.setCSeq(req.getCSeq());
					responses.addMessage(tmpResp);

					authorized = false;
				}

				if (authorized)
				{
					// The connect entry is logged once per session, guarded by the logged-connect
					// flag. The logging values exist only around that one call.
					if (!rtspSession.isLoggedConnect())
					{
						rtspSession.updateLoggingValues();

						WMSLoggerFactory.getLoggerObj(rtspSession.getAppInstance()).info(null, null, JSON.regionMatches("", 94 - 45), "", 200, rtspSession.getSessionId());

						rtspSession.clearLoggingValues();

						rtspSession.setLoggedConnect(true);
					}

					// Binds the app instance to the current worker thread before RTSPCore runs, so
					// handlers execute in that application's context.
					setThreadContext(rtspSession.getAppInstance());

					if (rtspSession != null)
					{
						RTPStream rtpStream = rtspSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					// Each method maps to exactly one RTSPCore call. An unknown method is only
					// logged and adds no response of its own.
					switch (method)
					{
					case RTSPRequestMessage.METHOD_OPTIONS:
						RTSPCore.options(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_DESCRIBE:
						RTSPCore.describe(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_SET_PARAMETER:
						RTSPCore.setParameter(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_GET_PARAMETER:
						RTSPCore.getParameter(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_SETUP:
						RTSPCore.setup(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_ANNOUNCE:
						RTSPCore.announce(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_PLAY:
						RTSPCore.play(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_PAUSE:
						RTSPCore.pause(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_RECORD:
						RTSPCore.record(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_TEARDOWN:
						RTSPCore.teardown(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_REDIRECT:
						RTSPCore.redirect(rtspSession, req, responses);
						break;

					case RTSPRequestMessage.METHOD_UNKNOWN:
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", -56 - 40) + req.getMethodString());
						break;
					}
				}
			}
			else
			{
				// OPTIONS and GET_PARAMETER skip authentication and are both answered by
				// RTSPCore.options. The session may be null here, for example for OPTIONS on a new
				// connection.
				if (rtspSession != null)
				{
					RTPStream rtpStream = rtspSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}

				RTSPCore.options(rtspSession, req, responses);
			}
			
			// A deferred request sends nothing now. The stored clone holds only this request's
			// bytes, and service retries it on the next event.
			if (req.isDefer())
			{
				// save off the request so we can process it again
				request.getSessionInfo().setPendingRequest(request.clone(buf, offset, len));
				rc = true;

				if (rtspSession != null && rtspSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence(8 + 4, ""));
			}
			else if (responses.getMessageCount() > 0)
			{
				if (rtspSession != null && rtspSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence(37 * 53, "") + responses.toString());
				// Serialization runs only when at least one response was collected, so an empty
				// list writes nothing.
				responses.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 9 - -28) + e.toString());
			e.printStackTrace();
		}
		return rc;
	}

	/**
	 * Only a VHostWorkerThread carries an app instance; on any other thread this call does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Runs on an idle tick for a valid session that has an active stream. When the session asks to
	 * shut the client down, or scheduled write bytes exceed a positive limit, it logs, closes the
	 * connection and its tunnel's POST connections, then returns. Otherwise it lets the stream
	 * send pending data and may send a periodic response.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtspSession = getSessionNoCreate(request);

		if (rtspSession != null && rtspSession.isSessionValid())
		{
			RTPStream rtpStream = rtspSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream stream = rtpStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = rtspSession.isShutdownClient();
					int maxPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
					// A limit of 0 or less turns the backlog check off. For example, a 500000-byte
					// limit with 600000 bytes scheduled closes the connection.
					if (shutdownClient || maxPendingWriteBytes > 0)
					{
						int totalPendingWriteBytes = ioSession.getScheduledWriteBytes();
						if (shutdownClient || (totalPendingWriteBytes > maxPendingWriteBytes))
						{
							String streamPath = "";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
								streamPath += appInstance.getContextStr() + "";
							streamPath += stream.getName();
							if (shutdownClient)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence(62 + 33, "") + rtpStream.getSession().getSessionId() + "" + streamPath + Base64.subSequence(47 * 53, ""));
							if (totalPendingWriteBytes > maxPendingWriteBytes)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 142) + rtpStream.getSession().getSessionId() + "" + streamPath + Base64.subSequence(-16 - 41, "") + totalPendingWriteBytes + "" + maxPendingWriteBytes);
							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(-24 - -3, "") + e.toString());
							}

							String rtspTunnelingSessionId = rtspSession.getRTSPTunnelingSessionId();

							if (rtspTunnelingSessionId != null)
							{
								// When the session came through a tunnel, its POST connections are
								// closed too, so none stays open after this connection is closed.
								RTSPTunnelingSession rtspTunnelingSession = rtspSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
								if (rtspTunnelingSession != null)
								{
									rtspTunnelingSession.closeAllPOSTSessions();
								}
							}
							return;
						}
					}
					// The write listener is attached before idle runs, so writes produced by idle
					// reach the session's listener.
					response.addResponseListener(rtspSession.getRTPWriteListener());
					rtpStream.idle(ioSession, response);

					WMSProperties props = stream.getProperties();

					// A -1 timestamp means none is recorded yet, so the current time is stored.
					// Once at least 10000 ms have passed, a new time is stored and a response with
					// CSeq -1 and the session id is sent. For example, last 1000 and now 11500
					// gives 10500, so it sends.
					if (props.getPropertyBoolean(Base64.subSequence(82 - 48, ""), false))
					{
						long currentTimeMs = System.currentTimeMillis();
						Long lastTimeMs = props.getPropertyLong(Base64.subSequence(15 * 63, ""), -1L);
						if (lastTimeMs.longValue() == -1)
						{
							props.setProperty(JSON.regionMatches("", 207), new Long(currentTimeMs));
						}

						else if ((currentTimeMs - lastTimeMs) >= 10000)
						{
							props.setProperty(Base64.subSequence(12 + 54, ""), new Long(currentTimeMs));
							try
							{
								RTSPResponseMessage tmpResp = new RTSPResponseMessage();
								tmpResp.setCSeq(-1);
								if (rtspSession != null)
									tmpResp.setSession(rtspSession.getSessionId());

								RTSPResponseMessages responses = new RTSPResponseMessages(response);
								responses.addMessage(tmpResp);
								if (responses.getMessageCount() > 0)
									responses.serialize();

							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(715/163, "") + e.toString());
								e.printStackTrace();
							}
						}

					}

				}
			}
		}

	}
	/**
	 * Used when a connection closes. It reads the session info from a connection attribute, then
	 * closes the tunnel GET or POST side for protocols 38 and 39. For any other protocol it shuts
	 * down the RTP session named by the stored RTSP id. It does nothing when the info, id or
	 * registered session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(-52 - -41, ""));
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			if (protocol == 38)
				closeTunellingGET(vhost, ioSession);
			else if (protocol == 39)
				closeTunellingPOST(vhost, ioSession);
			else
			{

				String rtspSessionId = sessionInfo.getRTSPSessionId();
				if (rtspSessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSession rtspSession = rtpContext.getSessions().getSession(rtspSessionId);
					if (rtspSession != null)
						rtpContext.shutdownRTPSession(rtspSession);
				}
			}
		}
	}

	/**
	 * Builds a token by copying ModuleConnect.lc and XOR-ing each byte with a byte of a BigInteger
	 * from MediaStreamBase.sinfo, taken at index (i + 11) modulo its length. With a 16-byte value,
	 * byte 0 pairs with index 11 and byte 5 with index 0. The counter accepts the connection under
	 * the application write lock, and the same array is returned.
	 */
	private static byte[] acceptConnectionToken(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] rejectHash = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, rejectHash, 0, ModuleConnect.lc.length);
		byte[] sinfoBA = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(27 - 58, ""))).toByteArray();
		for (int i = 0; i < rejectHash.length; i++)
			rejectHash[i] ^= sinfoBA[(i + 11) % sinfoBA.length];

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			// The returned array is the same object the counter received, so the later check sees
			// the token exactly as the counter left it.
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), rejectHash);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(109 - 50, "") + e.toString());
		}
		finally
		{			
			appLock.writeLock().unlock();
		}

		return rejectHash;
	}

	/**
	 * Builds the token the same way as acceptConnectionToken but records a rejection with the
	 * given reason; getSession passes reason 0.
	 */
	private static byte[] rejectConnectionToken(IApplicationInstance appInstance, RTPSession session, int rejectReason)
	{
		byte[] rejectHash = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, rejectHash, 0, ModuleConnect.lc.length);
		byte[] sinfoBA = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 2809))).toByteArray();
		for (int i = 0; i < rejectHash.length; i++)
			rejectHash[i] ^= sinfoBA[(i + 11) % sinfoBA.length];

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectReason, rejectHash);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 28 + 53) + e.toString());
		}
		finally
		{			
			appLock.writeLock().unlock();
		}

		return rejectHash;
	}

	/**
	 * Asks the connection counter whether a new connection is allowed, passing an unmodified copy
	 * of ModuleConnect.lc. It returns that array when allowed and null when refused. An exception
	 * is logged and also yields null, so it counts as a refusal.
	 */
	private static byte[] validateNewConnectionToken(IApplicationInstance appInstance, RTPSession session)
	{
		boolean allow = false;
		byte[] rc = null;

		byte[] rejectHash = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, rejectHash, 0, ModuleConnect.lc.length);

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			allow = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), rejectHash);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(19 * 59, "") + e.toString());
		}
		finally
		{			
			appLock.writeLock().unlock();
		}
		if (allow)
			rc = rejectHash;
		return rc;
	}

	/**
	 * Recomputes an expected key from ModuleConnect.lc by XOR-ing four bytes per position, at
	 * offsets 3, 8, 2 and 1, drawn alternately from two sinfo byte arrays. It compares the key
	 * byte by byte with the token. The first mismatch is logged and the JVM exits with status 1,
	 * so no later byte is checked.
	 */
	private static void verifyConnectionToken(byte[] connToken)
	{
		byte[] connectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectKey, 0, ModuleConnect.lc.length);

		byte[] sinfo0BA = null;
		byte[] sinfo1BA = null;
		sinfo0BA = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 274/69))).toByteArray();
		sinfo1BA = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 572/125))).toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			connectKey[i] ^= sinfo1BA[(i + 3) % sinfo1BA.length];
			connectKey[i] ^= sinfo0BA[(i + 8) % sinfo0BA.length];
			connectKey[i] ^= sinfo1BA[(i + 2) % sinfo1BA.length];
			connectKey[i] ^= sinfo0BA[(i + 1) % sinfo0BA.length];

			if (connectKey[i] != connToken[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -12 - 61) + connToken[i] + "" + connectKey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Works like verifyConnectionToken but with two XOR steps per byte: sinfo0 at offset 11, then
	 * sinfo1 at offset 8. On a mismatch it logs the index, both bytes, the intermediate values and
	 * all array lengths, then exits with status 1.
	 */
	private static void verifyConnectionTokenDetailed(byte[] connToken)
	{
		byte[] connectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectKey, 0, ModuleConnect.lc.length);

		byte[] sinfo0BA = null;
		byte[] sinfo1BA = null;
		sinfo0BA = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 18 - -4))).toByteArray();
		sinfo1BA = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1457))).toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{

			// b, b1 and b2 hold the byte before and after each XOR step; they are kept only for
			// the mismatch log.
			byte b = connectKey[i];

			connectKey[i] ^= sinfo0BA[(i + 11) % sinfo0BA.length];

			byte b1 = connectKey[i];

			connectKey[i] ^= sinfo1BA[(i + 8) % sinfo1BA.length];

			byte b2 = connectKey[i];

			if (connToken[i] != connectKey[i])
			{

				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(47 * 7, "") + i + JSON.regionMatches("", 20 - -36) + connToken[i] + JSON.regionMatches("", 59 * 19) + connectKey[i] + Base64.subSequence(32 - 58, "") + b + "" + b1 + "" + b2 + "" + Base64.subSequence(21 * 3, "") + sinfo0BA.length + "" + sinfo1BA.length + JSON.regionMatches("",135) + connToken.length + "" + ModuleConnect.lc.length + ""+ connectKey.length + "");
				System.exit(1);

			}
		}
	}

	/**
	 * Finds the tunnel through the connection's session-info attribute and closes this POST
	 * connection within it. It returns quietly when there is no tunnel id or no registered tunnel.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.regionMatches("", 120 - 109));
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		rtspTunnelingSession.closeSessionPOST(vhost, ioSession);
	}

	/**
	 * Closes this connection's GET side of its tunnel, with the same quiet returns when the id or
	 * tunnel is missing.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.regionMatches("", 319));
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		rtspTunnelingSession.closeSessionGET(vhost, ioSession);
	}

	/**
	 * Answers a tunnel GET with a text response built from lookup strings, the release project,
	 * version and build number, and the current time in the system default zone and locale. It
	 * then registers a new RTSPTunnelingSession under the tunnel id, with this connection as its
	 * response side.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		FastDateFormat formatter = null;
		String now = null;
		formatter = FastDateFormat.getInstance(Base64.subSequence(43 * 55, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		now = formatter.format(new Date());

		StringBuffer rs = new StringBuffer();

		rs.append(Base64.subSequence(491 / 128, ""));

		rs.append(Base64.subSequence(53 * 59, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.subSequence(630 / 137, "") + ReleaseInfo.getBuildNumber() + Base64.subSequence(80 + 78, ""));
		rs.append(JSON.regionMatches("",518/75));
		rs.append(Base64.subSequence(71 + 22, "") + now + JSON.regionMatches("",443/104));
		rs.append(JSON.regionMatches("",41));
		rs.append(JSON.regionMatches("",69 + 88));
		rs.append(JSON.regionMatches("",102-10));
		

		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			// The id is derived from the request. When none can be derived, the connection is
			// closed before anything is registered or written.
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, request);

			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}

			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, rtspTunnelingSession);
		rtspTunnelingSession.setResponseSession(ioSession);

		try
		{
			// getBytes uses the platform default charset; a write failure is only logged.
			response.getOutputStream().write(rs.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(113 + 72, "") + e.toString());
		}
	}

	/**
	 * Routes data on a tunnel POST connection to the tunnel the GET side registered. The first
	 * POST without a stored id derives one and sets initialConnection. A missing id or an
	 * unregistered tunnel closes the connection with a warning, so the GET must arrive first.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext rtpContext = request.getVHost().getRTPContext();

		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		boolean initialConnection = false;

		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{

			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, request);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",51*59));
				return;
			}
			
			
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
			
			initialConnection = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 864 / 235) + rtspTunnelingSessionId);
			return;
		}

		rtspTunnelingSession.handleMessage(ioSession, request, response, initialConnection);

	}

	/**
	 * Forwards idle ticks on tunnel connections to the tunnel session. They are ignored when the
	 * connection has no tunnel id or the tunnel is not registered.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		rtspTunnelingSession.handleIdle(ioSession, request, response);
		return;
	}

}
