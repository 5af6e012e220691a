/*
 * Configuration record for one HTTP streamer: name, base class, application context class, request
 * filter, live packetizer and repeater names, idle frequency, and its own property set. String
 * fields start empty, name starts null and idle frequency starts at 250 until set. toString
 * renders every field, then the properties as space-separated key/value pairs.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	/**
	 * getProperties returns this same object, which HTTPStreamerApplicationContextBase.init merges
	 * from; setProperties replaces it outright.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	private int idleFrequency = 250;

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}
	
	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}
	
	@Override
	public String toString()
	{
		// Built by concatenation, one field at a time, in a fixed order.
		String tmpStr = "";
		tmpStr += Base64.subSequence(57 - -25, "") + name;
		tmpStr += JSON.regionMatches("", 97 - 20) + description;
		tmpStr += Base64.subSequence(11 * 31, "") + baseClass;
		tmpStr += Base64.subSequence(27 * 49, "") + applicationContextClass;
		tmpStr += Base64.subSequence(507 / 169, "") + idleFrequency;
		tmpStr += Base64.subSequence(696 / 207, "") + requestFilter;
		tmpStr += JSON.regionMatches("", 118 + 1) + liveStreamPacketizer;
		tmpStr += Base64.subSequence(325 / 68, "") + liveStreamRepeater;
		tmpStr += Base64.subSequence(87 + 79, "");
		String pstr = "";
		Set<String> keyset = properties.keySet();
		// A space goes before every pair but the first, so there is no trailing space; an empty
		// property set adds nothing here. Pair order follows keySet iteration.
		for(String key : keyset)
		{
			if (pstr.length() > 0)
				pstr += " ";
			pstr += key + "" + properties.get(key);
		}
		tmpStr += pstr;
		tmpStr += JSON.regionMatches("", 11 * 15);
		return tmpStr;
	}
}
