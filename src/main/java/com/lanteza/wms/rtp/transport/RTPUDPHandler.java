/*
 * Acts as a MINA IoHandler that bridges UDP sessions to an IUDPMessageHandler. It tracks the
 * current session, every created session, and received and sent packet counts. The lock guards the
 * handler, current session, acceptance flag and session list. Callbacks copy the handler out under
 * the lock and invoke it without holding the lock. Once any session closes or unbind runs, new
 * sessions stop being accepted, and later ones are passed to the transport manager's killSession.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public final static String TRANSPORTSESSION = "";
	private IUDPMessageHandler messageHandler = null;
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	/**
	 * Read once at construction, so later changes to the log level are not seen.
	 */
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Only ever goes from true to false, in sessionClosed and unbind.
	 */
	private boolean acceptingSessions = true;
	private RTPContext context = null;
	/**
	 * Holds every created session, including killed ones. Entries are removed only in
	 * sessionClosed.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();

	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized (lock)
		{
			this.messageHandler = messageHandler;
		}
		this.localAddress = localAddress;
		this.context = context;
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.regionMatches("", 19 * 33) + messageHandler);
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();
	}

	public long incSentPacketCount()
	{
		return sentPackets.incrementAndGet();
	}

	public IoSession getSession()
	{
		IoSession s = null;
		synchronized (lock)
		{
			s = session;
		}
		return s;
	}

	/**
	 * While accepting, the new session becomes current. Otherwise it is still recorded and then
	 * killed outside the lock. With a null context it is recorded but not killed.
	 */
	public void sessionCreated(IoSession session)
	{
		boolean kill = false;
		synchronized (lock)
		{
			if (acceptingSessions)
				this.session = session;
			else
				kill = true;
			sessions.add(session);
		}
		if (kill && context != null)
			context.getUDPTransportManager().killSession(session);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.subSequence(-11 - -49, ""));
	}

	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler messageHandler = null;
		synchronized (lock)
		{
			messageHandler = this.messageHandler;
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.subSequence(52 - -34, "") + messageHandler);
		}

		// After unbind the handler is null, so no wrapper is created and the open is not reported.
		if (messageHandler != null)
		{
			RTPUDPTransportMinaSession rtpSession = new RTPUDPTransportMinaSession();
			rtpSession.init(session, this);
			session.setAttribute(JSON.regionMatches("", 45 * 39), rtpSession);
			messageHandler.sessionOpened(rtpSession);
		}
	}

	/**
	 * Closing any session stops acceptance and clears the current session, even when the closing
	 * session was not the current one.
	 */
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.regionMatches("", 45 * 15));
		}
		IUDPMessageHandler messageHandler = null;

		synchronized (lock)
		{
			messageHandler = this.messageHandler;
			acceptingSessions = false;
			this.session = null;
			sessions.remove(session);
		}

		if (messageHandler != null)
		{
			// If sessionOpened skipped the wrapper, the lookup yields null and the handler is not
			// notified.
			RTPUDPTransportMinaSession rtpSession = (RTPUDPTransportMinaSession) session.getAttribute(JSON.regionMatches("", 17 * 29));
			if (rtpSession != null)
				messageHandler.sessionClosed(rtpSession);
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock.
	 */
	public List<IoSession> getActiveSessions()
	{
		List<IoSession> resp = new ArrayList<IoSession>();
		synchronized (lock)
		{
			resp.addAll(sessions);
		}
		return resp;
	}

	/**
	 * Detaches the handler, so later opens, messages and closes are no longer forwarded. Returns
	 * the session that was current, or null if none was.
	 */
	public IoSession unbind()
	{
		IoSession session = null;

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.regionMatches("", 51 * 35));
		}

		synchronized (lock)
		{
			session = this.session;
			this.messageHandler = null;
			this.acceptingSessions = false;
			this.session = null;
		}
		return session;
	}

	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler messageHandler = null;
		synchronized (lock)
		{
			messageHandler = this.messageHandler;
		}
		if (messageHandler != null)
		{
			SocketAddress addr = null;
			// The remote address is taken only from a BroadcastIoSession. For any other session
			// type the handler receives null.
			if (session instanceof BroadcastIoSession)
			{
				BroadcastIoSession dgSession = (BroadcastIoSession) session;
				addr = dgSession.getRemoteAddress();
			}

			messageHandler.handleMessage(addr, message);

			// The packet is counted after the handler returns, and only while a handler is set.
			// incrementAndGet returns 1 to exactly one caller, so the first-packet log line
			// appears once.
			if (receivedPackets.incrementAndGet() == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(323 / 49, "") + localAddress + JSON.regionMatches("", 56 + 35) + (addr==null?Base64.subSequence(49 * 43, ""):addr.toString()));
		}
	}

	/**
	 * Exceptions are only logged, at debug level, and do not propagate.
	 */
	public void exceptionCaught(IoSession session, Throwable e)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(JSON.regionMatches("", 336 / 75) + e.toString() + Base64.subSequence(45 + 28, "") + (e.getCause()!=null?e.getCause().toString():Base64.subSequence(29 * 35, "")));
	}
}
