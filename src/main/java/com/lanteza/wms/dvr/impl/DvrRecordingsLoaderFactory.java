/*
 * Loads the class named by recordingsLoader through its no-argument constructor. If the class
 * implements IDvrRecordingsLoader, the instance is initialized with the stream manager and
 * returned; otherwise null is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{

	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String recordingsLoader)
	{
		IDvrRecordingsLoader recordingsLoaderResult = null;

		try
		{
			Class<?> cl = Class.forName(recordingsLoader);
			Object objInstance = cl.newInstance();
			// An instance of the wrong type is logged and dropped, so init is skipped and null is
			// returned.
			if(!(objInstance instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(DvrRecordingsLoaderFactory.logClass).error(Base64.subSequence(641 /135, "") + recordingsLoader + Base64.subSequence(52, ""));
				objInstance = null;
			}
			
			recordingsLoaderResult = (IDvrRecordingsLoader)objInstance;
			if(recordingsLoaderResult != null)
				recordingsLoaderResult.init(streamManager);
		}
		catch(Exception ex)
		{
			// Lookup or construction failures leave the result null. An exception from init comes
			// after the cast, so that loader is still returned.
			WMSLoggerFactory.getLogger(DvrRecordingsLoaderFactory.logClass).error(Base64.subSequence(164, "") + ex.toString());
			ex.printStackTrace();
		}
	
		return recordingsLoaderResult;
	}
	
}
