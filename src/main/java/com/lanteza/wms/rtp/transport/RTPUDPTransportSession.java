/*
 * Gives handlers a session whose writes go to the RTPUDPListener that owns the socket.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * The session of a socket that an RTPUDPListener thread owns: writes are queued on the listener.
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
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
