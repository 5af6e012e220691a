/*
 * Declares one method that accepts each packet the sorter releases.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Takes the packets that the packet sorter releases, in timecode order, for one destination.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder packet);
}
