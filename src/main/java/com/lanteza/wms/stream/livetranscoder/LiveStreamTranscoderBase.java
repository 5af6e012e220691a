/*
 * Stores what init is given and builds one properties map: the definition's properties are copied
 * first and the application instance's transcoder properties second, so on a shared key the
 * application instance's value wins.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of the live stream transcoders: the stream and application instance it transcodes for, its definition,
 * and its properties (the definition's, then the application instance's transcoder properties over them).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String streamType = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Created with the object and only added to, so a second init merges into what the first one
	 * left.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.streamType = streamType;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// The order matters: if both define the same key, the second putAll overwrites the first
		// value.
		if (liveStreamTranscoderItem != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
		if (appInstance != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	/**
	 * Returns the live map rather than a copy, so a caller's changes are seen by the transcoder.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
