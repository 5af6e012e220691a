/*
 * Holds a chunk's header fragment in one mutable field, which stays null until setHeaderData is
 * called.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

/**
 * The header bytes of a DVR chunk (moof with the DVR atoms and the mdat header) that go before its media.
 */
public class DvrChunkHeader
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
