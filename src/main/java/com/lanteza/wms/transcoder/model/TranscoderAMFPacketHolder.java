/*
 * Pairs a packet with System.currentTimeMillis read at construction, so the holder must be created
 * when the packet arrives for the waiting time to be right.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for the decoder, with the clock time it arrived (the behind filter measures how long
 * the oldest one waits).
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = -1;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		this.systime = System.currentTimeMillis();
	}
}
