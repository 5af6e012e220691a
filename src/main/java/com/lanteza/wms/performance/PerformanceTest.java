/*
 * Holds a test's event and FIFO names, which are fixed at construction, and a properties object.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * A performance test of the server: the event it measures, the FIFO its measurements go to, and its properties.
 */
public class PerformanceTest
{
	private String eventName = null;
	private String performanceFIFOName = null;
	/**
	 * Starts empty and has no setter, so callers add properties to the object that getProperties
	 * returns.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String eventName, String performanceFIFOName)
	{
		this.eventName = eventName;
		this.performanceFIFOName = performanceFIFOName;
	}

	public String getEventName()
	{
		return eventName;
	}

	public String getPerformanceFIFOName()
	{
		return performanceFIFOName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
