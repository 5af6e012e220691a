/*
 * Holds one transport packet of 0xFF bytes, filled once when the class loads, to copy from when
 * stuffing.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * Stuffing bytes (0xFF) for MPEG-TS adaptation fields, one transport packet long.
 */
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[RTPPacketizerMPEGTS.TS_PACKETLEN];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
