/*
 * Three sets hold the state: reserved pair bases, the subset of those chosen automatically, and
 * bound socket addresses. Every method that reads or changes them synchronizes on lock, and
 * getLock hands out that same object, so a caller that synchronizes on it holds off all of these
 * methods. Pairs are always keyed by their even RTP port. The automatic search keeps its resume
 * point in nextPort and wraps back to the starting port.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out UDP port pairs (an even RTP port and the odd RTCP port after it) and keeps
 * track of the socket addresses that are bound, so that two transports never bind the same one.
 */
public class UDPPortManager
{
	public static final int MAXPORT = 65535;

	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	/**
	 * -1 means there is no resume point, so the search starts at the first pair; the starting-port
	 * setter resets it so that a new start takes effect on the next search.
	 */
	private int nextPort = -1;
	private Set<Integer> acquiredPairs = new HashSet<Integer>();
	private Set<Integer> autoAssignedPairs = new HashSet<Integer>();
	private Set<SocketAddress> acquiredAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public UDPPortManager()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	// the name is the one its caller uses
	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	/**
	 * Returns false when an equal address is already held, so the first caller wins; release needs
	 * an equal SocketAddress.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return acquiredAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return acquiredAddresses.remove(socketAddress);
		}
	}

	/**
	 * The RTP/RTCP pair that holds port: {even port, even port + 1}.
	 */
	public int[] expandToPortPair(int port)
	{
		// Odd ports step down to the even port before them: 6971 gives {6970, 6971}, and 6970
		// gives the same pair.
		int rtpPort = (port % 2 == 0) ? port : port - 1;
		return new int[] {rtpPort, rtpPort + 1};
	}

	/**
	 * Reserves the pair that holds port. Returns the pair's RTP (even) port, or -1 if it is taken.
	 */
	public int acquireUDPPortPair(int port)
	{
		int rtpPort = expandToPortPair(port)[0];
		synchronized(lock)
		{
			// Only the reservation set is checked here, not whether the OS will bind the ports;
			// 65534/65535 is the highest pair accepted.
			if (rtpPort < 0 || rtpPort + 1 > MAXPORT || acquiredPairs.contains(rtpPort))
				return -1;
			acquiredPairs.add(rtpPort);
			return rtpPort;
		}
	}

	/**
	 * Reserves the next free pair at or above the starting port whose two ports can both be bound here.
	 * Returns the RTP (even) port, or -1 if none is free.
	 */
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// A start below 2 becomes 2, and an odd start is rounded down, so a start of 6971
			// searches from 6970.
			int firstPort = expandToPortPair(Math.max(datagramStartingPort, 2))[0];
			if (nextPort < firstPort || nextPort + 1 > MAXPORT)
				nextPort = firstPort;

			// Bounds the loop so that each pair is tried once: from 6970 that is (65535 - 6970 +
			// 1) / 2 = 29283 pairs.
			int pairCount = (MAXPORT - firstPort + 1) / 2;
			int port = nextPort;
			for (int i = 0; i < pairCount; i++)
			{
				// Past the last pair the search wraps to firstPort, which also covers pairs below
				// where the previous search stopped.
				if (port + 1 > MAXPORT)
					port = firstPort;

				if (!acquiredPairs.contains(port) && isPortFree(port) && isPortFree(port + 1))
				{
					acquiredPairs.add(port);
					autoAssignedPairs.add(port);
					nextPort = port + 2;
					return port;
				}
				port += 2;
			}
		}

		WMSLoggerFactory.getLogger(UDPPortManager.class).warn("UDPPortManager.acquireUDPPortPair: no free port pair at or above " + datagramStartingPort);
		return -1;
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			acquiredPairs.remove(port);
			autoAssignedPairs.remove(port);
		}
	}

	/**
	 * True if port belongs to a pair that acquireUDPPortPair() chose (not one asked for by number).
	 */
	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPairs.contains(expandToPortPair(port)[0]);
		}
	}

	/**
	 * Probes by binding a DatagramSocket on the wildcard address and closing it at once; any
	 * failure, not only a port already in use, counts as not free.
	 */
	private static boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}
