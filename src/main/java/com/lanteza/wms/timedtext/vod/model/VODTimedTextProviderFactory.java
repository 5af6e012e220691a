/*
 * Builds a timed text provider by reflection from the class name held in a provider item, then
 * initializes it with the item, media reader and context.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory 
{
	static final private Class<VODTimedTextProviderFactory> loggerClass = VODTimedTextProviderFactory.class;

	@SuppressWarnings("unchecked")
	static public IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item)
	{
		IVODTimedTextProvider reader = null;
		try
		{
			String name = item.getName();
			String baseClassName = item.getBaseClass();
			// The class needs an accessible no-argument constructor; a missing class, a failed
			// construction or a class that is not an IVODTimedTextProvider throws, and the catch
			// below logs it, leaving the result null.
			Class<IVODTimedTextProvider> clazz = (Class<IVODTimedTextProvider>)Class.forName(baseClassName);
			if (clazz == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 68 + 125) + baseClassName);
				return null;
			}
 			
			reader = clazz.newInstance();
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(10 - -41, "") + baseClassName);
				return null;
			}

			// Initialization happens here, so callers get a provider already bound to this item
			// and context.
			reader.init(name, item, mediaReader, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(109 - 12, "") + e.toString());
		}
		return reader;
		
	}
}
