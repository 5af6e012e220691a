/*
 * Sends five bytes through a MulticastOutgoing connection on the default vhost of a started
 * server, and checks that a socket joined to the group on that port receives them.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.junit.Test;

public class MulticastOutgoingTest
{
	/**
	 * What is sent through a multicast connection goes to the group and its port.
	 */
	@Test
	public void sentMessageReachesTheGroup() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		int port = BootstrapTest.freePort();
		InetAddress group = InetAddress.getByName("239.255.42.18");
		MulticastSocket member = new MulticastSocket(port);
		try
		{
			member.joinGroup(group);
			// The timeout makes receive throw instead of blocking forever if the datagram never
			// arrives.
			member.setSoTimeout(3000);
			MulticastOutgoing outgoing = new MulticastOutgoing();
			outgoing.init(1, VHostSingleton.getInstance("_defaultVHost_"));
			IUDPTransportOutgoingConnection connection = outgoing.connect(new RTPUDPDatagramConfig(), group.getHostAddress(), port);
			connection.sendMessage("hello".getBytes(), 0, 5);

			// The 16-byte buffer is larger than the five-byte message, and getLength gives the
			// bytes actually received.
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			member.receive(packet);
			assertEquals("hello", new String(packet.getData(), 0, packet.getLength()));
			outgoing.disconnect(connection);
		}
		finally
		{
			// Runs even when receive times out, so the server is still stopped.
			member.close();
			Bootstrap.stop();
		}
	}
}
