/*
 * Gives UDP transports the shared settings and lookups they need. The settings are the context,
 * TTL, multicast interface, log prefix and multicast flag. The lookups find the executor, the
 * socket lock and address reservation, taking them from the RTPContext when one is set and from
 * the server otherwise. Subclasses bind using these, and must take the lock and reserve addresses
 * from the same source so that bindings stay consistent.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.ThreadPool;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	/**
	 * Multicast TTL used when no other value is set.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";
	protected boolean multicast = false;

	public void copyContext(IUDPTransport transport)
	{
		// Only UDPTransportBase sources are copied; any other IUDPTransport leaves this one
		// unchanged. The multicast flag is not copied.
		if (transport instanceof UDPTransportBase)
		{
			UDPTransportBase base = (UDPTransportBase)transport;
			this.rtpContext = base.rtpContext;
			this.timeToLive = base.timeToLive;
			this.multicastInterfaceAddress = base.multicastInterfaceAddress;
			this.loggingContextStr = base.loggingContextStr;
		}
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		// Null becomes "", so the prefix can be added to log text without a null check.
		this.loggingContextStr = loggingContextStr == null ? "" : loggingContextStr;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

	// transports that count packets per bound address override these two; this base counts none
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	/**
	 * The executor that runs the message handlers: the vhost's transport thread pool.
	 */
	protected Executor getExecutor()
	{
		// Uses the vhost's transport pool when the context has a vhost, and the server's pool
		// otherwise. It returns null when that pool is missing.
		ThreadPool threadPool = null;
		if (rtpContext != null && rtpContext.getVHost() != null)
			threadPool = rtpContext.getVHost().getTransportThreadPool();
		else
			threadPool = Server.getInstance().getTransportThreadPool();
		return threadPool == null ? null : threadPool.getExecutor();
	}

	protected Object getSocketLock()
	{
		// The lock comes from the same source as acquire and release, so checking and reserving an
		// address happen under one lock.
		if (rtpContext != null)
			return rtpContext.getLock();
		return getPortManager().getLock();
	}

	protected boolean acquireSocketAddress(InetSocketAddress address)
	{
		// Returns whether the address was reserved. The context's table is used when there is one,
		// and the server's UDP port manager otherwise.
		if (rtpContext != null)
			return rtpContext.acquireSocketAddress(address);
		return getPortManager().acquireSocketAddress(address);
	}

	protected boolean releaseSocketAddress(InetSocketAddress address)
	{
		if (rtpContext != null)
			return rtpContext.releaseSocketAddress(address);
		return getPortManager().releaseSocketAddress(address);
	}

	private final UDPPortManager getPortManager()
	{
		return Server.getInstance().getUDPPortManager();
	}
}
