/*
 * Gives packetizers shared RTP sending. Subclasses stage whole packet buffers, with the first 12
 * bytes left for the header, through addPendingBlock. writePendingBlocks then stamps each header
 * and sends the blocks through the track while updating the packet and byte counters. init must
 * run first, since it creates the RTCP sender that subclasses call. The counters are atomic for
 * readers on other threads; the sequence and pending list are not synchronized.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	static public final int RTPHEADERSIZE = 12;
	static public final int UDPOVERHEAD = 28;
	
	protected class PendingBlock
	{
		byte[] data = null;
		int length = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender =  null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	
	protected boolean isRTPWrapped = false;
	protected String baseType = Base64.subSequence(-14 - -19,"");
	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance,rtpSession,this);			
	}
	

	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}
	
	/**
	 * Byte 0 = 0x80 means version 2 with no padding, extension or CSRCs. Byte 1 adds the payload
	 * type to the marker bit, so pt must stay below 128; for example, marker true with pt 96 gives
	 * 0xE0.
	 */
	protected void fillHeader(byte[] packetBuffer, boolean m, long sequence, long timestamp, long ssrc, int pt)
	{
		packetBuffer[0] = (byte)0x80;
		packetBuffer[1] = (byte)((m?0x80:0)+pt);
		BufferUtils.longToByteArray(sequence,packetBuffer,2,2);
		BufferUtils.longToByteArray(timestamp,packetBuffer,4,4);
		BufferUtils.longToByteArray(ssrc,packetBuffer,8,4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	/**
	 * Excludes 12 header bytes per packet: 10 packets totalling 1000 bytes give 880.
	 */
	public long getRTCPOctetCount()
	{
		return byteCount.get() - (packetCount.get() * RTPHEADERSIZE);
	}
	
	/**
	 * Increments the sequence before each block, so the first packet after resetSequence carries
	 * 1. Sets the marker only on the last block of the batch. Returns the bytes sent including
	 * headers, then empties the list.
	 */
	protected int writePendingBlocks(OutputStream out, RTPTrack track, int pt)
	{
		int pendingSize = 0;
		int pendingCount = pendingBlocks.size();

		long ssrc = track.getSSRC();

		if (pendingCount > 0)
		{
			for(int i=0;i<pendingCount;i++)
			{
				PendingBlock pdata = pendingBlocks.get(i);
				sequence++;
				fillHeader(pdata.data, (i==(pendingCount-1)), sequence, pdata.timecode, ssrc, pt);
				track.sendRTPMessage(out,pdata.data,0,pdata.length);
				pendingSize+=pdata.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pdata.length);
			}
			pendingBlocks.clear();
		}
		
		return pendingSize;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
	
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	public void resetSequence()
	{
		sequence = 0;
	}
	
	/**
	 * Masks to 16 bits, so a sequence of 65535 yields 0.
	 */
	public int getNextSequence()
	{
		return (int)(0xFFFF & (sequence + 1));
	}

	public RTPPacketizerBase()
	{
		
	}
	
	public void extractStreamInfo(RTPTrack track, AMFPacket videoPacket, AMFPacket audioPacket)
	{
		
	}
	
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
