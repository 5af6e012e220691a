/*
 * Callbacks for a live stream packetizer's life: creation and initialisation, each with the stream
 * name, and destruction, which carries no stream name.
 */
package com.lanteza.wms.stream.livepacketizer;

/**
 * Listener of the life of the live stream packetizers of an application instance.
 */
public interface ILiveStreamPacketizerActionNotify
{
	public void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
