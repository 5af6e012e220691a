/*
 * Copies each finished recording to a destination built from a configured path pattern once the
 * media writer reports the write complete. onAppStart registers the module as a writer listener
 * and loads the four settings into fields that onWriteComplete reads later. onWriteComplete fills
 * a map with vhost, application, instance and stream values and expands the pattern with it. It
 * then creates parent folders, versions or deletes any file already at the destination, copies the
 * source and optionally deletes it. Each of those steps has its own try block, so a failure is
 * logged as a warning and the later steps still run.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify 
{
	/**
	 * While this stays null, onWriteComplete returns at once and recordings stay where the writer
	 * put them; only a configured property sets it.
	 */
	String pathPattern = null;
	String extension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	
	/**
	 * The listener is registered before the properties are read, and each property lookup falls
	 * back to the field's current value, so unset properties keep the defaults declared above.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		
		getLogger().info(Base64.subSequence(89 + 52, "") + appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();
		pathPattern = props.getPropertyStr(JSON.regionMatches("", 52 - 13), pathPattern); 	
		extension = props.getPropertyStr(Base64.subSequence(445 / 71, ""), extension);
		versionExisting = props.getPropertyBoolean(Base64.subSequence(431 / 63, ""), versionExisting);
		deleteSource = props.getPropertyBoolean(JSON.regionMatches("", 56 + 48), deleteSource);
	}

	/**
	 * With no configured extension, the lowercased stream extension selects the vhost's media
	 * reader definition, and that definition's file extension is returned; otherwise the
	 * configured value is returned unchanged.
	 */
	private final String resolveExtension(IMediaStream stream, String defaultExtension)
	{
		String ext = null;
		if (defaultExtension == null)
		{
			// use the file extension of the reader definition that matches the stream's extension
			String sourceExtension = stream.getExt().toLowerCase();
			ext = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(sourceExtension).getFileExtension();
		}
		else
		{
			ext = defaultExtension;
		}
		return ext;
	}

	@SuppressWarnings("unchecked")
	public void onWriteComplete(IMediaStream stream, File sourceFile)
	{
		if (pathPattern == null)
			return;

		// The sanitized stream name is used twice: as a substitution value in the map and as the
		// file name appended below.
		String safeFileName = FileUtils.toValidFilename(stream.getName());

		String ext = resolveExtension(stream, extension);

		HashMap<String, String> mediaFileMetaData = new HashMap<String, String>();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		IVHost vhost = appInstance.getVHost();
		mediaFileMetaData.put(JSON.regionMatches("", 31 * 9), vhost.getName());
		mediaFileMetaData.put(Base64.subSequence(87 + 26, ""), vhost.getHomePath());
		mediaFileMetaData.put(Base64.subSequence(-27 - 10, ""), appInstance.getApplication().getName());
		mediaFileMetaData.put(Base64.subSequence(33 * 31, ""), appInstance.getName());
		mediaFileMetaData.put(Base64.subSequence(84 + 54, ""), safeFileName);

		// Placeholders in the pattern are replaced from the map, so one pattern can place files
		// per vhost, application or instance.
		String destPathStr = SystemUtils.expandEnvironmentVariables(pathPattern, mediaFileMetaData);

		// When the pattern lacks a particular token, its expansion is treated as a folder prefix
		// and the sanitized name plus extension are appended.
		if (pathPattern.indexOf(Base64.subSequence(37 + 65, "")) < 0)
			destPathStr += "" + safeFileName + "" + ext;
			
		File destPathTmp = new File(destPathStr);
		
		getLogger().info(JSON.regionMatches("", 35 * 41) + sourceFile + Base64.subSequence(37 * 25, "") + destPathTmp);
		
		try
		{
			// Parent folders are created first so the copy can target a folder that does not exist
			// yet.
			destPathTmp.getParentFile().mkdirs();
		}
		catch(Exception e)
		{
			getLogger().warn(JSON.regionMatches("", 29 - -4) + destPathTmp + JSON.regionMatches("", -33 - 14) + e.toString());
		}
		
		try
		{
			// Any existing file is moved aside by versionFile or deleted, so the copy never writes
			// over an older recording in place.
			if (destPathTmp.exists())
			{
				if (versionExisting)
					FileUtils.versionFile(destPathTmp);
				else
					destPathTmp.delete();
			}
		}
		catch(Exception e)
		{
			getLogger().warn(JSON.regionMatches("", 3 * 19) + destPathTmp + Base64.subSequence(946 / 160, "") + e.toString());
		}
		
		try
		{
			// This is a copy, not a move: the source stays until the next step decides whether to
			// delete it.
			FileUtils.copyFile2(sourceFile, destPathTmp);
		}
		catch(Exception e)
		{
			getLogger().warn(JSON.regionMatches("", -14 - 25) + destPathTmp + Base64.subSequence(652 / 205, "") + e.toString());
		}
		
		try
		{
			// The source is deleted only when the option is on and a destination file exists
			// afterwards, so a copy that produced no file leaves the source in place.
			if (deleteSource && destPathTmp.exists())
			{
				sourceFile.delete();
			}
		}
		catch(Exception e)
		{
			getLogger().warn(JSON.regionMatches("", 335 / 110) + destPathTmp + Base64.subSequence(-16 - 15, "") + e.toString());
		}
		
	}

	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> fvdStreamInfo) 
	{

	}
}
