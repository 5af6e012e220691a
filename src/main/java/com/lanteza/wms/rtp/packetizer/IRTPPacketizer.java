/*
 * Turns a stream's AMF packets into RTP (or other) packets for one track and writes them to an
 * output stream. It also describes the track for SDP and keeps the packet and octet counts that
 * RTCP sender reports need. init runs first, then handleAMFPacket once per packet, then
 * flushPackets for any data still queued.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	/**
	 * Packetizes one FLV-style packet at timecode (ms) and sends it on track. Returns the bytes written to out.
	 */
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);

	/**
	 * Sends whatever the packetizer still holds for the track and returns the bytes written to
	 * out.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track);

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int sdpTypeId, int timescale);

	public void extractStreamInfo(RTPTrack track, AMFPacket packet, AMFPacket configPacket);

	public int getSDPTypeId();

	public void setSDPTypeId(int sdpTypeId);

	public boolean isRTPWrapped();

	public void setRTPWrapped(boolean isRTPWrapped);

	/**
	 * RTPPacketizerRTCPSender writes this value as the sender's packet count in each sender
	 * report.
	 */
	public long getPacketCount();

	/**
	 * RTPPacketizerRTCPSender writes this value as the sender's octet count in each sender report.
	 */
	public long getRTCPOctetCount();
}
