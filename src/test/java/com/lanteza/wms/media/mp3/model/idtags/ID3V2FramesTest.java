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

	@Test
	public void textInformationIsDecodedInTheCharsetOfItsEncodingByte()
	{
		// "\u00e9t\u00e9" in UTF-8, then in UTF-16 with its byte order mark and terminator
		byte[][] bodies = {{3, (byte)0xC3, (byte)0xA9, 't', (byte)0xC3, (byte)0xA9},
				{1, (byte)0xFF, (byte)0xFE, (byte)0xE9, 0, 't', 0, (byte)0xE9, 0, 0, 0}};
		for (byte[] body : bodies)
		{
			ID3V2FrameTextInformation frame = new ID3V2FrameTextInformation("TIT2");
			frame.deserializeBody(body, 0, body.length);
			assertEquals("\u00e9t\u00e9", frame.getValue());
		}
	}
}
