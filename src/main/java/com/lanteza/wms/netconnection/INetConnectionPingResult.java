/*
 * Receives a ping's outcome under the id that NetConnection.ping returned.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection conn, long pingTime, int pingId, boolean isValid);
}
