package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;

// J5: a stream published under a name holds the packets received, in order, for the players of that name
public class MediaStreamLiveTest
{
	private static Object proxy(Class<?> type, final Object... methodValues)
	{
		return Proxy.newProxyInstance(MediaStreamLiveTest.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				for (int i = 0; i < methodValues.length; i += 2)
				{
					if (method.getName().equals(methodValues[i]))
						return methodValues[i + 1];
				}
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				if (r == int.class)
					return Integer.valueOf(0);
				if (r == long.class)
					return Long.valueOf(0);
				if (r == String.class)
					return "";
				return null;
			}
		});
	}

	@Test
	public void publishedPacketsAreKeptForPlayers()
	{
		IVHost vhost = (IVHost)proxy(IVHost.class, "getThreadPool", new ThreadPool(null, "test"));
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, "getVHost", vhost, "getStreamProperties", new WMSProperties(), "getContextStr", "live/_definst_");
		MediaStreamMap streams = new MediaStreamMap(appInstance);

		MediaStreamLive stream = new MediaStreamLive();
		stream.init(streams, 1, new WMSProperties());
		stream.setName("cam");
		assertSame(stream, streams.getStream("cam"));

		byte[] frame = new byte[10];
		for (int i = 0; i < 30; i++)
		{
			frame[0] = (byte)(i % 25 == 0 ? 0x12 : 0x22); // key frames at 0 and 1000 ms, Sorenson video
			stream.setVideoTC(i * 40, true);
			stream.setVideoSize(frame.length);
			stream.startVideoPacket();
			stream.addVideoData(frame, 0, frame.length);
		}
		stream.flush();

		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(30, packets.size());
		for (int i = 0; i < packets.size(); i++)
			assertEquals(i * 40, packets.get(i).getAbsTimecode());
		assertEquals(1000, stream.getLastKeyFrame().getAbsTimecode());
		assertEquals(1160, stream.getLastPacket().getAbsTimecode());
	}
}
