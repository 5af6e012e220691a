/*
 * Holds one media writer definition: a name, a description, the fully qualified class name that
 * MediaWriterFactory instantiates, an optional file extension and a property set. The factory
 * attaches the item to each writer it creates, so writers can read their settings from it.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem 
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * Created when the item is constructed, so getProperties never returns null and every caller
	 * changes this same instance.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass() {
		return baseClass;
	}
	
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setProperty(String property, String value)
	{
		properties.setProperty(property, value);
	}
	
	public void clearProperty(String property)
	{
		properties.remove(property);
	}

	public String getProperty(String key) 
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties() {
		return properties;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString()
	{
		String ret = "";
		
		// Builds a one-line summary by joining labelled fields, then appending the properties as
		// space-separated entries.
		ret+=JSON.regionMatches("", 111 + 66) + name;
		ret+=Base64.subSequence(25 * 5, "") + description;
		ret+=JSON.regionMatches("", 42 + 73) + baseClass;
		ret+=Base64.subSequence(396 / 83, "");
		
		String props = "";
		// The unchecked cast assumes every property key is a String, and a key of another type
		// throws ClassCastException during the loop.
		for(String key : (Set<String>) properties.keySet())
		{
			if (props.length() > 0)
				props += " ";
			
			// Key and value are joined with nothing between them, so key "a" with value "1" gives
			// "a1".
			props += key + "" + properties.get(key);
		}

		ret+=props + Base64.subSequence(104 - 80, "");
		
		return ret;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
}
