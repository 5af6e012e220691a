/*
 * Manages multicast receivers, with one RTPMulticastListener thread for each bound socket address,
 * kept in a map keyed by that address. bind uses the caller's IP and port when bindPref is 1 and
 * the default pair otherwise. It binds and registers a listener, copies the inherited TTL and
 * interface settings onto it, and starts it as a max-priority daemon. unbind and unbindAll stop
 * listeners and drop them from the map. The packet counters read through to the listener for an
 * address. Failures are logged and printed, not thrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs the map key with the listener thread bound to it.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress inSocketAddress, RTPMulticastListener inListener)
		{
			socketAddress = inSocketAddress;
			listener = inListener;
		}
	}

	/**
	 * HashMap.put replaces an entry, so a second bind to an equal address leaves the earlier
	 * listener running but no longer reachable through this map.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	/**
	 * Returns the key that unbind and the counters expect. Example: bindPref 1, bindIP null,
	 * bindPort 5004 gives the wildcard address on port 5004. If building the address throws, the
	 * result is null. If a later step throws, the address is still returned even though nothing
	 * may be registered.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindIP, int bindPort, String defaultIP, int defaultPort,
			int bindPref)
	{
		InetSocketAddress socketAddress = null;

		try
		{
			int pBindPort = 0;

			String pBindIP = null;
			RTPMulticastListener listener = null;
			Executor executor = getExecutor();

			// passed in ip address and port
			if (bindPref == 1)
			{
				pBindIP = bindIP;
				pBindPort = bindPort;
				// A null IP binds the port on every local interface.
				if (bindIP == null)
					socketAddress = new InetSocketAddress(bindPort);
				else
					socketAddress = new InetSocketAddress(bindIP, bindPort);
			}
			else
			{
				pBindIP = defaultIP;
				pBindPort = defaultPort;
				if (defaultIP == null)
					socketAddress = new InetSocketAddress(defaultPort);
				else
					socketAddress = new InetSocketAddress(defaultIP, defaultPort);
			}

			// listener.bind runs before the map entry is added, so a bind that throws leaves no
			// entry behind.
			listener = new RTPMulticastListener();
			listener.setLoggingContextStr(loggingContextStr);
			listener.bind(config, executor, messageHandler, pBindIP, pBindPort, bindPref);
			listeners.put(socketAddress, new MulticastListener(socketAddress, listener));
			
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			// setDaemon must come before start(), because Thread rejects it once the thread is
			// running.
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.subSequence(-18 - -24, "") + e.toString());
			e.printStackTrace();
		}

		return socketAddress;
	}

	public void unbindAll()
	{
		try
		{
			// Entries are cleared only after every listener has been unbound. If one unbind
			// throws, the loop stops and clear is skipped, so the remaining entries stay in the
			// map.
			Iterator<InetSocketAddress> itt = listeners.keySet().iterator();
			while (itt.hasNext())
			{
				InetSocketAddress key = itt.next();
				MulticastListener listener = listeners.get(key);
				if (listener != null)
				{
					listener.listener.unbind();
				}
			}
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.subSequence(-21 - 21, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			// The entry is removed before unbinding, so it is gone from the map even if unbind
			// throws.
			MulticastListener listener = listeners.remove(socketAddress);
			if (listener != null)
			{
				listener.listener.unbind();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.subSequence(25 + 73, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 both for an unknown address and for a listener that has received nothing.
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long packetCount = 0;
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
		{
			packetCount = listener.listener.getReceivedPacketCount();
		}
		return packetCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long packetCount = 0;
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
		{
			packetCount = listener.listener.getSentPacketCount();
		}
		return packetCount;
	}

}
