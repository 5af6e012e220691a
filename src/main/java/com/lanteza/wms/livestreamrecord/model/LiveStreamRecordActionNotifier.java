/*
 * Passes a stream's events to a single recorder. Only publish and unpublish are forwarded, to the
 * recorder's onPublish and onUnPublish; pause, play, seek and stop are ignored.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * <p>Forwards publish and unpublish events of a stream to its recorder.</p>
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private ILiveStreamRecord streamRecord = null;

	/**
	 * The constructor is package-private, so only code in the model package creates this. The
	 * recorder must be non-null, because both handlers call it without a check.
	 */
	LiveStreamRecordActionNotifier(ILiveStreamRecord streamRecord)
	{
		this.streamRecord = streamRecord;
	}

	@Override
	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	@Override
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	@Override
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		streamRecord.onPublish();
	}

	@Override
	public void onSeek(IMediaStream stream, double location)
	{
	}

	@Override
	public void onStop(IMediaStream stream)
	{
	}

	@Override
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		streamRecord.onUnPublish();
	}

}
