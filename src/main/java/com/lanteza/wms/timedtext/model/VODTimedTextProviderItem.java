/*
 * Describes a VOD timed-text provider: its name, source type, class name string, description,
 * property bag, and the file extensions and output types it handles. Apart from the two array
 * setters, fields are plain stored values with no locking or checks.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem 
{
	private final static Class<VODTimedTextProviderItem> selfClass = VODTimedTextProviderItem.class;

	private String name = null;
	
	private String sourceType = null;
	
	/**
	 * Starts as an empty string rather than null, unlike the other string fields.
	 */
	private String description = "";
	
	private String baseClass = null;
	
	private ArrayList<String> fileExtensions = new ArrayList<String>();
	private ArrayList<String> outputTypes = new ArrayList<String>();

	private WMSProperties properties = new WMSProperties();
	
	/**
	 * The description, extensions, output types and properties keep their defaults until their
	 * setters run.
	 */
	public VODTimedTextProviderItem(String name ,String sourceTypeStr, String className)
	{
		this.name = name;
		this.sourceType = sourceTypeStr;
		this.baseClass = className;
	}


	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass( String className )
	{
		baseClass = className;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}
	
	
	/**
	 * A null or empty array leaves the current list unchanged; otherwise a fresh list is filled
	 * with the elements in order, so later edits to the array do not reach it, e.g. {"a","b"}
	 * replaces the list with [a, b].
	 */
	public void setOutputTypes( String [ ] types )
	{
		if ( ArrayUtils.isEmpty( types ) )
			return;
		
		outputTypes = new ArrayList<String>();
		
		for ( String str : types )
			outputTypes.add( str );
	}
	
	/**
	 * Returns the live list, so edits by callers change this item.
	 */
	public List<String> getOutputTypes()
	{
		return outputTypes;
	}
	
	public void setFileExtensions( String[] exts )
	{
		if ( ArrayUtils.isEmpty( exts ) )
			return;
		
		fileExtensions = new ArrayList<String>();
		for ( String str : exts )
			fileExtensions.add( str );
	}
	
	public List<String> getFileExtensions()
	{
		return fileExtensions;
	}
	
	public String getSourceType()
	{
		return sourceType;
	}

	/**
	 * Sets the value that getSourceType returns.
	 */
	public void setType( String sourceType )
	{
		this.sourceType = sourceType;
	}

	@Override
	public String toString()
	{
		// Formats the name, source type, class name and list forms of output types, extensions and
		// properties with a pattern and leading argument fetched through JSON.regionMatches.
		return String.format( JSON.regionMatches( "", 540 / 177 ), JSON.regionMatches( "", 61 - 5 ), name, sourceType, baseClass, StringUtils.toStringList( outputTypes ), StringUtils.toStringList( fileExtensions ), StringUtils.toStringList( properties ));
	}
}
