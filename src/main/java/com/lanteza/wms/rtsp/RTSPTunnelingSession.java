/*
 * Joins one response connection and any number of request connections into a single tunnel
 * identified by tunnelingSessionId. handleMessage keeps leftover encoded bytes for each request
 * connection, decodes whole 4-character base64 groups, and checks that a complete message, header
 * plus content, is present. A complete message is dispatched through RTSPRequestAdapter on the
 * response connection, and the first session id it yields is remembered. The close methods later
 * use that id to shut down the matching RTP session. All mutable fields are guarded by lock, and
 * the close methods gather what they need under the lock and do slower work after releasing it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards every mutable field below; the static getResponseSession also synchronizes on it, and
	 * getLock exposes it to other callers.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * One entry per request connection, created on that connection's first handleMessage and
	 * removed by closeSessionPOST.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	private long closeTime = -1L;

	class RequestSession
	{
		IoSession session = null;
		/**
		 * Encoded bytes not yet decoded, carried over and placed in front of the next chunk from
		 * the same connection.
		 */
		byte[] pendingData = null;

		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}

	/**
	 * Returns null if the connection has no session info, the info has no tunnel id, or the
	 * vhost's RTP context knows no tunnel by that id.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession responseSession = null;
		RtmpSessionInfo si = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(22 - -47, ""));
		if (si != null)
		{
			String tunnelingSessionId = si.getRTSPTunnelingSessionId();
			if (tunnelingSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					synchronized (rtspTunnelingSession.lock)
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}
		return responseSession;
	}

	/**
	 * The key is the remote host address text followed by one header value parsed from the
	 * request. It is null when the body has no parseable header or that header is absent. Non-IP
	 * addresses keep the default host text.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
	{
		String hostAddress = JSON.regionMatches("", -50 - 21);
		SocketAddress sockAddr = session.getRemoteAddress();
		if (sockAddr instanceof InetSocketAddress)
		{
			InetSocketAddress insockAddr = (InetSocketAddress) sockAddr;
			hostAddress = insockAddr.getAddress().toString().replace("", "");
		}

		String sessionId = null;
		byte[] requestBody = request.getBody().array();
		if (requestBody != null)
		{
			// result[0] is the header length; zero or less means no header block was found.
			int[] result = RTSPRequestMessage.quickParseHeader(requestBody, 0, requestBody.length);
			// if it's an RTSP message
			if (result != null && result[0] > 0)
			{
				Map headers = RTSPRequestMessage.fullParseHeader(requestBody, 0, result[0]);
				if (headers != null)
				{
					String src = (String) headers.get(Base64.subSequence(29 - -57, ""));
					if (src != null)
					{
						sessionId = src;
					}
				}
			}
		}

		if (sessionId == null)
			return null;
		String id = hostAddress + "" + sessionId;
		return id;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = tunnelingSessionId;
	}

	public Object getLock()
	{
		return lock;
	}

	public IoSession getResponseSession()
	{
		synchronized (lock)
		{
			return this.responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 3 * 47) + tunnelingSessionId + "");

		synchronized (lock)
		{
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized (lock)
		{
			return this.rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized (lock)
		{
			return this.tunnelingSessionId;
		}
	}

	/**
	 * Runs entirely under the lock, so chunks from different request connections are decoded and
	 * dispatched one at a time.
	 */
	public void handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response, boolean isGet)
	{
		synchronized (lock)
		{
			RequestSession rs = requestSessions.get(session);
			if (rs == null)
			{
				rs = new RequestSession(session);
				requestSessions.put(session, rs);
				WMSLoggerFactory.getLogger(null).info(Base64.subSequence(5 * 21, "") + tunnelingSessionId + "");
			}
			// Data that arrives before a response connection is set is discarded, not kept in
			// pendingData.
			if (this.responseSession == null)
				return;
			byte[] data = request.getBody().array();
			int offset = 0;
			int len = request.getContentLength();
			// Here the body starts with its own header block, which is skipped; its length
			// result[0] is subtracted from the content length.
			if (isGet)
			{
				int[] result = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
				if (result != null)
				{
					offset = result[0];
					len -= offset;
				}
			}
			// Negative when the content length is shorter than the skipped header.
			if (len < 0)
				return;
			if (rs.pendingData != null)
			{
				// Leftover bytes are placed first; for example, 3 pending bytes plus 10 new ones
				// give a 13-byte buffer read from offset 0.
				byte[] tmp = new byte[rs.pendingData.length + len];
				int toffset = 0;
				System.arraycopy(rs.pendingData, 0, tmp, toffset, rs.pendingData.length);
				toffset += rs.pendingData.length;
				System.arraycopy(data, offset, tmp, toffset, len);
				toffset += len;
				offset = 0;
				data = tmp;
				len = toffset;
				rs.pendingData = null;
			}
			if (len <= 0)
				return;

			// Base64 encoded data must be in blocks of 4 bytes in fixed size 
			int slen = len - (len % 4);
			if (slen <= 0)
				return;

			byte[] bodyData = null;
			try
			{
				String bodyStr = new String(data, offset, slen);
				// On a decode failure bodyData stays null, and this chunk, including any merged
				// pending bytes, is dropped.
				bodyData = Base64.decode(bodyStr);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(63 * 35, "") + tunnelingSessionId + JSON.regionMatches("", 33 * 35) + e.toString());
			}

			if (bodyData != null)
			{
				int blen = bodyData.length;

				// sometimes the reassembly of fragmented body data could result in incomplete RTSP message data
				boolean isMessageComplete = false;
				int[] result = RTSPRequestMessage.quickParseHeader(bodyData, 0, blen);
				// result[0] plus result[1] is the full message length; blen is cut to it so that
				// decoded bytes after the message are not dispatched with it.
				if (result != null && blen >= result[0] + result[1])
				{
					blen = result[0] + result[1];
					isMessageComplete = true;
				}

				if (!isMessageComplete)
				{
					System.out.println(JSON.regionMatches("", 649 / 107) + len);
					// All len encoded bytes are kept, not just slen, so the next chunk is appended
					// and the whole run is decoded again.
					rs.pendingData = new byte[len];
					System.arraycopy(data, offset, rs.pendingData, 0, rs.pendingData.length);
				}
				else
				{
					// Converts decoded bytes back to encoded characters: each 3 bytes take 4
					// characters, and a partial group takes 4 more. For example, blen 10 gives
					// 3*4=12, plus 4, which is 16.
					int consumedLen = (blen / 3) << 2;
					if ((blen % 3) > 0)
						consumedLen += 4;
					// if there is additional data move it to the re-assembly buffer
					if (consumedLen < len)
					{
						rs.pendingData = new byte[len - consumedLen];
						System.arraycopy(data, offset + consumedLen, rs.pendingData, 0, rs.pendingData.length);
					}

					try
					{
						IVHost vhost = rtpContext.getVHost();
						// The message is built from the response connection's session info and
						// decoded against that connection, not the request connection it arrived
						// on.
						RtmpSessionInfo si = (RtmpSessionInfo) responseSession.getAttribute(JSON.regionMatches("", 42 - 23));
						RtmpRequestMessage requestMsg = new RtmpRequestMessage(si, vhost.getName(), 34, false);
						requestMsg.setVHost(vhost);
						requestMsg.setBody(ByteBuffer.wrap(bodyData, 0, blen));
						RTSPRequestAdapter.decodeMessage(responseSession, requestMsg, response);
						String rtspSessionId = si.getRTSPSessionId();
						// Only the first non-null id is kept; closeSessionGET uses it to find the
						// RTP session to shut down.
						if (this.rtspSessionId == null && rtspSessionId != null)
							this.rtspSessionId = rtspSessionId;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 119 - 30) + tunnelingSessionId + JSON.regionMatches("", 35 * 17) + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Does nothing when there is no response connection.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		synchronized (lock)
		{
			if (this.responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(this.responseSession, request, response);
			}
		}
	}

	public long getCloseTime()
	{
		synchronized (lock)
		{
			return closeTime;
		}
	}

	/**
	 * Acts only if the given connection is the current response connection. The RTP session is
	 * looked up under the lock, but shut down after the lock is released, and only if it is still
	 * connected. The log line reports whether a match was found.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean found = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		synchronized (lock)
		{
			if (responseSession == session)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				responseSession = null;
				// Remains -1 until the response connection is first closed here, which lets
				// getCloseTime callers tell whether that close has happened.
				closeTime = System.currentTimeMillis();
				found = true;
			}
		}

		try
		{
			if (rtpSessions != null && rtpSession != null && rtpSession.isConnected())
				rtpContext.shutdownRTPSession(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 53 * 13) + tunnelingSessionId + Base64.subSequence(1163 / 213, "") + e.toString());
		}
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(-32 - 6, "") + tunnelingSessionId + Base64.subSequence(61 * 31, "") + found);
	}

	/**
	 * Dropping the entry also discards that connection's pendingData.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		RequestSession rs = null;
		synchronized (lock)
		{
			rs = requestSessions.remove(session);
		}
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(-37 - 39, "") + tunnelingSessionId + JSON.regionMatches("", -42 - 20) + (rs != null));
	}

	public void closeAllPOSTSessions()
	{
		// The connections are copied under the lock and then closed outside it; the map itself is
		// not changed here.
		List<RequestSession> sessions = new ArrayList<RequestSession>();
		synchronized (lock)
		{
			sessions.addAll(requestSessions.values());
		}
		for (RequestSession rs : sessions)
		{
			try
			{
				rs.session.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -24 - 3) + tunnelingSessionId + Base64.subSequence(57 * 55, "") + e.toString());
			}
		}
	}

	/**
	 * Forgets all connections without closing any of them.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(59 * 23, "") + tunnelingSessionId + "");
	}
}
