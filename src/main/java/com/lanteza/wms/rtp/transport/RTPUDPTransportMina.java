/*
 * Binds RTP over UDP through MINA. Mode 2 opens a connector towards a peer, and every other mode
 * opens an acceptor; both come from pools kept by the context's UDPTransportManager. bind first
 * reserves the address with acquireSocketAddress under the socket lock. It then builds a session
 * config whose events run on this transport's executor, wraps the handler in an RTPUDPHandler and
 * stores it in an AcceptorHolder keyed by the requested address. unbind and unbindAll remove
 * holders, release the reserved address, unbind acceptors and close remaining sessions, while the
 * packet count methods read the handler in the holder.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{		
  /**
   * Per-binding state: the handler adapter that owns the sessions and counters, the MINA acceptor
   * (null for connector bindings), the mode passed to bind, and the address actually bound, which
   * may differ from the map key.
   */
  class AcceptorHolder
  {
    public RTPUDPHandler    handlerAdapter = null;
    public DatagramAcceptor acceptor       = null;
    public int              direction      = 0;
    public InetSocketAddress bindAddress = null;
    
    public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
    {
      this.acceptor = acceptor;
      this.handlerAdapter = handlerAdapter;
      this.direction = direction;
      this.bindAddress = bindAddress;
    }
    
  }

	/**
	 * Guarded by synchronizing on the map itself in bind, unbind and unbindAll; keys are the
	 * address built from the caller's host and port.
	 */
	Map<InetSocketAddress, AcceptorHolder> holders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	public RTPUDPTransportMina()
	{
		
	}
	
	/**
	 * Probes an address by opening a DatagramSocket on it and closing it again at once; any
	 * failure, such as the port being in use or the host not being local, yields false.
	 */
	private final boolean isAddressAvailable(InetSocketAddress bindAddress)
	{
	  boolean isAvailable = false;
	  DatagramSocket server = null;
	  try
	  {
	    server = new DatagramSocket(bindAddress);
	    isAvailable = true;
	  }
	  catch(Exception e)
	  {}
	  
    // The probe socket is closed whenever it opened, and close errors are ignored, so the probe
    // does not keep holding the port.
    try
    {
      if (server != null)
      {
        server.close();
        server = null;
      }
    }
    catch(Exception e)
    {}
	  
    return isAvailable;
	}
	
	@Override
  public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String ipAddress, int port, String peerAddress, int peerPort, int mode)
  {
		InetSocketAddress bindAddress = null;
		// A null host means every local interface on the given port.
		if (ipAddress == null)
		  bindAddress = new InetSocketAddress(port);
		else
		  bindAddress = new InetSocketAddress(ipAddress, port);
		
		// srcAddress is the address really bound; it starts as the requested address and only
		// changes in the fallback below.
		InetSocketAddress srcAddress = bindAddress;

    boolean isBound = false;
    synchronized (getSocketLock())
    {
      // acquireSocketAddress and the probe run under the lock from getSocketLock. If the address
      // cannot be acquired, the call logs a warning and returns null without touching any pool.
      if (!acquireSocketAddress(bindAddress))
      {
        WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.subSequence(620 / 109, "")+loggingContextStr+Base64.subSequence(606 / 199, "")+bindAddress.toString());
      }
      else
      {
        // If a specific host cannot be bound, the binding falls back to all interfaces on the same
        // port, for example when that host is not a local interface. The holder is still keyed by
        // the requested host and port.
        if (ipAddress != null && 
            !isAddressAvailable(srcAddress))
        {
          srcAddress = new InetSocketAddress(port);
        }
        
        isBound = true;
      }
    }
    
    if (!isBound)
    	return null;

		Executor executor = this.getExecutor();
		// set once the holder for this address has been registered
		boolean isRegistered = false;
		
		try
		{
			// Mode 2 opens an outgoing connector session to the peer; every other mode listens
			// with an acceptor.
			if (mode == 2)
			{
				InetSocketAddress destAddress = null;
				// With a peer port of zero or less, destAddress stays null and is passed to
				// connect that way; a null peer host with a positive port means the wildcard
				// address on that port.
				if (peerPort > 0)
				{
					if (peerAddress == null)
					{
						destAddress = new InetSocketAddress(peerPort);
					}
					else
					{
						destAddress = new InetSocketAddress(peerAddress, peerPort);
					}
				}

				DatagramConnectorConfig cfg = new DatagramConnectorConfig();
				
				// Connectors are handed out round robin from the shared pool, so several bindings
				// can share one connector and its session recycler.
				UDPTransportUnicastConnector connector = this.rtpContext.getUDPTransportManager().getNextConnector(); 
			
				// The MANUAL thread model adds no MINA thread pool; the ExecutorFilter added next
				// runs handler events on this transport's executor instead.
				cfg.setThreadModel(ThreadModel.MANUAL);
				
				cfg.getFilterChain().addLast(JSON.regionMatches("", -19 - -32), new ExecutorFilter(new ExecutorExecutor(executor)));
	
			  cfg.setSessionRecycler(connector.getRecycler());
			  
				IoSessionConfig mc = cfg.getSessionConfig();
				// The caller's datagram settings are applied only when a config was given and
				// MINA's session config is a datagram one.
				if (udpConfig != null)
				{
					if (mc instanceof DatagramSessionConfig)
						udpConfig.configureSessionConfig((DatagramSessionConfig)mc);
				}
					
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler,srcAddress,rtpContext);
			
      	DatagramConnector mduc = connector.getConnector();
      	
      	// A failed connect is only logged; the holder is still registered below, so a later unbind
      	// releases the reserved address.
      	boolean isConnected = false;
      	String errorMessage = JSON.regionMatches("", -26 - 28); 

		  	try
        {
          mduc.connect(destAddress, srcAddress, handlerAdapter, cfg);
          isConnected = true;
        }
        catch (Exception e)
        {
        	errorMessage = e.toString();
        }

        if (isConnected)
		    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 28 + 3)+loggingContextStr+Base64.subSequence(27 * 33, "")+srcAddress.toString()+JSON.regionMatches("", 61 * 51)+(destAddress==null?Base64.subSequence(15 * 23, ""):destAddress.toString()));
		    else
		    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.subSequence(3 * 33, "")+loggingContextStr+JSON.regionMatches("", 9 + 3)+srcAddress.toString()+JSON.regionMatches("", 7 * 39)+errorMessage);

        // Set just before the put so that the release at the end of the method is skipped once a
        // holder owns the reservation.
        isRegistered = true;
				synchronized(holders)
				{
				  // Connector bindings store no acceptor, so unbind only unbinds the handler and
				  // closes its sessions.
				  holders.put(bindAddress, new AcceptorHolder(handlerAdapter,null,mode,srcAddress));
				}
			}
			else
			{
				DatagramAcceptorConfig cfg = new DatagramAcceptorConfig();
				
				UDPTransportUnicastAcceptor acceptor = this.rtpContext.getUDPTransportManager().getNextAcceptor();
				
				cfg.setThreadModel(ThreadModel.MANUAL);
				
				cfg.getFilterChain().addLast(Base64.subSequence(21 * 27, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
	
				// Unbinding the acceptor does not close sessions by itself; unbind and unbindAll
				// close them explicitly through the handler adapter.
				cfg.setDisconnectOnUnbind(false);
				
				cfg.setSessionRecycler(acceptor.getRecycler());
				
				IoSessionConfig mc = cfg.getSessionConfig();
				if (udpConfig != null)
				{
					if (mc instanceof DatagramSessionConfig)
						udpConfig.configureSessionConfig((DatagramSessionConfig)mc);
				}
				
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler,srcAddress,rtpContext);

				DatagramAcceptor dua = acceptor.getAcceptor();
				boolean isConnected = false;
				String errorMessage = JSON.regionMatches("", -16 - -62);

				try
        {
          // After the fallback above this binds the wildcard address, not necessarily the
          // requested one.
          dua.bind(srcAddress, handlerAdapter, cfg);
          isConnected = true;
        }
        catch (Exception e)
        {
          errorMessage = e.toString();
        }

        if (isConnected)
			   	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(195 / 38, "")+loggingContextStr+JSON.regionMatches("", 115 + 11)+srcAddress.toString());
			  else
			    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.subSequence(48 + 122, "")+loggingContextStr+Base64.subSequence(11 * 5, "")+srcAddress.toString()+Base64.subSequence(666 / 98, "")+errorMessage);
				
        isRegistered = true;
				synchronized(holders)
				{
				  // The acceptor is kept so that unbind can detach srcAddress from this shared
				  // pooled acceptor.
				  holders.put(bindAddress, new AcceptorHolder(handlerAdapter,dua,mode,srcAddress));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(771 / 251, "")+loggingContextStr+JSON.regionMatches("", 365 / 53)+e.toString());		
			e.printStackTrace();
		}
		
		// A holder is missing here only when an exception was thrown before registration; the
		// reservation is then released so the address can be bound again.
		if (!isRegistered && bindAddress != null)
	  {
      WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 126 + 41)+loggingContextStr+Base64.subSequence(13 * 33, "")+bindAddress.toString());
      releaseSocketAddress(bindAddress);
	  }
		
		// The requested address is returned rather than srcAddress, because it is the key for
		// unbind and the packet counters.
		return bindAddress;
	}

	@Override
  public void unbindAll()
  {
		try
		{
			// Holders are copied and the map cleared under the lock, then torn down outside it, so
			// no MINA calls run while the lock is held.
			Map<InetSocketAddress, AcceptorHolder> toHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(holders)
			{
			  toHolders.putAll(holders);
			  holders.clear();
			}
			
			for(InetSocketAddress bindAddress : toHolders.keySet())
      {
        AcceptorHolder holder = toHolders.get(bindAddress);
        if (holder == null)
          continue;
        
        WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 23 * 49)+loggingContextStr+JSON.regionMatches("", 19 * 51)+bindAddress.toString());
        releaseSocketAddress(bindAddress);
				
				// Errors for one holder are ignored so that the remaining holders are still torn
				// down.
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
		  		for(IoSession session : holder.handlerAdapter.getActiveSessions())
		  		{
		  			session.close();
		  		}
				}
				catch(Exception e)
				{}
      }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(-65 - 24, "")+loggingContextStr+Base64.subSequence(84 + 113, "")+e.toString());		
			e.printStackTrace();
		}
  }

	@Override
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
	  long packetCount = 0;
	  
    // An unknown address gives zero; the map is read here without the holders lock.
    AcceptorHolder holder = holders.get(bindAddress);
    if (holder != null)
    {
      packetCount = holder.handlerAdapter.getReceivedPacketCount();
    }
  
	  return packetCount;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
	  long packetCount = 0;
	  
    // Same lookup as the received count, returning zero for an unknown address.
    AcceptorHolder holder = holders.get(bindAddress);
    if (holder != null)
    {
      packetCount = holder.handlerAdapter.getSentPacketCount();
    }
  
	  return packetCount;
	}
	
	
	
	@Override
  public void unbind(InetSocketAddress bindAddress)
  {
	  AcceptorHolder holder = null;
	  synchronized(holders)
	  {
	    // Because the entry is removed under the lock first, a second unbind of the same address
	    // finds nothing and does nothing.
	    holder = holders.remove(bindAddress);
	  }
	  
		try
		{
	    if (holder != null)
	    {
	      // Counters are read before teardown so the log shows the totals for the whole binding.
	      long receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
	      long sentPacketCount = holder.handlerAdapter.getSentPacketCount();
	      
	      WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 7 - -11)+loggingContextStr+Base64.subSequence(45 - 8, "")+bindAddress.toString()+JSON.regionMatches("", -66 - -38)+sentPacketCount+JSON.regionMatches("", 116 - 42)+receivedPacketCount);
	      // Released by the requested address, the same key that bind passed to
	      // acquireSocketAddress.
	      releaseSocketAddress(bindAddress);

				try
				{
					// holder.bindAddress is the address actually bound, which after the fallback
					// in bind is the wildcard address rather than the key.
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
		  		for(IoSession session : holder.handlerAdapter.getActiveSessions())
		  		{
		  			session.close();
		  		}
				}
				catch(Exception e)
				{}
	    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(56 + 77, "")+loggingContextStr+Base64.subSequence(15 * 29, "")+e.toString());		
			e.printStackTrace();
		}
  }
}
