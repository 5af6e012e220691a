/*
 * A live stream whose receiver is chosen when repeating starts, from the virtual host's live
 * stream packetizer configuration. init installs a NullLiveReceiver as a placeholder before the
 * superclass initializes. initLiveStreamRepeating later replaces it with an instance of the
 * packetizer's repeater receiver class. If any link from application instance to class name is
 * missing, the placeholder stays.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap streams, int streamId, WMSProperties props)
	{
		// Set before super.init, so the receiver field is non-null when the superclass
		// initializes. It remains the fallback if no repeater receiver can be created.
		liveReceiver = new NullLiveReceiver();
		
		super.init(streams, streamId, props);
	}
	
	@Override
	public void initLiveStreamRepeating(String streamName, String liveStreamPacketizer)
	{
		super.initLiveStreamRepeating(streamName, liveStreamPacketizer);

		// This local shadows the field, and the field is assigned only after a receiver has been
		// created, so any failure keeps the current receiver.
		ILiveReceiver liveReceiver = null;

		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A null application instance, vhost or packetizer list ends the method without
			// logging.
			if (appInstance == null)
				return;

			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;

			LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
			if (liveStreamPacketizerList == null)
				return;

			LiveStreamPacketizerItem packetizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizer);
			// An unknown packetizer name is logged with that name and leaves the current receiver
			// in place.
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.regionMatches("", 1486 / 224) + liveStreamPacketizer);
				return;
			}

			String className = packetizerItem.getLiveRepeaterReceiverClass();

			if (className == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.regionMatches("", 124 + 103) + className);
				return;
			}

			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.subSequence(35 * 53, "") + className);

			try
			{
				Class liveReceiverClass = Class.forName(className);
				if (liveReceiverClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence(63 * 53, "") + className);
					return;
				}
				// Unknown classes, classes without a public no-argument constructor and classes
				// that are not an ILiveReceiver all throw here. The catch logs the error and
				// leaves liveReceiver null, so the check below logs the class name and returns.
				liveReceiver = (ILiveReceiver)(liveReceiverClass.newInstance());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.regionMatches("", 31 * 61) + e.toString());
			}

			if (liveReceiver == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.regionMatches("", 1152 / 253) + className);
				return;
			}

			// The new receiver replaces the placeholder before its init runs, and init is given
			// this stream as its owner.
			this.liveReceiver = liveReceiver;

			this.liveReceiver.init(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.subSequence(92 + 38, "") + e.toString());
		}
	}
}
