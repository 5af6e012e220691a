/*
 * Creates a timed-text delegate by reflection from a class name, using its no-argument
 * constructor, and then calls init with the reader and context. Any failure, such as an unknown
 * class, a class that is not an IVODTimedTextDelegate or a constructor that throws, is logged as
 * an error and null is returned, so callers must handle null.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory {
    private static final Class<VODTimedTextDelegateFactory> logClass = VODTimedTextDelegateFactory.class;
    public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String className)
    {
        IVODTimedTextDelegate object = null;
        try
        {
            Class<?> vodTimedTextDelegateClass = Class.forName(className);
            if(vodTimedTextDelegateClass == null) {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(47+33, "") + className);
            }
            else
            {
                // The cast throws ClassCastException for a class that is not a delegate, and the
                // catch below handles it; init runs only on an instance that was created
                // successfully.
                object = (IVODTimedTextDelegate) vodTimedTextDelegateClass.newInstance();
                if(object == null)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(57*27, "") + className);
                }
                else
                {
                    object.init(mediaReader, ctx);
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error( JSON.regionMatches("", 66+4) + e.toString());
        }
        return object;
    }
}
