/*
 * Declares a queue of frame grab requests, with or without a target size, that is drained through
 * getAndClearPendingFrameGrabs.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * A video stage (source or destination) that frames can be grabbed from.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult listener);

	public void grabFrame(ITranscoderFrameGrabResult listener, int width, int height);

	public boolean isFrameGrabAvailable();

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
