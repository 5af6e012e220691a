/*
 * Socket event callbacks for an outgoing connection; NetConnection.checkLastIdlePing calls onIdle
 * at most once per idle frequency.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection conn, IoSession session);
	public void onSessionOpened(INetConnection conn, IoSession session);
	public void onSessionClosed(INetConnection conn, IoSession session);
}
