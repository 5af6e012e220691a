/*
 * Rate-limits RTCP sender reports per packetizer by wall-clock time. Each report is built from the
 * track's SSRC and timescale, the packetizer's counters and a CNAME based on the session's server
 * IP. The report is written through the track, and the byte count goes back to the packetizer.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTCPHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends RTCP sender reports (RFC 3550 6.4.1) with an SDES CNAME for a packetized track:
 * one before the first packet and then one every REPORTINTERVAL ms.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int REPORTINTERVAL = 5000;
	public static final long NTPEPOCHOFFSET = 2208988800L;	// seconds from 1900 to 1970

	private RTPSession rtpSession = null;
	/**
	 * -1 means no report has been sent yet, so the first sendRTCP call on an RTCP track always
	 * sends.
	 */
	private long lastReportTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		this.rtpSession = rtpSession;
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		if (track == null || !track.isRTCP())
			return 0;

		long now = System.currentTimeMillis();
		// The interval is measured in wall-clock time, not in stream timecode, so seeks or
		// timecode jumps do not change how often reports go out.
		if (lastReportTime >= 0 && (now - lastReportTime) < REPORTINTERVAL)
			return 0;
		// The time is stored before the report is built, so a report that fails is not retried
		// until the next interval.
		lastReportTime = now;

		try
		{
			// Converts ms to timescale units. For example, timecode 2000 with timescale 90000
			// gives 2000 * 90000 / 1000 = 180000.
			long rtpTimestamp = (timecode * track.getTimescale()) / 1000;
			byte[] report = buildSenderReport(track.getSSRC(), now, rtpTimestamp, packetizer.getPacketCount(), packetizer.getRTCPOctetCount(), getCName());
			return track.sendRCTPMessage(out, report, 0, report.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).error("RTPPacketizerRTCPSender.sendRTCP: " + e.toString());
		}
		return 0;
	}

	private final String getCName()
	{
		// A session with no server IP gives the CNAME "wms@localhost".
		String host = rtpSession == null ? null : rtpSession.getServerIp();
		return "wms@" + (host == null ? "localhost" : host);
	}

	/**
	 * A compound RTCP packet: SR (no report blocks) then SDES with one CNAME chunk.
	 */
	private static byte[] buildSenderReport(long ssrc, long wallClockMillis, long rtpTimestamp, long packetCount, long octetCount, String cname)
	{
		byte[] cnameBytes = cname.getBytes();
		// The CNAME length must fit in the item's one length byte, so longer names are cut to 255
		// bytes.
		int cnameLen = Math.min(cnameBytes.length, 255);

		// SDES chunk: SSRC, CNAME item (type, length, text), end item, padded to 32 bits
		int chunkLen = 4 + 2 + cnameLen + 1;
		// Rounds up to a multiple of 4. For "wms@localhost" (13 bytes), 4 + 2 + 13 + 1 = 20, which
		// is already aligned, so sdesLen = 24 and the buffer is 52 bytes.
		chunkLen = (chunkLen + 3) & ~3;
		int sdesLen = 4 + chunkLen;

		// 28 bytes of SR: the 8-byte header plus 20 bytes of sender info, with no report blocks.
		byte[] buf = new byte[28 + sdesLen];

		buf[0] = (byte)0x80;
		buf[1] = (byte)RTCPHandler.RTCPPACKETTYPE_SR;
		// RTCP length is the count of 32-bit words minus one, so the 28-byte SR gives 28/4 - 1 =
		// 6.
		writeUInt(buf, 2, 2, 6);
		writeUInt(buf, 4, 4, ssrc);
		long ntpSeconds = (wallClockMillis / 1000) + NTPEPOCHOFFSET;
		// Scales the ms part of the second to units of 2^-32 s. For example, 500 ms gives (500 <<
		// 32) / 1000 = 2^31.
		long ntpFraction = ((wallClockMillis % 1000) << 32) / 1000;
		writeUInt(buf, 8, 4, ntpSeconds);
		writeUInt(buf, 12, 4, ntpFraction);
		writeUInt(buf, 16, 4, rtpTimestamp);
		writeUInt(buf, 20, 4, packetCount);
		writeUInt(buf, 24, 4, octetCount);

		int pos = 28;
		// 0x81 means version 2, no padding and a source count of 1, for the single SDES chunk.
		buf[pos] = (byte)0x81;
		buf[pos + 1] = (byte)RTCPHandler.RTCPPACKETTYPE_SDES;
		writeUInt(buf, pos + 2, 2, (sdesLen / 4) - 1);
		writeUInt(buf, pos + 4, 4, ssrc);
		buf[pos + 8] = 1;
		buf[pos + 9] = (byte)cnameLen;
		// Only the first cnameLen bytes are copied, so a cut name stays consistent with its length
		// byte.
		System.arraycopy(cnameBytes, 0, buf, pos + 10, cnameLen);
		// the bytes after the text stay zero: the end item and the padding

		return buf;
	}

	/**
	 * Writes value big-endian into size bytes; bits above size * 8 are dropped.
	 */
	private static void writeUInt(byte[] buf, int offset, int size, long value)
	{
		for (int i = size - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0xff);
			value >>= 8;
		}
	}
}
