/*
 * Declares a store of overlay frames keyed by integer index, added one at a time and read back as
 * a map.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * The overlay images configured for a video stage, by index (checked for updated image files).
 */
public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlayFrame);

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
