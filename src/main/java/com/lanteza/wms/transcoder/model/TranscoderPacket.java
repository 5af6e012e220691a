/*
 * Public fields with no behaviour. Readers take len bytes from buffer, which may be longer, rather
 * than buffer.length.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A packet that the native encoders hand back: the encoded bytes (len of them are used), the timecode in the
 * encoder's timescale, the composition time offset and the FLV frame type (1 key frame, 2 inter frame).
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
