/*
 * init stores the application instance, stream, file location and HTTP streamer session in
 * protected fields that subclasses read. Subclasses supply opening, closing, the path and the
 * MediaList itself. open takes its own base path and media name, separate from the ones given to
 * init.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * Base of the readers of media list files (e.g. SMIL): the file they read and the media list they make of it.
 */
public abstract class MediaListReaderBase
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected IHTTPStreamerSession httpSession = null;
	/**
	 * Nothing in this base class locks on this object; it is provided for subclasses.
	 */
	protected Object lock = new Object();

	/**
	 * Only stores values and does no I/O, so calling it again simply replaces the earlier stream
	 * and file.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.httpSession = httpSession;
	}

	public abstract void setProperties(WMSProperties properties);

	public abstract void open(String basePath, String mediaName);

	public abstract boolean isOpen();

	public abstract void close();

	public abstract String getPath();

	public abstract MediaList getMediaList();
}
