/*
 * Pairs a slice of a shared MINA buffer with the list of messages still incomplete, so a worker
 * can go on parsing them.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Received bytes of a client waiting for its worker: a buffer slice and the partial functions it continues.
 */
public class RequestData
{
	private ByteBuffer buffer = null;
	private int offset = 0;
	private int length = 0;
	private List partials = null;

	/**
	 * Stores the references as given; neither the buffer nor the list is copied.
	 */
	public RequestData(ByteBuffer buffer, int offset, int length, List partials)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		this.partials = partials;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}

	public List getPartials()
	{
		return partials;
	}
}
