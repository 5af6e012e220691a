package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * RTP to packet converter for RFC 3984 H.264 video
 * <p>
 * Codec config is taken from the track.
 * <br>• Does not handle STAP-B, MTAP and FU-B types
 */
public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket currentPacket = null;

	private byte nalBuffer[] = null;
	private byte[] dataBuffer = null;
	private Object lock = new Object();

	private long resyncTimecode = -1;
	private long lastSequence = -1;

	private boolean waitForFirstEnd = false;
	private int droppedPacketCount = 0;
	private boolean reserved = false;
	private int fragmentSize = 0;
	private byte[] nalHeaderBuffer = null;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigFound = false;
	private long lastSendTimecode = -1;
	private long lastTimestamp = -1;
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean startCodeMode = false;
	private long maxPacketSize = 0;

	public RTPDePacketizerRFC3984H264()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		this.startCodeMode = this.properties.getPropertyBoolean(JSON.regionMatches("", 39 * 25), this.startCodeMode);
		this.maxPacketSize = this.properties.getPropertyLong(JSON.regionMatches("", 2 - -62), this.maxPacketSize);

		if (this.debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(31 + 22, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}

	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		if (resyncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, resyncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(resyncTimecode, track.getTimescale());
		return -1;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int packetSize)
	{
		super.handleRTCPPacket(address, track, packetBuffer, offset, packetSize);

		if (this.debugLog)
		{
			int printSize = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(42 - 46, "") + track.getTrackId() + "" + packetSize + Base64.subSequence(33 * 55, "") + DebugUtils.formatBytesShort(packetBuffer, offset, printSize) + "");	
		}

		if (!checkRTCPSSRC(address, track, packetBuffer, offset, packetSize))
			return;

		this.rtcpHandler.handleRTCPPacket(address, track, packetBuffer, offset, packetSize);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!this.codecConfigFound)
			this.codecConfigFound = track.isCodecConfig();

		return this.codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}


	private final void finishNalHeader()
	{
		if (nalHeaderBuffer != null)
		{
			nalHeaderBuffer[0] = (byte)((fragmentSize >> 24) & 0xff);
			nalHeaderBuffer[1] = (byte)((fragmentSize >> 16) & 0xff);
			nalHeaderBuffer[2] = (byte)((fragmentSize >> 8) & 0xff);
			nalHeaderBuffer[3] = (byte)(fragmentSize & 0xff);
		}
		nalHeaderBuffer = null;
		fragmentSize = 0;
	}

	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;

			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

	private RTPPacket heldPacket = null;

	@Override
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean sendOnly)
	{
		if (startCodeMode)
			packet.h264StartCodesToLengths();

		// to handle reordering B-frames
		// if the timecode for the new packet is lower than the timecode of the last packet
		// we correct the timecode of the last packet and adjust its time offset
		// based on the timecode of the packet before the last

		RTPPacket lastPacket = null;
		if (heldPacket != null)
		{
			lastPacket = heldPacket;
			long lastTimecode = lastPacket.getTimecode();
			long currentTimecode = packet.getTimecode();
			if (currentTimecode < lastTimecode)
			{
				long adjustedTimecode = currentTimecode;
				long adjustedLastTimecode = lastTimecode;

				if (lastSendTimecode != -1)
					adjustedTimecode = (lastSendTimecode + currentTimecode)/2;

				int timescale = track.getTimescale();
				long adjustedTimecodeSync = rtcpHandler.convertTimeSyncTimecode(adjustedTimecode, timescale);
				long adjustedLastTimecodeSync = rtcpHandler.convertTimeSyncTimecode(adjustedLastTimecode, timescale);

				lastPacket.setTimecode(adjustedTimecode);
				lastPacket.setTimeoffset(adjustedLastTimecodeSync - adjustedTimecodeSync);
			}
		}

		heldPacket = packet;
		if (lastPacket != null)
		{
			lastSendTimecode = lastPacket.getTimecode();
			super.sendPacket(track, lastPacket, sendOnly);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		String clientid = "";
		Date date = new Date();
		FastDateFormat df = FastDateFormat.getInstance(JSON.regionMatches("", 424 / 138), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? Base64.subSequence(-47 - 48, "") : track.getStream().getStreamName()) + Base64.subSequence(590 / 105, "") + df.format(date) + JSON.regionMatches("", 483 / 125);
	}

	public static String logContext(RTPTrack track)
	{
		String clientid = "";
		return track == null ? Base64.subSequence(14 - 13, "") : track.getStream().getStreamName();
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int packetSize)
	{
		super.handleRTPPacket(address, track, packetBuffer, offset, packetSize);

		if (this.debugLog)
		{
			int printSize = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -21 - 62) + track.getTrackId() + "" + packetSize + JSON.regionMatches("", 40 + 121) + DebugUtils.formatBytesShort(packetBuffer, offset, printSize) + "");	
		}

		receiverReportHandler.handleRTPPacket(address, track, packetBuffer, offset, packetSize);

		if (!checkRTPSSRC(address, track, packetBuffer, offset, packetSize))
			return;

		int startOffset = offset;
		// packet length without RTP padding, relative to startOffset
		int endOffset = removeRTPPadding(packetBuffer, offset, packetSize);

		rtpSequence.handleRTPPacket(track, packetBuffer, offset, endOffset);
		long ts = BufferUtils.byteArrayToLong(packetBuffer, offset+4, 4);
		timestamp.set(ts);

		setVideoCodecId(track, 7);

		try
		{
			// use the M bit to determine the end of a frame
			int m = packetBuffer[offset+1];
			boolean frameEnd = (((m >> 7)&0x1) == 1);

			// if the timestamp changes we should restart building the frame
			boolean lastPacket = false;
			if (timestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					finishNalHeader();
					sendPacket(track, currentPacket, false);
				}
				currentPacket = null;
				lastPacket = (lastTimestamp >= 0);
				lastTimestamp = timestamp.get();
			}

			// make sure we don't run out of memory
			if (currentPacket != null && this.maxPacketSize > 0 && currentPacket.getSize() > this.maxPacketSize)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(26 - -28, "") + RTPDePacketizerRFC3984H264.logContext(track) + Base64.subSequence(10 - -61, "") + currentPacket.getSize() + Base64.subSequence(1041 / 190, "") + this.maxPacketSize);
				currentPacket = null;
			}

			// handle RTP header extensions					
			int skip = skipRTPExtensions(packetBuffer, offset, endOffset, 12);

			// After packet loss, wait for the start of a new frame (timestamp change) to resync.
			// Packets received until then are dropped.
			if (waitForFirstEnd)
			{
				if (!lastPacket)
				{
					droppedPacketCount++;
					currentPacket = null; // in case this was the last packet in the frame
					if (this.debugLog)
						WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerRFC3984H264.logTimeContext(track) + JSON.regionMatches("", 105 + 25)+droppedPacketCount);
					return;
				}

				resyncTimecode = timestamp.get();
				lastSequence = rtpSequence.longValue()-1;
				waitForFirstEnd = false;
			}

			// handle out of sequence packets
			long lastSeq = rtpSequence.longValue();
			if (lastSequence != -1 && lastSequence+1 != lastSeq)
			{
				outOfOrderCount++;
				// after more than 30 out of sequence packets, resync
				if (outOfOrderCount > 30)
				{
					waitForFirstEnd = true;
					droppedPacketCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerRFC3984H264.logTimeContext(track) + JSON.regionMatches("", 5 * 35)+lastSeq+JSON.regionMatches("", 50 - -7)+lastSequence+JSON.regionMatches("", 1447 / 211)+outOfOrderCount);
				}
				else
				{
					// a newer packet means packets were lost: resync, otherwise discard the packet
					if (lastSeq > lastSequence)
					{
						waitForFirstEnd = true;
						droppedPacketCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerRFC3984H264.logTimeContext(track) + Base64.subSequence(-19 - -31, "")+lastSeq+Base64.subSequence(29 * 45, "")+lastSequence+Base64.subSequence(83 + 57, "")+outOfOrderCount);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerRFC3984H264.logTimeContext(track) + Base64.subSequence(83 - 3, "")+lastSeq+Base64.subSequence(45 * 21, "")+lastSequence+Base64.subSequence(37 + 95, "")+outOfOrderCount);
						return;
					}
				}
				// waiting for re-sync
				if (waitForFirstEnd)
				{
					currentPacket = null;
					lastSequence = rtpSequence.longValue();
					return;
				}
			}

			// otherwise we are getting in sequence, no need to keep the out of order count
			resyncTimecode = timestamp.get();
			lastSequence = rtpSequence.longValue();
			outOfOrderCount=0;

			if (skip < endOffset)
			{
				if (startCodeMode)
				{
					this.startPacket(timestamp.get());

					// add the packet buffer to the frame so we have a nal length and the payload
					PacketFragment packetFragment = new PacketFragment(packetBuffer, startOffset + skip, endOffset - skip);
					currentPacket.addFragment(packetFragment);
				}
				else
				{
					int num = packetBuffer[startOffset + skip + 0];
					int nalType = num & 0x1F;
					
					if (nalType == 30)
					{
						skip += 12; // skip over the 12 byte header of NAL type 30
						num = packetBuffer[startOffset + skip + 0];
						nalType = num & 0x1F;
					}

					//Single NAL:
					if (nalType >= 0 && nalType <= 23)
					{
						int dataSize = endOffset - skip;
						//compares the data size to 0 to ensure the buffer is not empty
						if (this.debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-58 - -50, "")+timestamp.get()+Base64.subSequence(7 + 91, "")+dataSize);
						if (dataSize > 0)
						{
							startPacket(timestamp.get());

							// finish any previously started nal header
							finishNalHeader();

							byte[] nalLenth = new byte[4];
							nalLenth[0] = (byte)((dataSize >> 24) & 0xff);
							nalLenth[1] = (byte)((dataSize >> 16) & 0xff);
							nalLenth[2] = (byte)((dataSize >> 8) & 0xff);
							nalLenth[3] = (byte)(dataSize & 0xff);

							// add the nal length to the frame
							PacketFragment packetFragment = new PacketFragment(nalLenth, 0, nalLenth.length);
							currentPacket.addFragment(packetFragment);

							// add the packet buffer to the frame
							packetFragment = new PacketFragment(packetBuffer, startOffset + skip, endOffset - skip);
							currentPacket.addFragment(packetFragment);
						}
					}
					else if (nalType == 24) // Single time aggregation packet (STAP-A)
					{

						if (this.debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(54 - 3, "")+timestamp.get());
						int index = startOffset + skip + 1;
						int nextIndex = 0;
						int size = endOffset - skip - 1;
						do
						{
							int rest = size - nextIndex;
							// Is there at least 2 bytes to read a NAL unit size?
							if (rest < 2)
								return;
							final int nalUnitSize = BufferUtils.byteArrayToInt(packetBuffer, index + nextIndex, 2);
							// Is NAL unit size valid?
							if (nalUnitSize == 0)
								return; // STAP-A padding
							nextIndex = nextIndex + 2;
							if (nalUnitSize > 0 && nalUnitSize <= (size - nextIndex))
							{
								final int ntype = packetBuffer[index + nextIndex] & 0x1F;
								if (this.debugLog)
									WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 936 / 197)+timestamp.get()+JSON.regionMatches("", 330 / 100)+nalUnitSize);
								if (ntype >= 1 && ntype <= 23 && ntype != 14)
								{
									startPacket(timestamp.get());

									// finish any previously started nal header
									finishNalHeader();

									byte[] nalLenth2 = new byte[4];
									nalLenth2[0] = (byte)((nalUnitSize >> 24) & 0xff);
									nalLenth2[1] = (byte)((nalUnitSize >> 16) & 0xff);
									nalLenth2[2] = (byte)((nalUnitSize >> 8) & 0xff);
									nalLenth2[3] = (byte)(nalUnitSize & 0xff);

									// add the nal length to the frame
									PacketFragment packetFragment = new PacketFragment(nalLenth2, 0, nalLenth2.length);
									currentPacket.addFragment(packetFragment);

									// add the packet buffer to the frame
									packetFragment = new PacketFragment(packetBuffer, index + nextIndex, nalUnitSize);
									currentPacket.addFragment(packetFragment);
								}
							}
							nextIndex += nalUnitSize;
						}
						while (nextIndex < size);
						return;
					}
					else if (nalType == 28) // Fragment unit (FU-A)
					{
						if (skip + 1 < endOffset)
						{
							int fuFlags = packetBuffer[startOffset + skip + 1] & 0xff;
							boolean fuFlagsS = (((fuFlags >> 7) & 0x01) == 1);

							if (this.debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(972 / 221, "")+timestamp.get()+Base64.subSequence(-40 - 3, "")+fuFlagsS);

							this.startPacket(timestamp.get());

							// Start bit
							if (fuFlagsS)
							{
								// finish any previously started nal header
								finishNalHeader();

								int indicator = packetBuffer[startOffset + skip + 0] & 0xff;
								int header = packetBuffer[startOffset + skip + 1] & 0xff;
								int nal_type = header & 0x1F;
								int reconstructed_nal = indicator & 0xE0; // reconstruct this packet's true nal; only real diff is nal type is moved into param slot
								reconstructed_nal |= nal_type;

								// create the nal header with the length and type
								this.nalHeaderBuffer = new byte[5];
								fragmentSize = (endOffset - skip - 2 + 1);
								this.nalHeaderBuffer[4] = (byte)(reconstructed_nal & 0xff);

								// create a new fragment for the nal header
								PacketFragment packetFragment = new PacketFragment(nalHeaderBuffer, 0, nalHeaderBuffer.length);
								currentPacket.addFragment(packetFragment);
							}
							else
							{
								// add the current fragment size to the size of the nal header
								this.fragmentSize = this.fragmentSize + (endOffset - skip - 2);
							}
							// add the packet buffer to the frame
							PacketFragment packetFragment = new PacketFragment(packetBuffer, startOffset + skip + 2, endOffset - skip - 2);
							currentPacket.addFragment(packetFragment);
						}
					}
					else if (nalType == 25) // STAP-B
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.regionMatches("", -49 - -15));
					}
					else if (nalType == 26) // MTAP16
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.subSequence(79-42, ""));
					}
					else if (nalType == 27) // MTAP24
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.regionMatches("", -47 - -23));
					}
					else if (nalType == 29) // FU-B
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.regionMatches("", 602 / 118));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.regionMatches("", 75 - 58) + e.toString());
			e.printStackTrace();
		}
	}
}
