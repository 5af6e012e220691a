/*
 * init must run before connect: it sizes the connector array, whose slots fill lazily, and takes
 * the vhost's transport executor. connect and disconnect keep the connection list, the
 * per-connector counts and the total in step under one lock, and getConnectionCount reads the
 * total under that lock too. Each connection remembers its connector index so that disconnect can
 * decrement the right count.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Unicast counterpart of MulticastOutgoing: sends datagrams to one peer through a pool of MINA datagram connectors.
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * The number of connections a connector takes before later connectors are used; it is public
	 * and static, so it applies to every instance.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Returns the first empty slot, creating its connector, or else the first connector under
	 * MINCONNECTIONS; when all are full it takes the least loaded one, with ties going to the
	 * lower index. With 3 slots, connections 1-20 go to slot 0, 21-40 to slot 1 and 41-60 to slot
	 * 2, and the 61st goes to slot 0.
	 */
	private final int selectConnectorIndex()
	{
		int index = 0;
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector());
				index = i;
				break;
			}
			if (connectors[i].count < MINCONNECTIONS)
			{
				index = i;
				break;
			}
			if (connectors[i].count < min)
			{
				min = connectors[i].count;
				index = i;
			}
		}
		return index;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				int index = selectConnectorIndex();
				ConnectorHolder holder = connectors[index];

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				// With MANUAL the connector adds no thread pool of its own, so the executor filter
				// added when the vhost has an executor is the only one.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				if (executor != null)
					connectorConfig.getFilterChain().addLast("executor", new ExecutorFilter(new ExecutorExecutor(executor)));

				IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				InetSocketAddress remoteAddress = new InetSocketAddress(address, port);
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, null, null);
				ConnectFuture connectFuture = holder.connector.connect(remoteAddress, handlerAdapter, connectorConfig);
				// join waits for the connect to finish while the lock is held, so connects and
				// disconnects run one after another.
				connectFuture.join();

				connection = new UnicastOutgoingConnection(this, holder.connector, index, handlerAdapter, connectFuture);
				connections.add(connection);
				// Counts change only after a successful connect; on an exception they stay as they
				// were and null is returned.
				holder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + address + ":" + port + ": " + e.toString());
		}
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection transportConnection)
	{
		UnicastOutgoingConnection connection = null;
		synchronized(lock)
		{
			// A connection this transport does not hold, or one already disconnected, is ignored,
			// so repeat calls do nothing.
			if (transportConnection instanceof UnicastOutgoingConnection && connections.contains(transportConnection))
			{
				connection = (UnicastOutgoingConnection)transportConnection;
				connectors[connection.connectorIndex].count--;
				connectionCount--;
				connections.remove(connection);
			}
		}

		if (connection != null)
		{
			// Closing happens outside the transport lock, under the connection's own monitor, and
			// isOpen is cleared before the handler is unbound and the session closed.
			synchronized(connection)
			{
				connection.isOpen = false;
				connection.handlerAdapter.unbind();
				try
				{
					IoSession session = connection.connectFuture.getSession();
					if (session != null)
						session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.disconnect: " + e.toString());
				}
			}
		}
	}

	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
