/*
 * Runs one multicast socket for one group and port on its own thread. bind only stores settings,
 * so bind, and any call to setInterfaceAddress or setTimeToLive, must come before start. run then
 * opens and joins the socket, opens a session with the handler, and loops either sending queued
 * writes (mode 2) or receiving datagrams for udpRunner while also flushing writes. unbind leaves
 * the group and raises stopRequested, which the loop checks under this object's lock after each
 * pass; the loop then clears running and closes the session and the socket. sendQueue is guarded
 * by its own monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * Stays true until the run loop ends or the socket could not be opened; it is read and written
	 * under this object's lock.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private IUDPMessageHandler messageHandler = null;
	private String groupAddress = null;
	private int port = 0;
	/**
	 * Atomic so other threads can read the counts while the run thread updates them.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private int timeToLive = 63;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	
	// 2 = send only, anything else = receive
	private int mode = 1;
	private InetAddress groupInetAddress = null;
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";
	
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public synchronized void unbind()
	{
		try 
		{
	    	if (socket != null)
	    		socket.leaveGroup(InetAddress.getByName(groupAddress));
	    		    		
	    	long recvCnt = receivedPacketCount.get();
	    	long sendCnt = sentPacketCount.get();

	    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(73 + 113, "")+loggingContextStr+JSON.regionMatches("", 107 - 70)+groupAddress+""+port+JSON.regionMatches("", 25 + 1)+sendCnt+JSON.regionMatches("", 24 - 30)+recvCnt);
	    	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.regionMatches("", 810 / 151)+e.toString());
		}
		finally
		{
	    	// Set in finally so the thread stops even when leaving the group or logging throws;
	    	// run closes the socket itself.
	    	stopRequested = true;
		}

	}
	   
	public int getTimeToLive()
	{
		return timeToLive;
	}
	
	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}
	
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String groupAddress, int port, int mode)
	{
		try 
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.groupAddress = groupAddress;
			this.port = port;
			this.mode = mode;
			
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.regionMatches("", 650 / 100)+e.toString());
		}
	}
	
	private final void openSocket()
	{
		try 
		{
		    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(57 * 17, "")+loggingContextStr+JSON.regionMatches("", 45 * 19)+groupAddress+""+port);
			
			groupInetAddress = InetAddress.getByName(groupAddress);
		    
			socket = null;
			
			// Receive mode first tries to bind to the group address itself when configured, then
			// falls back to any local address on the port; send mode uses an unbound ephemeral
			// port.
			if (mode != 2)
			{
			    if (config.isMulticastBindToAddress() && socket == null)
			    {
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupInetAddress, port));
						
					} 
					catch (Exception e)
					{
					}
			    }			
			    
			    if (socket == null)
			    {
					try
					{
						socket = new MulticastSocket(port);
						
					} 
					catch (Exception e)
					{
					}
			    }			
		    }
			else
		    {
				try
				{
					socket = new MulticastSocket();
					
				} 
				catch (Exception e)
				{
				}
		    }			
		    
		    // If every constructor failed, socket is null here and this call throws into the outer
		    // catch, leaving socket null so that run skips both loops.
		    socket.setTrafficClass(config.getTrafficClass());
		    socket.setReceiveBufferSize(config.getReceiveBufferSize());
		    socket.setReuseAddress(config.isReuseAddress());
		    // The receive timeout makes the receive loop wake periodically to flush writes and
		    // check for a stop request.
		    socket.setSoTimeout(config.getMulticastTimeout());	
		    socket.setTimeToLive(timeToLive);
		    
		    if (interfaceAddress != null)
		    {
		    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(731 / 128, "")+interfaceAddress.toString());
		    	socket.setInterface(interfaceAddress);
		    }
		    
			// Joins through the configured interface if one is named, otherwise through the system
			// default; both modes join the group.
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface multicastNetworkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress multicastSocketAddress = new InetSocketAddress(groupInetAddress, port);
				
	            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.regionMatches("", 1191 / 211)+multicastSocketAddress.toString()+""+multicastNetworkInterface.toString());
				socket.joinGroup(multicastSocketAddress, multicastNetworkInterface);
			}
			else
			{
	            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.regionMatches("", 571 / 99)+groupInetAddress.toString());
				socket.joinGroup(groupInetAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.regionMatches("", 482 / 127)+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Callable from any thread: the message is queued and the run thread's wait is woken. The
	 * array is stored, not copied, and sent later, so the caller must leave it unchanged until
	 * then.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage socketMessage = new SendMessage();
		socketMessage.buffer = buffer;
		socketMessage.offset = offset;
		socketMessage.len = len;
		socketMessage.destination = destination;
			
		synchronized(sendQueue)
		{
			sendQueue.add(socketMessage);
			sendQueue.notify();
		}
	}
	
	private final void flushSendQueue()
	{
		List<SendMessage> sendMessages = null;
		
		// Queued messages are moved out under the lock and sent after it is released, so writers
		// are not held up by socket I/O.
		synchronized(sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				sendMessages = new ArrayList<SendMessage>();
				sendMessages.addAll(sendQueue);
				sendQueue.clear();
			}
		}

		if (sendMessages == null)
			return;
		
		for(SendMessage socketMessage : sendMessages)
		{
			try
        	{
				// Counted before sending, so failed sends are included; a failure drops only that
				// one message.
				sentPacketCount.incrementAndGet();
				
            	// Each datagram goes to the bound group address and port.
            	socket.send(new DatagramPacket(socketMessage.buffer, socketMessage.offset, socketMessage.len, groupInetAddress, port));
        	}
    		catch (Exception e)
    		{}			
		}
		
	}
		
	public void run()
	{		
		openSocket();

    	// The session is created even when the socket failed, so the handler still gets a matching
    	// sessionClosed below.
    	RTPMulticastTransportSession mcSession = new RTPMulticastTransportSession();
    	mcSession.init(this);
    	
		messageHandler.sessionOpened(mcSession);
		
	    if (socket != null)
		{
	    	if (mode == 2)
	    	{
	    		while(true)
	    		{
	    			try
	    	        {
	    	    		synchronized(sendQueue)
	    	    		{
	    	    			if (sendQueue.size() <= 0)
	    	    			{
	    	    				// Waits at most a second, which bounds how long a stop request
	    	    				// goes unnoticed when nothing is queued.
	    	    				sendQueue.wait(1000);
	    	    			}
	    	    		}
	    	        } 
	    			catch (Exception e)
	    	    	{}			

	    			flushSendQueue();

	    			synchronized(this)
	    			{
	    				if (stopRequested)
	    				{
	    					running = false;
	    					break;
	    				}
	    			}
	    		}
	    	}
	    	else
	    	{
	    	    	
	    		int DatagramMaximumPacketSize = config.getDatagramMaximumPacketSize();
				while(true)
				{
					try
					{
						// A fresh array per datagram, so a buffer handed to udpRunner is not
						// overwritten by the next receive.
						byte[] buf = new byte[DatagramMaximumPacketSize];
						DatagramPacket dp = new DatagramPacket(buf, DatagramMaximumPacketSize);
						
						socket.receive(dp);
						
						int len = dp.getLength();
						
						if (len > 0)
						{
							ByteBuffer buffer = ByteBuffer.wrap(buf, 0, len);
							SocketAddress socketAddress = dp.getSocketAddress();
							udpRunner.handleMessage(socketAddress, messageHandler, buffer);
	
							// Logs only on the first received packet.
							if (receivedPacketCount.incrementAndGet() == 1)
							{
				    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 11 * 17)+groupAddress+""+port);
							}
							
						}
						
						flushSendQueue();
						
						synchronized(this)
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
					}
	        		catch (SocketTimeoutException e)
	        		{
	    				flushSendQueue();

	    				synchronized(this)
	    				{
		    				if (stopRequested)
		    				{
		    					running = false;
		    					break;
		    				}
	    				}
	    			}
	        		catch (Exception e)
	        		{
	    				synchronized(this)
	    				{
		    				if (stopRequested)
		    				{
		    					running = false;
		    					break;
		    				}
	    				}
	    			}
				}
	    	}			
		}
	    else
	    {
			synchronized(this)
			{
				running = false;
			}		        	
	    }
				
	    try 
	    {
	    	if (mcSession != null)
	    		messageHandler.sessionClosed(mcSession);	    	

	    	mcSession = null;
	    	
	    	if (socket != null)
	    		socket.close();
		} 
	    catch (Exception ex) 
		{
			// do nothing
		}
	    
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.regionMatches("", -51 - -39));
	}
	
	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}
	
	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}
	
	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}
	
	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
