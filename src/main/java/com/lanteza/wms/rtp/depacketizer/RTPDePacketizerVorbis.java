/*
 * Reassembles audio frames from RTP packets whose payload begins with a one-byte count. Each
 * packet passes an SSRC check and has its padding and header extensions skipped. The payload after
 * the count byte is appended as a fragment to a pending packet, which is sent when the marker bit
 * is set. Each sequence number is compared with the last accepted one: a newer packet after a gap,
 * or more than 30 gaps in a row, starts a resync that discards packets until one carries the
 * marker, and an older packet is dropped. The RTP timestamp of the last accepted packet feeds
 * getAdjTimecode through the RTCP handler that startup registers.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	/**
	 * Fed every packet that passes the SSRC check; its longValue is what lastSequence is compared
	 * against to find gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Collects the fragments of the frame being built; it is null between frames and is cleared
	 * whenever a frame is discarded.
	 */
	private RTPPacket pendingPacket = null;
	private byte[] buffer = null;
	private byte[] spareBuffer = null;
	private Object lock = new Object();
	/**
	 * Stays -1 until a packet is accepted or ends a resync, and getAdjTimecode returns -1 while it
	 * does.
	 */
	private long syncTimestamp = -1;
	/**
	 * While it is -1 the first packet can never count as a gap.
	 */
	private long lastSequence = -1;
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	private boolean active = false;
	private int counter = 0;
	private byte[] buffer2 = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean dropping = false;
	private long lastTimecode = -1;
	private long baseTimecode = -1;
	private RTPPacket outgoingPacket = null;
	/**
	 * Counts gaps in a row and is reset to zero by every in-sequence packet, so only a long run of
	 * gaps reaches the limit of 30.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-46 - -47, ""));
	}

	/**
	 * Null sample types and non-audio tracks give false, and the prefix match is done on the
	 * lower-cased type.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.regionMatches("", 45 - 9)))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(senderAddress, track, data, offset, length);

		if (debugLog)
		{
			int logLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(35 - -53, "") + track.getTrackId() + "" + length
					+ JSON.regionMatches("", 1021 / 210) + DebugUtils.formatBytesShort(data, offset, logLength) + "");
		}

		// RTCP from an unexpected SSRC is dropped here, after the base class has seen it, and
		// never reaches rtcpHandler.
		if (!this.checkRTCPSSRC(senderAddress, track, data, offset, length))
		{
			return;
		}

		this.rtcpHandler.handleRTCPPacket(senderAddress, track, data, offset, length);

	}

	/**
	 * Creates a packet only when none is pending, so the timecode comes from the first fragment of
	 * a frame and later fragments never change it.
	 */
	private final void ensurePendingPacket(long timecode)
	{
		if (this.pendingPacket == null)
		{
			this.pendingPacket = new RTPPacket();
			this.pendingPacket.setType(8);
			this.pendingPacket.setCodec(9);
			this.pendingPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		String str = "";
		Date date = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.regionMatches("", 53 * 29), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return ((track == null) ? JSON.regionMatches("", 44 - 23) : track.getStream().getStreamName()) + Base64.subSequence(296 / 74, "") + dateFormat.format(date) + JSON.regionMatches("", -54 - 28);
	}

	@Override
	public void handleRTPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(senderAddress, track, data, offset, length);

		if (debugLog)
		{
			int logLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-57 - -11, "") + track.getTrackId() + "" + length
					+ Base64.subSequence(17 * 63, "") + DebugUtils.formatBytesShort(data, offset, logLength) + "");
		}

		// The receiver report handler counts every packet, including those rejected by the SSRC
		// check just below.
		this.receiverReportHandler.handleRTPPacket(senderAddress, track, data, offset, length);

		if (!this.checkRTPSSRC(senderAddress, track, data, offset, length))
		{
			return;
		}

		length = this.removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, length);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		this.timestamp.set(timestamp);

		this.setVideoCodecId(track, 8);

		try
		{
			// payload starts after the 12 byte RTP header
			int dataOffset = 12;
			// The marker is the top bit of the second header byte; for example 0xE0 gives 1 and
			// 0x60 gives 0.
			int hasMarker = ((data[offset + 1] >> 7) & 1);
			dataOffset = skipRTPExtensions(data, offset, length, dataOffset);

			// During resync every packet is discarded, and only a marker packet ends it, setting
			// the sync point and lastSequence so the next packet is compared with it.
			if (waitForFirstEnd)
			{
				if (hasMarker == 1)
				{
					syncTimestamp = this.timestamp.get();
					lastSequence = this.sequence.longValue();
					waitForFirstEnd = false;
				}

				frameCount += 1;
				pendingPacket = null;

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.regionMatches("", 109 + 75) + frameCount);
				}

				return;
			}
			else
			{
				long newSequence = this.sequence.longValue();
				// For example, with lastSequence 100 the value 101 is in order, while 103 or 99
				// counts as a gap.
				if (lastSequence != -1 && lastSequence + 1 != newSequence)
				{
					outOfOrderCount++;

					if (outOfOrderCount > 30)
					{
						// too many gaps in a row: drop the frame and resync on the next frame end
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(
									logTimeContext(track) + Base64.subSequence(31 * 25, "") + newSequence + JSON.regionMatches("", 631 / 94) + lastSequence
											+ JSON.regionMatches("", 23 * 27) + outOfOrderCount);

					}
					else
					{
						// A newer sequence means packets were lost mid-frame, so the partial frame
						// is abandoned; an older or repeated one is dropped and lastSequence stays
						// as it was.
						if (newSequence > lastSequence)
						{
							waitForFirstEnd = true;
							frameCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(
										logTimeContext(track) + JSON.regionMatches("", 961 / 174) + newSequence + Base64.subSequence(-35 - -61, "") + lastSequence
												+ Base64.subSequence(-6 + 22, "") + outOfOrderCount);
						}
						else
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(
										logTimeContext(track) + JSON.regionMatches("", 981 / 144) + newSequence + JSON.regionMatches("", 91 + 62) + lastSequence
												+ Base64.subSequence(-38 - -60, "") + outOfOrderCount);
							return;
						}
					}

					// lastSequence moves to the gap packet so the resync branch starts from it.
					if (waitForFirstEnd)
					{
						pendingPacket = null;
						lastSequence = this.sequence.longValue();
						return;
					}
				}

				syncTimestamp = this.timestamp.get();
				lastSequence = this.sequence.longValue();
				outOfOrderCount = 0;

				if (dataOffset < length)
				{
					// The count byte is skipped; the fragment starts at the byte after it, and a
					// packet holding nothing past it adds no fragment.
					byte num_pkts = data[offset + dataOffset];
					dataOffset += 1;

					if (dataOffset < length)
					{
						this.ensurePendingPacket(this.timestamp.get());
						PacketFragment f = new PacketFragment(data, offset + dataOffset, length - dataOffset);
						this.pendingPacket.addFragment(f);

						// The marker closes the frame: everything gathered since the first
						// fragment goes out as one packet.
						if (hasMarker == 1)
						{
							if (pendingPacket != null)
								sendPacket(track, pendingPacket, false);
							pendingPacket = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged and swallowed, so one bad packet does not stop the packets
			// that follow.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.regionMatches("", -70 + 120) + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// The track decides whether to start in resync mode, and registering this object as
		// timecode provider lets RTCP events ask it for getAdjTimecode.
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		this.rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until there is a sync timestamp and the RTCP handler reports time sync ready for
	 * it; after that it converts that timestamp using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (this.syncTimestamp != -1 && this.rtcpHandler.isTimeSyncReady(track, this.syncTimestamp))
		{
			return rtcpHandler.convertTimeSyncTimecode(this.syncTimestamp, track.getTimescale());
		}
		return -1;
	}

}
