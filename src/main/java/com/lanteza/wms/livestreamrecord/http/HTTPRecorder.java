/*
 * Holds the recording state for one stream: the stream name, the recorder attached to it, a state
 * code taken from four int constants, and a set of start parameters with defaults. There is no
 * logic here; callers read and write the fields directly.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;

public class HTTPRecorder
{
	public static int STATE_STOPPED = 0; 
	public static int STATE_PENDING = 1;
	public static int STATE_RECORDING = 2;
	public static int STATE_PAUSED = 3;

	/**
	 * This is an inner (non-static) class, so each instance belongs to an enclosing HTTPRecorder.
	 * Its defaults apply until a caller overwrites a field.
	 */
	public class StartRecordParameters
	{
		public boolean append = false;
		public String outputPath = null;
		public int format = HTTPLiveStreamRecord.FORMAT_MP4;
		public boolean versionFile = true;
		public boolean startOnKeyFrame = true;
		public boolean recordData = true;
		/**
		 * The cast to long comes before the multiplication, giving 10 × 1024 × 1024 = 10,485,760
		 * bytes.
		 */
		public long segmentSize = (long) 10 * 1024 * 1024;
		/**
		 * 15 × 60 × 1000 = 900,000 milliseconds, which is 15 minutes.
		 */
		public long segmentDuration = (long) 15 * 60 * 1000;
		public String segmentSchedule = null;
		public String action = "";
		public String fileTemplate = null;
		public String outputFile = null;
		public String fullStreamName = null;
		public IApplicationInstance appInstance = null;
	}

	public StartRecordParameters recordParams = new StartRecordParameters();
	private ILiveStreamRecord streamRecorder = null;
	private String streamName = null;
	/**
	 * A new recorder starts in the stopped state until setState is called.
	 */
	private int state = HTTPRecorder.STATE_STOPPED;

	public ILiveStreamRecord getStreamRecorder()
	{
		return streamRecorder;
	}

	public void setStreamRecorder(ILiveStreamRecord streamRecorder)
	{
		this.streamRecorder = streamRecorder;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

}
