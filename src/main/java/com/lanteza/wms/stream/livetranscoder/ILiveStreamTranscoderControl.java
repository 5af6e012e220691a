/*
 * A single yes-or-no check, given a transcoder name and a published stream, that decides whether
 * the stream is transcoded.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a published stream is handed to a live stream transcoder.
 */
public interface ILiveStreamTranscoderControl
{
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream);
}
