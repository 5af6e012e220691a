/*
 * Splits FLV video packets of codec id 9 into RTP packets with a 2-byte payload header and queues
 * them through the base class's pending-block writer. getDescribeInfo produces SDP text, using a
 * 90000 clock when none is given.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Covers the 2-byte payload header plus data, but not the 12 RTP bytes, so each packet carries
	 * at most 1436 data bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int ret = 0;

		ret += rtcpSender.sendRTCP(os, this, stream, track, amfPacket, timecode);

		try
		{
			if (amfPacket.getSize() < 2)
				return ret;

			int frameType = amfPacket.getFirstByte();
			amfPacket.getSecondByte();

			if (FLVUtils.getVideoCodec(frameType) != 9)
				return ret;

			byte[] b = amfPacket.getData();

			// Skips the leading FLV bytes before the picture data.
			int offset = 3;
			int muxSize = (amfPacket.getSize()-offset);
			
			int tsClock = track.getTimescale();
			// Integer math truncates, for example 1001 ms at 90000 gives 90090.
			long rtpTimecode = timecode * tsClock / 1000;

			int headerLen = 2;
			
			int maxData = maxPacketSize - headerLen;
			int idx = 0;
			boolean isFirstPkt = true;
			// A do-while always emits at least one packet, even for an empty payload. For example,
			// 3000 bytes split into 1436, 1436 and 128.
			do
			{			
				int dataLen = maxData;
				if (dataLen > (muxSize-idx))
					dataLen = (muxSize-idx);

				int rfc2190HeaderLen = 2;
				int rtpHeaderLen = 12;
				int pBufLen = rtpHeaderLen + rfc2190HeaderLen + dataLen;
				
				byte pBlkBuf[] = new byte[pBufLen];
				PendingBlock pBlock = new PendingBlock(pBlkBuf, pBufLen, rtpTimecode);
				addPendingBlock(pBlock);
				
				// Only the first fragment gets 0x04 in the first header byte; the second header
				// byte stays zero.
				pBlkBuf[rtpHeaderLen]=(byte)(isFirstPkt?0x04:0x00);
				
				System.arraycopy(b, offset+idx, pBlkBuf, rtpHeaderLen+rfc2190HeaderLen, dataLen);
				
				idx+=dataLen;
				isFirstPkt=false;
			}
			while (idx < muxSize);

			ret += writePendingBlocks(os, track, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.regionMatches("", -59 - -54) + e.toString());
			e.printStackTrace();
		}

		return ret;
	}
	
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int sdpTypeId, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();

		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			sdpStr.append(JSON.regionMatches("", 29 * 47)+this.sdpTypeId+JSON.regionMatches("", 800 / 117)+timescale+JSON.regionMatches("", 1396 / 240));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.subSequence(36 - -23, "") + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(this.sdpTypeId);

		return describeInfo;
	}
}
