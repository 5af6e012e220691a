/*
 * A packet as MP4 fragment writing sees it: timing, CTTS, frame type, size and data fragments.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public long getTimecode();

	public long getCTTS();

	public int getFrameType();

	public int getSize();

	public PacketFragmentList getFragmentList();
}
