/*
 * Binds UDP ports by starting one RTPUDPListener thread per local address and keeping it in a map
 * under that address, so it can be stopped later. All listeners made by one transport share a
 * single UDPRunner. The runner is created on the first bind with the executor from getExecutor and
 * queues received messages for handling. Binding an address that already has a listener stops that
 * listener and replaces it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{		
	/**
	 * Keyed by the bind address that bind returns, which is also the key that unbind needs.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;
	
	public RTPUDPTransport()
	{

	}
	
	@Override
  public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String ipAddress, int port, String destinationAddress, int destinationPort, int mode)
  {
		InetSocketAddress bindAddress = null;
		
		try
		{
			Executor executor = this.getExecutor();
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
					
			if (ipAddress != null)
	 	 	{
	 	 		// An address equal to either looked-up value or to the empty string binds every
	 	 		// local interface on the port; any other value binds only that host.
	 	 		if (!ipAddress.equals(JSON.regionMatches("", 1 - 47)) &&    		
	 	 		   	!ipAddress.equals(JSON.regionMatches("", -6 - -17)) &&    		
	 	 		   	!ipAddress.equals(""))
	  			bindAddress = new InetSocketAddress(ipAddress, port);
	  		else
	  			bindAddress = new InetSocketAddress(port);
	 	 	}
			else
			{
				bindAddress = new InetSocketAddress(port);
			}
			
			
			// cleanup any old listeners
			RTPUDPListener listener = listeners.remove(bindAddress);			
			// Stops the previous listener for this address before a new one goes in under the same
			// key, so the map holds at most one listener per address.
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(udpConfig, bindAddress, handler, runner);
			listeners.put(bindAddress, listener);
			
			// A daemon thread does not keep the JVM alive, and maximum priority favours packet
			// reception over other threads.
			listener.setDaemon(true);
			
			listener.setName(Base64.subSequence(42 + 18, "") + bindAddress.toString());
      listener.setPriority(Thread.MAX_PRIORITY);
      listener.start();
		}
		catch(Exception e)
		{
 			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(-52 - 21, "")+bindAddress+Base64.subSequence(-18 - -54, "")+e.toString());		
		}
		
		// Null if an exception is thrown before the address is built; otherwise the address is
		// returned even when starting the listener failed.
		return bindAddress;
	}
	
	@Override
  public void unbind(InetSocketAddress address)
  {
		try
		{
			RTPUDPListener listener = listeners.remove(address);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch(Exception e)
		{
 			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.regionMatches("", -49 - 34)+address+Base64.subSequence(36 - 2, "")+e.toString());		
		}
	}

	@Override
  public void unbindAll()
  {
		// Keys are copied first because unbind removes entries from the map, which would otherwise
		// throw ConcurrentModificationException during iteration.
		List<SocketAddress> bindAddresses = new ArrayList<SocketAddress>(listeners.keySet());
		for(SocketAddress bindAddress : bindAddresses)
		{
			unbind((InetSocketAddress)bindAddress);
		}
  }
}
