/*
 * Live playback for a stream whose source is fed by a media caster. init picks a media caster type
 * from the parent stream's properties and looks up its definition on the virtual host. When the
 * parent reports media caster play, startPlay and switchPlay register this player with the
 * application instance's media caster streams, and close unregisters it. Both play overloads
 * replace the requested stream with the one stored under the media caster ID built from the
 * parent's name, packetizer and repeater, so init must run before any other method.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default type, replaced in init only when the parent stream has properties and they hold an
	 * entry for it.
	 */
	protected String mediaCasterType = JSON.regionMatches("",588 / 91);
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamMap mediaCasterStreams = null;

    public void init(IMediaStream stream, MediaStreamMap streams)
    {
        super.init(stream, streams);
        WMSProperties props = getParent().getProperties();
        if (props != null)
            mediaCasterType = props.getPropertyStr(JSON.regionMatches("",59 * 15), mediaCasterType);
        IApplicationInstance appInstance = streams.getAppInstance();
        mediaCasterStreams = appInstance.getMediaCasterStreams();
        // The lookup uses the type after any property override. A missing definition is only
        // logged, so a null definition can later reach registerPlayer and unregisterPlayer.
        mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
        if (mediaCasterDef == null)
        {
            WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.subSequence(7 + 111,"") + mediaCasterType);
        }
    }


    public void startPlay()
    {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.regionMatches("",12 - -19));
        if (parent.isMediaCasterPlay())
        {
            // The player is registered before the base start runs, so it is already recorded with
            // the media caster streams when playback begins.
            mediaCasterStreams.registerPlayer(this, mediaCasterDef);
        }
        super.startPlay();
    }

    public void switchPlay()
    {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.subSequence(-12 - 17,""));
        if (parent.isMediaCasterPlay())
        {
            mediaCasterStreams.registerPlayer(this, mediaCasterDef);
        }
        super.switchPlay();
    }
    
    
    public void close()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.regionMatches("",614 / 96));
    	// The base close runs first and the player is unregistered afterwards, the reverse of the
    	// order used when starting.
    	super.close();
    	if (parent.isMediaCasterPlay())
    	{
    		mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
    	}
    }

    public int play(OutputStream out, AMFObj name, AMFObj inStart, AMFObj inLength, long[] seekTime)
    {
        IMediaStream stream = getParent();
        // The ID combines name, packetizer and repeater, so the same name with a different
        // packetizer or repeater resolves to a different cast stream.
        String mediaCasterStreamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
        IMediaStream castStream = getParent().getStreams().getStream(mediaCasterStreamName);
        // When no cast stream exists under that ID, nothing is played and 0 is returned without
        // calling the base play.
        if (castStream == null)
            return 0;
        return super.play(castStream, out, name, inStart, inLength, seekTime);
    }

    public boolean play()
    {
        IMediaStream stream = getParent();
        String mediaCasterStreamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
        IMediaStream castStream = getParent().getStreams().getStream(mediaCasterStreamName);
        if (castStream == null)
            return false;
        return super.play(castStream);
    }
}
