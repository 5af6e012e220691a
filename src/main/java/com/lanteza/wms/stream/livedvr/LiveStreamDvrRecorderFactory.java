/*
 * Builds a recorder by loading the class named in the item and creating it through its no-argument
 * constructor, then notifies the application instance before and after calling init. Any failure
 * is logged and yields null. This includes a missing class, a LicensingException from the
 * constructor, or a class that does not implement the recorder interface.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		try
		{
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
			String baseClass = dvrRecorderItem.getBaseClass();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			// A missing class makes forName throw ClassNotFoundException, which the catch below
			// handles.
			Class<?> instanceClass = Class.forName(baseClass);
			if (instanceClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(90, "") + baseClass);
			}
			else
			{
				dvrRecorder = (ILiveStreamDvrRecorder) instanceClass.newInstance();
				if (dvrRecorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -27) + baseClass);
				}
				else
				{
					// Listeners see the recorder once before init and again after init, by which
					// point recording may already have started.
					appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
					dvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(423, "") + e.toString());
		}
		
		return dvrRecorder;
	}

}
