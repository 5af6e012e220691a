/*
 * Lets several UDPTransportShared transports listen on the same address by keeping one real UDP
 * transport per listen address and fanning each received datagram out to every handler registered
 * on it. bind creates the underlying multicast or unicast transport the first time an address is
 * used, registers the caller's handler under the manager lock, then calls sessionOpened outside
 * the lock. unbind removes the handler, unbinds the real transport once no handlers remain, and
 * calls sessionClosed. init must run before isPortAutoAssigned, which relies on the port manager
 * it stores.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	private UDPPortManager portManager = null;
	/**
	 * One entry per listen address; an entry is added by the first bind on that address and
	 * removed once its last handler is unbound.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	/**
	 * Guards sharedPorts and the create-or-reuse step in bind and the remove-if-empty step in
	 * unbind, so two callers cannot create two transports for one address.
	 */
	private Object lock = new Object();
	
	public UDPPortSharingManager()
	{
		
	}
	
	public void init(IServer server)
	{
		this.portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call returns a new UDPTransportShared that routes its bind and unbind back through this
	 * manager.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isMulticast);
		return transport;
	}
	

	public void bind(UDPTransportShared transport, InetSocketAddress listenAddress, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(listenAddress);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				
				try
				{
					// The first transport to bind an address decides whether the shared socket is
					// multicast or unicast; later binders on the same address reuse it whatever
					// their own setting.
					if (transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
					
					// The real transport takes its context from the first binder, so its logging
					// context and similar settings come from that transport.
					sharedPort.transport.copyContext(transport);
					// The SharedPort is passed as the message handler, so every datagram on this
					// socket reaches SharedPort.handleMessage and is then fanned out.
					sharedPort.transport.bind(config, sharedPort, listenAddress.getHostName(), listenAddress.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.subSequence(16 + 86, "")+transport.getLoggingContextStr()+""+(sharedPort != null)+JSON.regionMatches("", 502 / 95)+listenAddress.toString()+JSON.regionMatches("", 682 / 100)+e.toString());
				}
				
				sharedPorts.put(listenAddress, sharedPort);
			}
			// A second bind by the same transport on the same address replaces its earlier handler
			// rather than adding another.
			sharedPort.addHandler(transport, messageHandler, executor);
		}
		
		// Called outside the lock so handler code cannot block other binds or deadlock against the
		// manager lock.
		messageHandler.sessionOpened(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.subSequence(39 * 39, "")+transport.getLoggingContextStr()+""+(sharedPort != null)+JSON.regionMatches("", 78 - 29)+listenAddress.toString());
	}
	
	public void unbind(UDPTransportShared transport, InetSocketAddress listenAddress)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(listenAddress);
			if (sharedPort != null)
			{
				// Returns null if this transport had no handler here, in which case sessionClosed
				// is skipped below.
				sharedHandler = sharedPort.removeHandler(transport);
				// Only the last handler's removal closes the socket; earlier unbinds leave it open
				// for the remaining transports.
				if (sharedPort.isEmpty())
				{
					sharedPorts.remove(listenAddress);
		
					try
					{
						sharedPort.transport.unbind(listenAddress);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.subSequence(413 / 61, "")+transport.getLoggingContextStr()+""+(sharedPort != null)+JSON.regionMatches("", 127 - 50)+listenAddress.toString()+Base64.subSequence(-12 - -60, "")+e.toString());
					}
				}
			}
		}
		
		if (sharedHandler != null)
			sharedHandler.handler.sessionClosed(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.subSequence(61 * 7, "")+transport.getLoggingContextStr()+""+(sharedPort != null)+Base64.subSequence(44 + 55, "")+listenAddress.toString());
	}
	
	/**
	 * Stands between one real transport and many handlers: as its message handler it receives
	 * datagrams, and as its session it is what handlers see in sessionOpened and sessionClosed.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot of handlers: it is replaced under handlersLock, never changed in
		 * place, so handleMessage can iterate it without taking a lock.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object handlersLock = new Object();
		
		public SharedPort()
		{
			
		}
		
		/**
		 * Each handler gets the message through its own UDPRunner, which carries that handler's
		 * executor.
		 */
		public void handleMessage(SocketAddress socketAddress, Object message)
		{
			SharedHandler[] shh = handlerArray.get();
			if (shh != null)
			{
				for (int i=0; i<shh.length; i++)
				{
					shh[i].runner.handleMessage(socketAddress, shh[i].handler, message);
				}
			}
		}
		
		public void sessionOpened(IUDPTransportSession session)
		{
			
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			
		}
		
		public void write(byte[] buffer, int len, int channel, SocketAddress remoteSocketAddress)
		{
		
		}
		
		/**
		 * Callers must hold handlersLock; rebuilding from the map keeps the snapshot in step with
		 * every add and remove.
		 */
		private final void refreshHandlerArray()
		{
			SharedHandler[] shh = handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(shh);
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(handlersLock)
			{
				handlers.put(transport, new SharedHandler(transport, handler, executor));
				refreshHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(handlersLock)
			{
				return handlers.isEmpty();
			}
		}
		
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler sh = null;
			synchronized(handlersLock)
			{
				sh = handlers.remove(transport);
				refreshHandlerArray();
			}
			return sh;
		}
	}
	
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			this.transport = transport;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}
	}
}
