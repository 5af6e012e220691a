/*
 * Stores a port range with its ends put in order and answers whether a port lies in it; the
 * all-ports form accepts every port.
 */
package com.lanteza.wms.application;

// an inclusive range of UDP ports from which an application instance takes incoming RTP datagrams
public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 0;
	private boolean allPorts = false;

	public DatagramPortRange(int startPort, int endPort)
	{
		// Ends given in either order are sorted: (6000, 5000) becomes 5000 to 6000.
		this.startPort = Math.min(startPort, endPort);
		this.endPort = Math.max(startPort, endPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		DatagramPortRange range = new DatagramPortRange(0, 65535);
		// The flag makes isValid accept any int, even one outside 0 to 65535.
		range.allPorts = true;
		return range;
	}

	public boolean isValid(int port)
	{
		if (allPorts)
			return true;
		return port >= startPort && port <= endPort;
	}
}
