/*
 * Public fields filled by serialize; the header range always starts at 0, and the data range is
 * set only for TS items.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

// an HLS repeater item ready to be sent: header block, optional data block, timecode and the packet type it travels as
public class CupertinoRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;

	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;

	/**
	 * Null for items other than TS; for TS items it is the holder's own array. Header and data
	 * ranges laid end to end form the bytes that deserialize reads back.
	 */
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}
