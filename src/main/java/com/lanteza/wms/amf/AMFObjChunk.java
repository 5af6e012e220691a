/*
 * A plain holder for a byte array slice; AMFObj.addChunk fills it with a private copy at offset 0,
 * and the fields are public and unchecked.
 */
package com.lanteza.wms.amf;

/**
 * One chunk of an RTMP message's body as it was received: a slice of a byte array.
 */
public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
