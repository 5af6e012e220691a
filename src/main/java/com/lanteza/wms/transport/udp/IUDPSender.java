/*
 * Callback that sends length bytes of buffer, starting at offset.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] buffer, int offset, int length);
}
