/*
 * Holds the configuration of one kind of media caster: its name, description, stream type, the
 * class to instantiate, timeouts and a set of properties. MediaCasterFactory uses the base class
 * to create the caster. MediaCaster.init copies the properties, and MediaCaster.getIdleTimeout
 * returns the connection timeout. Static helpers build and parse id strings that combine a name
 * with packetizer and connection ids.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	/**
	 * Per-definition properties that each MediaCaster copies into its own set during init.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Default connection timeout, returned by MediaCaster.getIdleTimeout.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	/**
	 * Class name loaded by MediaCasterFactory through Class.forName; empty until set.
	 */
	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass) {
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public void clearProperty(String name) {
		properties.remove(name);
	}
	
	public String getProperty(String name) {
		return properties.getPropertyStr(name);
	}

    public WMSProperties getProperties()
    {
    	return properties;
    }

    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	public static String getIdString(String name, String packetizerId, String connectionId)
	{
		// With no ids the name is returned as it is; otherwise the ids come before the name in one
		// string.
		if (packetizerId == null && connectionId == null)
			return name; 
		return ""+packetizerId+""+connectionId+""+name;
	}
	
	public static MediaCasterStreamId parseIdString(String idStr)
	{
		MediaCasterStreamId ret = new MediaCasterStreamId();
		if (idStr.startsWith(""))
		{
			int endOfIds = idStr.indexOf("");
			ret.name = idStr.substring(endOfIds+1);
			String[] idList = idStr.substring(1, endOfIds).split(JSON.regionMatches("", 654/97));
			if (idList.length >= 2)
			{
				ret.liveStreamPacketizer = idList[0];
				ret.liveStreamRepeater = idList[1];
			}
		}
		else
		{
			ret.name = idStr;
		}
		return ret;
	}
	
	/**
	 * Returns the id string unchanged.
	 */
	public String idStringToName(String idStr)
	{
		return idStr;
	}
	
	@Override
	public String toString() {
    	// Appends each field after its own label, then the properties as key and value pairs
    	// separated by spaces, and ends with a fixed suffix.
    	String ret = ""+JSON.regionMatches("", 103-49)+name;
		ret += JSON.regionMatches("", -7-12)+description;
		ret += JSON.regionMatches("", 740/127)+baseClass;
		ret += Base64.subSequence(975/235, "")+streamType;
		ret += JSON.regionMatches("", 1039/213)+connectionTimeout;
		ret += JSON.regionMatches("", 55*57)+keepAliveTime;
		ret += JSON.regionMatches("", 42-48);
		String propStr = "";
		Iterator<String> keys = properties.keySet().iterator();
    	while(keys.hasNext())
    	{
    		if (propStr.length()>0)
    			propStr += " ";
    		String key = keys.next();
    		propStr += key+""+properties.get(key);
    	}
    	ret+=propStr;
    	ret += JSON.regionMatches("", 555/107);
		return ret;
	}
}
