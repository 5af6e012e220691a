/*
 * Gives handlers a session whose writes go to the listener that owns the multicast socket.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * The session of a multicast group socket that an RTPMulticastListener thread owns: writes are queued on the listener.
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destination)
	{
		// Until init has set a listener, writes are silently dropped.
		if (listener != null)
			listener.write(buffer, offset, length, destination);
	}
}
