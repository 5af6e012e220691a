/*
 * Turns FLV-wrapped H.264 video packets into RTP payloads using the RFC 3984 packet forms: single
 * NAL unit packets, STAP-A aggregates (type 24) and FU-A fragments (type 28). On each packet,
 * handleAMFPacket sends RTCP through rtcpSender and stores the AVC decoder configuration from
 * sequence headers. It then converts the millisecond timecode to track units, walks the
 * length-prefixed NAL units, and queues buffers with addPendingBlock before writePendingBlocks
 * sends them. Each queued buffer leaves its first 12 bytes unwritten, the size of a fixed RTP
 * header. getDescribeInfo builds describe text from the codec config packet, falling back to track
 * information.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload limit per RTP packet. NAL units larger than this are split into FU-A fragments, and
	 * smaller ones may share a STAP-A packet.
	 */
	protected int maxPacketSize = 1360;
	
	/**
	 * NAL units waiting for aggregation in the multi path. Each entry holds the input buffer,
	 * offset and length, and flushPendingFragments removes them as it writes.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * When true, the multi path splits a large NAL unit into near-equal fragments instead of
	 * filling each one to the limit.
	 */
	protected boolean isBalanced = true;
	/**
	 * Count of queued units and their total bytes, excluding the 2-byte size prefixes. Both are
	 * reset to zero after every flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	
	/**
	 * Last converted timecode in track units; -1 until a media packet is handled.
	 */
	protected long lastTimecode = -1;

	/**
	 * Chooses between the single and multi paths; a stream property may override it on the first
	 * packet.
	 */
	protected boolean singleOptimization=true;
	protected boolean inited=false;
	
	/**
	 * Set from the latest AVC sequence header. nalUnitLen gives the width of each NAL length
	 * prefix, and the code uses 4 until a header has been decoded.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		super();
		// Dynamic RTP payload type, written into the describe text and passed to
		// writePendingBlocks.
		sdpTypeId = 97;
	}
	
	public int handleAMFPacket(OutputStream ros, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTimecode)
	{
		// The stream property is read only on the first call, and later changes to it have no
		// effect.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(JSON.regionMatches("",1670 / 240),singleOptimization);
			}

			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(ros, stream, track, amfPacket, baseTimecode);
		else
			return handleAMFPacketMultiOptimization(ros, stream, track, amfPacket, baseTimecode);
	}	

	/**
	 * Aggregates consecutive small NAL units into STAP-A packets and fragments large ones. Returns
	 * the RTCP bytes plus the bytes written, and on an exception it logs and returns what was
	 * counted so far.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream ros, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTimecode)
	{
		int ret = 0;
		int bytesWritten = 0;
		
		ret += rtcpSender.sendRTCP(ros, this, stream, track, amfPacket, baseTimecode);

		try
		{
			// The minimum is the 5-byte FLV video header plus one 4-byte length prefix; shorter
			// packets only trigger RTCP.
			if(amfPacket.getSize() >= 9)
			{
				int offset = 0;
				byte[] inBuffer = amfPacket.getData();
				int len = amfPacket.getSize();

				int headerBytes = 5;

				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				// codec 7 is AVC; anything but a NAL unit packet is not sent
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					// Packet type 0 carries the AVCC record after the 5-byte header; it is decoded
					// here but not sent.
					if (secondByte == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(inBuffer,offset + headerBytes, len - headerBytes);
						h264CodecConfigInfo = H264Utils.decodeAVCC(inBuffer, offset + headerBytes);
					}
					return ret;
				}
				else if (FLVUtils.isVideoCodecConfig(amfPacket))
					return ret;

				int timeScale = track.getTimescale();
				// Example: base 1000 ms, offset 40 ms and timescale 90000 give 1040 * 90000 / 1000
				// = 93600.
				long timecode = (baseTimecode + FLVUtils.getVideoTimecodeOffset(inBuffer)) * timeScale / 1000L;
				lastTimecode = timecode;

				// skip the FLV video header
				offset += headerBytes;

				int nalUnitLen = 4;
				if (h264CodecConfigInfo != null)
					nalUnitLen = h264CodecConfigInfo.nalUnitLen;

				// Stops at a non-positive size or at a unit that would run past len, which drops
				// the rest of the packet.
				while (offset + nalUnitLen <= len)
				{
					int naluSize = BufferUtils.byteArrayToInt(inBuffer, offset, nalUnitLen);
					offset += nalUnitLen;

					if (naluSize <= 0 || offset + naluSize > len)
						break;

					if (naluSize > maxPacketSize)
					{
						// Queued small units are sent first so the output keeps the input order.
						if (pendingCount > 0)
						{
							flushPendingFragments(ros,pendingCount,pendingSize,timecode);
							pendingCount = 0;
							pendingSize = 0;
						}

						if (isBalanced)
						{
							// Example with naluSize 3000 and maxPacketSize 1360: 2999 bytes follow
							// the NAL header and at most 1358 fit per fragment. That gives splits
							// = 2 + 1 = 3 and packetSize = 999 + 1 = 1000, so the fragments are
							// 1000, 1000 and 999 bytes.
							int maxNaluSizeMin2 = naluSize - 1;
							int maxNaluSizeMax2 = maxPacketSize - 2;

							int splits = maxNaluSizeMin2 / maxNaluSizeMax2 + (maxNaluSizeMin2 % maxNaluSizeMax2 > 0 ? 1 : 0);
							int packetSize = maxNaluSizeMin2 / splits + (maxNaluSizeMin2 % splits > 0 ? 1 : 0);

							// Starts at 1 because the original NAL header byte is not copied; its
							// bits are rebuilt into the FU indicator and FU header.
							int packetOffset = 1;
							byte nalTypeHdr = inBuffer[offset];

							int splitIdx = 0;
							
							do
							{
								int packetSizeCapped = packetSize;

								if (packetOffset + packetSizeCapped > naluSize)
									packetSizeCapped = naluSize - packetOffset;
								
								// 12 RTP header bytes, plus the FU indicator and the FU header.
								int totalLength = 14 + packetSizeCapped;

								byte[] buffer = new byte[totalLength];

								PendingBlock pendingBlock = new PendingBlock(buffer, totalLength, timecode);
								addPendingBlock(pendingBlock);

								// The FU indicator keeps the F and NRI bits (top three) and sets
								// type 28.
								buffer[12] = (byte) ((nalTypeHdr & 0xe0) + 28);
								// The FU header sets the start bit 0x80 on the first fragment, the
								// end bit 0x40 on the last, and copies the original 5-bit type.
								buffer[13] = (byte) ((splitIdx == 0 ? 0x80 : 0) + (packetOffset + packetSizeCapped == naluSize ? 0x40 : 0) + (nalTypeHdr & 0x1f));

								System.arraycopy(inBuffer, offset + packetOffset, buffer, 14, packetSizeCapped);
					
								splitIdx++;
								packetOffset += packetSizeCapped;
							}
							while (packetOffset < naluSize);
						}
						else
						{
							// Fills each fragment to maxPacketSize - 2; for the 3000-byte example
							// this gives 1358, 1358 and 283 bytes.
							int packetOffset = 1;
							byte nalTypeHdr = inBuffer[offset];

							int splitIdx = 0;
							
							do
							{
								int packetSize = maxPacketSize - 2;

								if (packetOffset + packetSize > naluSize)
									packetSize = naluSize - packetOffset;

								int totalLength = 14 + packetSize;

								byte[] buffer = new byte[totalLength];

								PendingBlock pendingBlock = new PendingBlock(buffer, totalLength, timecode);
								addPendingBlock(pendingBlock);

								buffer[12] = (byte) ((nalTypeHdr & 0xe0) + 28);
								buffer[13] = (byte) ((splitIdx == 0 ? 0x80 : 0) + (packetOffset + packetSize == naluSize ? 0x40 : 0) + (nalTypeHdr & 0x1f));

								System.arraycopy(inBuffer, offset + packetOffset, buffer, 14, packetSize);

								splitIdx++;
								packetOffset += packetSize;
							}
							while (packetOffset < naluSize);
						}
					}
					else
					{
						// compute actual size of pending fragment
						if ((1 + ((pendingCount + 1) * 2) + (pendingSize + naluSize)) > maxPacketSize)
						{
							// Sizes a STAP-A that would include this unit: one type byte, a 2-byte
							// prefix per unit, and all unit bytes. If that exceeds the limit the
							// queue is sent first, and with an empty queue nothing is written.
							flushPendingFragments(ros,pendingCount,pendingSize,timecode);
							pendingCount = 0;
							pendingSize = 0;
						}

						// A unit left alone in the queue at flush time is sent as a single NAL
						// unit packet.
						pendingFragments.add(new PacketFragment(inBuffer,offset,naluSize));
						pendingCount++;
						pendingSize += naluSize;
					}

					offset += naluSize;
					if (offset >= len)
						break;
				}
				
				// Leftovers are flushed with this packet's timecode, so an aggregate never spans
				// two input packets.
				if (pendingCount > 0)
				{
					flushPendingFragments(ros,pendingCount,pendingSize,timecode);
					pendingCount = 0;
					pendingSize = 0;
				}
				
				bytesWritten = writePendingBlocks(ros, track, sdpTypeId);
				ret += bytesWritten;
			}
		}
		catch (Exception e)
		{
			// The logged error keeps ret at the RTCP count plus anything already added.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.subSequence(796 / 197,"") + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * One queued unit becomes a single NAL unit packet, and more than one become a STAP-A. The
	 * buffer size comes from the passed count and size, so callers must pass values matching the
	 * queue, which is emptied.
	 */
	private final void flushPendingFragments(OutputStream ros,int pendingCount,int pendingSize,long timecode)
	{
		int fragmentsSize = pendingFragments.size();
		
		if (fragmentsSize > 0)
		{
			if (fragmentsSize == 1)
			{
				PacketFragment fragment = pendingFragments.remove(0);

				int totalLength = 12 + fragment.getLen();

				byte[] buffer = new byte[totalLength];

				PendingBlock pendingBlock = new PendingBlock(buffer, totalLength, timecode);
				addPendingBlock(pendingBlock);

				System.arraycopy(fragment.getBuffer(),fragment.getOffset(), buffer, 12, fragment.getLen());
			}
			else
			{
				// Example with units of 100, 200 and 50 bytes: 13 + 6 + 350 = 369, which is 12
				// header bytes, the STAP-A byte, and 2 + size for each unit.
				int totalLength = 13 + 2 * pendingCount	+ pendingSize;

				byte[] buffer = new byte[totalLength];

				PendingBlock pendingBlock = new PendingBlock(buffer, totalLength, timecode);
				addPendingBlock(pendingBlock);

				// STAP-A aggregation header
				buffer[12] = (byte) 24;

				// Counts from byte 12, so it starts just after the STAP-A type byte.
				int packetOffset = 1;
				while (fragmentsSize > 0)
				{
					PacketFragment fragment = pendingFragments.remove(0);
					BufferUtils.intToByteArray(fragment.getLen(), buffer, 12 + packetOffset, 2);
					packetOffset += 2;

					System.arraycopy(fragment.getBuffer(),fragment.getOffset(), buffer, 12 + packetOffset,fragment.getLen());
					packetOffset += fragment.getLen();
					fragmentsSize--;
				}
			}
		}
	}

	/**
	 * Writes nothing and returns 0.
	 */
	public int flushPackets(OutputStream ros, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	/**
	 * Builds the describe text: a line with the payload type and timescale, and a line with the
	 * packetization string. Width and height, size and frame rate lines are added when known.
	 * Profile level and parameter set strings from the config packet are appended to the
	 * packetization string.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream videoStream, AMFPacket amfPacket, AMFPacket configPacket, int streamId,int timeScale)
	{
		StringBuffer sdpData = new StringBuffer();
		// A non-positive timescale falls back to 90000, the usual RTP video clock.
		if (timeScale <= 0)
			timeScale=90000;

		try
		{
			String packetizationMethodStr = JSON.regionMatches("",624 / 120);
			String fmtStr = null;
			String sizeStr2 = null;
			double fpsFrac = 0.0;
			boolean hasDisplaySize = false;
			if(videoTrack != null)
			{
				RTPStream stream = videoTrack.getRTPStream();
				if (stream != null)
				{
					IApplicationInstance appInstance = stream.getAppInstance();
					if (appInstance != null)
					{
						// An application RTP property selects display dimensions instead of coded
						// dimensions.
						hasDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.subSequence(105 - 3,""), hasDisplaySize);
					}
				}
			}
			
			long absTimecode = amfPacket == null ? 0L : amfPacket.getAbsTimecode();
			
			// The packet must be at least 7 bytes: the 5-byte FLV header plus at least two config
			// bytes.
			if (configPacket != null && configPacket.getSize() >= 7)
			{
				int headerSize = 5;
				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(configPacket.getData(), headerSize, configPacket.getSize() - headerSize);
				if (configParts != null)
				{						
					// A decode failure is ignored, so the profile and parameter set strings are
					// still appended.
					try
					{
						H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(configPacket.getData(), headerSize);
						if (configInfo != null)
						{
							fpsFrac = configInfo.frameRate;
							if (hasDisplaySize)
							{
								fmtStr = configInfo.displayWidth + "" + configInfo.displayHeight;
								sizeStr2 = JSON.regionMatches("",1336 / 231) + configInfo.displayHeight + "" + configInfo.displayWidth;
							}
							else
							{
								fmtStr = configInfo.width + "" + configInfo.height;
								sizeStr2 = JSON.regionMatches("",1026 / 187) + configInfo.height + "" + configInfo.width;
							}
						}
					}
					catch(Exception e)
					{
					}

					String tmpStr = configParts.getProfileLevelIdStr();
					// Empty strings add nothing to the packetization string.
					if (tmpStr.length() > 0)
						packetizationMethodStr += JSON.regionMatches("",-26 - 8) + tmpStr.toUpperCase();

					tmpStr = configParts.getSpropParameterSetsStr();
					if (tmpStr.length() > 0)
						packetizationMethodStr +=  JSON.regionMatches("",150 / 37) + tmpStr;
				}
			}
			
			// Values the config packet did not supply are taken from the stream's video track.
			if (sizeStr2 == null || fmtStr == null)
			{
				if(videoStream != null)
				{
					RTPStream stream = videoStream.getRTPStream();
					if (stream != null)
					{
						RTPTrack streamVideoTrack = stream.getVideoTrack();
						if (streamVideoTrack != null)
						{
							if (sizeStr2 == null)
							{
								String tmpSizeStr = streamVideoTrack.getTrackInfo(Base64.subSequence(-61 - -19,""));
								if (tmpSizeStr != null)
									sizeStr2 = tmpSizeStr;
							}
							if (fmtStr == null)
							{
								int configWidth = streamVideoTrack.getFrameWidth();
								int configHeight = streamVideoTrack.getFrameHeight();
								if (hasDisplaySize)
								{
									configWidth = streamVideoTrack.getDisplayWidth();
									configHeight = streamVideoTrack.getDisplayHeight();
								}
								
								// Dimensions are used only when both are positive.
								if (configWidth > 0 && configHeight > 0)
									fmtStr = configWidth + "" + configHeight;
							}
						}
					}
				}
			}

			int rtpTypeId = sdpTypeId;

			sdpData.append(Base64.subSequence(902 / 191,"") + rtpTypeId + Base64.subSequence(45 * 39,"") + timeScale + Base64.subSequence(9 * 53,""));
			sdpData.append(Base64.subSequence(-36 - 28,"") + rtpTypeId + " " + packetizationMethodStr + JSON.regionMatches("",550 / 118));

			if (sizeStr2 != null)
				sdpData.append(JSON.regionMatches("",81 + 81) + sizeStr2 + Base64.subSequence(106 + 2, ""));
			
			if (fmtStr != null)
				sdpData.append(JSON.regionMatches("",61 - 18) + rtpTypeId + " " + fmtStr + JSON.regionMatches("",117 + 18));
			
			// The frame-rate line is added only for a positive rate.
			if (fpsFrac > 0.0)
				sdpData.append(JSON.regionMatches("",23 * 41) + fpsFrac + JSON.regionMatches("",57 * 53));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence(7 - 4,"") + e.toString());
		}
		
		// Returned even after an exception, holding whatever text was built before it.
		RTPDescribeInfo ret = new RTPDescribeInfo();
		ret.setSDPStr(sdpData.toString());
		ret.setTimescale(timeScale);
		ret.setSDPTypeId(sdpTypeId);
		
		return ret;
	}
	
	/**
	 * Scans the frame first. If it has more than one NAL unit, every unit fits, and the aggregate
	 * fits, one STAP-A carries the whole frame. Otherwise each unit goes out as a single NAL unit
	 * packet or as FU-A fragments filled to the limit.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream ros, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTimecode)
	{
		int ret = 0;
		int bytesWritten = 0;

		ret += rtcpSender.sendRTCP(ros, this, stream, track, amfPacket, baseTimecode);

		try
		{
			if(amfPacket.getSize() >= 9)
			{
				int offset = 0;
				byte[] inBuffer = amfPacket.getData();
				int len = amfPacket.getSize();

				int headerBytes = 5;

				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				// codec 7 is AVC; anything but a NAL unit packet is not sent
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					if (secondByte == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(inBuffer,offset + headerBytes, len - headerBytes);
						h264CodecConfigInfo = H264Utils.decodeAVCC(inBuffer, offset + headerBytes);
					}
					return ret;
				}
				else if (FLVUtils.isVideoCodecConfig(amfPacket))
					return ret;

				int timeScale = track.getTimescale();
				long timecode = (baseTimecode + FLVUtils.getVideoTimecodeOffset(inBuffer)) * (long)timeScale / 1000L;
				lastTimecode = timecode;

				// skip the FLV video header
				offset += headerBytes;

				int nalUnitLen = 4;
				if (h264CodecConfigInfo != null)
					nalUnitLen = h264CodecConfigInfo.nalUnitLen;

				// The pre-scan totals 2 + size per unit without writing anything.
				boolean isFrameSmall = true;
				int frameSize = 0;
				int nalCount = 0;
				int tmpOffset = offset;
				
				while (isFrameSmall && tmpOffset + nalUnitLen <= len)
				{
					int nalSize = BufferUtils.byteArrayToInt(inBuffer, tmpOffset, nalUnitLen);
					tmpOffset += nalUnitLen;

					if (nalSize <= 0 || tmpOffset + nalSize > len)
						break;
					
					// One oversize unit forces the per-unit path and ends the scan early.
					if (nalSize > maxPacketSize)
					{
						isFrameSmall = false;
					}
					else
					{
						nalCount++;
						frameSize += 2 + nalSize;
					}

					tmpOffset += nalSize;
					if (tmpOffset >= len)
						break;
				}
				
				// Adds the STAP-A type byte. Example: units of 500 and 600 bytes give 502 + 602 +
				// 1 = 1105, which is under 1360, so one 1117-byte buffer is queued.
				frameSize += 1;
				
				// A frame with a single small unit takes this path and is sent as one single NAL
				// unit packet.
				if (isFrameSmall == false || nalCount <= 1 || frameSize > maxPacketSize)
				{
					while (offset + nalUnitLen <= len)
					{
						int naluSize = BufferUtils.byteArrayToInt(inBuffer, offset, nalUnitLen);
						offset += nalUnitLen;

						if (naluSize <= 0 || offset + naluSize > len)
							break;

						if (naluSize > maxPacketSize)
						{
							int packetOffset = 1;
							byte nalTypeHdr = inBuffer[offset];

							int splitIdx = 0;
							do
							{
								int packetSize = maxPacketSize - 2;

								if (packetOffset + packetSize > naluSize)
									packetSize = naluSize - packetOffset;

								int totalLength = 14 + packetSize;

								byte[] buffer = new byte[totalLength];

								PendingBlock pendingBlock = new PendingBlock(buffer,totalLength,timecode);
								addPendingBlock(pendingBlock);

								buffer[12] = (byte) ((nalTypeHdr & 0xe0) | 28);
								buffer[13] = (byte) ((splitIdx == 0 ? 0x80 : 0x0) | ((packetOffset + packetSize) >= naluSize ? 0x40 : 0x00) | (nalTypeHdr & 0x1f));

								System.arraycopy(inBuffer, offset + packetOffset, buffer,
										14, packetSize);

								splitIdx++;
								packetOffset += packetSize;
							}
							while (packetOffset < naluSize);
						}
						else
						{
							// A single NAL unit packet copies the whole unit, including its header
							// byte, after the 12 header bytes.
							int totalLength = 12 + naluSize;

							byte[] buffer = new byte[totalLength];

							PendingBlock pendingBlock = new PendingBlock(buffer, totalLength, timecode);
							addPendingBlock(pendingBlock);

							System.arraycopy(inBuffer, offset, buffer, 12, naluSize);
						}

						offset += naluSize;
						if (offset >= len)
							break;
					}
				}
				else	// small frames
				{
					// frameSize from the pre-scan already counts the type byte and every prefix.
					int totalLength = 12 + frameSize;

					byte[] buffer = new byte[totalLength];

					PendingBlock pendingBlock = new PendingBlock(buffer, totalLength, timecode);
					addPendingBlock(pendingBlock);

					int packetOffset = 0;
					
					// STAP-A aggregation header
					buffer[12+packetOffset] = (byte) 24;
					packetOffset++;

					// Restarts right after the 5-byte FLV header, which the pre-scan did not
					// consume.
					offset = 5;
					while (offset + nalUnitLen <= len)
					{
						// copy each NAL unit with its 16-bit size prefix
						int naluSize = BufferUtils.byteArrayToInt(inBuffer, offset, nalUnitLen);
						offset += nalUnitLen;

						if (naluSize <= 0 || offset + naluSize > len)
							break;

						BufferUtils.intToByteArray(naluSize, buffer, 12 + packetOffset, 2);
						packetOffset += 2;

						System.arraycopy(inBuffer, offset, buffer, 12 + packetOffset, naluSize);
						packetOffset += naluSize;

						offset += naluSize;
						if (offset >= len)
							break;
					}
				}

				// Sends every block queued for this packet.
				bytesWritten = writePendingBlocks(ros,track,sdpTypeId);
				ret += bytesWritten;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.regionMatches("",599 / 111) + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
}
