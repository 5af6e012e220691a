package com.lanteza.wms.transport.udp;

/**
 * A binding made by an IUDPTransportIncoming, handed back to it to unbind.
 */
public interface IUDPTransportIncomingConnection
{
}
