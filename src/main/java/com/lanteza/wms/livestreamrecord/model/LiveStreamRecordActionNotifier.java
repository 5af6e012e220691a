package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * <p>Forwards publish and unpublish events of a stream to its recorder.</p>
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private ILiveStreamRecord streamRecord = null;

	LiveStreamRecordActionNotifier(ILiveStreamRecord streamRecord)
	{
		this.streamRecord = streamRecord;
	}

	@Override
	public void onPause(IMediaStream paramIMediaStream, boolean paramBoolean, double paramDouble)
	{
	}

	@Override
	public void onPlay(IMediaStream paramIMediaStream, String paramString, double paramDouble1, double paramDouble2, int paramInt)
	{
	}

	@Override
	public void onPublish(IMediaStream paramIMediaStream, String paramString, boolean paramBoolean1, boolean paramBoolean2)
	{
		streamRecord.onPublish();
	}

	@Override
	public void onSeek(IMediaStream paramIMediaStream, double paramDouble)
	{
	}

	@Override
	public void onStop(IMediaStream paramIMediaStream)
	{
	}

	@Override
	public void onUnPublish(IMediaStream paramIMediaStream, String paramString, boolean paramBoolean1, boolean paramBoolean2)
	{
		streamRecord.onUnPublish();
	}

}
