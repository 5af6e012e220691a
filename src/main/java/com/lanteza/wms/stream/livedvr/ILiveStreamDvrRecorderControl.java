/*
 * One yes-or-no check per recorder name and published stream: whether that recorder records the
 * stream.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a published stream is recorded by a DVR recorder.
 */
public interface ILiveStreamDvrRecorderControl
{
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
