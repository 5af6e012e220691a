/*
 * Callback through which a writer of FLV packets lets a caller replace a packet, given its type
 * and timecode, before it is written.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Lets a writer of FLV data packets change a packet (e.g. the timecodes inside it) before it is written;
 * returns the buffer to write instead, or null to write the packet as it is.
 */
public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer data, byte type, long timecode);
}
