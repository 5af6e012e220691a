/*
 * Declares a single callback that hands one grabbed frame to the requester.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Receives a grabbed video frame (BGRA bytes, see TranscoderStreamUtils.nativeImageToBufferedImage).
 */
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame frame);
}
