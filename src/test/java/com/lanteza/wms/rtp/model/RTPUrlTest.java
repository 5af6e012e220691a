/*
 * Checks how RTPUrl splits an RTSP URL into host, application, instance and stream name, with the
 * query kept apart. It also checks that a SETUP URL naming a track resolves to the same id as its
 * base URL, wherever the client puts the track element.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTPUrlTest
{
	@Test
	public void parsesApplicationInstanceStreamAndQuery()
	{
		// The path has five elements: the first two are the application and instance, the rest
		// forms the stream name, and %20 is decoded to a space.
		RTPUrl url = new RTPUrl("rtsp://127.0.0.1:1935/live/inst1/cams/front%20door.sdp?token=abc", false);
		assertEquals("127.0.0.1", url.getHost());
		assertEquals("live", url.getAppName());
		assertEquals("inst1", url.getAppInstanceName());
		assertEquals("cams/front door.sdp", url.getStreamName());
		assertEquals("token=abc", url.getQueryStr());
	}

	@Test
	public void twoElementsUseTheDefaultInstance()
	{
		RTPUrl url = new RTPUrl("rtsp://localhost/live/myStream", false);
		assertEquals("live", url.getAppName());
		// With only two path elements, the instance name is the empty string.
		assertEquals("", url.getAppInstanceName());
		assertEquals("myStream", url.getStreamName());
	}

	@Test
	public void setupUrlNamesTheSameStreamAsItsBase()
	{
		String base = new RTPUrl("rtsp://localhost/live/myStream?token=abc", false).getUrlId();
		// A true second argument marks a SETUP URL, whose trackID element is left out of the id.
		assertEquals(base, new RTPUrl("rtsp://localhost/live/myStream/trackID=1?token=abc", true).getUrlId());

		// a client that appends the track after the query
		RTPUrl setup = new RTPUrl("rtsp://localhost/live/myStream?token=abc/trackID=2", true);
		// The track element after the query is removed from both the id and the query string.
		assertEquals(base, setup.getUrlId());
		assertEquals("token=abc", setup.getQueryStr());
	}
}
