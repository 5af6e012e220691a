/*
 * getInstance looks up the lower-cased extension in the list, creates the reader class by name,
 * merges the properties, hands the reader its item and properties, and reports it to an
 * ApplicationInstance. Every failure returns null, so callers must check for null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Makes the media reader for a file extension from the vhost's media reader list.
 */
public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String ext)
	{
		IMediaReader mediaReader = null;
		// A null list or extension returns null without logging anything.
		if (mediaReaderList == null || ext == null)
			return null;

		try
		{
			// An extension such as MP4 is looked up as mp4.
			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(ext.toLowerCase());
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: no media reader for: " + ext);
				return null;
			}

			// If the class is unknown, cannot be created or is not an IMediaReader, an exception
			// is thrown; the catch below logs it and returns null.
			Class<?> mediaReaderClass = Class.forName(mediaReaderItem.getBaseClass());
			mediaReader = (IMediaReader)mediaReaderClass.newInstance();

			// the reader's own properties, then the application instance's media reader properties over them
			WMSProperties props = new WMSProperties();
			WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
			if (appInstance != null)
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

			mediaReader.setMediaReaderItem(mediaReaderItem);
			mediaReader.setProperties(props);

			// Only the concrete ApplicationInstance is notified; other implementations, and a null
			// appInstance, skip this step.
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaReaderCreate(mediaReader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance[" + ext + "]: " + e.toString());
			mediaReader = null;
		}

		return mediaReader;
	}
}
