/*
 * Builds an AAC LC frame and writes its fields into a 7-byte ADTS header, checking the exact
 * bytes. Rate index, channel index and sample count are then read back from that header and from
 * two-byte AudioSpecificConfig buffers.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACFrameTest
{
	@Test
	public void adtsHeaderAndAudioSpecificConfigCarryTheFrameFields()
	{
		// AAC LC, 44.1 kHz (rate index 4), stereo, 371 byte frame
		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(2);
		frame.setRateIndex(4);
		frame.setChannelIndex(2);
		frame.setSize(371);
		byte[] adts = new byte[7];
		// An ADTS header without CRC is 7 bytes, so the buffer holds it exactly at offset 0.
		AACUtils.frameToDTSBuffer(frame, adts, 0);
		assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x2E, 0x7F, (byte)0xFC}, adts);
		assertTrue(AACUtils.compareFrameParams(adts, 0, 4, 2));
		// An AAC LC frame carries 1024 samples, and the config decoded below gives the same count.
		assertEquals(1024, frame.getSampleCount());

		AACFrame config = AACUtils.decodeAACCodecConfig(new byte[] {0x12, 0x10}, 0);
		assertEquals(2, config.getProfileObjectType());
		assertEquals(4, config.getRateIndex());
		assertEquals(2, config.getChannelIndex());
		assertEquals(1024, config.getSampleCount());
	}

	@Test
	public void decodedAdtsHeaderAndAudioSpecificConfigGiveTheSampleRate()
	{
		// AAC LC, 44.1 kHz (rate index 4), stereo, 371 byte frame
		AACFrame frame = AACUtils.decodeFrame(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x2E, 0x7F, (byte)0xFC}, 0);
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(371, frame.getSize());
		assertEquals(48000, AACUtils.decodeAACCodecConfig(new byte[] {0x11, (byte)0x90}, 0).getSampleRate());
	}
}
