/*
 * Sets the packetizer, transcoder and DVR recorder list names on the application instance, then
 * makes two streams and reads the lists back from each. One stream is clientless; the other is
 * made after an RTMP handshake and connect.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPSessionTest;

import org.apache.mina.common.IoSession;
import org.junit.Test;

// A stream made without a client (RTSP/RTP publish, media casters, the publishing API) carries the
// application instance's live packetizer, transcoder and DVR recorder lists, from which LiveReceiver starts them;
// a client's stream carries the DVR recorder list too
public class MediaStreamMapListsTest
{
	@Test
	public void newStreamsCarryTheApplicationsLists() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			// the lists as the application's config sets them (their element names are hidden)
			appInstance.setLiveStreamPacketizerList("cupertinostreamingpacketizer");
			appInstance.setLiveStreamTranscoderList("transcoder");
			appInstance.setDvrRecorderList("dvrstreamingpacketizer");
			// All three lists are set before either stream exists, so what each stream reports is
			// what it took on when it was made.
			MediaStreamMap streams = appInstance.getStreams();

			IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
			assertEquals("cupertinostreamingpacketizer", stream.getLiveStreamPacketizerList());
			assertEquals("transcoder", stream.getLiveStreamTranscoderList());
			assertEquals("dvrstreamingpacketizer", stream.getDvrRecorderList());

			// The client stream needs a connected client, so the session is opened, handshaken and
			// connected before getStream is called.
			IoSession session = RTMPSessionTest.open(appInstance.getVHost());
			RTMPSessionTest.read(session, RTMPSessionTest.handshake());
			Client client = RTMPSessionTest.connect(session, appInstance);
			// Only the DVR recorder list is checked on the client's stream; its packetizer and
			// transcoder lists are not asserted.
			assertEquals("dvrstreamingpacketizer", streams.getStream(client, 1, true).getDvrRecorderList());
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
