/*
 * Holds one media reader definition as plain fields. The name and reader class are fixed at
 * construction, the rest is filled in by setters afterwards, and toString prints every field for
 * logging.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * A media reader definition of the vhost (MediaReaders.xml): its name (the file extension it reads), the class
 * that reads it, its content type (1 a media file, 2 a media list such as SMIL) and its properties.
 */
public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * Defaults to 1, so a definition whose content type is never set counts as a media file.
	 */
	private int contentType = 1;
	/**
	 * Created here and never replaced; getProperties hands out this same object, so callers add
	 * properties to it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "MediaReaderItem[name: " + name + ", description: " + description + ", baseClass: " + baseClass + ", fileExtension: " + fileExtension + ", contentType: " + contentType + ", properties: " + properties + "]";
	}
}
