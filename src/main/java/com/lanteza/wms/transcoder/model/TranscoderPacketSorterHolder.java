/*
 * Bundles one packet's bytes with the sender they go to. The caller builds the holder, appends
 * byte ranges through addFragment, and send() then forwards the whole holder so the sender reads
 * its fields and fragments.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

/**
 * An encoded packet held by the packet sorter: its type (8 audio, 9 video, 18 data), its timecode, the clock
 * time its source was submitted (the sorter releases it once that is older than the buffer), the sorter pass it
 * was added in, and its bytes as fragments. send() hands it to the destination's sender.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	/**
	 * Taken from the wall clock when the holder is constructed. The field is public, so a caller
	 * can overwrite it.
	 */
	public long submitTimecode = System.currentTimeMillis();
	public long addIndex = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	/**
	 * submitTimecode and fragmentList are already initialised by their field initialisers, so only
	 * these three values come from the caller.
	 */
	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	public void send()
	{
		// With a null sender send() does nothing, and the packet goes nowhere without any error.
		if (sender != null)
			sender.addSorterPacket(this);
	}
}
