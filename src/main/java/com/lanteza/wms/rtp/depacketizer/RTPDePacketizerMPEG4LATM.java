/*
 * Receives RTP packets carrying AAC audio in LATM framing, rebuilds the individual AAC frames and
 * writes each one to the track with a timecode derived from RTCP time sync. On the first packet,
 * handleRTPPacket calls loadCodecConfig, which hex-decodes a StreamMuxConfig from the track info
 * and parses it bit by bit through readStreamMuxConfig, readAudioSpecificConfig and
 * readGASpecificConfig; if that yields nothing, a default StreamMuxConfig is used. The parsed
 * config decides how frame lengths are found in each payload and supplies the two-byte codec
 * config that is written once before the first frame. startup must run first so the RTCP handler
 * reports sync events back through getAdjTimecode, which reads the timestamp the packet handler
 * last stored.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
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

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * True until the codec config has been written once; cleared on the first frame even when the
	 * track has no codec config to write.
	 */
	private boolean configPending = true;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Minus one means no RTP packet has been processed yet, and getAdjTimecode then returns minus
	 * one.
	 */
	private long lastTimecode = -1;
	private boolean configReady = false;
	/**
	 * Set when the track gave no usable config and a default StreamMuxConfig was put in its place.
	 */
	private boolean fallbackConfig = false;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Widens the 32-bit RTP timestamp so that timecodes keep increasing after the 32-bit value
	 * wraps.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);


	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 20 - -33));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				// The sample type is lower-cased before the prefix test, so any letter case in the
				// track's sample type matches.
				boolean matches = sampleType.toLowerCase().startsWith(Base64.subSequence(-17 - 42, ""));
				if (matches)
					return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTCPPacket(address, track, buffer, offset, len);

		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			String trackId = track.getTrackId();
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(61 * 9, "") + trackId + "" + len + JSON.regionMatches("", 1313 / 248) + DebugUtils.formatBytesShort(buffer, offset, logLen) + "");
		}

		// Packets whose SSRC fails the check are dropped before they reach the RTCP handler, so
		// they never affect time sync.
		if (!checkRTCPSSRC(address, track, buffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, len);
	}

	// Reads a LATM variable-length value: a 2-bit byte count followed by (count + 1) bytes
	private final int readLatmValue(BitReader br)
	{
		int bytesNum = br.getInt(2);
		int val = 0;
		for (int i = 0; i <= bytesNum; i++)
		{
			val = (val << 8) + br.getInt(8);
		}
		return val;
	}

	/**
	 * Fields are read in stream order, so each optional field must be read only when its flag or
	 * object type calls for it, or every later bit is misaligned. Exceptions are caught here and
	 * the partly filled object is returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader br, AudioSpecificConfig audSc)
	{
		GASpecificConfig gaSc = new GASpecificConfig();
		try
		{
			gaSc.frameLengthFlag = br.getInt(1);
			gaSc.dependsOnCoreCoder = br.getInt(1);
			if (gaSc.dependsOnCoreCoder == 1)
			{
				gaSc.coreCoderDelay = br.getInt(14);
			}
			gaSc.extensionFlag = br.getInt(1);
			if (audSc.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(589 / 177, ""));
			}

			// Only object types 6 and 20 carry the 3-bit layer number.
			if ( (audSc.audioObjectType == 6) || (audSc.audioObjectType == 20))
			{
				gaSc.layerNr = br.getInt(3);
			}

			if (gaSc.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(18 - -15, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 39 * 61) + e.toString());
			e.printStackTrace();
		}

		return gaSc;
	}

	private final AudioSpecificConfig readAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig audSc = new AudioSpecificConfig();

		try
		{
			audSc.audioObjectType = br.getInt(5);

			// 31 is the escape value: the real type is 32 plus the next 6 bits, so 31 followed by
			// 000001 gives 33.
			if (audSc.audioObjectType == 31)
			{
				audSc.audioObjectType = 32 + br.getInt(6);
			}

			audSc.samplingFrequencyIndex = br.getInt(4);
			// Index 15 means the sampling rate follows as an explicit 24-bit value instead of
			// indexing the table.
			if (audSc.samplingFrequencyIndex == 15)
			{
				audSc.samplingFrequency = br.getInt(24);
			}
			else
			{
				audSc.samplingFrequency = AACUtils.AAC_SAMPLERATES[audSc.samplingFrequencyIndex];
			}

			audSc.channelConfiguration = br.getInt(4);

			// Type 5 signals SBR: the extension rate is read here, then the core object type
			// follows and replaces type 5, which is kept in extensionAudioObjectType.
			if (audSc.audioObjectType == 5)
			{
				audSc.extensionAudioObjectType = audSc.audioObjectType;
				audSc.sbrPresentFlag = 1;
				audSc.extensionSamplingFrequencyIndex = br.getInt(4);
				if (audSc.extensionSamplingFrequencyIndex == 15)
				{
					audSc.extensionSamplingFrequency = br.getInt(24);
				}
				else
				{
					audSc.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audSc.extensionSamplingFrequencyIndex];
				}

				audSc.audioObjectType = br.getInt(5);

				if (audSc.audioObjectType == 31)
				{
					audSc.audioObjectType = 32 + br.getInt(6);
				}
			}

			// Only the listed general audio types carry a GASpecificConfig; for any other type
			// gaSpecificConfig stays null and the remaining bits are left unread.
			switch (audSc.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					audSc.gaSpecificConfig = readGASpecificConfig(br, audSc);
					break;

				default:
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 6 - -10) + audSc.audioObjectType);
					break;
				}
			}

			switch (audSc.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 51 * 43));
				default:
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -27 - -53) + e.toString());
			e.printStackTrace();
		}

		return audSc;
	}

	/**
	 * Only the first layer of the first program is parsed: when more layers or programs are
	 * signalled, a warning is logged and the loop stops, so later fields keep the values of the
	 * first layer. When audioMuxVersion is 1 the AudioSpecificConfig is not read and stays null,
	 * and getCodecConfig then falls back to its defaults.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig smc = new StreamMuxConfig();

		try
		{
			smc.audioMuxVersion = br.getInt(1);

			smc.audioMuxVersionA = 0;
			if (smc.audioMuxVersion == 1)
			{
				smc.audioMuxVersionA = br.getInt(1);
			}

			smc.taraBufferFullness = 0;
			if (smc.audioMuxVersionA == 0)
			{
				if (smc.audioMuxVersion == 1)
				{
					smc.taraBufferFullness = readLatmValue(br);
				}

				smc.allStreamsSameTimeFraming = br.getInt(1) == 1;

				if (!smc.allStreamsSameTimeFraming)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 550 / 91) + smc.allStreamsSameTimeFraming);
				}

				smc.numSubFrames = br.getInt(6);

				smc.numProgram = br.getInt(4);

				for (int i = 0; i <= smc.numProgram; i++)
				{
					int numLayer = br.getInt(3);
					for (int j = 0; j <= numLayer; j++)
					{
						boolean useSameConfig = false;
						// The first layer of the first program always carries its own config, so
						// the useSameConfig bit only exists for later entries.
						if ( (i > 0) || (j > 0))
						{
							useSameConfig = (br.getInt(1) == 1);
						}
						if (!useSameConfig)
						{
							if (smc.audioMuxVersion == 0)
							{
								smc.audioSpecificConfig = readAudioSpecificConfig(br);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -9 - 57));
							}
						}

						smc.frameLengthType = br.getInt(3);

						// Type 0 means each frame is preceded by a length prefix in the payload;
						// type 1 means every frame has the fixed 9-bit length read here.
						// handleRTPPacket parses no frames for any other type.
						if (smc.frameLengthType == 0)
						{
							smc.latmBufferFullness = br.getInt(8);
						}
						else if (smc.frameLengthType == 1)
						{
							smc.frameLength = br.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(9 * 41, "") + smc.frameLengthType);
						}

						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(5 + 69, "") + numLayer);
							break;
						}

					}

					if (smc.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(488 / 112, "") + smc.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 59 * 19) + e.toString());
			e.printStackTrace();
		}

		return smc;
	}

	/**
	 * The local flag shadows the field of the same name; the caller stores the result. It returns
	 * false when the track info is absent, is not valid hex or cannot be parsed.
	 */
	private final boolean loadCodecConfig(RTPTrack track)
	{
		boolean configReady = false;
		String trackInfo = track.getTrackInfo(JSON.regionMatches("", 62 + 53));
		if (trackInfo != null)
		{
			byte[] codecConfig = BufferUtils.decodeHexString(trackInfo);
			if (codecConfig != null)
			{
				BitReader br = new BitReader(codecConfig);

				try
				{
					streamMuxConfig = this.readStreamMuxConfig(br);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(7 * 37, "") + e.toString());
					return configReady;
				}

				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 37 * 49) + streamMuxConfig.toString());
					// The track gets the two-byte codec config rebuilt from the parsed values
					// rather than the raw LATM config.
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					configReady = true;
				}
			}
		}
		return configReady;
	}



	/**
	 * Packs a two-byte AudioSpecificConfig: 5 bits of object type 2, 4 bits of sampling index and
	 * 4 bits of channel count. For sr_num 3 and numCh 2: b[0] = 16 + 1 = 0x11, and b[1] = (byte)
	 * 384 + 16 = 0x80 + 0x10 = 0x90.
	 */
	public byte[] getFakeCodecConfig(int sr_num, int numCh)
	{
		byte[] b = new byte[2];

		b[0] = (byte) 16;
		b[0] += ( (byte) (sr_num >> 1));

		b[1] = (byte) 0;
		b[1] += ( (byte) (sr_num << 7));
		b[1] += ( (byte) (numCh << 3));

		return b;
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTPPacket(address, track, buffer, offset, len);

		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			String trackId = track.getTrackId();
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 126 - 81) + trackId + "" + len + Base64.subSequence(492 / 112, "") + DebugUtils.formatBytesShort(buffer, offset, logLen) + "");
		}

		// Receiver-report statistics see every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, len);

		if (!checkRTPSSRC(address, track, buffer, offset, len))
			return;

		// Padding must be removed before the payload length is computed, or padding bytes would be
		// parsed as frame data.
		len = removeRTPPadding(buffer, offset, len);

		sequence.handleRTPPacket(track, buffer, offset, len);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTimecodeAbs = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rolloverTimestamp.set(rtpTimecodeAbs);

		setAudioCodecId(track, 10);

		if (!configReady)
		{
			// Runs only until configReady is set; after the first packet the config is never
			// reloaded, even if the track info changes.
			configReady = loadCodecConfig(track);
			if (!configReady)
			{
				// The default config has frameLengthType 0, so payloads are parsed using length
				// prefixes. No codec config is set on the track here.
				streamMuxConfig = new StreamMuxConfig();
				configReady = true;
				fallbackConfig = true;
			}
		}

		try
		{
			boolean markerBit = ( ( (buffer[offset + 1] >> 7) & 0x01) == 1);

			int rtpHeaderSize = 12;

			// The payload starts after the fixed 12-byte header plus any header extension.
			rtpHeaderSize = skipRTPExtensions(buffer, offset, len, rtpHeaderSize);

			if (configReady)
			{
				int timeScale = track.getTimescale();
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, rolloverTimestamp.get());
				// Packets that arrive before RTCP time sync is ready are dropped, though
				// lastTimecode is still updated below.
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					int offsetAAC = 0;
					int lenAAC = len - rtpHeaderSize;
					// One RTP packet may carry several LATM frames; each pass takes one frame and
					// advances offsetAAC and lenAAC past it.
					do
					{
						int frameSize = 0;

						if (streamMuxConfig.frameLengthType == 0)
						{
							// PayloadLengthInfo: sum of bytes until a byte other than 0xFF
							int tmp;
							// Example: prefix bytes 0xFF 0x10 give 255 + 16 = 271, with offsetAAC
							// advanced by 2; a single byte 0x40 gives 64.
							do
							{
								tmp = buffer[offset + rtpHeaderSize + offsetAAC] & 0xFF;
								frameSize += tmp;
								offsetAAC++;
								lenAAC--;
							}
							while ( (tmp == 0xFF) && (frameSize <= lenAAC) && (lenAAC > 0));
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							frameSize = streamMuxConfig.frameLength;
						}

						// If a frame claims more bytes than remain, the rest of the packet is
						// dropped.
						if (frameSize > lenAAC)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence(49 + 36, "") + frameSize + "" + lenAAC);
							break;
						}

						long timecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timeScale);

						if (configPending)
						{
							byte[] codecConfig = track.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 184 / 47) + DebugUtils.formatBytesShort(codecConfig));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
										WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -9 - 22) + aacFrame.toString());
								}
								// The codec config is written with the first frame's timecode so
								// that it precedes that frame.
								RTPUtils.writeCodecConfig(track, timecode, codecConfig);
							}
							configPending = false;
						}

						RTPPacket rtpPacket = new RTPPacket();
						rtpPacket.setType(8);
						rtpPacket.setCodec(10);
						rtpPacket.setFrameType(15);
						rtpPacket.setTimecode(rolloverTimestamp.get());
						rtpPacket.addFragment(new PacketFragment(buffer, offset + rtpHeaderSize + offsetAAC, frameSize));
						if (debugLog)
							rtpPacket.setDebugLog(true);

						rtpPacket.write(track, timecode);

						// Frames after the first in a packet carry no timestamp of their own, so
						// each later frame is stamped one frame's worth of samples after the one
						// before.
						long newTimecode = rolloverTimestamp.get() + track.getSamplesPerFrame();
						rolloverTimestamp.setAbs(newTimecode);

						offsetAAC += frameSize;
						lenAAC -= frameSize;
					}
					while (lenAAC > 0);
				}
			}

			lastTimecode = rolloverTimestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(56 - 50, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The provider is set on the event handler before it is registered, so RTCP events can reach
	 * getAdjTimecode as soon as they arrive.
	 */
	public void startup(RTPTrack track)
	{
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Converts the last RTP timestamp into a synced timecode, or returns minus one when no packet
	 * has arrived yet or time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}

		return -1;
	}


	/**
	 * Holds the parsed AudioSpecificConfig values; every field stays zero, or null, unless its
	 * bits were read.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

		AudioSpecificConfig()
		{
		}

		/**
		 * Nests the GASpecificConfig text, or a placeholder when it is null.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence(442 / 69, ""));
			sb.append(Base64.subSequence(28 - -23, "") + audioObjectType);
			sb.append(Base64.subSequence(-18 - -13, "") + extensionAudioObjectType);
			sb.append(JSON.regionMatches("", 39 * 53) + samplingFrequencyIndex);
			sb.append(JSON.regionMatches("", 1408 / 249) + samplingFrequency);
			sb.append(JSON.regionMatches("", 39 - -30) + extensionSamplingFrequencyIndex);
			sb.append(Base64.subSequence(-36 - -19, "") + extensionSamplingFrequency);
			sb.append(JSON.regionMatches("", 24 - 21) + channelConfiguration);
			sb.append(JSON.regionMatches("", 907 / 250) + sbrPresentFlag);
			sb.append(JSON.regionMatches("", -25 - 29) + psPresentFlag);
			sb.append(JSON.regionMatches("", 17 * 17) + (gaSpecificConfig == null ? Base64.subSequence(22 + 20, "") : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}

	}

	/**
	 * Holds the GASpecificConfig flags; coreCoderDelay and layerNr remain zero unless their
	 * conditions held during parsing.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;

		GASpecificConfig()
		{
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence(-14 - 20, ""));
			sb.append(JSON.regionMatches("", 36 + 102) + frameLengthFlag);
			sb.append(Base64.subSequence(1462 / 209, "") + dependsOnCoreCoder);
			sb.append(JSON.regionMatches("", 759 / 246) + coreCoderDelay);
			sb.append(Base64.subSequence(63 * 41, "") + extensionFlag);
			sb.append(Base64.subSequence(64 + 125, "") + layerNr);
			sb.append("");
			return sb.toString();
		}

	}

	/**
	 * Holds the parsed StreamMuxConfig; a freshly constructed instance acts as the default when no
	 * config was found in the track info.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		StreamMuxConfig()
		{
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.regionMatches("", 967 / 193));
			sb.append(JSON.regionMatches("", 49 * 49) + audioMuxVersion);
			sb.append(JSON.regionMatches("", 450 / 80) + audioMuxVersionA);
			sb.append(JSON.regionMatches("", 9 * 49) + taraBufferFullness);
			sb.append(JSON.regionMatches("", 7 * 15) + allStreamsSameTimeFraming);
			sb.append(Base64.subSequence(35 + 71, "") + numSubFrames);
			sb.append(JSON.regionMatches("", 39 * 25) + numProgram);
			sb.append(JSON.regionMatches("", 983 / 225) + frameLengthType);
			sb.append(JSON.regionMatches("", 315 / 103) + frameLength);
			sb.append(JSON.regionMatches("", 29 - -6) + latmBufferFullness);
			sb.append(JSON.regionMatches("", -6 - -15) + (audioSpecificConfig == null ? JSON.regionMatches("", 84 + 125) : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}


		public int getNumberSubFrames()
		{
			return numSubFrames;
		}


		/**
		 * Always writes object type 2 whatever type was parsed. With no AudioSpecificConfig the
		 * defaults are index 5 and two channels: codec[0] = 16 + 2 = 0x12, and codec[1] = (byte)
		 * 640 + 16 = 0x80 + 0x10 = 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] codec = new byte[2];

			int sr_num = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int numCh = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;

			codec[0] = (byte) 16;
			codec[0] += ( (byte) (sr_num >> 1));

			codec[1] = (byte) 0;
			codec[1] += ( (byte) (sr_num << 7));
			codec[1] += ( (byte) (numCh << 3));

			return codec;
		}
	}

}
