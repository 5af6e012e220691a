/*
 * Tells whether a text address is multicast, and accepts an IPv6 address in brackets.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	/**
	 * True for a multicast address (IPv4 224.0.0.0/4, IPv6 ff00::/8); a host name is resolved first.
	 */
	public static boolean isAddressMulticast(String address)
	{
		if (address == null)
			return false;
		address = address.trim();
		if (address.startsWith("[") && address.endsWith("]"))
			address = address.substring(1, address.length() - 1);
		if (address.length() == 0)
			return false;
		try
		{
			// Any lookup or parse failure gives false.
			return InetAddress.getByName(address).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
