/*
 * A mutable holder for the bytes buffer[offset, offset + len) that RtmpSessionInfo keeps in its
 * list of leftovers.
 */
package com.lanteza.wms.server;

/**
 * Received bytes kept for the next request of a session: a slice of a byte array.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
