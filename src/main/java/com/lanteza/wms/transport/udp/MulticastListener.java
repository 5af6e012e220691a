/*
 * Receives datagrams from one multicast group on its own thread and passes each non-empty one to a
 * message handler. bind only stores the settings. The socket is opened inside run, joined to the
 * group and given a read timeout, so the loop wakes periodically to check whether unbind has asked
 * it to stop. running and stopRequested are shared across threads and guarded by the listener's
 * monitor. When the loop ends, the socket is closed and a message is logged.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
    private int port = 0;
    private AtomicLong receivedCount = new AtomicLong();

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * A leaveGroup failure is only logged; stopRequested is set in finally either way, and run
	 * ends at its next packet, timeout or error.
	 */
	public synchronized void unbind()
	{ 
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(address));				
			}
		}
		catch (Exception e)
		{
    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.subSequence(833 / 240, "")+e.toString());
		}
		finally
		{
			stopRequested = true;
		}
	}

	/**
	 * Only records settings; nothing is opened until run.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String mcAddress, int mcPort)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = mcAddress;
			this.port = mcPort;
		}
		catch (Exception e)
		{
    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.subSequence(366 / 60, "")+e.toString());
		}
	}

	/**
	 * Tries a socket bound to the group address when the config asks for one. If that is not
	 * requested or fails, it falls back to a socket bound to the port alone; constructor errors
	 * are swallowed so the fallback can run.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 126 + 90)+address+""+port);
			InetAddress mAddress = InetAddress.getByName(address);
			socket = null;
			if (config.isMulticastBindToAddress() && socket == null)
			{
				try
				{
					socket = new MulticastSocket(new InetSocketAddress(mAddress, port));	
				}
				catch (Exception s)
				{
				}	
			}
			if (socket == null)
			{
				try
				{
					socket = new MulticastSocket(port);	
				}
				catch (Exception s)
				{
				}
			}
			// If neither constructor succeeded, the error raised here is logged below and run
			// stops on the null socket.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The read timeout lets receive return during silence, so stop requests are still
			// seen.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.joinGroup(mAddress);
 		}
		catch (Exception s)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.regionMatches("", 42 + 78)+s.toString());
		}

	}

	@Override
	public void run()
	{	
		openSocket();
		
		int maxSize = config.getDatagramMaximumPacketSize();
		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					this.running = false;				
				}
				break;
			}
			try
			{
				// A fresh array each pass, since the wrapped message shares it with the handler.
				byte[] bArray = new byte[maxSize];
				DatagramPacket p = new DatagramPacket(bArray, maxSize);
				socket.receive(p);
				int rLen = p.getLength();
				if (rLen > 0)
				{
					ByteBuffer message = ByteBuffer.wrap(bArray, 0, rLen);				
					this.messageHandler.handleMessage(p.getSocketAddress(), message);
					// Only the first delivered datagram returns 1, so this logs once.
					if (receivedCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 123 - 24)+address+""+port);
					}
				}
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (java.net.SocketTimeoutException e)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
				// we expect a timeout so just continue
			}							
			catch (Exception e)
			{
				// Other errors do not end the loop unless a stop was requested.
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}			
		}
		
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception ioe) {}

		WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.regionMatches("", 984 / 243));
	}		
}
