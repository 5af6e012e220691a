/*
 * A live play handler for an origin repeater whose player is chosen from the virtual host's live
 * stream packetizer configuration. init installs a NullLivePlayer before the superclass
 * initializes. initLiveStreamRepeating replaces it with an instance of the packetizer's repeater
 * player class, then initializes that player with this handler's parent stream and stream map. A
 * failure at any step leaves the current player in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// The placeholder is set before super.init, so player is non-null from the start and
		// remains the fallback if no repeater player class can be loaded.
		player = new NullLivePlayer();
		
		super.init(stream, streams);
		
	}
	
	@Override
	public void initLiveStreamRepeating(String streamName, String liveStreamPacketizer)
	{
		super.initLiveStreamRepeating(streamName, liveStreamPacketizer);

		// Kept local until creation succeeds, so the player field changes only when a new player
		// was actually built.
		ILivePlayer livePlayer = null;

		try
		{
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			// A missing application instance, vhost or packetizer list ends the method silently,
			// with no log entry.
			if (appInstance == null)
				return;

			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;

			LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
			if (liveStreamPacketizerList == null)
				return;

			LiveStreamPacketizerItem packetizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizer);
			// An unknown packetizer name is logged with that name and ends the method.
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.subSequence(27 * 43, "") + liveStreamPacketizer);
				return;
			}

			String className = packetizerItem.getLiveRepeaterPlayerClass();

			if (className == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.subSequence(394 / 117, "") + className);
				return;
			}

			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(JSON.regionMatches("", 53 * 41) + className);

			try
			{
				Class liveRepeaterPlayerClass = Class.forName(className);
				if (liveRepeaterPlayerClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.regionMatches("", 67 + 9) + className);
					return;
				}
				// Unknown classes, missing public no-argument constructors and classes that are
				// not an ILivePlayer are caught below. The catch logs the error and leaves
				// livePlayer null, so the following check logs the class name and returns.
				livePlayer = (ILivePlayer)(liveRepeaterPlayerClass.newInstance());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.subSequence(1417 / 208, "") + e.toString());
			}

			if (livePlayer == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.subSequence(52 - 31, "") + className);
				return;
			}

			// The field is assigned before player.init, so the new player is already installed
			// when it initializes. An exception from init is caught by the outer handler and
			// logged.
			this.player = livePlayer;

			player.init(parent, streams);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.regionMatches("", 8 - 47) + e.toString());
		}
	}

}
