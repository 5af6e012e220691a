/*
 * Live playback for an edge repeater that ties the player to a media caster. init reads the media
 * caster type from the parent stream's properties and looks up its definition in the virtual
 * host's media caster list. startPlay and switchPlay register this player with the application's
 * media caster stream map before calling the superclass. close unregisters it after the superclass
 * closes. All three do this only when the parent reports media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.subSequence(1040 / 194, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

    	WMSProperties properties = getParent().getProperties();
    	if (properties != null)
    	{
    		// The field's current value is passed as the default, so a missing property keeps the
    		// type set at field initialization.
    		mediaCasterType = properties.getPropertyStr(Base64.subSequence(44 - -38, ""), mediaCasterType);
    	}    		    		
    	
    	
    	IApplicationInstance appInstance = streams.getAppInstance();
		// Requires streams to have a non-null application instance with a non-null virtual host
		// and media caster list, or init throws.
		mediaCasterStreams = appInstance.getMediaCasterStreams();		
    	mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
    	// A missing definition is only logged, so mediaCasterDef stays null and that null is what
    	// registerPlayer and unregisterPlayer later receive.
    	if (mediaCasterDef == null)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.subSequence(-54 - -5, "") + mediaCasterType);
    	}		
		
	}
	
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.subSequence(30 - 11, ""));

		
		if(parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.startPlay();
	}
	
	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.regionMatches("", 117 + 96));
		if(parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}		
		super.switchPlay();
	}
	
	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.subSequence(116 + 110, ""));		
		
		super.close();
		// Unregistering happens after super.close, the reverse of startPlay, which registers
		// before super.startPlay.
		if(parent.isMediaCasterPlay())
		{
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}
	
	
}
