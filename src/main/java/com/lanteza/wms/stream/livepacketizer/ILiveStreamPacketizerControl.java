/*
 * A single yes-or-no check, given a packetizer name and a published stream, that decides whether
 * the stream is packetized.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a published stream is handed to a live stream packetizer.
 */
public interface ILiveStreamPacketizerControl
{
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream);
}
