package com.lanteza.wms.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.livestreamrecord.http.HTTPLiveStreamRecordTest;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLiveTest;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import org.junit.Test;

// The stream monitor module, as the application's media caster validator, finds a caster's stream that has just started
// sound, and one whose audio and video drift apart unsound until they are back in step
public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	// the live application with the monitor module started and a SHOUTcast caster "radio" of a live stream; returns the caster
	private static IMediaCaster radio(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		vhost.getStreamTypes().addStreamDef(new StreamItem("live", MediaStreamLive.class.getName(), null));
		// a media caster of the vhost's list, as MediaCasterUtils loads it (the list file's element names are hidden)
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName()));
		// as the application's module list starts it (its module name is hidden)
		new ModuleMediaCasterStreamMonitorAdvanced().onAppStart(appInstance);

		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().startStream("radio", "shoutcast"));
		return appInstance.getMediaCasterStreams().getMediaCaster("radio").getMediaCaster();
	}

	@Test
	public void justStartedStreamIsSound() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IApplicationInstance appInstance = RTMPSessionTest.application();
			IMediaCaster caster = radio(appInstance);

			// as MediaCaster.validateMediaCaster asks it on each watchdog round: well within the start timeout
			assertTrue(appInstance.getMediaCasterValidator().onValidateMediaCaster(appInstance, caster));
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void streamBackInStepIsSoundAgain() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IApplicationInstance appInstance = RTMPSessionTest.application();
			// the application's properties (Application.xml, hidden names: "") turn the monitor's tolerance checks on with true
			appInstance.getProperties().setProperty("", "true");
			IMediaCaster caster = radio(appInstance);
			IMediaStream stream = caster.getStream();
			MediaStreamLiveTest.acceptLicense(stream);

			// each round as MediaCaster.validateMediaCaster asks it: video 2 s ahead of audio (the A/V tolerance is 1.5 s), then both in step
			HTTPLiveStreamRecordTest.publish(stream, 8, 0, 0, 4);
			HTTPLiveStreamRecordTest.publish(stream, 9, 2000, 0, 4);
			stream.flush();
			assertFalse(appInstance.getMediaCasterValidator().onValidateMediaCaster(appInstance, caster));
			HTTPLiveStreamRecordTest.publish(stream, 8, 2000, 0, 4);
			HTTPLiveStreamRecordTest.publish(stream, 9, 2040, 0, 4);
			stream.flush();
			assertTrue(appInstance.getMediaCasterValidator().onValidateMediaCaster(appInstance, caster));
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
