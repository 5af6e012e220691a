/*
 * Records one unicast receiving connection on a shared MINA datagram acceptor and works out, at
 * construction, which of the acceptor's bound addresses it stands for. A static map, shared by all
 * instances and guarded by its own monitor, lists the addresses already claimed on each acceptor.
 * The map is weak-keyed, so an acceptor's entry can go once the acceptor is no longer referenced.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	// addresses of connections made on each acceptor, used to tell which bound address belongs to which connection
	private static Map<DatagramAcceptor, List<SocketAddress>> acceptorConnections = new WeakHashMap<DatagramAcceptor, List<SocketAddress>>();

	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;
	private SocketAddress address = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.address = findBoundAddress();
	}

	// the connection is made right after its bind: its address is the managed address that no live sibling holds
	private final SocketAddress findBoundAddress()
	{
		synchronized(acceptorConnections)
		{
			List<SocketAddress> siblings = acceptorConnections.get(acceptor);
			if (siblings == null)
			{
				siblings = new ArrayList<SocketAddress>();
				acceptorConnections.put(acceptor, siblings);
			}

			// Drops claims whose address is null or no longer bound on the acceptor, so that freed
			// addresses can be claimed again.
			Iterator<SocketAddress> iter = siblings.iterator();
			while (iter.hasNext())
			{
				SocketAddress sibling = iter.next();
				if (sibling == null || !acceptor.isManaged(sibling))
					iter.remove();
			}

			SocketAddress found = null;
			// Picks the first managed address, in the acceptor's order, that no remaining claim
			// holds; if all are held, found stays null, and that null is recorded and then pruned
			// on the next call.
			for (Object obj : acceptor.getManagedServiceAddresses())
			{
				SocketAddress managed = (SocketAddress)obj;
				boolean taken = false;
				for (SocketAddress sibling : siblings)
				{
					if (managed.equals(sibling))
					{
						taken = true;
						break;
					}
				}
				if (!taken)
				{
					found = managed;
					break;
				}
			}

			siblings.add(found);
			return found;
		}
	}

	public SocketAddress getAddress()
	{
		return address;
	}
}
