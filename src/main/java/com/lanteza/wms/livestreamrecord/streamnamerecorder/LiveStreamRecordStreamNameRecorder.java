package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the stream names to record, by application instance, each with an opaque object of the caller, and
 * tells the caller when a stream is published under a registered name (start), when another stream takes the
 * name over (switch), and when the stream is unpublished or the name unregistered (stop).
 */
public class LiveStreamRecordStreamNameRecorder
{
	private IVHost vhost = null;
	private ILiveStreamRecordStreamNameRecorderActionNotify actionNotify = null;
	private Map<IApplicationInstance, AppRecorder> appRecorders = new HashMap<IApplicationInstance, AppRecorder>();

	class NameEntry
	{
		String streamName = null;
		Object opaque = null;
		IMediaStream stream = null;

		NameEntry(String streamName, Object opaque)
		{
			this.streamName = streamName;
			this.opaque = opaque;
		}
	}

	// the registered names of one application instance; it listens to the streams of the instance
	class AppRecorder implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		IApplicationInstance appInstance = null;
		Map<String, NameEntry> entries = new HashMap<String, NameEntry>();

		AppRecorder(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		void attach()
		{
			MediaStreamMap streams = appInstance.getStreams();
			streams.addMediaStreamListener(this);
			for (IMediaStream stream : streams.getStreams())
				stream.addClientListener(this);
		}

		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
			stopStream(stream);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			NameEntry entry = null;
			IMediaStream oldStream = null;
			synchronized (LiveStreamRecordStreamNameRecorder.this)
			{
				entry = entries.get(streamName);
				if (entry == null || entry.stream == stream)
					return;
				oldStream = entry.stream;
				entry.stream = stream;
			}
			if (oldStream == null)
				actionNotify.onStartRecord(appInstance, stream, streamName, entry.opaque);
			else
				actionNotify.onSwitchRecord(appInstance, oldStream, stream, streamName, entry.opaque);
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			stopStream(stream);
		}

		void stopStream(IMediaStream stream)
		{
			List<NameEntry> stopped = new ArrayList<NameEntry>();
			synchronized (LiveStreamRecordStreamNameRecorder.this)
			{
				for (NameEntry entry : entries.values())
				{
					if (entry.stream == stream)
					{
						entry.stream = null;
						stopped.add(entry);
					}
				}
			}
			for (NameEntry entry : stopped)
				actionNotify.onStopRecord(appInstance, stream, entry.streamName, entry.opaque);
		}

		// the play, pause, seek and stop of a stream do not change what is recorded
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}
	}

	public void init(IVHost vhost, ILiveStreamRecordStreamNameRecorderActionNotify actionNotify)
	{
		this.vhost = vhost;
		this.actionNotify = actionNotify;
	}

	public void registerStreamName(IApplicationInstance appInstance, String streamName, Object opaque)
	{
		NameEntry oldEntry = null;
		IMediaStream stream = null;
		NameEntry entry = new NameEntry(streamName, opaque);
		AppRecorder appRecorder = null;
		boolean attach = false;
		synchronized (this)
		{
			appRecorder = appRecorders.get(appInstance);
			if (appRecorder == null)
			{
				appRecorder = new AppRecorder(appInstance);
				appRecorders.put(appInstance, appRecorder);
				attach = true;
			}
			oldEntry = appRecorder.entries.put(streamName, entry);
		}
		if (attach)
			appRecorder.attach();

		if (oldEntry != null && oldEntry.stream != null)
			actionNotify.onStopRecord(appInstance, oldEntry.stream, streamName, oldEntry.opaque);

		// the stream may be published already
		stream = appInstance.getStreams().getStream(streamName);
		if (stream != null && !stream.isPlay())
		{
			synchronized (this)
			{
				if (entry.stream != null)
					return;
				entry.stream = stream;
			}
			actionNotify.onStartRecord(appInstance, stream, streamName, opaque);
		}
	}

	public void unregisterStreamName(IApplicationInstance appInstance, String streamName)
	{
		NameEntry entry = null;
		IMediaStream stream = null;
		synchronized (this)
		{
			AppRecorder appRecorder = appRecorders.get(appInstance);
			if (appRecorder != null)
				entry = appRecorder.entries.remove(streamName);
			if (entry != null)
			{
				stream = entry.stream;
				entry.stream = null;
			}
		}
		if (entry == null)
			WMSLoggerFactory.getLogger(LiveStreamRecordStreamNameRecorder.class).warn("unregisterStreamName: not registered: " + appInstance.getContextStr() + "/" + streamName);
		else if (stream != null)
			actionNotify.onStopRecord(appInstance, stream, streamName, entry.opaque);
	}

	public synchronized Object getStreamOpaque(IApplicationInstance appInstance, String streamName)
	{
		AppRecorder appRecorder = appRecorders.get(appInstance);
		if (appRecorder == null)
			return null;
		NameEntry entry = appRecorder.entries.get(streamName);
		return entry == null ? null : entry.opaque;
	}

	// a copy: stream name to opaque object of the names registered for the application instance
	@SuppressWarnings("unchecked")
	public synchronized <T> Map<String, T> getStreamOpaques(IApplicationInstance appInstance)
	{
		Map<String, T> opaques = new HashMap<String, T>();
		AppRecorder appRecorder = appRecorders.get(appInstance);
		if (appRecorder != null)
		{
			for (NameEntry entry : appRecorder.entries.values())
				opaques.put(entry.streamName, (T)entry.opaque);
		}
		return opaques;
	}
}
