/*
 * Rebuilds screen-video frames from RTP packets. Each packet's payload, after the RTP header, any
 * extensions and a two-byte payload header, is appended to a pending RTPPacket. When a packet with
 * the end-fragment bit arrives, the frame is written to the track at an RTCP-synchronized
 * timecode. A sequence gap discards the pending frame, and data is dropped until a packet carrying
 * the start-fragment bit arrives. startup registers this object as the timecode provider for the
 * RTCP handler, and getAdjTimecode converts the latest RTP timestamp once time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * RTP to packet converter for Screen Video codec
 */
public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();

	private long resyncTimecode = -1;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitForFirstEnd = false;
	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * Starts true, so nothing is buffered until a packet with the start-fragment bit is seen. It
	 * is set true again on every sequence gap.
	 */
	private boolean waitForKeyFrame = true;

	public RTPDePacketizerScreenCodec()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (this.debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 17 * 43));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.regionMatches("", 25 * 39)))
				return true;
		}

		return false;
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

	/**
	 * Returns -1 until a packet has set resyncTimecode and the RTCP handler can map that RTP time.
	 * Otherwise it returns the converted timecode in the track's timescale.
	 */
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
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 94 + 5) + track.getTrackId() + "" + packetSize + Base64.subSequence(-19 - 14, "") + DebugUtils.formatBytesShort(packetBuffer, offset, printSize) + "");	
		}

		if (!checkRTCPSSRC(address, track, packetBuffer, offset, packetSize))
			return;

		this.rtcpHandler.handleRTCPPacket(address, track, packetBuffer, offset, packetSize);
	}

	private final void discardPacket()
	{
		this.currentPacket = null;
	}

	/**
	 * Reuses the pending frame, so its codec, frame type and timecode come from the frame's first
	 * fragment; later fragments don't change them. A codecId of 0 maps to 3 and any other value
	 * maps to 6, matching the mapping in handleRTPPacket.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codecId, int frameType)
	{
		if (this.currentPacket == null)
		{
			this.currentPacket = new RTPPacket();
			this.currentPacket.setType(9);
			this.currentPacket.setCodec(codecId == 0 ? 3 : 6);
			this.currentPacket.setFrameType(frameType);
			this.currentPacket.setTimecode(timecode);
		}

		return this.currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int packetSize)
	{
		super.handleRTPPacket(address, track, packetBuffer, offset, packetSize);

		if (this.debugLog)
		{
			int printSize = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 29 * 17) + track.getTrackId() + "" + packetSize + Base64.subSequence(-14 + 127, "") + DebugUtils.formatBytesShort(packetBuffer, offset, printSize) + "");	
		}

		receiverReportHandler.handleRTPPacket(address, track, packetBuffer, offset, packetSize);

		if (!checkRTPSSRC(address, track, packetBuffer, offset, packetSize))
			return;

		int startOffset = offset;
		// packet length without RTP padding, relative to startOffset
		int endOffset = this.removeRTPPadding(packetBuffer, offset, packetSize);

		rtpSequence.handleRTPPacket(track, packetBuffer, offset, endOffset);
		long ts = BufferUtils.byteArrayToLong(packetBuffer, offset + 4, 4);
		timestamp.set(ts);
		// Set for every packet that passes the SSRC check, including packets that are later
		// dropped.
		resyncTimecode = ts;

		int clockRate = track.getTimescale();

		try
		{

			int headerLength = skipRTPExtensions(packetBuffer, offset, endOffset, 12);
			int headerOffset = 0;

			// Payload header bits: 0x40 marks the start fragment, 0x20 the end fragment, bits 3-4
			// hold the frame type and bits 1-2 the codec ID. For example, byte 0x6A (106) gives
			// start 1, end 1, frameType (106>>3)&3 = 1 and codecID (106>>1)&3 = 1, so the codec is
			// 6.
			int startFrag = ((packetBuffer[startOffset + headerLength + headerOffset] & 0x40) == 0x40) ? 1 : 0;
			int endFrag = ((packetBuffer[startOffset + headerLength + headerOffset] & 0x20) == 0x20) ? 1 : 0;
			int frameType = (packetBuffer[startOffset + headerLength + headerOffset] >> 3) & 0x03;
			int codecID = (packetBuffer[startOffset + headerLength + headerOffset] >> 1) & 0x03;
			headerOffset += 2; // assumes no extra extended or padding bits to skip over

			int codecId = codecID == 0 ? 3 : 6;

			setVideoCodecId(track, codecId);

			RTPPacket rtpPacket = null;

			// first packet or gap in the RTP sequence
			if (lastSequence == -1 || lastSequence + 1 != rtpSequence.longValue())
			{
				// The very first packet also lands here, since lastSequence is -1. Fragments
				// before a gap can't be completed in order, so the partial frame is dropped.
				waitForKeyFrame = true; // reset sequence flag
				discardPacket();
			}

			// wait for a fragment start before writing any packets
			if (waitForKeyFrame && startFrag != 0)
				waitForKeyFrame = false;

			// drop data while waiting, otherwise add it to the current frame
			if (waitForKeyFrame)
				discardPacket();
			else
			{
				rtpPacket = getOrCreatePacket(this.timestamp.get(), codecID, frameType);
				// The length subtracts both header sizes from endOffset, because endOffset is
				// measured from startOffset and already excludes RTP padding.
				rtpPacket.addFragment(new PacketFragment(packetBuffer, startOffset + headerLength + headerOffset, endOffset - (headerLength + headerOffset)));
			}

			if (rtpPacket != null && endFrag != 0)
			{
				// If RTCP sync isn't ready when a frame completes, the frame is dropped rather
				// than held, so frames that finish before sync is ready are lost.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, rtpPacket.getTimecode());
				if (!isTimeSyncReady)
				{
					this.discardPacket();

					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// Converts the timestamp of the end-fragment packet, using the track timescale
					// as the clock rate.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), clockRate);

					if (this.debugLog)
						rtpPacket.setDebugLog(true);

					rtpPacket.write(track, adjTimecode);

					this.discardPacket();
				}
			}

			// Updated even for dropped packets, so the gap check compares only consecutive
			// arrivals. An exception skips this line, so the next packet is treated as a gap and
			// resets the frame state.
			lastSequence = rtpSequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-4 - 9, "") + e.toString());
		}

	}

}
