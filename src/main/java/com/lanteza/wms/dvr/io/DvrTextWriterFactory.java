/*
 * Creates an IDvrTextWriter by reflection from a class name and initializes it with the
 * application, stream, DVR file system and store string. An object of another type is logged and
 * discarded. Every exception is logged with its stack trace and produces a null return instead of
 * propagating.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	static public IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String store)
	{
		IDvrTextWriter textWriter = null;

		try
		{
			// This requires a public no-argument constructor; a lookup or construction failure
			// falls to the catch below and leaves null.
			Object rObj = Class.forName(className).newInstance();
			if (!(rObj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 540 / 164) + className + JSON.regionMatches("", 65 + 126));
				rObj = null;
			}

			textWriter = (IDvrTextWriter) rObj;

			if (textWriter != null)
			{
				// Only a writer of the right type reaches init; if init throws, the exception is
				// logged by the catch below.
				textWriter.init(appInstance, stream, dvrFileSystem, store);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 67 + 11) + e.toString());
			e.printStackTrace();
		}

		return textWriter;
	}
}
