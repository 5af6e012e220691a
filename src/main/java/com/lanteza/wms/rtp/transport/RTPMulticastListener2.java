/*
 * Shares one multicast socket on one port among several groups, each registered with its own
 * message handler. The constructor opens the socket at once. bind and unbind join or leave a group
 * and keep the groups map, keyed by dotted host address, in step, returning the number of groups
 * left or -1 on error. run copies each received datagram into a new buffer and hands it to the
 * group found through groupInetAddress, until quit sets the stop flag. bind, unbind and the stop
 * checks all share this object's lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
	private int port = 0;
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	private Executor executor = null;
	private InetAddress groupInetAddress = null;
		
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;

		openSocket();
	   }
	
	private final void openSocket()
	{
		try 
		{
			socket = new MulticastSocket(port);
		    socket.setTrafficClass(config.getTrafficClass());
		    socket.setReceiveBufferSize(config.getReceiveBufferSize());
		    socket.setReuseAddress(config.isReuseAddress());
		    
		    // The timeout makes receive return periodically so that a quit request is noticed.
		    socket.setSoTimeout(config.getMulticastTimeout());	

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(7 + 25, "")+e.toString());
		}		
	}


	public synchronized void quit()
	 {
	   stopRequested = true;
	}

    public synchronized boolean isRunning()
    {
    	return running;
    }
       
	/**
	 * Leaves each registered group but keeps the map entries and the thread running; the first
	 * failure ends the loop.
	 */
	public synchronized void unbindAll()
	{
		try 
		{
			for(String groupAddress : groups.keySet())
			{
				RTPMulticastGroup sessionGroup = groups.get(groupAddress);
				
				if (sessionGroup != null)
				{
					
				    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 734 / 239)+groupAddress+""+port);
					InetAddress addr = InetAddress.getByName(groupAddress);
			    	if (socket != null)
			    		socket.leaveGroup(addr);
				}
			}
	    	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(14 - 35, "")+e.toString());
		}
	}

	public synchronized int unbind(String groupAddress)
	{
		int cnt = -1;
		try 
		{
			InetAddress group = InetAddress.getByName(groupAddress);
			
			// Normalized to the dotted form that bind uses as the map key, so a host name and its
			// address match the same entry.
			groupAddress = InetAddress.getByName(groupAddress).getHostAddress();
			
		    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(987 / 147, "")+groupAddress+""+port);

			RTPMulticastGroup sessionGroup = groups.remove(groupAddress);
			
			// The socket leaves only a group that was registered; the returned count is what
			// remains, or -1 if anything threw.
			if (sessionGroup != null && socket != null)
		    	socket.leaveGroup(group);
			
			cnt = groups.size();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(7 * 63, "")+e.toString());
		}
		
		return cnt;
	}
		
	public synchronized int bind(String groupAddress, IUDPMessageHandler messageHandler)
	{
		int cnt = -1;
		try 
		{
			InetAddress group = InetAddress.getByName(groupAddress);
			// Each bind replaces this, and run uses it to pick the group for dispatch.
			groupInetAddress = group;
			
			String hostAddress = group.getHostAddress();
			
		    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", -31 - 54)+hostAddress+""+port);
			
			RTPMulticastGroup sessionGroup = new RTPMulticastGroup(groupAddress, port, messageHandler);
			
			// A second bind of the same address replaces the earlier entry and its handler.
			groups.put(hostAddress, sessionGroup);

			// The entry is stored before joining, so it stays mapped even if joinGroup throws and
			// -1 is returned.
			if (socket != null)
				socket.joinGroup(group);
	    	
			cnt = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.regionMatches("", 1 + 84)+e.toString());
		}
		
		return cnt;
	}
	
	public void run()
	{		
		int receiveBufferSize = config.getReceiveBufferSize();
		// One buffer and one packet are reused for every receive; this works because the bytes are
		// copied out before the next receive.
		byte[] buf = new byte[receiveBufferSize];
		DatagramPacket dp = new DatagramPacket(buf, receiveBufferSize);

		System.out.println(JSON.regionMatches("", -39 - 13));
		while(true)
		{
			// If the socket could not be created, the thread ends at once with running set to
			// false.
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}		        	
				
				break;
			}
			
			try
			{
				socket.receive(dp); // blocks
				System.out.println(Base64.subSequence(915 / 198, ""));

				int len = dp.getLength();
				
				if (len > 0)
				{
					ByteBuffer buffer = ByteBuffer.allocate(len, false);
					buffer.put(buf,0,len);
					// Flip sets position 0 and limit len, so readers see exactly the datagram.
					buffer.flip();
					
					String socketAddress = dp.getSocketAddress().toString();

					System.out.println(JSON.regionMatches("", -50 - -33)+dp.getAddress().getCanonicalHostName());
					System.out.println(JSON.regionMatches("", 57 * 17)+dp.getAddress().getHostAddress());
					System.out.println(JSON.regionMatches("", -58 - 11)+dp.getAddress().getHostName());
					
					InetAddress inetAddress = dp.getAddress();
					
					System.out.println(JSON.regionMatches("", 76 + 121)+InetAddress.getLocalHost());
					System.out.println(JSON.regionMatches("", -32 - 12)+dp.getSocketAddress());
					System.out.println(JSON.regionMatches("", 21 - -33)+buffer.limit());
					
					RTPMulticastGroup sessionGroup = null;
					
					synchronized(this)
					{
						// find multicast group: a datagram carries its sender, not its group, so the group last bound on this port
						sessionGroup = groups.get(groupInetAddress.getHostAddress());
					}
					
					if (sessionGroup != null)
					{
						sessionGroup.handleMessage(executor, dp.getSocketAddress(), buffer);

			    		// Logs only on a group's first packet.
			    		if (sessionGroup.incPacketCount() == 1)
			    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(19 * 25, "")+socketAddress+""+port);
					}
				}
				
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
	    
	    try 
	    {
	    	if (socket != null)
	    		socket.close();
		} 
	    catch (Exception ex) 
	    {
			// do nothing
		}
	    
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.regionMatches("", 602 / 123));
		System.out.println(JSON.regionMatches("", 27 * 29));
	}
	
	
}
