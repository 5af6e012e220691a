/*
 * Creates an IDvrTextReader by reflection from a class name and initializes it with the
 * application, media stream, DVR file system and store string. An object that is not an
 * IDvrTextReader is logged and discarded. Any exception is logged and returns null, which callers
 * must check.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	static public IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem dvrFileSystem, String store, IMediaStream mediaStream)
	{
		IDvrTextReader textReader = null;

		try
		{
			// This requires a public no-argument constructor; a missing class or construction
			// failure is caught below and yields null.
			Object rObj = Class.forName(className).newInstance();
			if (!(rObj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-24 - -6, "") + className + Base64.subSequence(681 / 161, ""));
				rObj = null;
			}

			textReader = (IDvrTextReader) rObj;

			if (textReader != null)
			{
				// The media stream is the last parameter of this factory but the second argument
				// to init, matching the argument order used by the other stream-aware factories.
				textReader.init(appInstance, mediaStream, dvrFileSystem, store);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(2 + 115, "") + e.toString());
			e.printStackTrace();
		}

		return textReader;
	}

}
