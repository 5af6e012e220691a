/*
 * Creates readers and read optimizers by class name through reflection, which needs a public
 * no-argument constructor, and logs and returns null when loading or constructing fails. A new
 * reader is initialised with the application instance, the stream and three parameters; if it
 * tracks performance and a stream is given, it gets the stream's I/O counter, plus the client's
 * total counter when the stream has a client.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory 
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance,String className, String param1, String param2, String param3, IMediaStream stream)
	{

		IRandomAccessReader reader = null;
		try
		{
			reader = (IRandomAccessReader)Class.forName(className).newInstance();
			if (reader != null)
			{
				reader.init(appInstance, stream,param1,param2,param3);
				if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
					
					IClient client = stream.getClient();
					if (client != null)
					{
						((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.subSequence(11 * 27, "") + e.toString());
			e.printStackTrace();
		}
		// If init or a tracker setter throws, the reader was already assigned, so the half-set-up
		// object is returned rather than null.
		return reader;
	}

	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance,String className, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer readOptimizer = null;
		try
		{
			readOptimizer = (IRandomAccessReadOptimizer)Class.forName(className).newInstance();
			// The optimizer only gets its reader here; buffer size and context string keep their
			// defaults.
			if (readOptimizer != null)
				readOptimizer.setReader(reader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.subSequence(29 - -8, "") + e.toString());
			e.printStackTrace();
		}
		return readOptimizer;
		
	}
}
