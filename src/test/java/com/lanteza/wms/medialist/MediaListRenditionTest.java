/*
 * Checks how a rendition's total bitrate is derived when no total is set: audio plus video, or
 * audio alone when the audio-only flag is on.
 */
package com.lanteza.wms.medialist;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The bitrate a media list announces for a rendition (playlist bandwidth) when the SMIL gives no total
public class MediaListRenditionTest
{
	@Test
	public void totalBitrateFallsBackToItsParts()
	{
		MediaListRendition rendition = new MediaListRendition();
		rendition.setBitrateAudio(64000);
		rendition.setBitrateVideo(800000);
		// 64000 + 800000 = 864000.
		assertEquals(864000, rendition.getBitrateTotal());

		rendition.setWowzaAudioOnly(true);
		assertEquals(64000, rendition.getBitrateTotal());

		rendition.setWowzaAudioOnly(false);
		rendition.setBitrateTotal(1000000);
		assertEquals(1000000, rendition.getBitrateTotal());
	}
}
