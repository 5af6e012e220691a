/*
 * Gives direct access to the NetConnection that such a caster pulls its stream through.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

/**
 * A media caster that pulls its stream over an RTMP NetConnection.
 */
public interface IMediaCasterNetConnection
{
	public NetConnection getNetConnection();
}
