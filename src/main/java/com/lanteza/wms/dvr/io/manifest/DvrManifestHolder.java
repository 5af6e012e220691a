/*
 * Keeps a stream name and a map of property values. All access goes through synchronized methods,
 * so one holder can be shared across threads. Setters box boolean, int and long values, and
 * getters convert what they find or fall back to the default.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The main manifest of a stored DVR stream: its stream name and its properties
 * (flags, chunk group duration, purge times).
 */
public class DvrManifestHolder
{
	private String streamName;
	/**
	 * Keyed by property name. Setting a name again replaces the old value, even with a value of
	 * another type.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String streamName)
	{
		this.streamName = streamName;
	}

	public synchronized void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public synchronized void setProperty(String name, int value)
	{
		properties.put(name, Integer.valueOf(value));
	}

	public synchronized void setProperty(String name, long value)
	{
		properties.put(name, Long.valueOf(value));
	}

	public synchronized boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// A non-Boolean value is parsed from its string, so a stored int 1 reads as false. Only
		// text equal to "true", ignoring case, reads as true.
		if (value != null)
			return Boolean.parseBoolean(value.toString());
		return defaultValue;
	}

	public synchronized int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		// Any stored Number converts, so a long is narrowed by intValue: 4294967297 reads as 1. A
		// Boolean falls back to the default.
		if (value instanceof Number)
			return ((Number)value).intValue();
		return defaultValue;
	}

	public synchronized long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		// An int widens exactly. A Boolean or any other non-number falls back to the default.
		if (value instanceof Number)
			return ((Number)value).longValue();
		return defaultValue;
	}

	@Override
	public String toString()
	{
		return "DvrManifestHolder{streamName:" + streamName + ", properties:" + properties + "}";
	}
}
