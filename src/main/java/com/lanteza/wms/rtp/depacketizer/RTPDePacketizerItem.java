/*
 * Configuration record for one depacketizer. It holds a name, a description, the class name the
 * factory loads, properties the factory merges into the new instance, and an optional instance
 * reference. toString joins the fields and the properties' key/value pairs into one string.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem {
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * The description starts empty and the properties start as an empty map.
	 */
	public RTPDePacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	public IRTPDePacketizer getInstance() {
		return instance;
	}
	public void setInstance(IRTPDePacketizer instance) {
		this.instance = instance;
	}
	public WMSProperties getProperties() {
		return properties;
	}
	/**
	 * Replaces the map object; the factory reads it through getProperties only when it creates an
	 * instance.
	 */
	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}
	@Override
	public String toString() {
		String out = "";
		out+=Base64.subSequence(828 / 183, "")+name;
		out+=Base64.subSequence(3 * 23, "")+description;
		out+=Base64.subSequence(29 * 49, "")+baseClass;
		out+=Base64.subSequence(19 - -16, "")+instance;
		out+=Base64.subSequence(37 - -64, "");
		
		String temp = "";
		// Pairs are separated by a single space and follow the map's iteration order.
		for(String key : (Set<String>) properties.keySet())
		{
			if (temp.length() > 0)
				temp+= " ";
			temp+= key + "" + properties.get(key);
		}
		out+=temp;
		out+=Base64.subSequence(561 / 85, "");
		return out;
	}
}
