/*
 * Holds two settings that start from defaults: four processors and a fresh HostPortConfig.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * The vhost's media caster connection settings: I/O processor count and the socket settings of its connections.
 */
public class MediaCasterSettings
{
	/**
	 * Stays at 4 until setMediaCasterProcessorCount changes it.
	 */
	private int mediaCasterProcessorCount = 4;
	/**
	 * Has no setter, so callers change socket settings on the object the getter returns.
	 */
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
