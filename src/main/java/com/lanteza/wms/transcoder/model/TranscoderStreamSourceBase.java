/*
 * Holds the owning stream, set through init, and a logStop flag. Unlike the destination base, this
 * flag has a plain setter, so callers can clear it again.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Base of the source parts (audio, video, data) of a transcoder template: the stream they belong to and
 * whether their decoder start was logged (so its stop is logged too).
 */
public abstract class TranscoderStreamSourceBase
{
	protected TranscoderStream stream = null;
	protected boolean logStop = false;

	public void init(TranscoderStream stream)
	{
		this.stream = stream;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
