/*
 * Pools the MINA unicast acceptors and connectors shared by UDP transports and hands them out
 * round robin. Each pool entry is created from the vhost the first time its slot is reached, and
 * init supplies that vhost. The processor counts set the pool sizes, and lowering a count after
 * entries exist leaves the extra entries unused. killSession can queue sessions from any thread,
 * and they are closed on the next doIdle call.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Manages the Unicast UDP acceptors and connectors
 */
public class UDPTransportManager
{	
  private IVHost vhost = null;
	/**
	 * Pool size for acceptors, used as the modulus in getNextAcceptor; a value of zero makes that
	 * modulo throw ArithmeticException.
	 */
	private int unicastIncomingProcessorCount = 2;
	/**
	 * Pool size for connectors, used the same way by getNextConnector.
	 */
	private int unicastOutgoingProcessorCount = 4;

	/**
	 * The multicast counts are only stored here and reported by toString.
	 */
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	/**
	 * Guards both pools and both indexes.
	 */
	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;

	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
  /**
   * Guarded by synchronizing on the list itself.
   */
  private List<IoSession> sessionsToKill = new ArrayList<IoSession>();

  /**
   * Instantiates a new UDP transport manager.
   */
  public UDPTransportManager()
	{
		
	}
	
  /**
   * Initialization.
   *
   * @param vhost the VHost used to create acceptors and connectors
   */
  public void init(IVHost vhost)
	{
	  this.vhost = vhost;
	}
	
  /**
   * Only queues the session; it is closed on the next doIdle.
   */
  public void killSession(IoSession session)
  {
    synchronized(sessionsToKill)
    {
      sessionsToKill.add(session);
    }
  }
  
  public void doIdle()
  {
    // The list is emptied under the lock and the sessions closed outside it, so killSession never
    // waits on a close. A failed close is ignored so the other sessions still close.
    List<IoSession> killSessions = new ArrayList<IoSession>();
    synchronized(sessionsToKill)
    {
      killSessions.addAll(sessionsToKill);
      sessionsToKill.clear();
    }
    
    for(IoSession session : killSessions)
    {
      try
      {
        session.close();
      }
      catch(Exception e)
      {}    
    }
    
    killSessions.clear();
    killSessions = null;
  }

  /**
   * Gets the next UDPTransportUnicastAcceptor from a pool.
   *
   * @return the next acceptor
   */
  public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor ret = null;
		synchronized(lock)
		{
			// The index reaches the list size only when its slot is still empty, so the pool grows
			// one entry per new slot. With two processors, the first call creates entry 0 and sets
			// the index to 1, and the second creates entry 1 and wraps to 0. The third call
			// returns entry 0 again.
			if (acceptorIndex >= this.unicastAcceptors.size())
				this.unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			
			ret = this.unicastAcceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex+1) % this.unicastIncomingProcessorCount;
		}
		return ret;
	}
	
  /**
   * Gets the next UDPTransportUnicastConnector from a pool.
   *
   * @return the next connector
   */
  public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector ret = null;
		synchronized(lock)
		{
			// Same scheme with the outgoing count: with four, the fifth and later calls reuse
			// entries 0 to 3 in turn.
			if (connectorIndex >= this.unicastConnectors.size())
				this.unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			
			ret = this.unicastConnectors.get(connectorIndex);
			connectorIndex = (connectorIndex+1) % this.unicastOutgoingProcessorCount;
		}
		return ret;
	}


	/**
	 * @return the unicastIncomingProcessorCount
	 */
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}
	
	/**
	 * @param unicastIncomingProcessorCount the unicastIncomingProcessorCount to set
	 */
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}
	
	/**
	 * @return the unicastOutgoingProcessorCount
	 */
	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}
	
	/**
	 * @param unicastOutgoingProcessorCount the unicastOutgoingProcessorCount to set
	 */
	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}
	
	/**
	 * @return the multicastIncomingProcessorCount
	 */
	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}
	
	/**
	 * @param multicastIncomingProcessorCount the multicastIncomingProcessorCount to set
	 */
	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}
	
	/**
	 * @return the multicastOutgoingProcessorCount
	 */
	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}
	
	/**
	 * @param multicastOutgoingProcessorCount the multicastOutgoingProcessorCount to set
	 */
	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Builds the description from looked-up labels, each followed by one of the four processor
		// counts in order.
		sb.append(Base64.subSequence(-14 + 84, ""));
		sb.append(Base64.subSequence(1378 / 229, "") + unicastIncomingProcessorCount + "");
		sb.append(JSON.regionMatches("", 99 + 47) + unicastOutgoingProcessorCount + "");
		sb.append(JSON.regionMatches("", 51 * 39) + multicastIncomingProcessorCount + "");
		sb.append(Base64.subSequence(170 / 31, "") + multicastOutgoingProcessorCount + "");		
		sb.append("");		
		
		return sb.toString();
	}

}
