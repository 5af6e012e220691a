/*
 * Receives one raw message from a remote address as a slice of a byte array.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress remoteAddress, byte[] data, int offset, int length);
}
