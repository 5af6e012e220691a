/*
 * init ties a depacketizer to an RTP context and its configured item, and canHandle tests whether
 * it takes a track. startup and shutdown are per track. Each packet arrives with the sender's
 * address as the bytes of data from offset for length.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void setProperties(WMSProperties properties);

	public WMSProperties getProperties();

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem);

	public boolean canHandle(RTPTrack track);

	public void startup(RTPTrack track);

	public void shutdown(RTPTrack track);

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length);

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length);

	public RTPReceiverReportHandler getReceiverReportHandler();
}
