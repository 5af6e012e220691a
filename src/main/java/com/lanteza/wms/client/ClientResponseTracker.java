/*
 * Keeps per-response counters under the object's lock. Every queued byte raises both size and
 * remaining, while written bytes lower only remaining, so the difference between them is what has
 * gone out. A packet count and a free-form info map are kept alongside.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

// follows one response to an RTMP client through the socket: bytes queued, bytes still unsent, the write requests
// not yet complete, and what the players put on it (the packets it carried) to find out how far the client has got
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	// bytes queued for writing; returns the bytes still unsent
	public synchronized long incTotalSize(long byteCount)
	{
		size += byteCount;
		remaining += byteCount;
		return remaining;
	}

	public synchronized void decRemaingSize(long byteCount)
	{
		// Remaining is clamped at zero, so getSent can reach size but never exceed it; e.g. 1000
		// bytes queued and 1200 reported written leaves remaining 0 and sent 1000.
		remaining -= byteCount;
		if (remaining < 0)
			remaining = 0;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return size;
	}

	// bytes of this response already written to the socket
	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		// Never goes below zero; extra decrements are ignored.
		if (packetCount > 0)
			packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
