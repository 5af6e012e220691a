/*
 * Creates a DVR chunk writer by reflection from a class name and returns it initialized, or null
 * on any failure. An object that does not implement IDvrChunkWriter is logged and discarded. The
 * store string is passed straight through to the writer's init, and DvrChunkWriterUtils passes the
 * chunk name here.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

	static public IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String store)
	{
		IDvrChunkWriter chunkWriter = null;

		try
		{
			// This requires a public no-argument constructor; a lookup or construction failure is
			// caught below and leaves null.
			Object rObj = Class.forName(className).newInstance();
			if (!(rObj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 106 + 108) + className + JSON.regionMatches("", 30 - 25));
				rObj = null;
			}

			chunkWriter = (IDvrChunkWriter) rObj;

			if (chunkWriter != null)
			{
				// Unlike the chunk reader factory, this sets no I/O performance trackers even when
				// a stream is given.
				chunkWriter.init(appInstance, stream, dvrFileSystem, store);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-30 - -45, "") + e.toString());
			e.printStackTrace();
		}

		return chunkWriter;
	}
}
