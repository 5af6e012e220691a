/*
 * Hand-builds an H.264 sequence parameter set bit by bit, wraps it with a picture parameter set in
 * an avcC record, and checks the decoded size, crop, frame rate and split parts, then reads frame
 * types from length-prefixed NAL units.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class H264UtilsTest
{
	private StringBuilder bits = new StringBuilder();

	private void u(int n, long v)
	{
		for (int i = n - 1; i >= 0; i--)
			bits.append(((v >> i) & 1) == 1 ? '1' : '0');
	}

	/**
	 * Exp-Golomb: len - 1 zero bits, then v + 1 in len bits, so ue(4) writes 00101.
	 */
	private void ue(int v)
	{
		int len = 32 - Integer.numberOfLeadingZeros(v + 1);
		u(len - 1, 0);
		u(len, v + 1);
	}

	private byte[] rbsp()
	{
		bits.append('1');
		while (bits.length() % 8 != 0)
			bits.append('0');
		byte[] b = new byte[bits.length() / 8];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
		return b;
	}

	// High profile 1920x1088 coded, cropped to 1080 lines, 29.97 fps in the VUI timing
	private byte[] sps()
	{
		u(8, 100); u(8, 0); u(8, 40); ue(0);
		ue(1); ue(0); ue(0); u(1, 0); u(1, 0);
		ue(0); ue(0); ue(2); ue(4); u(1, 0);
		// Width (119 + 1) × 16 = 1920 and height (67 + 1) × 16 = 1088 with frame-only coding.
		ue(119); ue(67); u(1, 1); u(1, 1);
		// A bottom crop of 4, two lines each in 4:2:0 frames, leaves 1088 − 8 = 1080.
		u(1, 1); ue(0); ue(0); ue(0); ue(4);
		u(1, 1); u(1, 1); u(8, 1); u(1, 0); u(1, 0); u(1, 0);
		// 60000 / (2 × 1001) = 29.97 frames per second.
		u(1, 1); u(32, 1001); u(32, 60000); u(1, 1);
		u(1, 0); u(1, 0); u(1, 0);
		byte[] body = rbsp();
		byte[] escaped = H264Utils.nalEscape(body, 0, body.length);
		byte[] nal = new byte[escaped.length + 1];
		nal[0] = 0x67;
		System.arraycopy(escaped, 0, nal, 1, escaped.length);
		return nal;
	}

	@Test
	public void avccAndItsSequenceParameterSetGiveSizeRateAndParts()
	{
		byte[] sps = sps();
		byte[] pps = {0x68, (byte)0xEB, (byte)0xE3, (byte)0xCB, 0x22, (byte)0xC0};
		ByteArrayOutputStream avcc = new ByteArrayOutputStream();
		// The low two bits of 0xFF, 3, give 4-byte NAL lengths and 0xE1 declares one SPS; only the
		// low byte of sps.length is written, so the SPS must stay under 256 bytes.
		avcc.write(new byte[] {1, 100, 0, 40, (byte)0xFF, (byte)0xE1, 0, (byte)sps.length}, 0, 8);
		avcc.write(sps, 0, sps.length);
		avcc.write(new byte[] {1, 0, (byte)pps.length}, 0, 3);
		avcc.write(pps, 0, pps.length);
		byte[] config = avcc.toByteArray();

		H264CodecConfigInfo info = H264Utils.decodeAVCC(config, 0);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		assertEquals(1920, info.width);
		assertEquals(1088, info.height);
		assertEquals(1920, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		assertEquals(29.97, info.frameRate, 0.001);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(config, 0, config.length);
		assertArrayEquals(sps, parts.sps);
		assertArrayEquals(pps, parts.ppss.get(0));
		// The hex of profile, compatibility and level: 100, 0, 40 gives 64, 00, 28.
		assertEquals("640028", parts.getProfileLevelIdStr());
	}

	@Test
	public void frameTypeComesFromTheSliceNalUnits()
	{
		byte[] idr = {0, 0, 0, 2, 0x09, 0x10, 0, 0, 0, 2, 0x65, (byte)0x88};
		byte[] ref = {0, 0, 0, 2, 0x41, (byte)0x9A};
		byte[] nonRef = {0, 0, 0, 2, 0x01, (byte)0x9A};
		// The IDR sample's access unit delimiter is passed over and type 5 gives 1; type 1 slices
		// give 2 with a nonzero nal_ref_idc (0x41) and 3 with zero (0x01).
		assertEquals(1, H264Utils.extractFrameType(idr, 0, idr.length, 4));
		assertEquals(2, H264Utils.extractFrameType(ref, 0, ref.length, 4));
		assertEquals(3, H264Utils.extractFrameType(nonRef, 0, nonRef.length, 4));
	}
}
