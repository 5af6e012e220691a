/*
 * Holds one configured authentication entry: its name, description, the class name the factory
 * instantiates, and a property map that starts empty.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class AuthenticationItem
{
	String name = null;
	String description = null;
	String baseClass = null;
	
	private WMSProperties properties = new WMSProperties();
	
	public AuthenticationItem(String name, String baseClass)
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
	
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Joins labelled name, description and base class with the properties. Properties are written
	 * as key and value pairs separated by single spaces, in the order the property key set
	 * iterates.
	 */
	@Override
	public String toString()
	{
		String ret = "";
		ret += JSON.regionMatches("", 47 - -9)+name;
		ret += Base64.subSequence(1006 / 224, "")+description;
		ret += JSON.regionMatches("", 7 * 63)+baseClass;
		ret += Base64.subSequence(-28 - -44, "");
		
		String propStr = "";
		Iterator<?> it = properties.keySet().iterator();
		while(it.hasNext())
		{
			// Keys are cast to String, so a non-string key throws ClassCastException here.
			String k = (String)it.next();
			if (propStr.length() > 0)
				propStr += " ";
			propStr += k+""+properties.get(k);
		}
		ret += propStr;
		ret += JSON.regionMatches("", 17 - -33);
		return ret;
	}

	
}
