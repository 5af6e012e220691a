/*
 * Creates a DVR chunk reader by reflection from a class name and returns it ready to use, or null
 * on any failure. An object of the wrong type is logged and discarded. A valid reader is
 * initialized with the application, stream, file system and options. When the reader also
 * implements ITrackRandomAccessReaderPerformance and a stream is given, it is linked to the
 * stream's I/O counter and, if the stream has a client, to that client's total I/O counter.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	static public IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String options)
	{
		IDvrChunkReader chunkReader = null;

		try
		{
			// The class needs a public no-argument constructor; a missing class or a failing
			// constructor ends up in the catch below and leaves the result null.
			Object rObj = Class.forName(className).newInstance();
			// A wrong type is logged and nulled, so the cast below yields null instead of throwing
			// ClassCastException.
			if (!(rObj instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(41 * 5, "") + className + Base64.subSequence(45 - 4, ""));
				rObj = null;
			}

			chunkReader = (IDvrChunkReader) rObj;

			if (chunkReader != null)
			{
				chunkReader.init(appInstance, stream, dvrFileSystem, options);

				// The trackers are optional; callers such as DvrChunkReaderUtils pass a null
				// stream, which skips this block.
				if (chunkReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance) chunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance) chunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			// Every exception is logged with its text and stack trace rather than rethrown, so
			// callers must check the returned reader for null.
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -10 - -49) + e.toString());
			e.printStackTrace();
		}

		return chunkReader;
	}

}
