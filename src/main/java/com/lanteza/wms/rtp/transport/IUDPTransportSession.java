/*
 * Sends datagrams out through a bound socket's session.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int length, SocketAddress destination);
}
