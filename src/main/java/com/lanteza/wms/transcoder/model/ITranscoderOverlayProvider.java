/*
 * Declares overlay frames that are queued and cleared per layer, then drained all at once as a map
 * from layer to frame.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * A video stage that overlays are queued on, by layer; the scaler takes the queued ones.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int layer, TranscoderVideoOverlayFrame overlayFrame);

	public void clearOverlay(int layer);

	public boolean isOverlayAvailable();

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
