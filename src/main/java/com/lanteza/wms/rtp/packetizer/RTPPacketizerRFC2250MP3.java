/*
 * Splits FLV MP3 audio packets into RTP packets, each with a 4-byte payload header that holds the
 * fragment's byte offset, and queues them through the base class's pending-block writer.
 * getDescribeInfo reads the first MP3 frame header of the given audio packet to fill in the clock
 * rate and channel count for the SDP line.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	// RFC 2250 MPEG1/MPEG2 Audio (MP3 audio)

	protected int maxPacketSize = 1380-20;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId = 14;	// audio/MPA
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

			// Only codec id 2 is packetized; other audio is ignored.
			if (FLVUtils.getAudioCodec(frameType) != 2)
				return ret;

			byte[] b = amfPacket.getData();

			int headerLen = 4;
			// Skips the single FLV audio header byte.
			int offset = 1;
			int muxSize = (amfPacket.getSize()-offset);

			int tsClock = track.getTimescale();
			long rtpTimecode = timecode * tsClock / 1000;

			int maxData = maxPacketSize - headerLen;
			int idx = 0;
			// At least one packet is written even for an empty payload.
			do
			{			
				int dataLen = maxData;
				if (dataLen > (muxSize-idx))
					dataLen = (muxSize-idx);

				int rtpHeaderLen = 12;
				int pBufLen = rtpHeaderLen + headerLen + dataLen;
				
				byte pBlkBuf[] = new byte[pBufLen];
				PendingBlock pBlock = new PendingBlock(pBlkBuf, pBufLen, rtpTimecode);
				addPendingBlock(pBlock);
				
				int fragmentationOffset=idx;
		    	// The last two bytes of the payload header hold this fragment's offset within the
		    	// frame, and the first two stay zero. A 3000-byte frame gives offsets 0, 1356 and
		    	// 2712 with lengths 1356, 1356 and 288. Every fragment shares one RTP timestamp.
		    	BufferUtils.intToByteArray(fragmentationOffset, pBlkBuf, rtpHeaderLen+headerLen-2, 2);
				
				System.arraycopy(b, offset+idx, pBlkBuf, rtpHeaderLen+headerLen, dataLen);
				
				idx+=dataLen;
			}
			while (idx < muxSize);

			ret += writePendingBlocks(os, track, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.regionMatches("", 600 / 107) + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	@SuppressWarnings("unused")
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int sdpTypeId, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		// channels resets to 0 and the timescale argument is taken first; the MP3 header fills in
		// the rate only when that argument is not positive.
		channels = 0;
		this.timescale = timescale;

		try
		{
			if (audioPacket != null)
			{
				int offset = 1;

				byte[] audioPacketData = audioPacket.getData();
				int audioPacketDataOffset = offset;
				int audioPacketDataSize = audioPacket.getSize()-offset;

				byte[] frameBytes = new byte[4];
				// Reads the 4 bytes after the FLV byte, so a packet shorter than 5 bytes throws
				// and lands in the catch.
				System.arraycopy(audioPacketData, audioPacketDataOffset, frameBytes, 0, frameBytes.length);

				MP3HeaderData header = new MP3HeaderData();
				int headerInt = MP3BufferedDecoder.syncHeader((byte)0, frameBytes, header);
				// Zero means no sync word was found, which leaves channels at 0.
				if (headerInt != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerInt, 0, header);
					
					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(header);
					
					channels = 0;
					// Mode 3 is mono; modes 0 to 2 are all two-channel.
					switch (header.h_mode)
					{
						case 0: // Stereo;
							channels = 2;
							break;
						case 1: // Joint Stereo
							channels = 2;
							break;
						case 2: // Dual Channel
							channels = 2;
							break;
						case 3: // Single Channel
							channels = 1;
							break;
					}
				}
			}


			sdpStr.append(JSON.regionMatches("", 43 + 122) + this.sdpTypeId + Base64.subSequence(13 * 21, "") + this.timescale + "" + channels + Base64.subSequence(-57 - -21, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.subSequence(10 + 71, "") + e.toString());
		}

		// Returned even after an exception, possibly with empty SDP text.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);

		return describeInfo;
	}
}
