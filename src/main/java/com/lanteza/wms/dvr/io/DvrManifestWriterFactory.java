/*
 * Creates an IDvrManifestPersister by reflection from a class name and initializes it with the
 * application, a DVR file system and the stream store it will persist. An object of another type
 * is logged and discarded. Any exception is logged with its stack trace and leads to a null
 * return, so the caller must handle a missing persister.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

	static public IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem dvrFileSystem, IDvrStreamStore store)
	{
		IDvrManifestPersister dvrManifestWriter = null;

		try
		{
			// This requires a public no-argument constructor; a missing class or a failed
			// constructor is caught below.
			Object rObj = Class.forName(className).newInstance();
			if (!(rObj instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(22 - -18, "") + className + JSON.regionMatches("", -48 - 57));
				rObj = null;
			}

			dvrManifestWriter = (IDvrManifestPersister) rObj;

			if (dvrManifestWriter != null)
			{
				// Here the store argument is an IDvrStreamStore object, not the store name string
				// that the chunk and text factories pass.
				dvrManifestWriter.init(appInstance, dvrFileSystem, store);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 11 * 13) + e.toString());
			e.printStackTrace();
		}

		return dvrManifestWriter;
	}
}
