/*
 * Used by LiveStreamDvrRunner from a pool thread: startStream comes before a stream's packets
 * reach handlePacket, and resetStream comes on a timecode reset. The other methods cover setup
 * through init, the recording life cycle (start, pause, resume, stop and their state queries),
 * which media types are recorded, timeouts, an id and the DVR stream manager.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Records the packets of a live stream into a DVR stream manager (LiveStreamDvrRecorderBase and its subclasses).
 */
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);

	public IDvrStreamManager startRecording();

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public IMediaStream getStream();

	/**
	 * LiveStreamDvrRunner calls this before the first handlePacket for each recorder name and
	 * stream object.
	 */
	public void startStream(IMediaStream stream);

	/**
	 * LiveStreamDvrRunner calls this on resetTimecodes, with no new startStream after it.
	 */
	public void resetStream(IMediaStream stream);

	public String getContextStr();

	public IDvrStreamManager getDvrManager();

	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();

	public void shutdown();

	public boolean isActive();

	public void touch(long time);

	public void setStreamTimeout(int timeout);

	public void setStreamStartupTimeout(int timeout);

	public int getDvrRecorderId();

	public void setDvrRecorderId(int id);

	public boolean canRecordAudio();

	public void setRecordAudio(boolean canRecordAudio);

	public boolean canRecordVideo();

	public void setRecordVideo(boolean canRecordVideo);

	public boolean canRecordData();

	public void setRecordData(boolean canRecordData);

	public boolean shouldStartRecordingOnStartup();

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup);

	public void setRecordingName(String recordingName);

	public String getRecordingName();

	public boolean isRecording();

	public boolean isRecordingPaused();

	public boolean stopRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public LicenseHolder getLicenseHolder();
}
