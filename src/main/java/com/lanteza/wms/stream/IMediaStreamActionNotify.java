/*
 * One listener receives both player and publisher events of a stream. onPlay passes the start,
 * length and reset values, and publish and unpublish say whether the stream is recorded and
 * whether it is appended.
 */
package com.lanteza.wms.stream;

/**
 * Listener of a stream's play, pause, seek, stop, publish and unpublish actions (IMediaStream.addClientListener).
 */
public interface IMediaStreamActionNotify
{
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);

	public void onPause(IMediaStream stream, boolean isPause, double location);

	public void onSeek(IMediaStream stream, double location);

	public void onStop(IMediaStream stream);

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
}
