/*
 * Reassembles VP8 video frames from RTP packets. After the SSRC check, padding removal and
 * extension skip, the first payload byte of each packet is read as a descriptor whose 0x01 bit
 * marks a keyframe. The rest of the payload is appended to the pending packet, and the RTP marker
 * bit completes the frame, which is handed to the base class's sendPacket. Each sequence number is
 * compared with lastSequenceNumber: a forward gap, or more than 30 mismatches since the last
 * accepted packet, sets waitForFirstEnd, while an older packet is ignored. While waitForFirstEnd
 * is set, packets are discarded until a marked one arrives. keyframeTimecode feeds getAdjTimecode.
 */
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	/**
	 * This bit in the first payload byte is the one tested to classify a completed frame as a
	 * keyframe.
	 */
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();

	/**
	 * Holds the frame being assembled across RTP packets; it is null when no frame is in progress.
	 */
	private RTPPacket packet = null;

	private byte[] codecConfig = null;
	private byte[] codecConfigCopy = null;
	private Object lock = new Object();
	/**
	 * Set to the RTP timestamp of each accepted packet, and of the marked packet that ends a wait;
	 * -1 until then.
	 */
	private long keyframeTimecode = -1;
	/**
	 * Set to -1 until the first packet is recorded, so the first packet after startup is never
	 * treated as a gap.
	 */
	private long lastSequenceNumber = -1;
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	private boolean hasCodecConfig = false;
	private int pendingCount = 0;

	private byte[] frameData = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean sawKeyframe = false;
	private long startTimecode = -1;
	private long lastTimecode = -1;

	private RTPPacket outPacket = null;
	/**
	 * Counts mismatched sequence numbers since the last accepted packet; it is reset only when a
	 * packet is accepted.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVP8()
	{
	}

	@Override
	public void init(RTPContext ctx, RTPDePacketizerItem item)
	{
		super.init(ctx, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(270 / 39, ""));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		
		String type = track.getSampleType();
	
		if (type != null && type.toLowerCase().startsWith(JSON.regionMatches("", 435 / 142)))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTCPPacket(addr, track, data, offset, len);
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 41 * 7) + track.getTrackId() + "" + len + JSON.regionMatches("", 23 * 7) + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}
		
		if (!checkRTCPSSRC(addr, track, data, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, track, data, offset, len);
	}

	/**
	 * Creates a packet only when none is pending, so the frame's timecode comes from its first
	 * packet. Frame type 2 is the default, and it is raised to 1 for keyframes.
	 */
	private final void createPacket(long theTimestamp)
	{
		if(packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(theTimestamp);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or a fixed text when the track is null, followed
	 * by the current time formatted in the system time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String prefix = "";
		Date n = new Date();
		FastDateFormat timestampFormat = FastDateFormat.getInstance(Base64.subSequence(54 + 60, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		return (track == null ? JSON.regionMatches("", 2 - -6) : track.getStream().getStreamName()) + Base64.subSequence(8 + 28, "") + timestampFormat.format(n) + Base64.subSequence(49 * 61, "");
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTPPacket(addr, track, data, offset, len);
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 27 * 15) + track.getTrackId() + "" + len + Base64.subSequence(846 / 132, "") + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}
		
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, len);

		if (!checkRTPSSRC(addr, track, data, offset, len))
			return;

		len = removeRTPPadding(data, offset, len);
		
		sequence.handleRTPPacket(track, data, offset, len);
		long theTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(theTimestamp);

		setVideoCodecId(track, 8);

		try
		{
			// payload starts after the 12 byte RTP header
			int idx = 12;
			idx = skipRTPExtensions(data, offset, len, idx);
			// The RTP marker bit is the high bit of the second header byte.
			boolean isMarked = (((data[offset + 1] >> 7) & 0x01) == 1);
			// While waiting, every packet is dropped. A marked packet ends the wait and records
			// its sequence number, so the next packet is checked against it.
			if (waitForFirstEnd)
			{
				if(isMarked)
				{
					keyframeTimecode = timestamp.get();
					lastSequenceNumber = sequence.longValue();
					waitForFirstEnd = false;
				}
				frameCount++;
				packet = null;
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(45 * 61, "") + frameCount);
				}
			}
			else
			{
				// Check to see if packets got missed
				boolean gotOutOfOrder = false;
				boolean dropData = false;
				boolean newKeyFrame = false;
				long currentSequenceID = sequence.longValue();
				// For example, with lastSequenceNumber 100, packet 101 is accepted, 103 counts as
				// a gap, and 99 counts as an old packet.
				if (lastSequenceNumber == -1 || lastSequenceNumber + 1 == currentSequenceID)
				{
					// No out of order data was received
				}
				else
				{
					gotOutOfOrder = true;
					outOfOrderCount++;
					
					// This check comes before the direction test, so after 31 mismatches even an
					// older packet forces a resync.
					if(outOfOrderCount > 30)
					{
						// More than 30 out of order packets in a row: drop data until the end of a frame.
						waitForFirstEnd = true;
						frameCount = 0;
						dropData = true;
						newKeyFrame = true;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(88 + 85, "") + currentSequenceID + Base64.subSequence(11 * 11, "") + lastSequenceNumber + Base64.subSequence(50 - 52, "") + outOfOrderCount);
					}
					else if (currentSequenceID > lastSequenceNumber)
					{
						// We missed a packet so drop all data until the end of a frame.
						waitForFirstEnd = true;
						frameCount = 0;
						dropData = true;
						newKeyFrame = true;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.regionMatches("", 61 + 97) + currentSequenceID + JSON.regionMatches("", 27 * 61) + lastSequenceNumber + Base64.subSequence(13 * 63, "") + outOfOrderCount);
					}
					else
					{
						// We received an old packet. So drop it, do nothing
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(29 * 9, "") + currentSequenceID + JSON.regionMatches("", 752 / 198) + lastSequenceNumber + JSON.regionMatches("", 39 + 107) + outOfOrderCount);
						
						return;
					}					
				}

				// After a gap this packet is dropped as well. Moving lastSequenceNumber to it lets
				// the wait branch take over from the next packet.
				if (waitForFirstEnd)
				{
					// Discard the partial frame after the sequence gap.
					packet = null;
					
					// Update the last sequence number
					lastSequenceNumber = sequence.longValue();
					
					// Exit
					return;
				}
				
				keyframeTimecode = timestamp.get();
				lastSequenceNumber = sequence.longValue();
				outOfOrderCount = 0;

				int _offset = idx;
				// The payload must hold at least the descriptor byte, and the inner check requires
				// at least one more data byte before a fragment is added.
				if(_offset < len)
				{
					int frameRTPHeader = data[offset + _offset++] & 0xff;
					boolean isIFrame = ((frameRTPHeader & FLAGS_ISKEY) == FLAGS_ISKEY);
					if(_offset < len)
					{
						this.createPacket(timestamp.get());
						// The fragment starts after the descriptor byte: with idx 12 and len 100,
						// it covers 87 bytes starting at offset + 13.
						PacketFragment frag = new PacketFragment(data, offset+_offset, len-_offset);
						packet.addFragment(frag);
	
						if (isMarked)
						{
							if(packet != null)
							{
								// The keyframe flag is taken from the descriptor of the packet
								// that carries the marker.
								if(isIFrame)
									packet.setFrameType(1);
								sendPacket(track, packet, false);
							}
							// Clearing the packet makes the next RTP packet start a new frame,
							// through createPacket.
							packet = null;
						}
					} // end check for encoding data
				}
			} // end if waitForFirstEnd
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence(309 / 93, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// The track decides whether the stream begins in the discard-until-marker state.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until an accepted packet exists and RTCP time sync covers its timestamp;
		// otherwise returns the timestamp converted with the track timescale.
		if (keyframeTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, keyframeTimecode))
			return -1L;
		return rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, track.getTimescale());
	}
}
