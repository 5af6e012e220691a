/*
 * Shared state and plumbing for live stream recorders: flags, segment limits and counters, a write
 * lock, a listener list and a file-naming delegate. init must run first; it stores the application
 * instance, creates the cron worker and picks the naming delegate from an application property.
 * The recording entry points and work/workStop are empty here. Split requests, direct or
 * scheduled, only raise a flag under the write lock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The class also implements ICrontabEventHandler, so scheduled events arrive at onCronEvent.
 */
public class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{

	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;
	protected LiveStreamRecorderWorker worker = null;
	protected String filePath = null;
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	/**
	 * Guards the segment limits and splitNow. getWriteLock exposes it so a writer can share the
	 * same lock.
	 */
	protected Object writeLock = new Object();

	protected boolean recordData = false;
	protected boolean versionFile = false;
	protected boolean appendFile = false;
	protected boolean startOnKeyFrame = true;
	protected boolean moveFirstVideoFrameToZero = true;

	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;
	protected String baseFilePath = null;

	/**
	 * onCronEvent acts only when this is 1; no other value is tested in this class.
	 */
	protected int splitType = 0;
	/**
	 * Set by splitRecordingNow; nothing in this class clears it.
	 */
	protected boolean splitNow = false;

	// Segmented recording.
	protected long segmentSize = 0;
	protected long segmentDuration = 0;
	protected long currentSize = 0;
	protected long currentDuration = 0;
	protected CrontabEvent segmentScheduler = null;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	/**
	 * The list serves as its own monitor for add, remove and snapshot.
	 */
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();

	protected File file = null;
	/**
	 * Starts at 0. The naming delegate reads it through getSegmentNumber to fill the segment tag.
	 */
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	protected boolean debugLog = false;

	protected String contextStr = "";
	protected String currentOutputFile = null;

	protected boolean splitOnTcDiscontinuity = false;
	protected boolean useSimpleFileVersionNaming = false;

	/**
	 * Must run before recording or cron events, because onCronEvent uses appInstance and
	 * cronEventWorker. Each property is read with the field's current value as its default, so a
	 * missing property keeps the initial value. The delegate chosen here replaces any delegate set
	 * earlier through setFileVersionDelegate.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);

		WMSLoggerFactory.getLogger(logClass).info("" + contextStr + "" + Base64.subSequence(18 - -21, ""));

		WMSProperties props = appInstance.getProperties();
		debugLog = props.getPropertyBoolean(JSON.regionMatches("", 126 - 96), debugLog);
		splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.subSequence(9 * 57, ""), splitOnTcDiscontinuity);
		useSimpleFileVersionNaming = props.getPropertyBoolean(JSON.regionMatches("", 972 / 169), useSimpleFileVersionNaming);
		if(useSimpleFileVersionNaming)
		{
			fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		}
		else
		{
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		}
       
	}

	public int getSplitType()
	{
		return splitType;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}

	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	public long getCurrentSize()
	{
		return currentSize;
	}

	public long getCurrentDuration()
	{
		return currentDuration;
	}

	/**
	 * The segment setters take writeLock so a writer holding it sees a stable value; the getters
	 * read without the lock.
	 */
	public void setSegmentSize(long bytes)
	{
		synchronized (writeLock)
		{
			this.segmentSize = bytes;
		}
	}

	public void setSegmentDuration(long milliseconds)
	{
		synchronized (writeLock)
		{
			this.segmentDuration = milliseconds;
		}
	}

	public CrontabEvent getSegmentSchedule()
	{
		return segmentScheduler;
	}

	public int getSegmentNumber()
	{
		return segmentNumber;
	}

	public String getBaseFilePath()
	{
		return baseFilePath;
	}

	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	public void work()
	{
	}

	public void workStop()
	{
	}

	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate delegate)
	{
		this.fileVersionDelegate = delegate;
	}

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}

	public String getFilePath()
	{
		return this.filePath;
	}

	/**
	 * Throws if stream has not been set yet. The naming delegate calls this to fill the
	 * stream-name tag.
	 */
	public String getStreamName()
	{
		return stream.getName();
	}

	public DateTime getStartTime()
	{
		return this.recordStartTime;
	}

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isAppendFile()
	{
		return appendFile;
	}

	public Object getWriteLock()
	{
		return this.writeLock;
	}

	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	/**
	 * Only raises the flag; the split itself is left to whatever reads splitNow while holding
	 * writeLock.
	 */
	public void splitRecordingNow()
	{
		synchronized (writeLock)
		{
			splitNow = true;
		}
	}

	/**
	 * Returns the listener so the caller can keep it for removeListener. Duplicates are allowed: a
	 * listener added twice is notified twice, and each remove takes out one occurrence.
	 */
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}

		return listener;
	}

	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		synchronized (listeners)
		{
			return listeners.remove(listener);
		}
	}

	/**
	 * Acts only for split type 1 and a running worker. The split runs on the vhost thread pool, so
	 * the cron thread does not wait on writeLock.
	 */
	public void onCronEvent(CrontabEvent ce)
	{
		// schedule event: the split is handed to a pool thread
		if (splitType == 1 && worker != null && worker.running())
			appInstance.getVHost().getThreadPool().execute(cronEventWorker);
	}

	/**
	 * Returns a copy, so callbacks run without holding the listeners lock and a listener may add
	 * or remove listeners during a callback.
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		List<ILiveStreamRecordNotify> list = new ArrayList<>();
		synchronized (listeners)
		{
			list.addAll(listeners);
		}

		return list;
	}

	protected void notifySegmentStart(ILiveStreamRecord record)
	{
		for (ILiveStreamRecordNotify listener : getLocalListeners())
			listener.onSegmentStart(record);
	}

	protected void notifySegmentEnd(ILiveStreamRecord record)
	{
		for (ILiveStreamRecordNotify listener : getLocalListeners())
			listener.onSegmentEnd(record);
	}

	/**
	 * Logs at info level, and only when the debug property was enabled in init.
	 */
	protected void debug(Class logClass, String msg)
	{
		if (this.debugLog)
			WMSLoggerFactory.getLogger(logClass).info("" + contextStr + "" + msg);
	}

	// interface implementation/////////////////////////////////
	@Override
	public void onPublish()
	{
	}

	/**
	 * Empty hook; LiveStreamRecordActionNotifier forwards unpublish events here for subclasses to
	 * handle.
	 */
	@Override
	public void onUnPublish()
	{
	}

	/**
	 * All the recording entry points below do nothing here and are meant to be overridden.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean startOnKeyFrame)
	{
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean versionFile, Map<String, Object> params)
	{
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> params,
			long segmentSize)
	{
	
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> params,
			long segmentDuration)
	{

	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> params,
			String scheduleStr)
	{

	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean startOnKeyFrame, Map<String, Object> params,
			int recordType)
	{
	}

	/**
	 * Empty here, so calling it on the base class does nothing.
	 */
	@Override
	public void stopRecording()
	{
	}

	@Override
	public void startRecording(IMediaStream stream, boolean startOnKeyFrame)
	{
	}

}
