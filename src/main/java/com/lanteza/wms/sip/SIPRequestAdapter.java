/*
 * Reads raw bytes from an RTMP-carried connection, splits them into interleaved RTP frames and SIP
 * messages, and sends each SIP message to the matching SIPCore handler. service is the entry point
 * for each packet: it first retries any deferred request, then passes send packets to
 * decodeMessage and idle packets to handleIdle. Bytes that do not yet form a whole frame are
 * stored as a leftover in the RtmpSessionInfo and put in front of the next packet's body, so
 * packets for one connection must be handled in arrival order. getSession finds or creates the
 * RTPSession for each request; new sessions are registered with the application's connection
 * counter under the vhost application write lock, then pass byte checks that end the process on a
 * mismatch.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaAdditions;

public class SIPRequestAdapter
{
	/**
	 * Finds an existing session using only the RTSP session id held in the packet's
	 * RtmpSessionInfo. It returns null when the vhost, RTP context, session table, session info or
	 * id is missing, and it never creates a session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage srm)
	{
		RTPSession rtpSession = null;
		IVHost vhost = srm.getVHost();
		if (vhost == null)
			return rtpSession;

		RTPContext rtpContext = vhost.getRTPContext();
		if (rtpContext != null)
		{
			RTPSessions rtspSessions = rtpContext.getSessions();
			if (rtspSessions != null)
			{
				String encodedSessionId = null;
				
				if (encodedSessionId == null)
				{
					RtmpSessionInfo wsi = srm.getSessionInfo();
					if (wsi != null)
						encodedSessionId = wsi.getRTSPSessionId();
				}	
			
				if (encodedSessionId != null)
					rtpSession = rtspSessions.getSession(encodedSessionId);
			}
		}

		return rtpSession;
	}

	/**
	 * Looks for a session id first on the request itself and then in a header. An id that names no
	 * known session is dropped. When allowNew is true and nothing matched, it builds a new session
	 * for the application instance named by the SIP URL. The id is written back to the request
	 * only if it did not come from request.getSessionId. Any session found or created is touched
	 * before it is returned.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage request, boolean allowNew)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo wsi = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		// The vhost and its RTP context are used without null checks, so every request reaching
		// here must carry a vhost that has an RTP context.
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
		
		String sessionId = null;
		
		// Stays true unless the id came from request.getSessionId; at the end it decides whether
		// setSessionId is called.
		boolean newSession = true;

		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				newSession = false;
		}

		if (sessionId == null)
			sessionId = request.getHeader(Base64.subSequence(50 - -45, ""));

		if (sessionId != null)
		{
			rtpSession = rtpSessions.getSession(sessionId);
			// Clearing the stale id lets the allowNew branch below create a replacement session
			// under a new id.
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && allowNew)
		{
			SIPUrl sipUrl = getSIPUrl(request, false);
			
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();

			IApplication application = null;
			IApplicationInstance appInstance = null;

			IAuthenticateSIP authenticateSIPPublish = null;
			IAuthenticateSIP authenticateSIPPlay = null;

			// The application lookup runs under the vhost application write lock, and the finally
			// block releases it in every case. If getApplication or getAppInstance throws, the
			// error is logged and appInstance stays null, so no session is created.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.regionMatches("", -24 - 36) + appName + Base64.subSequence(35 * 21, "")); 
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence(82 - 78, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The connection's request timeout is overridden from the instance's RTP
				// properties, with the current value as the default. service later compares
				// pending-request age against this timeout.
				wsi.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.subSequence(53 + 14, ""), wsi.getRTSPRequestTimeout()));

				String publishMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Authenticators are built only when both a publish and a play method are
				// configured. If the two names are equal, one instance fills both roles. Otherwise
				// each role gets its own instance, kept only if it implements IAuthenticateSIP. A
				// role left null makes getAuthenticateHandler return null, and handleMessage then
				// answers 403.
				if (publishMethod != null && playMethod != null)
				{
					IAuthenticate authenticate = null;
					if (publishMethod.equals(playMethod))
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, publishMethod);
						if (authenticate != null)
							authenticateSIPPublish = authenticateSIPPlay = (IAuthenticateSIP) authenticate;
					}
					else
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, publishMethod);
						if (authenticate != null)
						{
							if (authenticate instanceof IAuthenticateSIP)
								authenticateSIPPublish = (IAuthenticateSIP) authenticate;
						}

						authenticate = AuthenticationFactory.createInstance(appInstance, playMethod);
						if (authenticate != null)
						{
							if (authenticate instanceof IAuthenticateSIP)
								authenticateSIPPlay = (IAuthenticateSIP) authenticate;
						}
					}
				}
			}

			if (appInstance != null)
			{
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.regionMatches("", -5 - 59), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(wsi.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);

				// A null result means the connection counter refused the connection, so the
				// rejected path runs. Both paths pass the bytes returned by the counter call to
				// checkConnectionBytes, which ends the JVM on a mismatch. The accepted path first
				// runs verifyConnectionBytes on the validation bytes.
				byte[] ith = validateConnection(appInstance, rtpSession);
				if (ith == null)
				{
					rtpSession.setSessionValid(false);
					byte[] eth = rejectConnection2(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);	
					checkConnectionBytes(eth);
				}
				else
				{
					verifyConnectionBytes(ith);
					byte[] eth = acceptConnection2(appInstance, rtpSession);
					rtpSession.setConnected(true);	
					checkConnectionBytes(eth);
				}

				rtpSession.setReferrer(request.getHeader(Base64.subSequence(633 / 103, "")));
				String uri = null;
				String ip = null;
				// Default port, replaced only by a positive port from a successfully parsed URI.
				int port = 554;
				String queryStr = null;
				String fullUri = request.getHeader(JSON.regionMatches("", 885 / 242));
				uri = fullUri;
				// uri is cut at whatever index indexOf returns when that index is non-negative.
				// fullUri keeps the complete text for the parsing below.
				if (uri != null)
				{
					int queryPos = uri.indexOf("");
					if (queryPos >= 0)
						uri = uri.substring(0, queryPos);
				}
				
				URI uriObj = null;
				if (fullUri != null)
				{
					// A java.net.URI is built only when fullUri contains the marker string. A
					// URISyntaxException is swallowed and leaves uriObj null, and the code then
					// falls back to the plain string split in the else branch.
					if (fullUri.indexOf(Base64.subSequence(47 - -63, ""))>=0)
					{
						try
						{
							uriObj = new URI(fullUri);
						} catch (Exception e) {}
					}
				}

				// The parsed host, a positive port and the query each replace the defaults only
				// when present. For example, a URI without an explicit port gives getPort -1, so
				// 554 is kept.
				if (uriObj != null)
				{
					if (uriObj.getHost() != null)
						ip = uriObj.getHost();

					if (uriObj.getPort() > 0)
						port = uriObj.getPort();

					if (uriObj.getQuery() != null)
						queryStr = uriObj.getQuery();
				}
				else if (fullUri != null)
				{
					// Without a parsed URI, everything after the separator index becomes the query
					// string.
					int queryPos = fullUri.indexOf("");
					if (queryPos >= 0)
						queryStr = fullUri.substring(queryPos + 1);
				}

				rtpSession.setUri(uri);
				rtpSession.setServerIp(ip);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(request.getHeader(JSON.regionMatches("", -14 - 22)));
				rtpSession.setCookieStr(request.getHeader(JSON.regionMatches("", 25 + 36)));
				// These casts require the stored authenticators to also implement
				// IAuthenticateRTSP; a null role passes the cast unchanged.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP) authenticateSIPPublish);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP) authenticateSIPPlay);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(request.getIp());
				// Attaches the session's RTP write listener to the MINA IoSession of this
				// connection.
				MinaAdditions.addWriteListener(ioSession, rtpSession.getRTPWriteListener());

				// The session goes into the table first, and creation is then announced for its
				// application instance.
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// This publishes a header-derived or newly created id on the request; an id that came from
		// request.getSessionId is left as it was.
		if (sessionId != null && newSession)
			request.setSessionId(sessionId);

		if (rtpSession != null)
				rtpSession.touch();
		
		return rtpSession;
	}
	
	
	/**
	 * Decodes with URLDecoder using the charset name built by JSON.regionMatches. If decoding
	 * throws, the error is logged and the input is returned unchanged.
	 */
	public static String urlDecode(String input)
	{
		String ret = input;

		try
		{
			ret = URLDecoder.decode(ret, JSON.regionMatches("", 767 / 211));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.regionMatches("", 2 - -22) + input + Base64.subSequence(30 - -16, "") + e.toString());
		}
		return ret;
	}
	
	/**
	 * URL-encodes the input, then applies four literal replacements to the encoded text in the
	 * order shown. If encoding throws, the input is returned unchanged.
	 */
	public static String urlEncode(String input)
	{
		String ret = input;

		try
		{
			ret = URLEncoder.encode(input, Base64.subSequence(939 / 252, ""));
			ret = ret.replace(JSON.regionMatches("", -10 - 61), "");
			ret = ret.replace(Base64.subSequence(-60 - 2, ""), "");
			ret = ret.replace(Base64.subSequence(-30 - -20, ""), "");
			ret = ret.replace(Base64.subSequence(60 - -47, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.regionMatches("", 585 / 193) + input + Base64.subSequence(74 + 114, "") + e.toString());
		}
		return ret;
	}
	
	/**
	 * Parses a header value into a SIPUrl, passing the trackFile flag through. It returns null and
	 * logs a warning when the header is absent. If the SIPUrl constructor throws, it logs the
	 * error, prints the stack trace and returns null.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean trackFile)
	{
		SIPUrl sipUrl = null;
		try
		{
			String uri = request.getHeader(Base64.subSequence(151 / 31, ""));
			if (uri == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.subSequence(-40 + 116, ""));
			}
			else
			{
				sipUrl = new SIPUrl(uri, trackFile);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.subSequence(47 * 29, "")+e.toString());
			e.printStackTrace();
		}

		return sipUrl;
	}


	/**
	 * Handles one incoming packet per call. A pending deferred request is taken and cleared first
	 * and retried through handleMessage. Only if that retry does not defer again is the new packet
	 * dispatched by type.
	 */
	public static void service(IoSession sess, RtmpRequestMessage pkt, RtmpResponseMessage resp)
	{
		RtmpSessionInfo wsi = pkt.getSessionInfo();
		int timeout = wsi.getRTSPRequestTimeout();
		RtmpRequestMessage origRequest = null;
		boolean gotMessage = true;
		origRequest = wsi.getAndClearPendingRequest();
		if (origRequest != null)
		{
			// For type 2 packets, the new body is appended after any saved leftover (which is read
			// from its own offset), and the joined bytes replace the leftover. This keeps the
			// packet's data while the pending request is retried.
			if (pkt.getType() == 2)
			{
				RtmpLeftover tl = null;
				int tlLen = 0;
				if (wsi.isLeftover())
				{
					tl = wsi.getLeftovers().get(0);
					tlLen = tl.len;
					wsi.clearLeftover();
				}
				byte[] data = pkt.getBody().array();
				int len = pkt.getBody().limit();
				byte[] newData = new byte[len + tlLen];
				int offset = 0;
				if (tl != null)
				{
					System.arraycopy(tl.buffer, tl.offset, newData, offset, tl.len);
					offset += tl.len;
				}
				System.arraycopy(data, 0, newData, offset, len);

				RtmpLeftover rpl = new RtmpLeftover();
				rpl.buffer = newData;
				rpl.offset = 0;
				rpl.len = newData.length;
				wsi.addLeftover(rpl);
			} 
			
			// timedOut becomes true once more milliseconds than the request timeout have passed
			// since the pending request was created. handleMessage passes it on to the request via
			// setLastDefer. A true return means the request deferred again.
			if (handleMessage(sess, origRequest, resp, true, System.currentTimeMillis() - origRequest.getCreateTime() > timeout, origRequest.getBody().array(), origRequest.getBody().arrayOffset(), origRequest.getBody().limit()))
				gotMessage = false;
		}
		
		if (gotMessage)
		{
			pkt.getProtocol();
			switch (pkt.getType())
			{
				case RtmpRequestMessage.REQTYPE_SEND:
					decodeMessage(sess, pkt, resp);
					break;
				case RtmpRequestMessage.REQTYPE_IDLE:
					handleIdle(sess, pkt, resp);
			    	break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Splits the joined buffer into frames. A frame starting with 0x24 is interleaved binary data
	 * with a 4-byte header: marker, channel id and a 16-bit big-endian payload length. Any other
	 * frame is parsed as a SIP message. The loop stops on an incomplete frame, an unparseable
	 * header or a deferral, and whatever is left over is saved.
	 */
	public static void decodeMessage(IoSession sess, RtmpRequestMessage pkt, RtmpResponseMessage resp)
	{
		RtmpSessionInfo wsi = pkt.getSessionInfo();
		byte[] data = pkt.getBody().array();
		int len = pkt.getBody().limit();
		
		int start = 0;
		// Process any "leftovers" from earlier
		if (wsi.isLeftover())
		{
			RtmpLeftover rpl = wsi.getLeftovers().get(0);
			wsi.clearLeftover();
			byte[] newData = new byte[len + rpl.len];
			System.arraycopy(rpl.buffer, rpl.offset, newData, 0, rpl.len);
			System.arraycopy(data, 0, newData, rpl.len, len);
			data = newData;
			len = data.length;
		}
		int maxLen = len;

		do
		{
			if (data[start] == (byte)0x24)
			{
				// Interleaved RTP
				if (maxLen - start < 4)
					break;
				// For example, the bytes 24 01 00 08 give packetLen = (0x00 << 8) + 0x08 = 8. The
				// frame then needs 12 bytes from start; channel 1's handler gets offset start+4
				// and length 8, and start moves forward by 12.
				int packetLen = ((data[start + 2]&0xFF) << 8) + (data[start + 3]&0xFF);	// Doesn't include rtsp header.
				if (maxLen - start < 4 + packetLen)
					break;
				// Interleaved RTP
				int id = data[start +  1]&0xFF;
				// A channel with no registered handler is skipped, but its bytes are still
				// consumed.
				IRTPMessageHandler handler = wsi.getRTPInterleaveHandler(id);
				if (handler != null)
					handler.handleMessage(null, data, start + 4, packetLen);
				start = start + 4 + packetLen;
				continue;
			}
			
			// cl[0] + cl[1] is used as the full message length. A null result, or too few bytes
			// for that length, ends the loop with the message's bytes kept as leftover.
			int[] cl = SIPRequestMessage.quickParseHeader(data, start, maxLen - start);
			if (cl == null)
				break;
			
			if (maxLen - start < cl[0] + cl[1])
				break;
			
			boolean deferred = handleMessage(sess, pkt, resp, false, false, data, start, cl[0] + cl[1]);
			start = start + cl[0] + cl[1];
			// After a deferral the loop stops, so the remaining bytes become leftover and are
			// handled only after service retries the pending request.
			if (deferred)
				break;
		}
		while (start < maxLen);
		
		// rewrap any data we didn't get through.
		if (start < maxLen)
		{
			// The leftover is a fresh copy starting at offset 0, so it does not depend on the
			// packet body's buffer after this call.
			byte[] newData = new byte[maxLen - start];
			System.arraycopy(data, start, newData, 0, maxLen - start);
			RtmpLeftover rpl = new RtmpLeftover();
			rpl.buffer = newData;
			rpl.offset = 0;
			rpl.len = newData.length;
			wsi.addLeftover(rpl);
		}
	}
	
	/**
	 * Parses one SIP message from data[start, start+len) and resolves its session. OPTIONS skips
	 * authentication. For other methods, a missing authenticator produces a 403 response, and a
	 * passed check leads to the matching SIPCore handler. Returns true only when the request was
	 * marked for deferral. Exceptions are logged and leave the return value false.
	 */
	public static boolean handleMessage(IoSession sess, RtmpRequestMessage pkt, RtmpResponseMessage resp, boolean isPending, boolean timedOut, byte[] data, int start, int len)
	{
		boolean deferred = false;
		SIPRequestMessage request = new SIPRequestMessage(pkt, data, start, len);
		SIPResponseMessages responses = new SIPResponseMessages(resp);
		
		request.setLastDefer(timedOut);
		try
		{
			int method = request.getMethod();
			RTPSession rtpSession = getSession(sess, request, method != SIPRequestMessage.METHOD_OPTIONS); // create new sessions, but not for options keepalive
			if (rtpSession != null)
			{
				if (rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.subSequence(33 * 25, "")+request.toString());
			}

			// OPTIONS sends keepalive
			if (method == SIPRequestMessage.METHOD_OPTIONS)
			{
				// update stream, when keepalive received
				if (rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				SIPCore.options(rtpSession, request, responses);
			}
			else
			{
				boolean gotAuth = true;
				
				boolean passedAuthentication = true;
				
				// A null authenticator, from a missing session or an unconfigured role, queues a
				// 403 response echoing the request's CSeq and method, and no method handler runs.
				IAuthenticateSIP authenticator = getAuthenticateHandler(rtpSession, method);
				if (authenticator != null)
					passedAuthentication = authenticator.authenticateSIP(rtpSession, request, responses);
				else
				{
					gotAuth = false;

					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);
					SIPResponseMessage response = new SIPResponseMessage();
					response.setResponseCode(status.getResponseCode());
					response.setResponseMessage(status.getResponseMessage());
					response.setCSeq(request.getCSeq(), request.getMethodString());
					responses.addMessage (response);
					passedAuthentication = false;
				}

				if (passedAuthentication)
				{
					if (gotAuth)
					{
						// The connect is logged once per session; the isLoggedConnect flag keeps
						// later requests from logging it again.
						if (rtpSession != null && rtpSession.isLoggedConnect() == false)
						{
							rtpSession.updateLoggingValues();
							WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.regionMatches("", 13 * 51), "", 200, rtpSession.getSessionId());
							rtpSession.clearLoggingValues();
							rtpSession.setLoggedConnect(true);
						}
					}
					
					// Binds the application instance to the current worker thread before the
					// SIPCore handler runs.
					setThreadContext(rtpSession.getAppInstance());
					
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}
					
					switch (method)
					{
						case SIPRequestMessage.METHOD_REGISTER:
							SIPCore.register(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_BYE:
							SIPCore.bye(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_INVITE:
							SIPCore.invite(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_CANCEL:
							SIPCore.cancel(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_ACK:
							SIPCore.ack(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_OPTIONS:
							SIPCore.options(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_REFER:
							SIPCore.refer(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_NOTIFY:
							SIPCore.notify(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_MESSAGE:
							SIPCore.message(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_SUBSCRIBE:
							SIPCore.subscribe(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_INFO:
							SIPCore.info(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_UNKNOWN:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.regionMatches("", 907 / 203)+request.getMethodString());
							break;
						default:
							break;
					}
				}
			}
			
			// Deferral stores a clone of exactly this message's bytes as the pending request for
			// service to retry. No responses are serialized for it in this call.
			if (request.isDefer())
			{
				pkt.getSessionInfo().setPendingRequest(pkt.clone(data, start, len));
				deferred = true;
				if (rtpSession != null)
				{
					if (rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.regionMatches("", 31 - 12));
				}
			}
			else
			{
				// Responses are written out only when a handler queued at least one.
				if (responses.getMessageCount() > 0)
				{
					if (rtpSession != null)
					{
						if (rtpSession.isDebugRTSPSession())
						{
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.subSequence(37 * 59, "")+responses.toString());
						}
					}
						
					responses.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.regionMatches("", 73 - 36)+e.toString());
			e.printStackTrace();
		}
		
		return deferred;
	}
	
	/**
	 * Records the application instance on the current thread only when that thread is a
	 * VHostWorkerThread; other threads are left as they are.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	
	/**
	 * Runs on idle packets for a valid session that has a stream. It closes the connection when
	 * the session is flagged for client shutdown, or when scheduled write bytes exceed a positive
	 * pending-write limit. Otherwise it lets the stream write, and it may also send a periodic
	 * heartbeat response.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage pkt, RtmpResponseMessage resp)
	{
		RTPSession rtspSession = getSessionNoCreate(pkt);
		if (rtspSession == null || !rtspSession.isSessionValid())
			return;
		
		RTPStream rtspStream = rtspSession.getRTSPStream();
		if (rtspStream == null)
			return;
		
		IMediaStream stream = rtspStream.getStream();
		if (stream == null)
			return;
		
		boolean limitHit = rtspSession.isShutdownClient();
		int pendingWriteBytesLimit = rtspStream.getRTSPMaximumPendingWriteBytes();
		// A limit of zero or less turns off the byte check, so only the shutdown flag can close
		// the connection. For example, with a limit of 100000 and 150000 bytes scheduled, the
		// connection is closed.
		if (limitHit || pendingWriteBytesLimit > 0)
		{
			int pendingWriteBytes = ioSession.getScheduledWriteBytes();
			if (limitHit || pendingWriteBytes > pendingWriteBytesLimit)
			{
				String streamFullName = "";
				IApplicationInstance streamAppInstance = rtspStream.getAppInstance();
				if (streamAppInstance != null)
					streamFullName += streamAppInstance.getContextStr()+"";
				streamFullName += stream.getName();
				
				if (limitHit)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.subSequence(688 / 126, "") + rtspStream.getSession().getSessionId()+""+streamFullName + Base64.subSequence(9 - 38, ""));
				if (pendingWriteBytes > pendingWriteBytesLimit)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.regionMatches("", 37 * 63) + rtspStream.getSession().getSessionId()+""+streamFullName + JSON.regionMatches("", 39 - 30) + pendingWriteBytes + "" + pendingWriteBytesLimit);
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence(-1 - 38, "") + e.toString());
				}
			
				// Close the POST session, if there is one
				String tunnelingSessionId = rtspSession.getRTSPTunnelingSessionId();
				if (tunnelingSessionId != null)
				{
					IVHost vhost = rtspSession.getVHost();
					RTPContext rtpContext = vhost.getRTPContext();
					RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
					if (rtspTunnelingSession != null)
						rtspTunnelingSession.closeAllPOSTSessions();
				}
				
				return;
			}	
		}
		
		// The write listener is attached to the response before idle, so writes produced by
		// rtspStream.idle go through it.
		resp.addResponseListener(rtspSession.getRTPWriteListener());
		rtspStream.idle(ioSession, resp);		
		
		WMSProperties streamProps = stream.getProperties();
		// Heartbeats are sent only when this stream property is true.
		if (streamProps.getPropertyBoolean(JSON.regionMatches("", 53 + 10), false))
		{
			long now = System.currentTimeMillis();
			
			Long lastHeartbeatTime = streamProps.getPropertyLong(Base64.subSequence(85 + 72, ""), -1L);
			// The -1 default means no time is stored yet, so the first idle only records the
			// current time. Later idles send a response once at least 10000 ms have passed since
			// the stored time.
			if (lastHeartbeatTime == -1)
			{
				streamProps.setProperty(Base64.subSequence(-44 - -60, ""), new Long(now));
			}
			else if (now - lastHeartbeatTime >= 10000)
			{
				streamProps.setProperty(JSON.regionMatches("", -31 - 1), new Long(now));
				
				SIPResponseMessages responses = null;
				try
				{
					SIPResponseMessage response = new SIPResponseMessage();
					// The heartbeat carries CSeq -1 and the session id, and is serialized straight
					// away on this idle response.
					response.setCSeq(-1, JSON.regionMatches("", 7 * 5));
										
					if (rtspSession != null)
						response.setSession(rtspSession.getSessionId());
					
					responses = new SIPResponseMessages(resp);
					responses.addMessage(response);
					
					if (responses.getMessageCount() > 0)
						responses.serialize();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence(1113 / 249, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Reads the RtmpSessionInfo from an IoSession attribute. If it names an existing RTP session,
	 * the RTP context is asked to shut that session down. A missing attribute, id or session does
	 * nothing.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo wsi = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(-44 - -34, ""));
		if (wsi != null)
		{
			wsi.getProtocol();
			
			String encodedSessionId = wsi.getRTSPSessionId();
			
			if (encodedSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession rtpSession = rtpContext.getSessions().getSession(encodedSessionId);
				if (rtpSession != null)
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc and XORs byte c with byte (c+11) mod n of a BigInteger key from
	 * MediaStreamBase.sinfo, where n is the key's byte length. For example, with n = 4, byte 0
	 * uses key[3] and byte 1 uses key[0]. The result goes to the counter's acceptConnection under
	 * the application write lock and is returned even if that call throws.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] buff = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, buff, 0, ModuleConnect.lc.length);

		byte[] minuteXOR = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(1103 / 186, ""))).toByteArray();
		
		for (int c=0; c<buff.length; c++)
		{
			buff[c] = (byte) (buff[c] ^ minuteXOR[(c+11) % minuteXOR.length]);
		}
		
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		
		applicationLock.writeLock().lock();
		try
		{
			IApplicationInstance ai = appInstance;
			ai.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), buff);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence(57 * 45, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();		
		}
		
		return buff;
	}

	/**
	 * Uses the same transform as acceptConnection2, but reports a rejection with errorCode to the
	 * connection counter. The bytes are returned even if the counter call throws.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession rtpSession, int errorCode)
	{
		byte[] buff = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, buff, 0, ModuleConnect.lc.length);

		byte[] minuteXOR = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(47 * 13, ""))).toByteArray();
		
		for (int c=0; c<buff.length; c++)
		{
			buff[c] = (byte) (buff[c] ^ minuteXOR[(c+11) % minuteXOR.length]);
		}

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			IApplicationInstance appInstanceNamed = appInstance;

			appInstanceNamed.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), errorCode, buff);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.regionMatches("", -24 - 35)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();		
		}
		
		return buff;
	}

	/**
	 * Hands the connection counter an untransformed copy of ModuleConnect.lc under the application
	 * write lock. Returns that array when validateNewConnection accepts, and null when it refuses
	 * or throws, since accept then stays false.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean accept = false;

		byte[] param = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, param, 0, ModuleConnect.lc.length);
		
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			IApplicationInstance appInstanceNamed = appInstance;

			accept = appInstanceNamed.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), param);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence(33 * 63, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		if (!accept)
			param = null;
		
		return param;

	}

	/**
	 * Rebuilds each byte of ModuleConnect.lc with four XORs, using two BigInteger keys at offsets
	 * 3, 8, 2 and 1, and compares it with eth. For example, with a minute key 5 bytes long and a
	 * day key 3 bytes long, byte 0 uses minute[3], day[2], minute[2] and day[1]. The first
	 * mismatch logs and ends the JVM with exit code 1. eth must be at least as long as lc.
	 */
	private static void verifyConnectionBytes(byte[] eth)
	{
		byte[] vth = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, vth, 0, ModuleConnect.lc.length);

		BigInteger dayKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(861 / 128, ""));
		BigInteger minuteKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 21 * 7));

		byte[] dayKeyArr = dayKey.toByteArray();
		byte[] minuteKeyArr = minuteKey.toByteArray();
		
		for (int c=0; c<ModuleConnect.lc.length; c++)
		{
			vth[c] = (byte) (vth[c] ^ minuteKeyArr[(c+3) % minuteKeyArr.length]);
			vth[c] = (byte) (vth[c] ^ dayKeyArr[(c+8) % dayKeyArr.length]);
			vth[c] = (byte) (vth[c] ^ minuteKeyArr[(c+2) % minuteKeyArr.length]);
			vth[c] = (byte) (vth[c] ^ dayKeyArr[(c+1) % dayKeyArr.length]);
			
			if (vth[c] != eth[c])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 59 * 17) + eth[c] + "" + vth[c]);
				System.exit(1);
			}
		}

	}

	/**
	 * Rebuilds each byte with two XORs, the day key at offset 11 and then the minute key at offset
	 * 8, and compares it with eth. On the first mismatch it logs the index, both bytes, the
	 * intermediate values and the array lengths, then calls System.exit(1).
	 */
	private static void checkConnectionBytes(byte[] eth)
	{
		byte[] vth = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, vth, 0, ModuleConnect.lc.length);
		
		BigInteger dayKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 6 - 13));
		BigInteger minuteKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(-24 - 52, ""));

		byte[] dayKeyArr = dayKey.toByteArray();
		byte[] minuteKeyArr = minuteKey.toByteArray();
		
		for (int c=0; c<ModuleConnect.lc.length; c++)
		{
			int initialByte = vth[c];
			vth[c] = (byte) (vth[c] ^ dayKeyArr[(c+11) % dayKeyArr.length]);
			int firstXor =  vth[c];
			vth[c] = (byte) (vth[c] ^ minuteKeyArr[(c+8) % minuteKeyArr.length]);
			int secondXor = vth[c];
			
			if (eth[c] != vth[c])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(49 * 7, "") + c + Base64.subSequence(60 + 84, "") + eth[c] + Base64.subSequence(-59 - 20, "") + vth[c] + JSON.regionMatches("", 43 - -20) + initialByte + "" + firstXor + "" + secondXor + "" + Base64.subSequence(4 - 22, "") + dayKeyArr.length + "" + minuteKeyArr.length + JSON.regionMatches("", 622 / 92) + eth.length + "" + ModuleConnect.lc.length + "" + vth.length + "");
				System.exit(1);
			}
		}
	}

	
	/**
	 * Returns null for a null session. Otherwise it picks the publish or play handler according to
	 * the role stored on the session, after updating that role for this method.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateSIP authenticate = null;
		
		if (rtpSession == null)
			return authenticate;
		
		int lastAuthenticateMethod = rtpSession.getLastAuthenticateMethod();
	
		// INVITE and REGISTER use the publish handler; other methods keep the last handler, or the play handler if none was chosen yet
		switch (method)
		{
			case SIPRequestMessage.METHOD_INVITE:
			case SIPRequestMessage.METHOD_REGISTER:
				lastAuthenticateMethod = RTPSession.AUTHMETHOD_PUBLISH;
				break;

			default:
				if (lastAuthenticateMethod != RTPSession.AUTHMETHOD_PUBLISH)
					lastAuthenticateMethod = RTPSession.AUTHMETHOD_PLAY;
				break;
		}
		// The role is stored on the session, so publish sticks once chosen. For example, after
		// INVITE a later BYE is still checked by the publish handler, while a session whose first
		// request is BYE uses the play handler.
		rtpSession.setLastAuthenticateMethod(lastAuthenticateMethod);
	
		switch (lastAuthenticateMethod)
		{
			case RTPSession.AUTHMETHOD_PLAY:
				authenticate = (IAuthenticateSIP) rtpSession.getAuthenticatePlayHandler();
				break;

			case RTPSession.AUTHMETHOD_PUBLISH:
				authenticate = (IAuthenticateSIP) rtpSession.getAuthenticatePublishHandler();
				break;
		}
	
		return authenticate;
	}
}
