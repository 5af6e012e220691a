/*
 * Manages multicast receivers by sharing one RTPMulticastListener2 thread per port: every bind on
 * a port, whatever its group IP, joins that IP on the same listener. The port-to-listener map is
 * guarded by synchronizing on the map itself. Only the bind that created a listener starts its
 * thread. unbind removes one IP and quits and deregisters the listener once its unbind returns 0.
 * unbindAll snapshots and empties the map under the lock, then stops each listener outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;

		public MulticastListener(InetSocketAddress inSocketAddress, RTPMulticastListener2 inListener)
		{
			socketAddress = inSocketAddress;
			listener = inListener;
		}
	}

	/**
	 * Keyed by port alone. The holder keeps the socket address from the first bind on that port.
	 */
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindIP, int bindPort, String defaultIP, int defaultPort,
			int bindPref)
	{
		InetSocketAddress socketAddress = null;
		try
		{
			Executor executor = getExecutor();
			
			if (bindIP == null)
				socketAddress = new InetSocketAddress(bindPort);
			else
				socketAddress = new InetSocketAddress(bindIP, bindPort);
			
			// passed in ip address and port
			String mccIPAddress = socketAddress.getAddress().getHostAddress();
			
			Integer mccPort = new Integer(bindPort);
			MulticastListener listener = null;
			boolean didAdd = false;
			// Lookup and creation happen together under the lock, so two concurrent binds on one
			// port cannot create two threads. didAdd marks the caller that created the listener.
			synchronized(listeners)
			{
				listener = listeners.get(mccPort);
				if(listener == null)
				{
					listener = new MulticastListener(socketAddress, new RTPMulticastListener2(config,bindPort,executor));
					listeners.put(mccPort,listener);
					didAdd = true;
				}
			}
			
			// Runs outside the lock for both new and reused listeners, adding this IP to the
			// port's listener.
			listener.listener.bind(mccIPAddress,messageHandler);

			// Only the creator starts the thread, because starting a Thread twice throws.
			if(didAdd)
			{
				listener.listener.setDaemon(true);
				listener.listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.subSequence(29 * 55, "") + e.toString());
			e.printStackTrace();
		}

		return socketAddress;
	}

	public void unbindAll()
	{
		try
		{
			// Copying and clearing under the lock lets shutdown run without holding it. Binds that
			// arrive after the clear create fresh listeners.
			List<MulticastListener> listenersCopy = new ArrayList<MulticastListener>();
			synchronized(listeners)
			{
				listenersCopy.addAll(listeners.values());
				listeners.clear();
			}
			for(MulticastListener listener : listenersCopy)
			{
				listener.listener.unbindAll();
				listener.listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.regionMatches("", 474 / 95) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			// The port selects the listener, and the host address selects which group to leave on
			// it.
			int mccPort = socketAddress.getPort();
			Integer mccPortInt = new Integer(mccPort);
			
			synchronized(listeners)
			{
				MulticastListener listener = listeners.get(mccPortInt);
				if (listener != null)
				{
					// The check, quit and remove all happen under the lock, so a concurrent bind
					// cannot reuse a listener that is being retired.
					if(listener.listener.unbind(socketAddress.getAddress().getHostAddress()) == 0)
					{
						listener.listener.quit();
						listeners.remove(mccPortInt);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.regionMatches("", 81 + 78) + e.toString());
			e.printStackTrace();
		}
	}
	
}
