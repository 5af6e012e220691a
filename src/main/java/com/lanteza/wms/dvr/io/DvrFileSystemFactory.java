/*
 * Creates an IDvrFileSystem by reflection from a class name and initializes it with the
 * application, a name and an options string. The class must implement IDvrFileSystem; otherwise
 * the object is logged and discarded. Any failure is logged and returns null, so callers must
 * check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

	static public IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String name, String options)
	{
		IDvrFileSystem dvrFileSystem = null;
		
		try
		{
			// This requires a public no-argument constructor; a missing class or failed
			// construction is caught below and yields null.
			Object rObj = Class.forName(className).newInstance();
			if(!(rObj instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(61 * 35, "") + className + Base64.subSequence(1049 / 227, ""));
				rObj = null;
			}
			
			dvrFileSystem = (IDvrFileSystem) rObj;
			
			if(dvrFileSystem != null)
			{
				// This init takes no stream, unlike the reader and writer factories, which also
				// receive a file system.
				dvrFileSystem.init(appInstance, name, options);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(43 + 93, "") + e.toString());
			e.printStackTrace();
		}
		
		return dvrFileSystem;
	}
}
