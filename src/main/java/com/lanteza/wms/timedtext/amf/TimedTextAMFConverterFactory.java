/*
 * Uses the default converter when the class name is null or blank; otherwise it trims the name and
 * loads that class through its no-argument constructor. It calls init with ctx before returning. A
 * missing class, a class that is not an ITimedTextAMFConverter, or a throw from init is logged and
 * gives null.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

/**
 * Creates the AMF caption converter named by className (TimedTextToAMFConverter when none is named).
 */
public class TimedTextAMFConverterFactory
{
	private static final Class<TimedTextAMFConverterFactory> logClass = TimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(TimedTextMediaReaderContext ctx, String className)
	{
		ITimedTextAMFConverter converter = null;
		try
		{
			if (className == null || className.trim().length() == 0)
				converter = new TimedTextToAMFConverter();
			else
				converter = (ITimedTextAMFConverter)Class.forName(className.trim()).newInstance();
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("TimedTextAMFConverterFactory.createInstance[" + className + "]: " + e.toString());
			converter = null;
		}
		return converter;
	}
}
