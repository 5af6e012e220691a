/*
 * A mutable view of a byte range, together with its packet type, codec, two timecodes, key flag
 * and size before packetizing; the setters can move the range without copying the array.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

// packetized bytes (MPEG-TS packets, packed audio or an ID3 tag) of one packet or packet group, on their way into a chunk
public class CupertinoTSHolder
{
	private int type = 0;
	private int codec = -1;
	/**
	 * The array is held, not copied, so anyone sharing it must leave the range unchanged while the
	 * holder is in use.
	 */
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	/**
	 * Kept separately from timecode and never derived from it here; both are stored as given.
	 */
	private long timecode90 = 0;
	private boolean key = false;
	private int dataLen = 0;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	// bytes of media data (before packetizing) behind this holder, for the chunk size statistics
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
}
