package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.request.RequestFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// A message that a module sends on a stream reaches the stream's callback for its name as a client's data message
// does: an AMF0 data message (18), or an AMF3 one (15) when sent as AMF3
public class MediaStreamSendTest
{
	@Test
	public void sentMessageReachesCallbackAsDataMessage() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			MediaStreamMap streams = appInstance.getStreams();
			MediaStream stream = (MediaStream)streams.getStreamClientless(streams.getNextStreamIndex(), "live");
			final List<Integer> types = new ArrayList<Integer>();
			stream.registerCallback("onCue", new IMediaStreamCallback()
			{
				public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
				{
					types.add(function.getType());
				}
			});

			stream.send("onCue", "a");
			stream.sendAMF3("onCue", "a");
			assertEquals(Arrays.asList(18, 15), types);
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
