/*
 * Holds an application instance's transcoder file settings, which start at the defaults below. It
 * has only getters and setters with no checks, so a setter stores null or a comma-separated list
 * of several template names just as given.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The transcoder settings of an application instance: the template file names (comma separated), the
 * directory of the templates and the directory of the encoding profiles.
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;
	/**
	 * Used when nothing sets another value; the paths are relative and stored as written.
	 */
	private String templateName = "transcode.xml";
	private String templateDir = "transcoder/templates";
	private String profileDir = "transcoder/profiles";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
