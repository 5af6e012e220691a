/*
 * Opens outgoing TCP connections for a virtual host through one MINA SocketConnector and config
 * that are built on first use and shared by every later connect. The config's filter chain decodes
 * traffic with the RTMP protocol codec. connect blocks until the attempt finishes and returns the
 * session, or null when the attempt fails with a RuntimeIOException.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The lock ensures only one connector and config are created, even when several threads
	 * connect at the same moment.
	 */
	private final SocketConnector getConnector()
	{
		synchronized (lock)
		{
			if (connector == null)
			{
				// The processor count comes from the host, and I/O events run on the host's thread
				// pool.
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), new ExecutorExecutor(vhost.getThreadPool().getExecutor()));
				
				connectorConfig = new SocketConnectorConfig();
				
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				 
				connectorConfig.getFilterChain().addLast(Base64.subSequence(27 * 61, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}

		return connector;
	}
	
	public IoSession connect(INetConnection nc, String ipAddress, int port, int connectTimeout)
	{
		return connect(nc, ipAddress, port, connectTimeout, null);
	}
	
	public IoSession connect(INetConnection nc, String ipAddress, int port, int connectTimeout, IoHandlerAdapter handler)
	{
		SocketConnector connector = getConnector();
		IoSession session = null;
		try
		{
			if (handler == null)
				handler = new NetConnectionSessionHandler(nc);
			// Milliseconds become whole seconds, rounding down, so 2500 gives 2 and anything under
			// 1000 is raised to 1, since zero would not be a usable timeout.
			int timeoutSeconds = connectTimeout / 1000;
			if(timeoutSeconds == 0)
				timeoutSeconds = 1;
			connectorConfig.setConnectTimeout(timeoutSeconds);
			ConnectFuture future = connector.connect(new InetSocketAddress(ipAddress, port), handler, connectorConfig);
			// MINA's getSession throws a RuntimeIOException when the attempt failed, which the
			// catch turns into a null result.
			future.join(); // wait for connection
			session = future.getSession();
		}
		catch (RuntimeIOException ex)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.regionMatches("", 5 + 126) + ipAddress + "" + port + Base64.subSequence(7 * 61, "") + ex.toString());
		}
		return session;
	}

}
