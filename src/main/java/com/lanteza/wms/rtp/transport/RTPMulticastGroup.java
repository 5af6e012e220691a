/*
 * Gives a single multicast group a per-group runner when several groups share one port. The
 * listener calls handleMessage for each datagram of this group. The runner keeps the group's
 * messages in order on the executor and counts its packets.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

/**
 * One multicast group joined on a port shared by several groups (RTPMulticastListener2):
 * hands the group's datagrams to its handler, in order, on the executor.
 */
public class RTPMulticastGroup
{
	private String groupAddress = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	/**
	 * One runner for each group keeps that group's datagrams ordered apart from the other groups
	 * on the same port.
	 */
	private UDPRunner runner = new UDPRunner();

	public RTPMulticastGroup(String groupAddress, int port, IUDPMessageHandler messageHandler)
	{
		this.groupAddress = groupAddress;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress socketAddress, ByteBuffer buffer)
	{
		// The executor passed with the first message is kept; executors passed after that are
		// ignored.
		if (runner.getExecutor() == null)
			runner.setExecutor(executor);
		runner.handleMessage(socketAddress, messageHandler, buffer);
	}

	public long incPacketCount()
	{
		return runner.incPacketCount();
	}

	@Override
	public String toString()
	{
		return groupAddress + ":" + port;
	}
}
