package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class TranscoderThumbnailTest
{
	// Thumbnails: a grabbed BGRA frame becomes an RGB image; a frame short of its bytes is no image
	@Test
	public void grabbedFrameBecomesImage()
	{
		// 2x1 pixels: blue, then red (bytes per pixel: blue, green, red, alpha)
		byte[] bgra = {(byte)0xff, 0, 0, (byte)0xff, 0, 0, (byte)0xff, (byte)0xff};
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame(2, 1, bgra);
		TranscoderNativeVideoFrame frame = overlay.getVideoFrame();
		assertTrue(frame.isValid());

		BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
		assertEquals(2, image.getWidth());
		assertEquals(0x0000ff, image.getRGB(0, 0) & 0xffffff);
		assertEquals(0xff0000, image.getRGB(1, 0) & 0xffffff);

		frame.setHeight(2);
		assertFalse(frame.isValid());
		assertNull(TranscoderStreamUtils.nativeImageToBufferedImage(frame));
	}

	// an overlay in a template that gives no alignment is still added to the stream's overlays
	@Test
	public void overlayWithoutAlignmentIsAdded() throws Exception
	{
		Element overlay = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream("<Overlay/>".getBytes("UTF-8"))).getDocumentElement();
		TranscoderStreamDestinationVideo video = new TranscoderStreamDestinationVideo(null);
		TranscoderStreamUtils.loadConfigOverlay(overlay, video, video, new HashSet<Integer>());

		assertTrue(video.isOverlayAvailable());
		assertEquals(1, video.getOverlayImages().size());
	}
}
