/*
 * Decides when a packetized track needs RTCP and sends it in step with the media. The packetizer
 * calls sendRTCP before each packet, and sendRTCP reads the packetizer's counters.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerRTCPSender
{
	/**
	 * RTPPacketizerRTCPSender keeps only rtpSession from these; it uses it to name the host in its
	 * CNAME.
	 */
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer);

	/**
	 * Called by the packetizer before it sends the packet at timecode (ms): sends the RTCP that is due.
	 * Returns the number of bytes written to out (interleaved TCP), 0 if none.
	 */
	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);
}
