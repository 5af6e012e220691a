/*
 * Binds UDP sockets and delivers their datagrams to IUDPMessageHandlers. It carries the context,
 * TTL, multicast interface and log prefix that each binding uses, so these setters are meant to
 * run before bind.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	/**
	 * Binds address:port and hands what arrives to handler. peerAddress:peerPort is the far end
	 * where the mode needs one. Returns the address to unbind with.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port, String peerAddress, int peerPort, int mode);

	public void unbind(InetSocketAddress address);

	public void unbindAll();

	/**
	 * Takes over another transport's context settings, so a second transport binds with the same
	 * setup.
	 */
	public void copyContext(IUDPTransport transport);

	public void setRTPContext(RTPContext rtpContext);

	public void setTimeToLive(int timeToLive);

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public void setLoggingContextStr(String loggingContextStr);
}
