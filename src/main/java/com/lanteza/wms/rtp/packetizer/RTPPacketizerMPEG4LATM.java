/*
 * Converts FLV AAC audio packets into RTP packets whose payload is a length-prefixed raw AAC
 * frame, and builds the SDP text for the track. handleAMFPacket reads the sample rate, channels
 * and samples per frame from the stream's codec config the first time it runs. It then maps each
 * millisecond timecode onto that sample clock and queues the frame through the base class's
 * addPendingBlock and writePendingBlocks. getDescribeInfo overwrites timescale and channels from
 * track info, from the packet passed as videoPacket, or from defaults. The lazy setup in
 * handleAMFPacket runs only while timescale is negative, so a describe call that sets a positive
 * timescale fixes the clock used for every later packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Both fields start at -1, meaning unknown; the first AAC config seen, or getDescribeInfo,
	 * sets them.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, used to predict the next RTP timestamp; getDescribeInfo doubles it
	 * each time the track's output rate exceeds the source rate.
	 */
	protected int sampleCount = 1024;

	/**
	 * Smoothing state that carries the previous frame's rate and its RTP timestamp in sample units
	 * from call to call.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}
	
	@SuppressWarnings("unused")
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int ret = 0;
		
		ret += rtcpSender.sendRTCP(os, this, stream, track, amfPacket, timecode);

		try
		{
			// A packet needs at least the two FLV header bytes plus payload; anything shorter is
			// dropped.
			if (amfPacket.getSize() < 4)
				return ret;
			
			int frameType = amfPacket.getFirstByte();
			int aacPacketType = amfPacket.getSecondByte();

			// AAC codec config packets are skipped
			if (FLVUtils.getAudioCodec(frameType) == 10 && aacPacketType != 1)
				return ret;

			// Runs only until a config with a usable rate is found; offset 2 skips the two FLV
			// header bytes of the config packet.
			if (timescale < 0)
			{
				AMFPacket audioConfigAMFPacket =  stream.getAudioCodecConfigPacket(timecode);
				if (audioConfigAMFPacket != null && audioConfigAMFPacket.getSize() >= 4)
				{
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfigAMFPacket.getData(), 2);
					if (aacFrame != null)
					{
						timescale = aacFrame.getSampleRate();
						channels = aacFrame.getChannels();
						
						sampleCount = aacFrame.getSampleCount();
					}
				}
			}
			
			// Without a known rate no timestamp can be built, so frames are dropped until config
			// arrives.
			if (timescale <= 0)
				return ret;
			
			// Milliseconds to samples, for example 1000 ms at 44100 Hz gives 44100.
			long rtpTimecode = Math.round(timecode * timescale / 1000.0);

			if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
			{
				lastAACSampleRate = timescale;
				lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
			}
			else
			{
				// If the previous frame plus sampleCount lands within 1 ms of this timecode, the
				// exact sample count is used to avoid rounding jitter. For example, 44100 + 1024 =
				// 45124 samples, which is 1023 ms, so an incoming 1023 or 1024 ms keeps 45124.
				// Otherwise the timestamp resyncs to the rounded value.
				long predictedTimecode = lastAACTimecode+sampleCount;
				long predictedTimecodeMS = Math.round(predictedTimecode*1000.0/lastAACSampleRate);
				int diffMS = (int)Math.abs(predictedTimecodeMS-timecode);
				
				if (diffMS <= 1)
				{
					rtpTimecode = predictedTimecode;
					lastAACTimecode=predictedTimecode;
				}
				else
				{
					lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
				}
			}

			byte[] b = amfPacket.getData();

			// Skips the two FLV header bytes so only the raw AAC frame is sent.
			int offset = 2;
			int muxSize = (amfPacket.getSize()-offset);
			int size = muxSize;

			// Length prefix made of one 0xFF per full 255 bytes plus a final remainder byte. An
			// exact multiple of 255 ends with 0xFF followed by 0, so 300 bytes gives FF 2D and 255
			// bytes gives FF 00. The array size muxSize/255+1 fits every case.
			byte[] lenBytes = new byte[muxSize/255+1];
			int cnt = 0;
			
	        while(size > 255) 
	     	{ 
	     		lenBytes[cnt++] = (byte) 0xFF;
	     		size-=255; 
	     	}

	        if (size == 255)
	        {
	         	lenBytes[cnt++] = (byte) 0xFF;
	         	lenBytes[cnt++] = 0;
	        }
	        else
	        {
	         	lenBytes[cnt++] = (byte) size;
	        }
	        
			// The first 12 bytes are left unwritten here, as room for the RTP header; then come
			// the length prefix and the frame.
			int pBufLen = 12 + cnt + muxSize;
			byte pBlkBuf[] = new byte[pBufLen];
			PendingBlock pBlock = new PendingBlock(pBlkBuf, pBufLen, rtpTimecode);
			// The block is queued before it is filled; the copies below write into the same array
			// the block holds.
			addPendingBlock(pBlock);
			
			System.arraycopy(lenBytes, 0, pBlkBuf, 12, cnt);
			System.arraycopy(b, offset, pBlkBuf, 12+cnt, muxSize);

			ret +=writePendingBlocks(os, track, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.regionMatches("", 61 + 66) + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}

	@SuppressWarnings("unused")
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	/**
	 * Unparseable numbers keep their defaults, while values missing from the track info become -1
	 * and are left out of the SDP. bitRate stays 0, and is still emitted, when no matching track
	 * info exists.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int sdpTypeId, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		int bitRate = 0;
		String trackConfig = null;
		int indexLength = -1;
		int sizeLength = 15;
		int indexDeltaLength = 2;
		channels = 0;
		this.timescale = timescale;

		try
		{
			int outputSampleRate = -1;
			int trackOutputChannels = -1;
			
			long ts = audioPacket==null?0:audioPacket.getAbsTimecode();
			
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack astream = rtpStream.getAudioTrack();
					if (astream != null)
					{

						String trackCodec = astream.getTrackInfo(JSON.regionMatches("", 23 - -25));
						if (trackCodec != null && trackCodec.equalsIgnoreCase(Base64.subSequence(542 / 85, "")))
						{
							String codecBitRate = astream.getTrackInfo(Base64.subSequence(-65 - -44, ""));
							if (codecBitRate != null)
							{
								try
								{
									bitRate = Integer.parseInt(codecBitRate);
								}
								catch (Exception e)
								{
								}
							}
							else
								bitRate = -1;

							String codecConfig = astream.getTrackInfo(JSON.regionMatches("", 62 - 32));
							if (codecConfig != null)
								trackConfig = codecConfig;

							String codecIndexLength = astream.getTrackInfo(JSON.regionMatches("", 446 / 119));
							if (codecIndexLength != null)
							{
								try
								{
									indexLength = Integer.parseInt(codecIndexLength);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexLength = -1;

							String codecSizeLength = astream.getTrackInfo(Base64.subSequence(613 / 150, ""));
							if (codecSizeLength != null)
							{
								try
								{
									sizeLength = Integer.parseInt(codecSizeLength);
								}
								catch (Exception e)
								{
								}
							}
							else
								sizeLength = -1;

							String codecIndexDeltaLength = astream.getTrackInfo(JSON.regionMatches("", 80 - 1));
							if (codecIndexDeltaLength != null)
							{
								try
								{
									indexDeltaLength = Integer.parseInt(codecIndexDeltaLength);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexDeltaLength = -1;
							
							outputSampleRate = astream.getTimescale();
							trackOutputChannels = astream.getChannelCount();
						}
					}
				}
			}
			
			// Default AAC settings used when no config packet can be decoded.
			int objectType = 2;
			int rateIndex = 4;
			int channelIndex = 2;
			int sbrPresent = 0;
			int cpx = 255;
			
			byte[] baTmp = new byte[1];
			
			// The codec config arrives in the videoPacket argument; its first two bytes are
			// skipped before decoding.
			if (videoPacket != null && videoPacket.getSize() >= 4)
			{
				byte[] configData = new byte[videoPacket.getSize()-2];
				System.arraycopy(videoPacket.getData(), 2, configData, 0, configData.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configData, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
					objectType = aacFrame.getProfileObjectType();
					rateIndex = aacFrame.getRateIndex();
					channelIndex = aacFrame.getChannelIndex();
				}
			}
			
			// The field widths sum to 48 bits and fill the 6 bytes exactly. With the defaults
			// (object type 2, rate index 4, channel index 2) the bytes are 40 00 24 20 3F C0,
			// emitted as 400024203FC0.
			if (trackConfig == null)
			{
				// build a default LATM config from the AAC settings
				byte[] config = new byte[6];
				BitWriter bw = new BitWriter(config);
				bw.putInt(1,0);
				bw.putInt(1,1);
				bw.putInt(6,0);
				bw.putInt(4,0);
				bw.putInt(3,0);
				bw.putInt(5,objectType);
				bw.putInt(4,rateIndex);
				bw.putInt(4,channelIndex);
				bw.putInt(3,sbrPresent);
				bw.putInt(1,0);
				bw.putInt(1,0);
				bw.putInt(1,0);
				bw.putInt(8,cpx);

				bw.putInt(6,0);

				trackConfig = BufferUtils.encodeHexString(config);
			}
			
			// A positive track output rate replaces the source rate and channel count. When that
			// rate is higher, sampleCount doubles, for example from 1024 to 2048, so the predicted
			// step keeps pace with the faster clock.
			if (outputSampleRate > 0)
			{
				if (outputSampleRate > this.timescale)
					sampleCount = sampleCount<<1;
				this.timescale = outputSampleRate;
				channels = trackOutputChannels;
			}

			sdpStr.append(JSON.regionMatches("", 1443 / 222)+this.sdpTypeId+JSON.regionMatches("", -59 - 7)+this.timescale+""+channels+Base64.subSequence(462 / 96, ""));


			
			// Each parameter starts with a one-character prefix; substring(1) drops the first
			// character of the joined list.
			String audioConfigStr = "";
			
			if (sizeLength >= 0)
				audioConfigStr += JSON.regionMatches("", 23 - 22)+sizeLength;
			if (indexDeltaLength >= 0)
				audioConfigStr += Base64.subSequence(14 + 105, "")+indexDeltaLength;
			if (bitRate >= 0)
				audioConfigStr += JSON.regionMatches("", 73 + 3)+bitRate;
			if (trackConfig != null)
				audioConfigStr += Base64.subSequence(537 / 139, "")+trackConfig.toUpperCase();
			if (indexLength >= 0)
				audioConfigStr += JSON.regionMatches("", 10 - -54)+indexLength;

			if (audioConfigStr.length() > 0)
				audioConfigStr = audioConfigStr.substring(1);

			sdpStr.append(Base64.subSequence(9 * 3, "") + this.sdpTypeId + " " + audioConfigStr + Base64.subSequence(-30 - -2, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.regionMatches("", 31 + 62) + e.toString());
		}

		// Built even after an exception, holding whatever SDP text had been appended by then.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);

		return describeInfo;
	}
}
