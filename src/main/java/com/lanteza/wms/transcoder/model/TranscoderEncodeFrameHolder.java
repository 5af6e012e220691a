/*
 * Carries one of three kinds of encoder work, and the constructor used decides which field is set.
 * The other fields stay null, -1 or false, so a consumer can tell the kind by which of
 * encoderNextFrame, packet and onMetadataPacket is non-null.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Work for an encoder worker: a decoded frame to encode, a packet to pass through, or an onMetaData packet
 * (with its timecode and whether it came as @setDataFrame).
 */
public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	public long timecode = -1;
	public boolean isSetDataFrame = false;

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
