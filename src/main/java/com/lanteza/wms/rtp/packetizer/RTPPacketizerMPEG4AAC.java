/*
 * Packs AAC frames from AMF packets into RTP payloads with AU headers: a 2-byte header-length
 * field in bits, then one 2-byte header per frame holding its byte size shifted left 3. Frames
 * collect in pendingFragments until the group is full or would exceed maxPacketSize.
 * buildAggregatePacket then turns the group into one pending block, which the base class
 * writePendingBlocks sends. A frame too large for one packet flushes the group and is split into
 * fragments. Timestamps are in sample-rate units and are smoothed to step by sampleCount when
 * incoming timing agrees within 1 ms.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limits the payload only; the 12-byte RTP header is added on top in both the aggregate and
	 * fragment paths.
	 */
	protected int maxPacketSize = 1360;
	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP timestamp of the first frame in the current group, or -1 when the group is empty.
	 */
	protected long pendingTimecode = -1;
	
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;
	
	/**
	 * 96 is the first value of the dynamic RTP payload type range.
	 */
	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		int bytesWritten = 0;
		
		// The group-size property is read once, on the first packet, and only when the stream and
		// its properties exist.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(JSON.regionMatches("",13 - -54),maxAudioGroupSize);
			}
			inited = true;
		}

		// RTCP runs before any filtering, so its bytes count even for packets skipped below.
		bytesWritten+=rtcpSender.sendRTCP(out,this,stream,track,packet,timecode);

		try
		{
			// The first two bytes are the FLV audio tag header, so frame data starts at offset 2;
			// packets under 4 bytes are ignored.
			if (packet.getSize()>=4)
			{
				int PFlags = packet.getFirstByte();
				packet.getSecondByte();
	
				@SuppressWarnings("unused")
				int codec = FLVUtils.getAudioCodec(PFlags);
				
				if (FLVUtils.isAudioCodecConfig(packet))
					return bytesWritten;
				
				// A negative timescale means the sample rate is still unknown. If the stream has
				// no config packet yet, the lookup repeats on the next packet.
				if (timescale < 0)
				{
					AMFPacket aacStartPacket = stream.getAudioCodecConfigPacket(timecode);
					if (aacStartPacket != null && aacStartPacket.getSize()>=4)
					{
						byte[] data = aacStartPacket.getData();
						AACFrame aacInfo = AACUtils.decodeAACCodecConfig(data, 2);
						
						if (aacInfo != null)
						{
							timescale = aacInfo.getSampleRate();
							channels = aacInfo.getChannels();
							sampleCount = aacInfo.getSampleCount();
						}
					}
				}
	
				if (timescale <= 0)
				{
					return bytesWritten;
				}
				
				// For example, 1000 ms at 44100 Hz gives 44100.
				long aacTimecode = Math.round((double)timecode * timescale/1000);
				
				// The first packet or a rate change reseeds the timestamp. Otherwise the predicted
				// next timestamp is converted back to ms. At 44100 Hz with 1024 samples and a last
				// value of 44100, the prediction 45124 maps to 1023 ms. An input of 1023 keeps
				// 45124, while an input of 1030 resyncs to 45423.
				if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
				{
					lastAACSampleRate = timescale;
					lastAACTimecode = Math.round((double)timecode * lastAACSampleRate/1000);
				}
				else
				{
					long ltcc = lastAACTimecode + sampleCount;
					long ltc = Math.round((double)ltcc * 1000 / lastAACSampleRate);
					int dtc = (int)Math.abs(ltc - timecode);
					if (dtc > 1)
					{
						lastAACTimecode = Math.round((double)timecode * lastAACSampleRate/1000);
					}
					else
					{
						aacTimecode = ltcc;
						lastAACTimecode = aacTimecode;
					}
				}
				
				byte[] data = packet.getData();
				int offset = 2;
				int len = packet.getSize()-offset;
				int bitLen = len << 3;
				// The extra 4 bytes are the header-length field plus one AU header.
				if (4+len > maxPacketSize)
				{			
					// The waiting group is sent first so frame order is kept.
					buildAggregatePacket(out, pendingCount, pendingSize, pendingTimecode);
					bytesWritten += writePendingBlocks(out,track, sdpTypeId);
					pendingCount=0;
					pendingSize=0;
					pendingTimecode=-1;

					// Spreads data evenly. With 3000 bytes and a limit of 1360, the cap is 1356,
					// giving 3 fragments, each resized to 1000 bytes.
					int fragmentSize = maxPacketSize-4;
					int fragmentCount = len / fragmentSize + ((len%fragmentSize)>0 ? 1 : 0);
					fragmentSize = (len / fragmentCount + ((len%fragmentCount)>0 ? 1 : 0));
					
					int pos = 0;
					int partLen;
					for(int i=0;i<fragmentCount;i++,pos+=partLen)
					{
						partLen = fragmentSize;
						if (pos+partLen > len)
							partLen = len - pos;
						
						byte[] nbytes = new byte[partLen+RTPHEADERSIZE+4];
						// Fragments use the unsmoothed timestamp computed with integer division.
						// Each carries one AU header whose size field is that of the whole frame.
						addPendingBlock(new PendingBlock(nbytes,partLen+RTPHEADERSIZE+4,(timecode * timescale / 1000)));
						BufferUtils.intToByteArray(16,nbytes,RTPHEADERSIZE,2);
						BufferUtils.intToByteArray(bitLen,nbytes,RTPHEADERSIZE+2,2);
						System.arraycopy(data, offset+pos, nbytes, RTPHEADERSIZE+4, partLen);
					}
					
					// All fragments go out in one batch, so only the last one carries the marker
					// bit.
					bytesWritten += writePendingBlocks(out,track, sdpTypeId);
				}
				else
				{
					// Size if this frame joins the group. With 3 pending frames totalling 900
					// bytes and a new 200-byte frame, it is 2+8+1100=1110.
					int newPendingSize = 2+(2*(pendingCount+1)) + (pendingSize+len);
					if (pendingCount >= maxAudioGroupSize || (newPendingSize > maxPacketSize))
					{
						buildAggregatePacket(out, pendingCount, pendingSize, pendingTimecode);
						bytesWritten += writePendingBlocks(out,track, sdpTypeId);
						pendingCount=0;
						pendingSize=0;
						pendingTimecode=-1;
					}
					
					pendingFragments.add(new PacketFragment(data,offset,len));
					pendingCount++;
					pendingSize+=len;
					if (pendingTimecode<0)
						pendingTimecode = aacTimecode;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence(63*27,"") + e.toString());
			e.printStackTrace();
		}
		return bytesWritten;
	}
	
	/**
	 * Lays out the 12-byte header space, the header-length field (16 bits per frame), one AU
	 * header per frame, then the frame data in order. The count and size arguments must match the
	 * list or the array is sized wrongly. Frames of 100 and 150 bytes give 268 bytes, a field of
	 * 32, and headers of 800 and 1200. Does nothing when the list is empty.
	 */
	private final void buildAggregatePacket(OutputStream out, int pendingCount, int pendingSize, long timecode)
	{
		if (pendingFragments.size() > 0)
		{
			byte[] nbytes = new byte[RTPHEADERSIZE+2+(2*pendingCount)+pendingSize];
			addPendingBlock(new PendingBlock(nbytes,nbytes.length,timecode));

			int pos=0;
			BufferUtils.intToByteArray((2*pendingCount)<<3,nbytes,RTPHEADERSIZE+pos,2);
			pos+=2;
			for(int j=0;j<pendingFragments.size();j++)
			{
				PacketFragment pf = pendingFragments.get(j);
				BufferUtils.intToByteArray((pf.getLen())<<3,nbytes,RTPHEADERSIZE+pos,2);
				pos+=2;
			}
			
			for(int j=0;j<pendingFragments.size();j++)
			{
				PacketFragment pf = pendingFragments.get(j);
				System.arraycopy(pf.getBuffer(),pf.getOffset(), nbytes,RTPHEADERSIZE+pos,pf.getLen());
				pos+=pf.getLen();
			}
			
			pendingFragments.clear();
		}

	}
	
	/**
	 * Sends a partial group; frames stay buffered until this call or the next full group.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		int bytesWritten = 0;
		
		if (pendingCount > 0)
		{
			buildAggregatePacket(out, pendingCount, pendingSize, pendingTimecode);
			bytesWritten += writePendingBlocks(out,track, sdpTypeId);
			pendingCount=0;
			pendingSize=0;
			pendingTimecode=-1;
		}
		
		return bytesWritten;
	}

	/**
	 * A positive right sets the sample rate; otherwise it comes from the config, and channels are
	 * reset to 0 first. Because timescale is set here, a later handleAMFPacket skips its config
	 * lookup whenever the value is not negative.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioPacket, int left, int right)
	{
		StringBuffer sdp = new StringBuffer();
		
		channels = 0;
		timescale =  right;
		
		try
		{
			long timecode = videoPacket==null?0:videoPacket.getAbsTimecode();
	
			// Without a usable audio packet, a single zero byte is hex-encoded; otherwise it is
			// the config bytes after the 2-byte tag header.
			byte[] codecInfo = new byte[1];
			if (audioPacket != null && audioPacket.getSize() >= 4)
			{
				codecInfo = new byte[audioPacket.getSize()-2];
				System.arraycopy(audioPacket.getData(), 2, codecInfo, 0, codecInfo.length);
				AACFrame aacInfo = AACUtils.decodeAACCodecConfig(codecInfo,0);
				if (aacInfo != null)
				{
					if (timescale <= 0)
						timescale = aacInfo.getSampleRate();
					channels = aacInfo.getChannels();
				}
			}
	
			sdp.append(Base64.subSequence(55*9,"")+sdpTypeId+JSON.regionMatches("",39 - 46)+timescale+""+channels+JSON.regionMatches("",-54 - 20));
			sdp.append(Base64.subSequence(13 - -47,"")+sdpTypeId+JSON.regionMatches("",87 - 52)+BufferUtils.encodeHexString(codecInfo)+JSON.regionMatches("",43*61));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence(45 + 100,"") + e.toString());
		}
				
		// Built even after an exception, holding whatever SDP text was appended before it.
		RTPDescribeInfo result = new RTPDescribeInfo();
		result.setSDPStr(sdp.toString());
		result.setTimescale(timescale);
		result.setChannels(channels);
		result.setSDPTypeId(sdpTypeId);
		
		return result;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
