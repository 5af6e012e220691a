/*
 * Receives UDP datagrams on its own thread using a plain DatagramSocket. run opens the socket,
 * reports a session to the handler, then loops: it receives with a timeout, passes each datagram
 * to the UDPRunner, sends queued writes, and checks for quit. write only queues, so outgoing
 * packets leave from this thread between receives or on timeouts. The loop ends when the socket is
 * null (never opened, or closed by unbind) or a quit is seen, and then the session and socket are
 * closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * True from construction, so isRunning reports true even before start().
	 */
	private boolean running = true;
	/**
	 * Checked only after a receive returns, times out or fails, so quit takes effect within
	 * roughly one receive timeout.
	 */
	private boolean quitRequested = false;

	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedPackets = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * Written only by the listener thread, from each non-empty datagram.
	 */
	private SocketAddress defaultDestination = null;		// remote address that we have recently received/communicated with

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		// localAddress may be replaced by the wildcard fallback in openSocket. bindAddress keeps
		// the requested address for logging.
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			String err = Base64.subSequence(57 * 37, "");
			
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch (Exception e)
			{
				err = e.toString();
			}
			
			// An unresolved address has a null InetAddress, so no fallback is attempted.
			if (socket == null && localAddress.getAddress()!=null)
			{
				localAddress = new InetSocketAddress(localAddress.getPort());
				
				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch (Exception e)
				{
					err = e.toString();
				}
			}
	
			if(socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(839 / 217, "") + localAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.subSequence(9 + 85, "") + bindAddress.toString() + "" + localAddress.toString() + JSON.regionMatches("", 42 - -15) + err);
			
			if(socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// SO_TIMEOUT makes receive return periodically, so queued writes and quit are
				// handled without traffic. A value of 0 blocks until a packet arrives.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.regionMatches("", 7 + 34) + e.toString());
		}
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public synchronized void quit()
	{
		this.quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing the socket makes a blocked receive throw. The run loop then sees a null socket on
	 * its next pass and exits. Always returns -1.
	 */
	public synchronized int unbind()
	{
		int resp = -1;
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(45 - 42, "") + e.toString());
		}
		return resp;
	}

	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * The buffer is queued by reference, so the caller must leave it unchanged until it is sent. A
	 * null destination means reply to the most recent sender.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		synchronized (pendingMessages)
		{
			pendingMessages.add(sendMessage);
		}
	}

	/**
	 * The queue is swapped out under the lock and sent outside it. Messages with no destination
	 * and no known sender are dropped, and send errors are ignored.
	 */
	private final void sendPendingMessages()
	{
		List<SendMessage> tmp = null;
		synchronized (pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				tmp = new ArrayList<SendMessage>();
				tmp.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		if (tmp == null)
			return;
		for (SendMessage msg : tmp)
		{
			if (msg.destination == null)
				msg.destination = defaultDestination;
			if (msg.destination == null)
				continue;
			try
			{
				DatagramPacket dgram = new DatagramPacket(msg.buffer, msg.offset, msg.len, msg.destination);
				socket.send(dgram);
			}
			catch (Exception ioe)
			{
			}
		}
	}

	@Override
	public void run()
	{
		openSocket();

		RTPUDPTransportSession rtpSession = null;

		// A fresh array is allocated for every receive, so a datagram passed to the runner is
		// never overwritten by the next receive.
		int packetSize = config.getDatagramMaximumPacketSize();
		byte[] buffer = null;
		DatagramPacket dgram = null;

		// create our session
		rtpSession = new RTPUDPTransportSession();
		rtpSession.init(this);

		// The handler is told of the session even if no socket opened. In that case the loop exits
		// at once and sessionClosed follows.
		messageHandler.sessionOpened(rtpSession);

		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}
			else
			{
				try
				{
					buffer = new byte[packetSize];
					dgram = new DatagramPacket(buffer, buffer.length);
					socket.receive(dgram);
					int len = dgram.getLength();
					// Zero-length datagrams are neither dispatched nor used to update the reply
					// address.
					if (len > 0)
					{
						ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, len);
						defaultDestination = dgram.getSocketAddress();
						runner.handleMessage(defaultDestination, messageHandler, byteBuffer);
						if (receivedPackets.incrementAndGet() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 319 / 48) + localAddress.toString());
					}

					sendPendingMessages();

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (SocketTimeoutException toe)
				{
					// A timeout is the idle path and still sends queued writes and checks quit.
					sendPendingMessages();
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					// Other errors, including a socket closed by unbind, send nothing. Without a
					// quit the loop retries, and it exits on the next pass if the socket is null.
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
			}
		}
		// Closes the handler session and then the socket, under the lock, in case unbind never
		// ran.
		try
		{
			if (rtpSession != null)
				messageHandler.sessionClosed(rtpSession);
			synchronized (this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
		}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.regionMatches("", 63 - -58) + (bindAddress==null?"":bindAddress.toString()));
	}
}
