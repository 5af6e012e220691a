/*
 * Contract for incoming UDP: init sets it up with a connector count and a vhost, bind hands back a
 * connection, and unbind later takes that connection back.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int connectorCount, IVHost vhost);

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port);

	public void unbind(IUDPTransportIncomingConnection connection);

	public long getConnectionCount();
}
