/*
 * Turns RTP audio payloads carrying AAC access units (AUs) with an AU-header section into audio
 * packets written to the track at RTCP-synchronized timecodes. handleRTPPacket does the work. It
 * checks the SSRC, strips padding, stores the RTP timestamp, and reads the AU-header field widths
 * from track info once. It then walks the headers with a BitReader, advancing the timecode per AU
 * and slicing each complete AU out of the payload. Codec config is written at most once, on the
 * first time-synced frame. lastTimecode feeds getAdjTimecode for the RTCP event handler registered
 * in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first time-synced frame is written, even if the track had no codec config
	 * at that moment.
	 */
	private boolean sendCodecConfig = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Packet being built for the current AU; reset to null after it is written or when time sync
	 * is not ready.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * While false, the field widths are re-read from track info on every packet; it becomes true
	 * only once auSizeLength plus indexLength is positive.
	 */
	private boolean configParsed = false;
	private int sizeLength = 0;
	/**
	 * Extra bytes skipped before each AU's data, derived from sizeLength; stays 0 when sizeLength
	 * is 0.
	 */
	private int headerBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int auxSizeLength = 0;
	private int auxIndexLength = 0;
	private int auSizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int streamStateLength = 0;

	/**
	 * -1 until a packet has been processed, which makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;

	/**
	 * Current timecode in RTP clock units, set from the 32-bit RTP timestamp and then moved per AU
	 * with setAbs.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	/**
	 * Boolean property read in init, defaulting to false.
	 */
	private boolean useTimecodeProperty = false;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem streamItem)
	{
		super.init(context, streamItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(201 / 39, ""));
		}
		
		useTimecodeProperty = this.properties.getPropertyBoolean(Base64.subSequence(-49 - -55, ""), useTimecodeProperty);
	}

	/**
	 * Accepts any audio track; the codec is not checked here.
	 */
	public boolean canHandle(RTPTrack track)
	{
		return track.isAudio();
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int packetOffset, int packetLen)
	{
		super.handleRTCPPacket(addr, track, buffer, packetOffset, packetLen);

		if (debugLog)
		{
			int len = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 1024 / 243) + track.getTrackId() + "" + packetLen + JSON.regionMatches("", 3 - -7) + DebugUtils.formatBytesShort(buffer, packetOffset, len) + "");
		}

		// RTCP packets from an unexpected SSRC are not passed to rtcpHandler.
		if (!checkRTCPSSRC(addr, track, buffer, packetOffset, packetLen))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, buffer, packetOffset, packetLen);
	}

	/**
	 * Returns defaultVal when the key is absent or its value does not parse as an int.
	 */
	private final int getTrackInfoInt(RTPTrack track, String key, int defaultVal)
	{
		int val = defaultVal;
		String stringVal = track.getTrackInfo(key);
		if (stringVal != null)
		{
			try
			{
				val = Integer.parseInt(stringVal);
			}
			catch (Exception e)
			{
				val = defaultVal;
			}
		}
		return val;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int packetOffset, int packetLen)
	{
		super.handleRTPPacket(addr, track, buffer, packetOffset, packetLen);

		if (debugLog)
		{
			int len = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(1 + 29, "") + track.getTrackId() + "" + packetLen + Base64.subSequence(7 * 39, "") + DebugUtils.formatBytesShort(buffer, packetOffset, len) + "");
		}

		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(addr, track, buffer, packetOffset, packetLen);

		if (!checkRTPSSRC(addr, track, buffer, packetOffset, packetLen))
			return;

		// Padding is removed first so that later AU bounds use only payload bytes.
		packetLen = removeRTPPadding(buffer, packetOffset, packetLen);

		rtpSequence.handleRTPPacket(track, buffer, packetOffset, packetLen);

		// Bytes 4 to 7 of the RTP header are the timestamp; this becomes the timecode of the
		// packet's first AU.
		timecode.set(BufferUtils.byteArrayToLong(buffer, packetOffset + 4, 4));

		// AAC codec id
		setAudioCodecId(track, 10);

		try
		{
			int packetType = buffer[packetOffset + 1];
			// The marker bit is the top bit of the second header byte; here it is only logged.
			boolean marker = ((packetType >> 7) & 1) == 1;

			// headerLen is the offset of the payload, past the fixed 12-byte header and any
			// extensions.
			int headerLen = this.skipRTPExtensions(buffer, packetOffset, packetLen, 12);

			if (!configParsed)
			{
				sizeLength = getTrackInfoInt(track, JSON.regionMatches("", 43 - 15), 0);
				constantSize = getTrackInfoInt(track, Base64.subSequence(44 - 4, ""), 0);
				constantDuration = getTrackInfoInt(track, Base64.subSequence(110 + 63, ""), 0);

				auxSizeLength = getTrackInfoInt(track, Base64.subSequence(-34 - -14, ""), 0);
				auxIndexLength = getTrackInfoInt(track, JSON.regionMatches("", 4 - 12), 0);

				auSizeLength = getTrackInfoInt(track, JSON.regionMatches("", 53 - -23), 0);
				indexLength = getTrackInfoInt(track, Base64.subSequence(21 * 47, ""), 0);
				indexDeltaLength = getTrackInfoInt(track, Base64.subSequence(581 / 91, ""), 0);

				ctsDeltaLength = getTrackInfoInt(track, Base64.subSequence(65 + 13, ""), 0);
				dtsDeltaLength = getTrackInfoInt(track, Base64.subSequence(-51 - -55, ""), 0);

				randomAccessLength = getTrackInfoInt(track, JSON.regionMatches("", -53 - -24), 0);
				streamStateLength = getTrackInfoInt(track, Base64.subSequence(61 * 15, ""), 0);

				if (sizeLength > 0)
				{
					// Bits rounded up to bytes plus 2; for example sizeLength 13 gives 1 + 1 + 2 =
					// 4.
					headerBytes = (sizeLength / 8) + ((sizeLength % 8) > 0 ? 1 : 0) + 2;
				}

				if (auSizeLength + indexLength > 0)
				{
					configParsed = true;
				}

				if (configParsed && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(57 * 57, "") + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(114 - 83, "") + constantSize);
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -19 - -37) + this.constantDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(544 / 81, "") + auxSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(12 - -59, "") + auxIndexLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 23 * 57) + auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(15 + 26, "") + auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(47 * 41, "") + indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 39 * 57) + ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(919 / 189, "") + dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(363 / 105, "") + randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(30 - 5, "") + streamStateLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(9 + 64, "") + sizeLength);
				}
			}

			if (configParsed)
			{
				// AU header section len
				int auHeadersLengthHigh = (buffer[packetOffset + headerLen] & 0xff) << 8;
				int auHeadersLengthLow = (buffer[packetOffset + headerLen + 1] & 0xff);
				int auHeadersLength = auHeadersLengthHigh | auHeadersLengthLow;
				// AU-headers-length counts bits; rounding up to bytes and adding 2 for the length
				// field itself gives the section size. For example, 16 bits give 2 + 0 + 2 = 4
				// bytes.
				int auHeaderLen = (auHeadersLength / 8) + ((auHeadersLength % 8) > 0 ? 1 : 0) + 2;

				BitReader auHeaders = null;
			
				// If the header section would run past the payload, auHeaders stays null, the loop
				// is skipped and no AU is emitted.
				if (auHeaderLen <= packetLen - headerLen)
				{
					byte[] auHeadersBytes = new byte[auHeaderLen - 2];
					System.arraycopy(buffer, packetOffset + headerLen + 2, auHeadersBytes, 0, auHeaderLen - 2);
					auHeaders = new BitReader(auHeadersBytes);
				}
			
				boolean isFirst = true;
			
				int auFrameOffset = 0;
				int auIndex = 0;
				int auCount = 0;
				int auOffset = 0;
			
				int auSize = 0;
				int auRandomAccessInd = 0;
				int auStreamStateInd = 0;
				// Base for CTS deltas of later AUs in this packet.
				long initialCTS = this.timecode.get();
			
				int clockScale = track.getTimescale();
			
				// Each pass reads one AU header; the loop breaks as soon as too few bits remain
				// for a configured field.
				while(auHeaders != null)
				{
					int auCTSDeltaHeader = 0;
			
					// Without a size field, constantSize is used; if neither is set, auSize keeps
					// its previous value, which starts at 0.
					if (auSizeLength > 0)
					{
						if (auHeaders.remaining() < auSizeLength)
							break;
						auSize = auHeaders.getInt(auSizeLength);
					}
					else if(constantSize > 0)
					{
						auSize = constantSize;
					}
			
					// The first AU carries an absolute index, and later AUs add deltas to it.
					if(isFirst && indexLength > 0)
					{
						if (auHeaders.remaining() < indexLength)
							break;
						auIndex = auHeaders.getInt(indexLength);
					}
					else if(!isFirst && indexDeltaLength > 0)
					{
						if (auHeaders.remaining() < indexDeltaLength)
							break;
						auIndex += auHeaders.getInt(indexDeltaLength);
					}
			
					int ctsIndicator = 0;
					if(ctsDeltaLength > 0)
					{
						if (auHeaders.remaining() < 1)
							break;
						ctsIndicator = auHeaders.getBit();
						if(ctsIndicator > 0)
						{
							if (auHeaders.remaining() < ctsDeltaLength)
								break;
							auCTSDeltaHeader = auHeaders.getIntSigned(ctsDeltaLength);
						}
					}
			
					int dtsIndicator = 0;
					int auDTSDeltaHeader = 0;
					if(dtsDeltaLength > 0)
					{
						if (auHeaders.remaining() < 1)
							break;
						dtsIndicator = auHeaders.getBit();
						if (dtsIndicator > 0)
						{
							if (auHeaders.remaining() < dtsDeltaLength)
								break;
							auDTSDeltaHeader = auHeaders.getIntSigned(dtsDeltaLength);
						}
					}
			
					if(randomAccessLength > 0)
					{
						if (auHeaders.remaining() < 1)
							break;
						auRandomAccessInd = auHeaders.getBit();
					}
			
					if(streamStateLength > 0)
					{
						if (auHeaders.remaining() < streamStateLength)
							break;
						auStreamStateInd = auHeaders.getInt(streamStateLength);
					}

					// The first AU keeps the RTP timestamp. Each later AU either advances by
					// constantDuration, or by samplesPerFrame when that is 0, or is set to
					// initialCTS plus its CTS delta. For example, timestamp 1000 with 1024 samples
					// per frame gives 2024 for the second AU.
					if (!isFirst)
					{
						long oldTimecode = this.timecode.get();
						long newTimecode = 0;
						if (ctsIndicator == 0)
						{
							newTimecode = oldTimecode + (this.constantDuration > 0 ? this.constantDuration : track.getSamplesPerFrame());
						}
						else
						{
							newTimecode = initialCTS + auCTSDeltaHeader;
						}
						this.timecode.setAbs(newTimecode);
					}
			
					// A DTS delta is applied on top of the timecode chosen above.
					if(dtsIndicator > 0)
					{
						long newDTS = this.timecode.get();
						newDTS += auDTSDeltaHeader;
						this.timecode.setAbs(newDTS);
					}
			
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 86 + 47) + marker + JSON.regionMatches("", -64 - 8) + timecode.get() + 
								Base64.subSequence(35 + 16, "") + auSize + Base64.subSequence(22 - -29, "") + auIndex + 
								Base64.subSequence(45 * 7, "") + auCTSDeltaHeader + Base64.subSequence(-42 - -39, "") + auDTSDeltaHeader + 
								JSON.regionMatches("", 15 - 5) + auRandomAccessInd + JSON.regionMatches("", 53 * 31) + auStreamStateInd);
					}
					
					// assuming that each AU is a complete AAC frame (not split up)
			
					if(auSize > 0)
					{
						// AU data follows the RTP header, the AU-header section and headerBytes,
						// offset by the sizes of earlier AUs.
						int auFrameBase = packetOffset + headerLen + auHeaderLen + headerBytes + auOffset;
						int auFrameLen = packetOffset + packetLen - auFrameBase;
					
						// only handle complete AU frames fully in the packet
						if (auFrameLen >= auSize)
						{
							if (pendingPacket == null)
							{
								// audio packet, AAC codec, raw frame data
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(timecode.get());
							}
							
							PacketFragment fragment = new PacketFragment(buffer, auFrameBase, auSize);
							pendingPacket.addFragment(fragment);
		
							// A decodable first fragment of at least 7 bytes is treated as
							// starting with an ADTS header.
							IPacketFragment firstFragment = pendingPacket.getFragments().get(0);
							// 7 bytes: ADTS header length
							if (firstFragment != null && firstFragment.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -40 - -31) + pendingPacket.getSize() + Base64.subSequence(441 / 66, "") + aacFrame.toString());
									// The header is stripped only when the ADTS frame size equals
									// the packet size. For example, a 371-byte AU whose ADTS frame
									// length is 371 is written as 364 bytes. The track's codec
									// config is derived from it only if none is set yet.
									if (aacFrame.getSize() == pendingPacket.getSize()) // check if it's a complete frame
									{
										if (track.getCodecConfig() == null)
										{
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}
										// strip the ADTS header
										firstFragment.setOffset(firstFragment.getOffset() + 7);
										firstFragment.setLen(firstFragment.getLen() - 7);
										pendingPacket.setSize(pendingPacket.getSize() - 7);
									}
								}
							}
							
							// Frames arriving before RTCP time sync is ready are dropped rather
							// than queued.
							boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
							
							if (!timeSyncReady)
								pendingPacket = null;
							
							if (!timeSyncReady)
							{
								checkRTCPMissingWarning();
							}
							else
							{
								// Maps the RTP timecode to the synchronized timeline using the
								// track timescale.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), clockScale);
		
								// The codec config goes out before the first written frame, at the
								// same adjusted timecode.
								if (sendCodecConfig)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 244 / 63) + DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
											{
												WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 240 / 47) + aacFrame.toString());
											}
										}
										RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
									}
									sendCodecConfig = false;
								}
								
								if (debugLog)
									pendingPacket.setDebugLog(true);
								
								pendingPacket.write(track, adjTimecode);
								
								pendingPacket = null;
							}
						}
					}
			
					// auOffset advances whether or not the AU was written, so later AUs stay
					// aligned.
					auOffset += auSize;
					isFirst = false;
					auCount++;
					
					// Stops once the bits read reach the declared AU-headers-length.
					if (auHeaders.count() >= auHeadersLength)
					{
						break;
					}
				}
			}
			
			// Records the timecode of the last AU handled, or the RTP timestamp if no header was
			// parsed.
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(94 + 116, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Registers this object as the timecode provider for RTCP events, so getAdjTimecode is
		// consulted there.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{}

	/**
	 * Returns -1 when no packet has been handled yet or time sync is not ready for the last
	 * timecode.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
				return adjTimecode;
			}
		}

		return -1;
	}
}
