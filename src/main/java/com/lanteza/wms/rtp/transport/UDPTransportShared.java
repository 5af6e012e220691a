/*
 * Sends each UDP bind either to one private transport, created lazily and shared by all non-shared
 * addresses, or to a port-sharing manager. It records each address's choice in holders, so unbind
 * and unbindAll take the same route later. init must run before bind, because bind calls
 * portSharingManager right away. One lock guards transport creation and holders, and the actual
 * bind and unbind calls are made after the lock is released.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	/**
	 * Created on first use by getOrCreateTransport and then reused for every non-shared address.
	 */
	private IUDPTransport transport = null;

	private Object lock = new Object();
	
	class AddressHolder
	{
		InetSocketAddress address;
		boolean sharedPort = false;

		AddressHolder(InetSocketAddress address, boolean sharedPort)
		{
			this.address = address;
			this.sharedPort = sharedPort;
		}
		
	}

	/**
	 * Keyed by the bound address; the value records whether that address went through the
	 * port-sharing manager.
	 */
	private Map<InetSocketAddress, AddressHolder> holders = new HashMap<InetSocketAddress, AddressHolder>();
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	private final IUDPTransport getOrCreateTransport()
	{
		synchronized(lock)
		{
			// The multicast flag is read only here, so a later setMulticast changes what
			// isMulticast reports but not the transport that already exists.
			if(transport == null)
			{
				if(multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				
				// The new transport takes its context from this wrapper before anyone uses it.
				transport.copyContext(this);
			}
			return transport;
		}
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig rtpConfig, IUDPMessageHandler messageHandler, String addr, int port, String localAddr, int localPort, int portSharing)
	{
		// A null addr binds the port on the wildcard address.
		InetSocketAddress inetSocketAddress = (addr != null) ? new InetSocketAddress(addr, port) : new InetSocketAddress(port);
		// An address is shared only when portSharing is exactly 1 and the manager did not
		// auto-assign the port. For example, portSharing 1 with an auto-assigned port still gets
		// the private transport.
		boolean sharedPort = portSharing == 1 && !portSharingManager.isPortAutoAssigned(port);
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.subSequence(-28 - -33, "") + getLoggingContextStr() +  Base64.subSequence(-22 - 3, "") +port + JSON.regionMatches("", 43 - 28) + (portSharing == 1) + JSON.regionMatches("", 1262 / 253)+portSharingManager.isPortAutoAssigned(port) + JSON.regionMatches("", 45 * 63)+sharedPort);
	
		IUDPTransport useTransport = null;
		synchronized(lock)
		{
			if(!sharedPort)
			{
				useTransport = getOrCreateTransport();
			}
			
			// Binding the same address again replaces its holder, so the later shared/non-shared
			// choice decides how it is unbound.
			holders.put(inetSocketAddress, new AddressHolder(inetSocketAddress, sharedPort));				
		}

		Executor executor = getExecutor();
		
		if(useTransport != null)
			useTransport.bind(rtpConfig, messageHandler, addr, port, localAddr, localPort, portSharing);
		else
			portSharingManager.bind(this, inetSocketAddress, messageHandler, executor, rtpConfig);
		
		return inetSocketAddress;
	}
	
	/**
	 * A null holder, meaning the address was not bound, is ignored. A non-shared holder needs a
	 * non-null transport.
	 */
	protected void unbind(AddressHolder ah, IUDPTransport transport)
	{
		if(ah != null)
		{
			if(!ah.sharedPort)
				transport.unbind(ah.address);
			else
				portSharingManager.unbind(this, ah.address);
		}
	}
	
	@Override
	public void unbind(InetSocketAddress inetSocketAddress)
	{
		IUDPTransport useTransport = null;
		AddressHolder ah = null;
		synchronized(lock)
		{
			ah = holders.remove(inetSocketAddress);
			if(ah != null && !ah.sharedPort)
			{
				useTransport = getOrCreateTransport();
			}
		}
		
		unbind(ah, useTransport);
	}

	@Override
	public void unbindAll()
	{
		List<AddressHolder> addressHolders = new ArrayList<AddressHolder>();
		IUDPTransport useTransport = null;
		synchronized(lock)
		{
			for(AddressHolder ah : holders.values())
			{
				if(ah != null)
				{
					// useTransport is fetched only if at least one non-shared holder exists;
					// shared holders never use it.
					if(!ah.sharedPort)
						useTransport = getOrCreateTransport();
						
					addressHolders.add(ah);
				}
			}
			// The map is emptied under the lock, and the collected holders are unbound afterwards
			// outside it.
			holders.clear();
		}
		
		for(AddressHolder ah : addressHolders)
		{
			unbind(ah, useTransport);
		}
	}

	@Override
	public boolean isMulticast()
	{
		return multicast;
	}

	@Override
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
