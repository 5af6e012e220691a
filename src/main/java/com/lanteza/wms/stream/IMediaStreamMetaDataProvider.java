/*
 * onStreamStart receives the packet list to fill and the timecode at which the stream starts.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

/**
 * Supplies the data packets (onMetaData and the like) that a player sends before the first media packet.
 */
public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List<AMFPacket> packets, long timecode);
}
