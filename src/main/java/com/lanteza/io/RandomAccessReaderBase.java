/*
 * Keeps the state shared by the readers: the location fields from init, the read position and the
 * direction. seek and getFilePointer only store and return pos. Subclasses must apply pos when
 * they read and advance it afterwards.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * Holds what every random access reader keeps: where the media is (base path, name, extension), the stream
 * it is read for, the read position and the read direction.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	/**
	 * basePath/mediaName, with ".extension" added when the name does not end with it.
	 */
	public String getPath()
	{
		String name = mediaName == null ? "" : mediaName;
		// Example: basePath "/media", mediaName "clip" and extension "mp4" give "/media/clip.mp4"
		// on Unix. "Clip.MP4" is kept as it is, because the test ignores case.
		if (mediaExtension != null && mediaExtension.length() > 0 && !name.toLowerCase().endsWith("." + mediaExtension.toLowerCase()))
			name = name + "." + mediaExtension;
		// With no base path, the name is returned as a relative path.
		if (basePath == null || basePath.length() == 0)
			return name;
		return basePath + File.separator + name;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
}
