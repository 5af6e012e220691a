/*
 * Builds a caption converter either by reflection or from the default class, calls its init with
 * the context, and logs and returns null whenever any step throws.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

/**
 * Creates the CEA-608 caption converter named by className (TimedTextToCEA608Converter when none is named).
 */
public class TimedTextCEA608ConverterFactory
{
	private static final Class<TimedTextCEA608ConverterFactory> logClass = TimedTextCEA608ConverterFactory.class;

	public static ITimedTextCEA608Converter createInstance(TimedTextMediaReaderContext ctx, String className)
	{
		ITimedTextCEA608Converter converter = null;
		try
		{
			// A null, blank or whitespace-only name selects the default converter. Otherwise the
			// trimmed name must name a class with a public no-argument constructor that implements
			// the interface, or the lookup, instantiation or cast throws.
			if (className == null || className.trim().length() == 0)
				converter = new TimedTextToCEA608Converter();
			else
				converter = (ITimedTextCEA608Converter)Class.forName(className.trim()).newInstance();
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("TimedTextCEA608ConverterFactory.createInstance[" + className + "]: " + e.toString());
			// A converter whose init threw is discarded as well, so callers get either an
			// initialised converter or null.
			converter = null;
		}
		return converter;
	}
}
