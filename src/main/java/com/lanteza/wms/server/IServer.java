/*
 * Gives server-wide access to properties, listeners, command interface handling, connection and
 * I/O counters, thread pools, the UDP port manager and settings. UDPTransportBase uses the
 * transport pool and the port manager as fallbacks when a transport has no RTPContext or vhost.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

/**
 * The server: its properties, listeners, counters, thread pools and the settings its configuration sets.
 */
public interface IServer
{
	public WMSProperties getProperties();

	public void addServerListener(IServerNotify listener);

	public List getAdminInterfaceObjectList();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public void setCommandInterfaceHostPort(HostPort hostPort);

	public ConnectionCounter getConnectionCounter();

	/**
	 * The counter for one connection type, chosen by typeIndex.
	 */
	public ConnectionCounterSimple getConnectionCounter(int typeIndex);

	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * The I/O counter for one connection type, chosen by typeIndex.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int typeIndex);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public ThreadPool getHandlerThreadPool();

	/**
	 * The pool that UDPTransportBase runs its message handlers on when no vhost pool is available.
	 */
	public ThreadPool getTransportThreadPool();

	/**
	 * Reserves UDP socket addresses, and provides the lock for doing so, for transports that have
	 * no RTPContext.
	 */
	public UDPPortManager getUDPPortManager();

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public boolean isDynamicLogContextLoaded(String contextName);

	public boolean isAcceptWOWZConnections();

	public boolean isInitiateWOWZConnections();
}
