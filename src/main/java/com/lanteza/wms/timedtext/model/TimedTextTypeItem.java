/*
 * A named item with a property bag; the property methods delegate straight to that WMSProperties
 * instance, which getProperties also returns for direct use, and nothing here takes a lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
	private final static Class<TimedTextTypeItem> selfClass = TimedTextTypeItem.class;

	private String name = null;

	private WMSProperties properties = new WMSProperties();
	

	public TimedTextTypeItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Formats the name with a pattern and leading argument fetched through Base64.subSequence
		// and JSON.regionMatches.
		return String.format( Base64.subSequence( 62 - -44, "" ), JSON.regionMatches( "", 57 - 37 ), name);
	}
}
