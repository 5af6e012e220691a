/*
 * Holds one read packet with its codec and data offset, plus either a codec config flag or its
 * sample number and sample description, depending on the constructor used. The packet getters
 * return -1 for the type and 0 for the timecode when the packet is null.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

// a packet read from an MP4 file for an HTTP chunk: the AMF packet (millisecond timecode) and its time in the chunk's own timescale
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private int codec = -1;
	private int dataOffset = 0;
	private boolean codecConfig = false;
	private long sample = -1;
	private long sampleDesc = -1;

	/**
	 * Leaves sample and sampleDesc at -1.
	 */
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, boolean codecConfig)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.codecConfig = codecConfig;
	}

	/**
	 * Leaves codecConfig false.
	 */
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, long sample, long sampleDesc)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.sample = sample;
		this.sampleDesc = sampleDesc;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		return packet == null ? -1 : packet.getType();
	}

	public long getTimecode()
	{
		return packet == null ? 0 : packet.getAbsTimecode();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	/**
	 * Changes only the time in the chunk's timescale; the AMF packet's own millisecond timecode
	 * stays as it was.
	 */
	public void setTimecodeAlt(long timecodeAlt)
	{
		this.timecodeAlt = timecodeAlt;
	}

	public int getCodec()
	{
		return codec;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public long getSample()
	{
		return sample;
	}
}
