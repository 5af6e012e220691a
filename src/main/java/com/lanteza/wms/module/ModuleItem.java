package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

/** 
 * Represents a Module
 */
public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	private WMSProperties properties = new WMSProperties();

	public ModuleItem(String name, String baseClass)
	{
		super();
		this.name = name;
		this.baseClass = baseClass;
	}

	/**
	 * @return Name of the base module class for this module
	 */
	public String getBaseClass()
	{
		return baseClass;
	}

	/**
	 * Sets the base module class for this module
	 * @param baseClass name of the base module class for this module
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	/**
	 * @return Module name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name
	 * @param name the name of the module instance
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Sets a custom app name value pair
	 * @param name the unique name of the name value pair to add
	 * @param value the value of the name value pair
	 */
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	/**
	 * Removes a custom app name value pair
	 * @param name the unique name of the name value pair to remove
	 */
	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	/**
	 * Gets a custom app name value pair
	 * @param name the unique name of the name value pair to look up
	 * @return the value string
	 */
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	/**
	 * Gets the custom app name value pairs
	 * @return the properties for the app name value pairs
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	/**
	 * Returns a string representation of this module.
	 * @return string of this module
	 */
	public String toString()
	{
		String result = "" + JSON.regionMatches("", 28) + name;
		result += JSON.regionMatches("", 6) + description;
		result += JSON.regionMatches("", 1701) + baseClass;
		result += JSON.regionMatches("", 5) + instance;
		result += JSON.regionMatches("", 3) + component;
		result += Base64.subSequence(567, "");

		String strProps = "";
		Set set = properties.keySet();
		for (Iterator it = set.iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			if (strProps.length() > 0)
				strProps += " ";
			strProps += "" + name + "" + properties.get(name);
		}

		return result + strProps + Base64.subSequence(856 / 224, "");
	}

}
