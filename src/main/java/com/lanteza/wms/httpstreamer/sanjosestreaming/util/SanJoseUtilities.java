/*
 * Two static helpers for HDS output: the byte count of a bootstrap string, and the conversion of a
 * packet holder into one complete FLV tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// bytes of a null terminated string in a bootstrap info box
	public static int getABSTStringLength(String str)
	{
		// Null still costs its terminator byte; otherwise the bytes in the platform default
		// charset plus one, e.g. abc gives 4.
		if (str == null)
			return 1;
		return str.getBytes().length + 1;
	}

	/**
	 * The packet of a holder as an FLV tag, as HDS fragments carry it: type, data size (3 bytes), timestamp (3 bytes and
	 * an upper byte), stream id 0, the data, then the size of the tag (4 bytes). Null without a packet.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder == null ? null : holder.getPacket();
		if (packet == null)
			return null;

		// A positive holder type overrides the packet's own type.
		int type = holder.getType() > 0 ? holder.getType() : packet.getType();
		int dataSize = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] ret = new byte[11 + dataSize + 4];

		ret[0] = (byte)type;
		ret[1] = (byte)((dataSize >> 16) & 0xFF);
		ret[2] = (byte)((dataSize >> 8) & 0xFF);
		ret[3] = (byte)(dataSize & 0xFF);
		// The low 24 bits of the timecode go first and bits 24 to 31 last, e.g. 0x01020304 is
		// written 02 03 04 01.
		ret[4] = (byte)((timecode >> 16) & 0xFF);
		ret[5] = (byte)((timecode >> 8) & 0xFF);
		ret[6] = (byte)(timecode & 0xFF);
		ret[7] = (byte)((timecode >> 24) & 0xFF);
		ret[8] = 0;
		ret[9] = 0;
		ret[10] = 0;

		if (dataSize > 0)
			System.arraycopy(packet.getData(), 0, ret, 11, dataSize);

		// The trailer holds the tag length without itself, e.g. 100 data bytes make a 115 byte
		// array ending in 111.
		int tagSize = 11 + dataSize;
		int pos = 11 + dataSize;
		ret[pos] = (byte)((tagSize >> 24) & 0xFF);
		ret[pos + 1] = (byte)((tagSize >> 16) & 0xFF);
		ret[pos + 2] = (byte)((tagSize >> 8) & 0xFF);
		ret[pos + 3] = (byte)(tagSize & 0xFF);
		return ret;
	}
}
