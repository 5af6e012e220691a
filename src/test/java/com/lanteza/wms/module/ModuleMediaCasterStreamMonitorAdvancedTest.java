package com.lanteza.wms.module;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import org.junit.Test;

// The stream monitor module, as the application's media caster validator, finds a caster's stream that has just started sound
public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	@Test
	public void justStartedStreamIsSound() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IApplicationInstance appInstance = RTMPSessionTest.application();
			IVHost vhost = appInstance.getVHost();
			vhost.getStreamTypes().addStreamDef(new StreamItem("live", MediaStreamLive.class.getName(), null));
			// a media caster of the vhost's list, as MediaCasterUtils loads it (the list file's element names are hidden)
			vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName()));
			// as the application's module list starts it (its module name is hidden)
			new ModuleMediaCasterStreamMonitorAdvanced().onAppStart(appInstance);

			assertTrue(appInstance.getMediaCasterStreams().getStreamManager().startStream("radio", "shoutcast"));
			IMediaCaster caster = appInstance.getMediaCasterStreams().getMediaCaster("radio").getMediaCaster();

			// as MediaCaster.validateMediaCaster asks it on each watchdog round: well within the start timeout
			assertTrue(appInstance.getMediaCasterValidator().onValidateMediaCaster(appInstance, caster));
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
