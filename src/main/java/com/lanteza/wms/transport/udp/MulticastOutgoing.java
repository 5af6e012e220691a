/*
 * Creates and tracks outgoing multicast connections for a virtual host. Each connection gets its
 * own MulticastSocket, joined and connected to the group, plus a UDPSender shared through a fixed
 * array of connector slots. Slots are filled up to a threshold before load spreads to the least
 * used one. Slot counts, the connection list and the total are changed only under lock. init must
 * run first to size the slot array and fetch the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * A slot keeps being chosen while it holds fewer than this many connections.
	 */
	public static int MINCONNECTIONS = 20;
	private int connectorCount = -1;
	private IVHost vhost = null;
    private Executor executor = null;
	private ConnectorHolder[] connectors = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0L;
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
        executor = this.vhost.getTransportThreadPool().getExecutor();		
	}
	
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}

	/**
	 * Called under lock. Picks the first empty slot (creating its sender) or the first slot below
	 * MINCONNECTIONS; if every slot is full, it takes the lowest count, earliest on ties. Example
	 * with MINCONNECTIONS 20 and counts 20, 25, 20: min becomes 20 at index 0, neither later slot
	 * is strictly lower, so 0 is returned.
	 */
	private final int selectConnector()
	{
		int lowConn = 0;
		int min = Integer.MAX_VALUE;
		for(int i=0; i<connectors.length; ++i)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new UDPSender(executor));
				lowConn = i;
				break;
			}			
			if (connectors[i].count < MINCONNECTIONS)
			{
				lowConn = i;
				break;
			}			
			if (connectors[i].count < min)
			{
				min = connectors[i].count;
				lowConn = i; 
			}
		}
		return lowConn;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String mcAddress, int mcPort)
	{
		MulticastOutgoingConnection outConn = null;
		MulticastSocket clientSocket = null;
		try
		{
			synchronized (lock)
			{
				int lowConn = selectConnector();
				ConnectorHolder connHolder = this.connectors[lowConn];
				InetAddress group = null;
				group = InetAddress.getByName(mcAddress);
				// Bound to the group port, then joined and connected to the group, so sends need
				// no per-packet address.
				clientSocket = new MulticastSocket(mcPort);
				clientSocket.setTrafficClass(config.getTrafficClass());
				clientSocket.setReceiveBufferSize(config.getReceiveBufferSize());
				clientSocket.setSendBufferSize(config.getSendBufferSize());
				clientSocket.setReuseAddress(config.isReuseAddress());
				clientSocket.setSoTimeout(config.getMulticastTimeout());
				clientSocket.joinGroup(group);
				clientSocket.connect(group, mcPort);
				// The slot index lets disconnect decrement the right count.
				outConn = new MulticastOutgoingConnection(this, clientSocket, connHolder.sender, lowConn);
				connections.add(outConn);
				connHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.regionMatches("", 897 / 202)+e.toString());	    	
		}
		
		// make sure we close the socket if an exception occurs where possible
		if (outConn == null)
		{
			if (clientSocket != null)
			{
				if (outConn != null)
					outConn.isOpen = false;
				else
				{
					try
					{
						clientSocket.close();
					}
					catch (Exception ex2) {}
				}
				outConn = null;				
			}
		}
		
		// Null when the connection could not be made; errors are logged, not thrown.
		return outConn;

	}

	/**
	 * A connection still in the list is removed once, dropping its slot count and the total. Its
	 * socket is closed afterwards, outside lock and under the connection's monitor, once isOpen
	 * has been cleared.
	 */
	public void disconnect(IUDPTransportOutgoingConnection conn)
	{
		MulticastOutgoingConnection mConn = null;
		MulticastSocket clientSocket = null;
		try
		{
			synchronized (lock)
			{
				if (conn instanceof MulticastOutgoingConnection)
				{
					if (connections.contains(conn))
					{
						mConn = (MulticastOutgoingConnection)conn;
						int lowConn = mConn.connectorIndex;
						ConnectorHolder connHolder = this.connectors[lowConn];
						connHolder.count--;					
						connectionCount--;
						clientSocket = mConn.socket;
						connections.remove(mConn);
					}
				}
			}			
		}
        catch (Exception e)
        {
    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.regionMatches("", 61 * 59)+e.toString());
        }						
		if (mConn != null)
		{
			synchronized (mConn)
			{
				mConn.isOpen = false;
				if (clientSocket != null)
				{
					try
					{
						clientSocket.close();						
					}
					catch (Exception e2) {}
				}				
				clientSocket = null;
			}			
		}
	}

	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connectionCount;
		}
	}

}
