/*
 * Fills PAT and PMT transport packets and checks their bytes and the PMT section's CRC.
 */
package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	@Test
	public void programTablesCarryTheStreamsAndTheMpeg2Crc()
	{
		byte[] packet = new byte[188];
		TransportStreamUtils.fillPAT(packet, 0, 0);
		byte[] pat = {0x47, 0x40, 0x00, 0x10, 0x00, 0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, 0x00, 0x01, (byte)0xF0, 0x00, 0x2A, (byte)0xB1, 0x04, (byte)0xB2, (byte)0xFF};
		assertArrayEquals(pat, Arrays.copyOf(packet, pat.length));

		TransportStreamUtils.fillPMT(packet, 0, 3, 0x100, 0x101, TransportStreamUtils.videoCodecToStreamType(7), TransportStreamUtils.audioCodecToStreamType(10, 2));
		// The third argument lands in the low four bits of byte 3: 0 gave 0x10 for the PAT, 3
		// gives 0x13.
		assertEquals(0x13, packet[3]);
		assertEquals(0x02, packet[5]);
		assertEquals(0x1B, packet[17]);
		assertEquals(0x0F, packet[22]);
		// The MPEG-2 CRC of a section taken with its own CRC is 0; this one starts at byte 5 and
		// is 3 + 0x17 bytes long.
		assertEquals(0, TransportStreamUtils.crc32(packet, 5, 3 + 0x17));
	}
}
