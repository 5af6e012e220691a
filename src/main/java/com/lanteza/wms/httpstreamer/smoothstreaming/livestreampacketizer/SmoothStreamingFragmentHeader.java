/*
 * Wraps a single PacketFragment, the header bytes of one fragment, which callers set and read; it
 * stays null until set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// the boxes that start a fragment: moof, then the mdat header (or, for a data track, the whole fragment)
public class SmoothStreamingFragmentHeader
{
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
