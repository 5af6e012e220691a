/*
 * Pairs a MINA DatagramConnector with an expiring session recycler, so that connections made
 * through this connector share one recycler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * One pooled MINA datagram connector (one I/O processor thread) and the session recycler its connections share.
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	/**
	 * Each call creates a new connector and a new recycler; nothing is shared between instances.
	 */
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		ret.connector = new DatagramConnector();
		ret.recycler = new ExpiringSessionRecycler();
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
