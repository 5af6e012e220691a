/*
 * Sends real datagrams through three UDP transports bound in the test. The shared-port multicast
 * transport hands a group's datagram to that group's handler. The unicast transport hands a
 * datagram to its handler, which answers the sender through the session it got in sessionOpened.
 * The plain multicast transport calls sessionClosed once a send-only group is unbound. Each
 * transport's getExecutor is overridden to run its work on the calling thread, and each test
 * unbinds at the end.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * UDP in (RTP, MPEG-TS over UDP): a datagram sent to the bound address reaches the message handler,
 * and what the handler writes to its session goes back to the sender.
 */
public class RTPUDPTransportTest
{
	/**
	 * Runs each task at once on the thread that hands it over, so each handler call is finished
	 * before execute returns.
	 */
	private static Executor direct()
	{
		return new Executor()
		{
			public void execute(Runnable command)
			{
				command.run();
			}
		};
	}

	// the handler of a bound address: what reaches it, as text
	private static IUDPMessageHandler collector(final BlockingQueue<String> received)
	{
		return new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress socketAddress, Object message)
			{
				// Takes the bytes from the buffer's position to its limit and queues them as text.
				ByteBuffer buffer = (ByteBuffer)message;
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				received.add(new String(bytes));
			}

			public void sessionOpened(IUDPTransportSession transportSession)
			{
			}

			public void sessionClosed(IUDPTransportSession transportSession)
			{
			}
		};
	}

	/**
	 * A datagram sent to a multicast group bound through the shared-port multicast transport reaches the group's handler.
	 */
	@Test
	public void multicastDatagramReachesTheGroupsHandler() throws Exception
	{
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		RTPMulticastTransport2 transport = new RTPMulticastTransport2()
		{
			@Override
			protected Executor getExecutor()
			{
				return direct();
			}
		};

		// Asks the system for a free port and releases it at once, so the group can be bound on a
		// known port.
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		InetSocketAddress group = new InetSocketAddress("239.255.42.17", port);
		transport.bind(new RTPUDPDatagramConfig(), collector(received), group.getHostString(), port, null, -1, 1);
		MulticastSocket sender = new MulticastSocket();
		try
		{
			String got = null;
			// Sends again, up to 20 times with a 200 ms wait each, until the handler has queued
			// something; if nothing comes, got stays null and the assert fails.
			for (int i = 0; i < 20 && got == null; i++)
			{
				sender.send(new DatagramPacket("hello".getBytes(), 5, group));
				got = received.poll(200, TimeUnit.MILLISECONDS);
			}
			assertEquals("hello", got);
		}
		finally
		{
			transport.unbindAll();
			sender.close();
		}
	}

	@Test
	public void receivesDatagramsAndAnswersTheSender() throws Exception
	{
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// A one-slot array lets the anonymous handler keep the session from sessionOpened;
		// handleMessage answers through it, so sessionOpened must come first.
		final IUDPTransportSession[] session = new IUDPTransportSession[1];

		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress socketAddress, Object message)
			{
				ByteBuffer buffer = (ByteBuffer)message;
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				received.add(new String(bytes));
				// Written back on the session; the client's receive below expects it as the reply
				// to its datagram.
				session[0].write("ack".getBytes(), 0, 3, null);
			}

			public void sessionOpened(IUDPTransportSession transportSession)
			{
				session[0] = transportSession;
			}

			public void sessionClosed(IUDPTransportSession transportSession)
			{
			}
		};

		RTPUDPTransport transport = new RTPUDPTransport()
		{
			@Override
			protected Executor getExecutor()
			{
				return direct();
			}
		};

		// The client has its own loopback port, which the answer must reach.
		DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();

		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, -1, 1);
		try
		{
			assertEquals(port, bound.getPort());
			// Bounds the wait for the answer: with no ack within 3 s, receive throws instead of
			// hanging the test.
			client.setSoTimeout(3000);

			String got = null;
			for (int i = 0; i < 20 && got == null; i++)
			{
				byte[] data = "hello".getBytes();
				client.send(new DatagramPacket(data, data.length, bound));
				got = received.poll(200, TimeUnit.MILLISECONDS);
			}
			assertEquals("hello", got);

			DatagramPacket answer = new DatagramPacket(new byte[16], 16);
			client.receive(answer);
			assertEquals("ack", new String(answer.getData(), 0, answer.getLength()));
		}
		finally
		{
			transport.unbindAll();
			client.close();
		}
	}

	/**
	 * A send-only multicast group, once unbound, stops its thread: the session is closed.
	 */
	@Test
	public void unbindingASendOnlyMulticastGroupClosesItsSession() throws Exception
	{
		// Counted down by sessionClosed; the await below fails the test if that has not happened
		// within 5 s.
		final CountDownLatch closed = new CountDownLatch(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress socketAddress, Object message)
			{
			}

			public void sessionOpened(IUDPTransportSession transportSession)
			{
			}

			public void sessionClosed(IUDPTransportSession transportSession)
			{
				closed.countDown();
			}
		};
		RTPMulticastTransport transport = new RTPMulticastTransport()
		{
			@Override
			protected Executor getExecutor()
			{
				return direct();
			}
		};

		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		InetSocketAddress group = transport.bind(new RTPUDPDatagramConfig(), handler, null, -1, "239.255.42.18", port, 2);
		transport.unbind(group);
		assertTrue(closed.await(5, TimeUnit.SECONDS));
	}
}
