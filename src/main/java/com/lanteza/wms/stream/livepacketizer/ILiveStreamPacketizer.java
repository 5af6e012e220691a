/*
 * Used by LiveStreamPacketizerRunner, which fetches packetizers from the stream map and replaces
 * one whose isActive is false. It calls startStream when getAndSetStartStream does not return the
 * stream being fed, then passes each packet to handlePacket and each timecode reset to
 * resetStream.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Turns the packets of a live stream into the chunks of an HTTP streaming format (LiveStreamPacketizerBase and
 * its subclasses); MediaStreamMap keeps one per stream name and packetizer name.
 */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public IMediaStream getAndSetStartStream(IMediaStream stream);

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public WMSProperties getProperties();

	public boolean isActive();

	public void shutdown();

	public int getLiveStreamPacketizerId();

	public void setLiveStreamPacketizerId(int id);

	public void setRepeaterEdge(boolean isRepeaterEdge);

	public long getRepeaterLastSeqence();
}
