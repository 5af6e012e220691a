/*
 * Plain holder whose byte ranges are array, offset and length triples; data may be null when only
 * the header is sent.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

// an HDS repeater item ready to be sent: header block, optional data block, timecode and the packet type it travels as
public class SanJoseRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;

	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;

	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
}
