/*
 * Base for outgoing UDP connections: it holds the owning transport plus open and multicast flags,
 * and leaves sendMessage to subclasses.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public abstract void sendMessage(byte[] buffer, int offset, int length);
}
