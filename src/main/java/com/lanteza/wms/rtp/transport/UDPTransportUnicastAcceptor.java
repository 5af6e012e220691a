/*
 * Pairs a MINA DatagramAcceptor with an expiring session recycler, so that bindings made on this
 * acceptor share one recycler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * One pooled MINA datagram acceptor (one I/O processor thread) and the session recycler its bindings share.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	/**
	 * Each call creates a new acceptor and a new recycler; nothing is shared between instances.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		ret.acceptor = new DatagramAcceptor();
		ret.recycler = new ExpiringSessionRecycler();
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
