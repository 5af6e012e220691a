/*
 * Builds RTCP sender report packets and converts wall-clock milliseconds to 64-bit NTP timestamps.
 * createSenderReport copies the 28-byte SR_PACKET template and fills its fields. toNtpTime
 * produces the value callers pass in as ntpTime.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	public static final byte[] SR_PACKET = new byte[] {(byte)0x80, (byte)200, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};	// version 2, sender report, 6 words after the first
	
	protected static final long msb0baseTime = 2085978496000L/*      7-Feb-2036 @ 06:28:16 UTC */;
	protected static final long msb1baseTime = -2208988800000L/*      1-Jan-1900 @ 00:00:00 UTC */;
	
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpTime, long packetCount, long byteCount)
	{
		byte[] rsr = null;
		
		try
		{
			rsr = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, rsr, 0, rsr.length);

			long rtpSSRC = rtpTrack.getSSRC();
			// Fields follow the 4-byte header: SSRC at 4, NTP time at 8 (8 bytes), RTP time at 16,
			// packet count at 20 and byte count at 24, ending at 28, the template length.
			int i = 4;
			BufferUtils.longToByteArray(rtpSSRC, rsr, i, 4); i+=4;
			BufferUtils.longToByteArray(ntpTime, rsr, i, 8); i+=8;
			BufferUtils.longToByteArray(rtpTime, rsr, i, 4); i+=4;
			BufferUtils.longToByteArray(packetCount, rsr, i, 4); i+=4;
			BufferUtils.longToByteArray(byteCount, rsr, i, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.subSequence(557 / 104, "") + e.toString());
			e.printStackTrace();
		}
		
		return rsr;
	}
	
	/**
	 * Seconds go in the upper 32 bits and the millisecond remainder as a 32-bit fraction; for
	 * example currentTime 0 is before msb0baseTime, so 2208988800000 ms is added, giving seconds
	 * 2208988800 (0x83AA7E80) and fraction 0, while a 500 ms remainder gives 500 * 2^32 / 1000 =
	 * 0x80000000.
	 */
	public static long toNtpTime(long currentTime)
	{
		long timeMSB;
		long timeLSB;
		long more2038 = currentTime < msb0baseTime ? 1L : 0L;

		if (more2038 != 0L)
			currentTime = currentTime - msb1baseTime;
		else
			currentTime = currentTime - msb0baseTime;

		timeMSB = currentTime / 1000L;
		timeLSB = (currentTime % 1000L) * 0x100000000L / 1000L;

		// Times before the 2036 base count from 1900 and carry the top bit; later times count from
		// the 2036 base with it clear.
		if (more2038 != 0L)
			timeMSB |= 0x80000000L;

		return (timeMSB << 32L) | timeLSB;
	}

}
