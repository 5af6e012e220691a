/*
 * Maps a stream name and extension to a canonical file under the instance's storage path, the same
 * way for reading and writing, and refuses any result outside that path.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.IOException;

/**
 * The default file mapper: a stream named "a/b" with the extension "flv" is the file a/b.flv under the
 * application instance's stream storage directory. Names that lead outside that directory map to no file.
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	/**
	 * The query string is ignored, so reads and writes of one name and extension reach the same
	 * file.
	 */
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	protected File streamToFile(IMediaStream stream, String name, String ext)
	{
		if (stream == null || name == null)
			return null;

		String storageDir = null;
		MediaStreamMap streams = stream.getStreams();
		IApplicationInstance appInstance = streams == null ? null : streams.getAppInstance();
		if (appInstance != null)
			storageDir = appInstance.getStreamStoragePath();
		// With no instance or path, the base is the empty path, which canonicalises to the
		// process's working directory.
		if (storageDir == null)
			storageDir = "";

		String fileName = name;
		// The extension is added only when the name lacks it, ignoring case: "clip.FLV" with "flv"
		// stays "clip.FLV", while "clip" becomes "clip.flv".
		if (ext != null && ext.length() > 0 && !fileName.toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName = fileName + "." + ext;

		try
		{
			File baseDir = new File(storageDir).getCanonicalFile();
			File file = new File(baseDir, fileName).getCanonicalFile();
			// Canonical paths have ".." and links resolved, and Path.startsWith compares whole
			// elements, so "/media2/x" is not inside "/media"; a name like "../x" returns null.
			if (!file.toPath().startsWith(baseDir.toPath()))
			{
				WMSLoggerFactory.getLogger(MediaStreamFileMapperBase.class).warn("streamToFile: stream name leads outside of the storage directory: " + name);
				return null;
			}
			return file;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFileMapperBase.class).error("streamToFile: " + e.toString());
		}
		return null;
	}
}
