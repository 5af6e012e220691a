package com.lanteza.wms.media.speex;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SpeexUtilsTest
{
	@Test
	public void aPacketCutShortIsNotValid()
	{
		// narrowband, user in-band request (mode 13) of 7 bytes, but only 8 of the packet's 16 bytes arrived
		byte[] data = {0x69, (byte)0xC0, 0, 0, 0, 0, 0, 0};
		assertFalse(SpeexUtils.validatePacket(data, 0, 16));
	}
}
