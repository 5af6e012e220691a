/*
 * Holds one sample of a live fragment: its type, timecode, composition offset, frame type and the
 * data, kept as a list of byte ranges instead of one array. The size is summed from those ranges
 * on each call, so it always matches the current list.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

// one sample of a Smooth Streaming fragment: its type, time and composition offset (100ns), frame type and data
public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	/**
	 * Never null: the setter swaps a null argument for an empty list, so getSize and callers can
	 * iterate without a check.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	// FLV frame type: 1 key frame, 2 inter frame
	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList == null ? new PacketFragmentList() : fragmentList;
	}

	// sample size: the bytes of all its fragments
	public int getSize()
	{
		// Recounted on every call, e.g. ranges of 100 and 28 bytes give 128, and an empty list
		// gives 0.
		int size = 0;
		for (IPacketFragment fragment : fragmentList.getFragments())
			size += fragment.getLen();
		return size;
	}
}
