/*
 * Turns a media list file into a MediaList. It finds the reader class for the extension in the
 * vhost's media reader definitions, creates it by reflection, and gives it merged properties and
 * the instance's stream storage path. It then opens the file and takes the reader's list. Once
 * created, the reader is closed whether reading worked or not, and every failure comes back as
 * null.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;

public class MediaListUtils
{
	/**
	 * Reads the media list (e.g. a SMIL file) streamName.streamExt in the application instance's storage
	 * directory with the media list reader that the vhost's media readers name for streamExt. Null when there
	 * is no such reader or nothing could be read.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		if (appInstance == null || streamExt == null)
			return null;

		// The extension is lowercased for the lookup, so SMIL and smil find the same definition.
		MediaReaderItem mediaReaderItem = appInstance.getVHost().getMediaReaders().getMediaReaderDef(streamExt.toLowerCase());
		if (mediaReaderItem == null)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).warn("MediaListUtils.parseMediaList[" + appInstance.getContextStr() + "]: no media reader for: " + streamExt);
			return null;
		}

		MediaList mediaList = null;
		MediaListReaderBase reader = null;
		try
		{
			// The class needs a public no-argument constructor; a missing class or a failed
			// construction ends in the catch below.
			Object readerObj = Class.forName(mediaReaderItem.getBaseClass()).newInstance();
			// A class of the wrong type returns null here, and the finally block then has no
			// reader to close.
			if (!(readerObj instanceof MediaListReaderBase))
			{
				WMSLoggerFactory.getLogger(MediaListUtils.class).warn("MediaListUtils.parseMediaList[" + appInstance.getContextStr() + "]: not a media list reader: " + mediaReaderItem.getBaseClass());
				return null;
			}
			reader = (MediaListReaderBase)readerObj;

			// the reader's own properties, then the application instance's media reader properties over them
			WMSProperties props = new WMSProperties();
			WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
			WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
			reader.setProperties(props);

			String basePath = appInstance.getStreamStoragePath();
			// The same storage path goes to both init and open.
			reader.init(appInstance, null, basePath, streamName, streamExt, httpSession);
			reader.open(basePath, streamName);
			mediaList = reader.getMediaList();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList[" + appInstance.getContextStr() + "/" + streamName + "." + streamExt + "]: " + e.toString());
			mediaList = null;
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		return mediaList;
	}
}
