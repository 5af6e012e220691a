/*
 * Holds per-connection state as plain fields that the decoder and the handlers read and write.
 * Most accessors do no locking of their own; the HTTP streaming session set and the RTP handler
 * map lock themselves, and the pending request uses this object's monitor. The decoder fills the
 * header fields as a request header is parsed, and resetHeader clears them. A chunked body can
 * outlive several resets until it is marked done.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of one connection (MINA session) of a server port: its protocol once detected, the
 * HTTP style header of the request being decoded, the client it belongs to, the messages waiting
 * while a handler runs, and the protocol state of RTSP, SIP and HTTP streaming sessions.
 */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	/**
	 * 0 until a protocol is set; the values are codes defined by the callers.
	 */
	private int protocol = 0;
	private IServer server = null;
	private HostPort hostPort = null;
	private IVHost vhost = null;
	private String ipAddress = null;
	private String localIpAddress = null;
	/**
	 * -1 until a client id is assigned.
	 */
	private int clientId = -1;

	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;

	/**
	 * A count, not a flag: every incInHandler needs one matching decInHandler, or the count stays
	 * above zero.
	 */
	private int inHandler = 0;
	/**
	 * LinkedList is not thread safe, so it depends on the session lock noted at the handler count
	 * methods.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	// the request header being decoded
	private boolean gotHeader = false;
	private int headerLength = 0;
	/**
	 * getReqSize adds this to headerLength to find where the request ends in the received bytes.
	 */
	private int contentLength = 0;
	private String path = "";
	private String userAgent = null;
	/**
	 * Stays HTTP/1.1 until setProtocolStr gives another value.
	 */
	private String protocolStr = "HTTP/1.1";
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private RtmpChunkedInfo chunkedInfo = null;
	/**
	 * Without this flag, resetHeader keeps chunkedInfo, so a body in progress survives the end of
	 * its header.
	 */
	private boolean chunkedMsgDone = false;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;

	// HTTP streaming
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private RtmpRequestMessage pendingRequest = null;
	private boolean closeOnIdle = false;
	/**
	 * Both are -1 until the first value is stored.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	// RTSP and SIP
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 12000;
	/**
	 * Not synchronized, unlike the RTP handler map, and getLeftovers hands out this live list
	 * rather than a copy.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * Keyed by channel number boxed with Integer.valueOf; every access locks the map itself.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	// the handler count and message queue are used under the session's lock
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	/** Queues a message for the handler that runs; null stands for an idle event. */
	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public Object getFirstMessageQueue()
	{
		// Returns null both for an empty queue and for a queued idle event, so call
		// isMessageQueueEmpty first to tell the two apart.
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	/** True once the header of the current request has been read. */
	public boolean gotHeader()
	{
		return gotHeader;
	}

	/** Forgets the header of the request just decoded; a finished chunked body ends with it. */
	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		// While a chunked body is unfinished, chunkedInfo survives the reset and inChunkedMessage
		// stays true for the next read. It is dropped only after setChunkedMsgDone(true).
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		// Storing the length is the only way gotHeader becomes true.
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/** The size of the whole request: header and body. */
	public int getReqSize()
	{
		// For example, a 200-byte header with a content length of 1000 gives 1200.
		return headerLength + contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public boolean inChunkedMessage()
	{
		return chunkedInfo != null;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
		// A new chunked body always starts not done, so a done flag left from an earlier body
		// cannot end it early; passing null ends chunked mode.
		this.chunkedMsgDone = false;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized (httpSessions)
		{
			// Returns a copy taken under the set's lock, so callers can iterate it while other
			// threads add sessions.
			return new HashSet<IHTTPStreamerSession>(httpSessions);
		}
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized (httpSessions)
		{
			httpSessions.add(httpSession);
		}
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// Reading and clearing under one lock means that of two callers racing here, only one gets
		// the request.
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	/**
	 * Uses this object's monitor, a different lock from the ones on httpSessions and the RTP map.
	 */
	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// A second handler for the same channel replaces the first.
			rtpInterleaveHandlers.put(Integer.valueOf(channel), handler);
		}
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// Null when no handler is registered for the channel.
			return rtpInterleaveHandlers.get(Integer.valueOf(channel));
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}
}
