/*
 * Opens outbound TCP connections through one shared MINA socket connector and returns the
 * connected session. getInstance creates a single instance under a lock. The constructor fills a
 * HostPortConfig with address reuse and keep-alive. That config is copied into the connector
 * config when connect first builds the connector. Each connect call then writes its timeout into
 * that shared config, starts the connection, binding locally first if a bind address is given, and
 * blocks until the attempt finishes. It returns the session, or null after logging a failure.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection {
	
	/**
	 * Holds the shared instance; it stays null until the first getInstance call, and creation is
	 * guarded by lock so concurrent first calls see the same object.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance(){
		synchronized(lock){
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;		
		}
	}	
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = null;
	
	/**
	 * The constructor is public, so instances besides the shared one can exist; each builds its
	 * own connector lazily.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPConnection() 
	{
		hostPortConfig = new HostPortConfig();
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	// Lazily creates the shared connector and its configuration
	private final SocketConnector getConnector()
	{
		// The connector and its config are created together, so connectorConfig is non-null
		// whenever this returns a connector.
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();

       		hostPortConfig.configureSocketConnector(connectorConfig);
		}
		
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter ioHandler, String host, int port, int connectTimeout, String bindIpAddress)
	{
		IoSession ioSession = null;
        
        try {
        	SocketConnector connector = getConnector();
        	
        	// This relies on getConnector having run on the line above, since connectorConfig is
        	// only assigned there; the timeout is stored on the shared config and so affects every
        	// later connect that uses it.
        	connectorConfig.setConnectTimeout(connectTimeout);

        	ConnectFuture connectFuture = null;
        	
        	// Port 0 in the local address lets the operating system pick an ephemeral port, so
        	// only the local interface is fixed.
        	if (bindIpAddress != null)
        		connectFuture = connector.connect(new InetSocketAddress(host,port),new InetSocketAddress(bindIpAddress,0),ioHandler,connectorConfig);
        	else
        		connectFuture = connector.connect(new InetSocketAddress(host,port),ioHandler,connectorConfig);
        	 
        	// join blocks the calling thread until the attempt succeeds or fails; getSession then
        	// throws RuntimeIOException if the connection could not be made.
        	connectFuture.join();
        		
        	ioSession = connectFuture.getSession();
		}
        catch(RuntimeIOException e)
        {
			// On failure the host, port and exception are logged and ioSession stays null, so
			// callers must check for null.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.subSequence(7 * 23, "")+host+""+port+Base64.subSequence(62 + 95, "")+e.toString());
		}
		return ioSession;
	}
}
