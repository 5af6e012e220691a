package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Told by LiveStreamRecordStreamNameRecorder when a registered stream name starts, changes or stops being
 * published, with the opaque object registered for the name.
 */
public interface ILiveStreamRecordStreamNameRecorderActionNotify
{
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque);

	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream oldStream, IMediaStream newStream, String streamName, Object opaque);

	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque);
}
