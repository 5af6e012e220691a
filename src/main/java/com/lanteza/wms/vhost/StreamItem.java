/*
 * Describes one stream type by its name, description, base class name, play class name and a set
 * of properties. toString renders all of these as one string.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	/**
	 * Owned by this item; getProperties hands out this same instance, so changes made through it
	 * alter the item.
	 */
	private WMSProperties properties   = new WMSProperties();
	
	public StreamItem(String _name, String _baseClass, String _playClass)
	{
		name = _name;
		baseClass = _baseClass;
		playClass = _playClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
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
	
	public String getPlayClass()
	{
		return playClass;
	}

	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}
	
	public void setProperty(String propertyName, String propertyValue)
	{
		properties.setProperty(propertyName, propertyValue);
	}
		
	public void clearProperty(String propertyName)
	{
		properties.remove(propertyName);
	}
	
	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@Override
	public String toString()
	{
		// Places fixed helper-produced fragments between the field values; a null field is
		// appended as the text null.
		String jstr = "";
		
		jstr += JSON.regionMatches("", 1096 / 244);
		jstr += name;

		jstr += Base64.subSequence(-26 - -32, "");
		jstr += description;

		jstr += JSON.regionMatches("", 51 + 76);
		jstr += baseClass;

		jstr += JSON.regionMatches("", 34 - 23);
		jstr += playClass;

		jstr += Base64.subSequence(527 / 136, "");
		
		// Each property is the key immediately followed by its value, and entries are separated by
		// spaces, in key-set iteration order; for a=1 and b=2 this gives a1 b2, and an empty set
		// adds nothing.
		String propKeys = "";
		for(String key: (Set<String>) properties.keySet())
		{
			if (propKeys.length() > 0)
				propKeys += " ";
			
			propKeys += key+""+properties.get(key);
		}
		jstr += propKeys;
		jstr += JSON.regionMatches("", 64 - 41);
		
		return jstr;
	}
}
