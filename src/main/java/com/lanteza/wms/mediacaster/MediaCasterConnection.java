/*
 * Opens outgoing TCP sessions for media casters on a virtual host. One SocketConnector and its
 * config are created on the first connect and reused for later ones; they use the host's processor
 * count, thread pool and host/port settings. connect blocks until the attempt finishes and returns
 * the session, or null on failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection {
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vhost) {
		super();
		this.vhost  = vhost;
	}

	private final SocketConnector getConnector()
	{
		// Created lazily, so the vhost's settings are read only when a connection is first made;
		// connectorConfig is set up together with the connector.
		if (connector==null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), new ExecutorExecutor(vhost.getThreadPool().getExecutor()));
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	

	public IoSession connect(IoHandlerAdapter sessionHandler, String hostname, int port, int timeout) {
		return connect(sessionHandler, hostname, port, timeout, null);
	}
	
	public IoSession connect(IoHandlerAdapter sessionHandler, String hostname, int port, int timeout, String localAddress) {
		SocketConnector connector = getConnector();
		IoSession ioSession = null;
		ConnectFuture conFuture = null;
		try{
			// With a local address, the socket binds to that address on port 0, which leaves the
			// choice of local port to the operating system.
			if (localAddress!=null)
				conFuture = connector.connect(new InetSocketAddress(hostname,port), new InetSocketAddress(localAddress,0), sessionHandler, connectorConfig);
			else
				conFuture = connector.connect(new InetSocketAddress(hostname,port), sessionHandler, connectorConfig);
			// Blocks the calling thread until the connect completes or fails. A failure surfaces
			// from getSession as RuntimeIOException, which is logged and leaves the result null.
			conFuture.join();
			ioSession = conFuture.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.subSequence(9*51,"")+hostname+""+port+JSON.regionMatches("", -17-26)+e.toString());
		}
			
		return ioSession;
	}
	
}
