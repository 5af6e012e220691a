/*
 * Listener for a ConnectionCounter's outcomes, each given the holder and the event time as both a
 * Date and a timestamp, plus a reject reason id or a wasCounted flag.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date connectTime, long connectTimeStamp);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int rejectReasonId, Date connectTime, long connectTimeStamp);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean wasCounted, Date disconnectTime, long disconnectTimeStamp);
}
