/*
 * Binds incoming unicast UDP listeners across a fixed pool of MINA DatagramAcceptors, filling each
 * acceptor to MINCONNECTIONS before the next one is used. init sizes the pool and takes the
 * virtual host's transport executor, and must run before bind. bind picks an acceptor, binds an
 * RTPUDPHandler on the address, falling back to a wildcard bind, and records a
 * UnicastIncomingConnection. unbind reverses the counts and releases the binding. Per-acceptor
 * counts, the connection list and the total are shared state guarded by one lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Number of bindings an acceptor takes before selection moves to the next slot.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int maxConnectors = -1;
	/**
	 * Slots are filled lazily by selectConnectorIndex; the length is fixed by init.
	 */
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{
		
	}
	
	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		connectors = new ConnectorHolder[maxConnectors];
		
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();

	}
	
	/**
	 * Caller must hold lock. Walking slots in order, it returns the first empty slot, creating its
	 * acceptor, or the first acceptor below MINCONNECTIONS. With counts 20, 5 it returns 1. If
	 * every slot holds at least MINCONNECTIONS, no count falls below the initial
	 * minConnectionCount of 0, so index 0 is returned.
	 */
	private final int selectConnectorIndex()
	{
		int minConnectorIndex = 0;
		int minConnectionCount = 0;
	
		for( int i=0; i<connectors.length ; i++ ) 
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(new ExecutorExecutor(executor)));
				minConnectorIndex = i;
				break;
			}
			
			if (connectors[i].count < MINCONNECTIONS)
			{
				minConnectorIndex = i;
				break;
			}
			
			if (connectors[i].count < minConnectionCount)
			{
				minConnectionCount = connectors[i].count;
				minConnectorIndex = i;
			}
		}
		return minConnectorIndex;
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port) 
	{
		UnicastIncomingConnection connection = null;
		
		try 
		{

			synchronized(lock)
			{
				// With maxConnectors of 0 the array is empty, index 0 comes back, and the next
				// line throws; the outer catch logs it and bind returns null.
				int connectorIndex = selectConnectorIndex();
				
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				
				InetSocketAddress listenAddress = null;
				
				// A null address means listening on the wildcard address for the port.
				if (address == null)
					listenAddress = new InetSocketAddress(port);
				else
					listenAddress = new InetSocketAddress(address, port);
		
			    DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
			    // MANUAL leaves threading to the ExecutorFilter added below, which runs events on
			    // the virtual host's transport executor.
			    acceptorConfig.setThreadModel(ThreadModel.MANUAL);
			    acceptorConfig.getFilterChain().addLast(Base64.subSequence(1206 / 222, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
			    
			    IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();

			    if (config != null && sessionConfig instanceof DatagramSessionConfig)
			    	config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

			    RTPUDPHandler rtpUDPHandler = new RTPUDPHandler(messageHandler, listenAddress, null);
			    
	    		boolean bound = false;
	    		String bindError = JSON.regionMatches("", 49 * 49);
	    		
				try
				{
					connectorHolder.acceptor.bind(listenAddress, rtpUDPHandler, acceptorConfig);	
					bound = true;
				} 
				catch (Exception e)
				{
					bindError = e.toString();
				}
				
				// Retries once on the wildcard address with the same port when the first attempt
				// failed on a resolved address; a fresh RTPUDPHandler is built so it carries the
				// address actually used.
				if (!bound && listenAddress.getAddress() != null)
				{
					// try again with a wildcard bind in case of a bind error
			    	listenAddress = new InetSocketAddress(listenAddress.getPort());
			    	rtpUDPHandler = new RTPUDPHandler(messageHandler, listenAddress, null);
					try
					{
						connectorHolder.acceptor.bind(listenAddress, rtpUDPHandler, acceptorConfig);
						bound = true;
				    	
					} 
					catch (Exception e)
					{
						bindError = e.toString();
					}
					
				}
				
				if (bound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 546 / 98)+listenAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.regionMatches("", 308 / 100)+listenAddress.toString()+JSON.regionMatches("", 229 / 75)+bindError);
				
				// The connection is created and counted whether or not either bind attempt
				// succeeded.
				connection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, rtpUDPHandler);
				connections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		} 
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence(27 * 57, "")+e.toString());
            e.printStackTrace();
		}
		
		return connection;
	}
	
	public void unbind(IUDPTransportIncomingConnection transportConnection) 
	{
		UnicastIncomingConnection connection = null;

		try 
		{
	
			synchronized(lock)
			{
				// Only connections created by this instance and not yet unbound change the counts,
				// so a repeated unbind leaves them alone.
				if (transportConnection instanceof UnicastIncomingConnection && connections.contains(transportConnection))
				{
					connection = (UnicastIncomingConnection)transportConnection;
					int connectorIndex = connection.connectorIndex;
					connectors[connectorIndex].count--;
					connectionCount--;
					connections.remove(connection);
				}
			}
			
			if (connection != null)
			{
				// The release happens outside the main lock, so binds on other connections can
				// proceed meanwhile.
				synchronized(connection)
				{
					connection.handlerAdapter.unbind();
					connection.acceptor.unbind(connection.getAddress());
				}
			}
		} 
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence(70 - 6, "")+e.toString());
            e.printStackTrace();
		}
	}
	
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}

	}
	
	/**
	 * Read under the lock so it sees the value last written by bind or unbind.
	 */
	public long getConnectionCount()
	{
		long count = 0;
		synchronized(lock)
		{
			count = connectionCount;
		}
		return count;
	}

}
