/*
 * Keeps a reference to the caller's array, not a copy, so the array must stay unchanged while the
 * block is used; offset and len bound the bytes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

// a slice of a buffer that holds part of an HDS fragment
public class LiveStreamingSanJoseBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
