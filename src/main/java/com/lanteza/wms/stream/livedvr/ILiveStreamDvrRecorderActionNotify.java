/*
 * Callbacks for the create, init and destroy of a DVR recorder; create and init also get the name
 * of the stream recorded, destroy only the recorder.
 */
package com.lanteza.wms.stream.livedvr;

/**
 * Listener of the life of the DVR recorders of an application instance.
 */
public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder);
}
