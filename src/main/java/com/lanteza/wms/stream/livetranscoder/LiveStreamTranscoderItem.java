/*
 * A transcoder definition: a fixed name and class name, plus a properties map that starts empty
 * and is filled by callers through getProperties.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

/**
 * A live stream transcoder definition of a vhost: its name, the class that transcodes and its properties.
 */
public class LiveStreamTranscoderItem
{
	private String name = null;
	/**
	 * Loaded by LiveStreamTranscoderFactory through Class.forName, so it must be a fully qualified
	 * class name.
	 */
	private String baseClass = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
