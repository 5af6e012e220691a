package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Records a live stream to a file (FLV or MP4), whole or split into segments by size, duration or schedule.
 */
public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);

	public void startRecording(IMediaStream stream, boolean startOnKeyFrame);

	public void startRecording(IMediaStream stream, String filePath, boolean startOnKeyFrame);

	public void startRecording(IMediaStream stream, String filePath, boolean versionFile, Map<String, Object> params);

	public void startRecording(IMediaStream stream, String filePath, boolean startOnKeyFrame, Map<String, Object> params, int recordType);

	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> params, long segmentSize);

	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> params, long segmentDuration);

	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> params, String scheduleStr);

	public void stopRecording();

	public void splitRecordingNow();

	public void onPublish();

	public void onUnPublish();

	public void work();

	public void workStop();

	public Object getWriteLock();

	public String getStreamName();

	public String getFilePath();

	public String getBaseFilePath();

	public String getCurrentFile();

	public int getSegmentNumber();

	public DateTime getStartTime();

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();

	public boolean isVersionFile();

	public void setVersionFile(boolean versionFile);

	public void setRecordData(boolean recordData);

	public void setStartOnKeyFrame(boolean startOnKeyFrame);
}
