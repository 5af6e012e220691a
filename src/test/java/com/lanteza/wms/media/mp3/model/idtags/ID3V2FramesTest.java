package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FramesTest
{
	@Test
	public void synchronizedTextKeepsTheEntryThatEndsTheBody()
	{
		// encoding, language, time stamp format, content type, then "a" at 1000 ms and "b" at 2000 ms
		byte[] body = {0, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0x03, (byte)0xE8, 'b', 0, 0, 0, 0x07, (byte)0xD0};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);

		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("b", frame.getContentDescriptors().get(1).getValue());
		assertEquals(2000L, frame.getContentDescriptors().get(1).getTimecode());
	}

	@Test
	public void recommendedBufferSizeKeepsTheOffsetThatEndsTheBody()
	{
		// buffer size 10000, embedded info flag, then offset to next tag 64 as the last four bytes
		byte[] body = {0, 0x27, 0x10, 1, 0, 0, 0, 0x40};
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(body, 0, body.length);

		assertEquals(64L, frame.getOffsetToNextTag());
	}
}
