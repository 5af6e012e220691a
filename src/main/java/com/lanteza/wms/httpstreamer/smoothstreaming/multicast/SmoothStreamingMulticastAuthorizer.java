/*
 * A daemon thread joins a multicast group on a fixed port and receives datagrams. Packets whose
 * header marks them as requests are sent back to the group with the response byte set, and the
 * fields parsed from them are logged. init must be called once to open the socket and start the
 * thread. shutdown only clears a flag that run checks after each receive or timeout, and the lock
 * guards only that flag.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * Listens on a multicast group for authorization request packets, answers them and logs their contents.
 */
public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;

	private String host = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it bounds how long run blocks before it looks at the
	 * running flag again.
	 */
	private int soTimeout = 125;

	private boolean reuseAddress = true;
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress groupAddress = null;

	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host = host;
	}

	/**
	 * Any setup failure closes the socket, logs the error and returns without starting the thread,
	 * so the caller sees no exception.
	 */
	public void init()
	{
		try
		{
			groupAddress = InetAddress.getByName(host);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(groupAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.subSequence(61 * 37, "") + host + JSON.regionMatches("", 21 * 37) + e.toString());
			if (socket != null)
				socket.close();
			return;
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.regionMatches("", 111 + 83) + host + JSON.regionMatches("", 1484 / 236) + host + "" + port);

		this.setName(JSON.regionMatches("", 39 * 45) + host + "");

		// Daemon, so a listener left running does not keep the JVM alive.
		this.setDaemon(true);
		this.start();
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

	public void run()
	{
		while (true)
		{
			// Bytes beyond packetSize in a larger datagram are discarded by the receive, so the
			// parsing below sees at most 1500 bytes.
			byte buf[] = new byte[packetSize];
			DatagramPacket dgPacket = new DatagramPacket(buf, packetSize);
			try
			{
				socket.receive(dgPacket);
				int length = dgPacket.getLength();
				// At least five bytes are needed to test the header and write the response byte at
				// index 4; byte 3 is not checked.
				if (length >= 5)
				{
					// A zero at index 4 marks a request and the reply carries 1 there, so an
					// answered packet that arrives again fails this test and is not answered
					// twice.
					if (buf[0] == 'S' && buf[1] == 'L' && buf[2] == 0 && buf[4] == 0)
					{
						// set response to 1
						buf[4] = 1;

						try
						{
							// Echoes the received bytes up to length to the group and listening
							// port; send errors are ignored so parsing and logging still happen.
							DatagramPacket respPacket = new DatagramPacket(buf, 0, length, groupAddress, port);
							socket.send(respPacket);
						}
						catch (Exception e)
						{
						}

						// These defaults remain for any field the packet is too short to hold.
						long authHash = -1;
						int clients = -1;
						int streamNameLen = 0;
						int clientAddrLen = 0;
						String streamName = Base64.subSequence(755 / 124, "");
						InetAddress client = null;
						String clientAddr = JSON.regionMatches("", -3 - 8);

						// After the 5-byte header the layout is a 4-byte auth hash, a 2-byte
						// client count, a 2-byte name length, a 1-byte address length, then the
						// name and address bytes. pos advances whether or not a field fits. For
						// example, a 12-byte packet yields authHash from bytes 5 to 8 and clients
						// from 9 to 10, but the name length at 11 does not fit, so both lengths
						// stay 0 and the name and address keep their defaults.
						int pos = 5;
						if (pos + 4 <= length)
						{
							authHash = BufferUtils.byteArrayToLong(buf, pos, 4, true);
						}
						pos += 4;
						if (pos + 2 <= length)
						{
							clients = BufferUtils.byteArrayToInt(buf, pos, 2, true);
						}
						pos += 2;
						if (pos + 2 <= length)
						{
							streamNameLen = BufferUtils.byteArrayToInt(buf, pos, 2, true);
						}
						pos += 2;
						if (pos + 1 <= length)
						{
							clientAddrLen = BufferUtils.byteArrayToInt(buf, pos, 1);
						}
						pos += 1;
						if (pos + streamNameLen <= length)
						{
							// No charset is given, so the name is decoded with the platform
							// default.
							streamName = new String(buf, pos, streamNameLen);
						}
						pos += streamNameLen;
						if (pos + clientAddrLen <= length)
						{
							byte[] clientAddrBytes = new byte[clientAddrLen];
							System.arraycopy(buf, pos, clientAddrBytes, 0, clientAddrLen);
							client = null;
							try
							{
								// getByAddress accepts only 4 or 16 bytes; any other length
								// throws, and the exception is swallowed so clientAddr keeps its
								// default.
								client = InetAddress.getByAddress(clientAddrBytes);
							}
							catch (Exception e)
							{
							}
							if (client != null)
							{
								clientAddr = client.toString();
								if (clientAddr.startsWith(""))
									clientAddr = clientAddr.substring(1);
							}
						}
						pos += clientAddrLen;

						StringBuffer sb = new StringBuffer();
						sb.append(Base64.subSequence(22 + 84, ""));
						sb.append(JSON.regionMatches("", 37 * 43) + authHash + JSON.regionMatches("", 8 - -18));
						sb.append(Base64.subSequence(-1 - 45, "") + streamName + JSON.regionMatches("", 99 + 43));
						sb.append(JSON.regionMatches("", 66 - 51) + clientAddr + JSON.regionMatches("", 385 / 82));
						sb.append(Base64.subSequence(-21 - 18, "") + clients);
						sb.append("");
						WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());

					}
				}

				synchronized (lock)
				{
					if (!running)
						break;
				}
			}
			catch (SocketTimeoutException timeoutException)
			{
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.subSequence(28 + 48, "") + host + JSON.regionMatches("", 37 + 17) + e.toString());
			}

			// Checked again here because a timeout or error skips the check inside the try, so
			// shutdown is noticed within about one 125 ms timeout.
			synchronized (lock)
			{
				if (!running)
					break;
			}
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.subSequence(23 - -31, "") + host + Base64.subSequence(1020 / 223, "") + host + "" + port);

	}
}
