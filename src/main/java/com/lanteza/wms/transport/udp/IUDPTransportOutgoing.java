/*
 * Sends UDP to remote peers: init sizes the connector pool for a vhost once, then connect opens
 * one outgoing connection and disconnect closes it.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int connectorCount, IVHost vhost);

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port);

	public void disconnect(IUDPTransportOutgoingConnection connection);

	public long getConnectionCount();
}
