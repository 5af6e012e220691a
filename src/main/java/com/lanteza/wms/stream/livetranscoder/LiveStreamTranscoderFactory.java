/*
 * Creates a transcoder by loading the definition's class name with Class.forName and calling its
 * no-argument constructor. It then sends the create notification, runs init and sends the init
 * notification. Listeners are notified only when the stream's application instance is the concrete
 * ApplicationInstance. Any exception is logged with the definition's name and gives null, so
 * callers must check the result. That covers a missing class, a class that is not an
 * ILiveStreamTranscoder, a null stream map, or a throw from a listener or from init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Makes the live stream transcoder of a definition for a published stream. A transcoder class that refuses to
 * be made (e.g. for want of a licence) gives no transcoder.
 */
public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		try
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			liveStreamTranscoder = (ILiveStreamTranscoder)Class.forName(liveStreamTranscoderItem.getBaseClass()).newInstance();

			ApplicationInstance notifier = appInstance instanceof ApplicationInstance ? (ApplicationInstance)appInstance : null;
			if (notifier != null)
				notifier.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);

			liveStreamTranscoder.init(stream.getName(), stream, stream.getStreamType(), appInstance, liveStreamTranscoderItem);

			if (notifier != null)
				notifier.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + liveStreamTranscoderItem.getName() + "]: " + e.toString());
			// If init or the init notification failed, listeners have already seen the create
			// notification for an instance that is now dropped.
			liveStreamTranscoder = null;
		}
		return liveStreamTranscoder;
	}
}
