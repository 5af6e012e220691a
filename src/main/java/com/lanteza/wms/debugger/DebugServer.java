/*
 * Holds one WMSProperties instance for its lifetime; getProperties returns that same object, so
 * edits made through it apply directly.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The debugger's server settings, loaded by DebuggerUtils.loadConfigFile.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
