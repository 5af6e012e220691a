/*
 * Tracks incoming multicast bindings for a virtual host. Each bind starts a dedicated
 * MulticastListener thread that feeds datagrams to the given handler, wraps it in a
 * MulticastIncomingConnection and records it in a list guarded by lock. unbind removes a known
 * connection, marks it closed and tells its listener to leave the group and stop.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vhost = null;
	private int bindIndex = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
    private Executor executor = null;
	private long connectionCount = 0L;
	
	public void init(int bindIndex, IVHost vhost)
	{
		this.vhost = vhost;
        // Executor from the host's transport thread pool, passed to every listener that bind
        // creates; init must run before bind.
        executor = this.vhost.getTransportThreadPool().getExecutor();		
	}
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String mcAddress, int mcPort)
	{
		MulticastIncomingConnection conn =  null;
		try
		{
			synchronized (lock)
			{
				MulticastListener listener = new MulticastListener();
				listener.bind(config, executor, handler, mcAddress, mcPort);
				conn = new MulticastIncomingConnection(this, listener);
				connections.add(conn);
				connectionCount++;
				// The listener is recorded before it starts, and as a daemon thread it does not
				// keep the JVM alive.
				listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
				listener.start();
			}			
		}
        catch (Exception e)
        {
    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence(425 / 80, "")+e.toString());
            e.printStackTrace();
        }
		return conn;
	}

	public void unbind(IUDPTransportIncomingConnection conn)
	{
		MulticastIncomingConnection mConn = null;
		try
		{
			synchronized (lock)
			{
				if (conn instanceof MulticastIncomingConnection)
				{
					// Unknown or already removed connections are ignored, so a repeated unbind
					// leaves the count unchanged.
					if (connections.contains(conn))
					{
						mConn = (MulticastIncomingConnection)conn;
						connectionCount--;
						connections.remove(mConn);
					}
				}
			}
			// Closing runs outside lock, under the connection's own monitor.
			if (mConn != null)
			{
				synchronized (mConn)
				{
					mConn.isOpen = false;
					mConn.listener.unbind();
				}
			}			
		}
        catch (Exception e)
        {
    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence(21 * 5, "")+e.toString());
            e.printStackTrace();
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
