/*
 * Checks the UDP port manager: even/odd port pairs that don't repeat, lookup of a port's pair,
 * release and reuse of a pair, and socket addresses that can be held once until released.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void handsOutDistinctEvenOddPairs()
	{
		UDPPortManager manager = new UDPPortManager();
		manager.setDatagramStaringPort(47101);

		int first = manager.acquireUDPPortPair();
		int second = manager.acquireUDPPortPair();
		assertEquals(0, first % 2);
		// The start is set to 47101, an odd port, so the test accepts 47100, the even port below
		// it, as the lowest first pair.
		assertTrue(first >= 47100);
		assertEquals(0, second % 2);
		assertTrue(second != first);
		assertTrue(manager.isPortAutoAssigned(first + 1));

		assertArrayEquals(new int[] {second, second + 1}, manager.expandToPortPair(second + 1));

		manager.releaseUDPPortPair(first);
		assertFalse(manager.isPortAutoAssigned(first));
		// a pair asked for by number is not auto-assigned, and can't be taken twice
		assertEquals(first, manager.acquireUDPPortPair(first + 1));
		assertFalse(manager.isPortAutoAssigned(first));
		// -1 means the request was refused.
		assertEquals(-1, manager.acquireUDPPortPair(first));
	}

	@Test
	public void socketAddressIsAcquiredOnce()
	{
		UDPPortManager manager = new UDPPortManager();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 47200);
		assertTrue(manager.acquireSocketAddress(address));
		assertFalse(manager.acquireSocketAddress(new InetSocketAddress("127.0.0.1", 47200)));
		assertTrue(manager.releaseSocketAddress(address));
		assertTrue(manager.acquireSocketAddress(address));
	}
}
