package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// J23: a server-side Stream publishes its stream on the application instance through a Publisher, plays its playlist
// of live streams (a missing one is skipped, the list repeats), and unpublishes when closed. The packets it would
// hand to its stream stop at the live stream licence check (LiveReceiver), so none are sent here.
public class StreamTest
{
	private final List<String> events = new ArrayList<String>();

	private Object proxy(Class<?> type, final Object... methodValues)
	{
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("addPublisher") || name.equals("removePublisher") || name.equals("onPublish") || name.equals("onUnPublish"))
					events.add(name + " " + (args[0] instanceof Publisher ? ((Publisher)args[0]).getAppInstance().getContextStr() : args[1]));
				if (name.equals("onMediaStreamCreate"))
					((IMediaStream)args[0]).addClientListener((IMediaStreamActionNotify)proxy(IMediaStreamActionNotify.class));
				for (int i = 0; i < methodValues.length; i += 2)
				{
					if (name.equals(methodValues[i]))
						return methodValues[i + 1] instanceof Object[] ? ((Object[])methodValues[i + 1])[0] : methodValues[i + 1];
				}
				return method.getReturnType() == int.class ? Integer.valueOf(0) : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	private void waitForEvents(int count) throws InterruptedException
	{
		for (int i = 0; i < 100 && events.size() < count; i++)
			Thread.sleep(20);
	}

	@Test
	public void streamPublishesAndPlaysItsPlaylist() throws Exception
	{
		IVHost vhost = (IVHost)proxy(IVHost.class, "getThreadPool", new ThreadPool(null, "test"), "getApplicationLock", new WMSReentrantReadWriteLock());
		MediaStreamMap[] streams = new MediaStreamMap[1];
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, "getVHost", vhost, "getStreams", streams,
				"getModFunctions", new ModuleFunctions(), "getStreamProperties", new WMSProperties(), "getContextStr", "live/_definst_");
		streams[0] = new MediaStreamMap(appInstance);
		streams[0].addMediaStreamListener((IMediaStreamNotify)proxy(IMediaStreamNotify.class));
		MediaStreamLive cam = new MediaStreamLive();
		cam.init(streams[0], 100, new WMSProperties());
		cam.setName("cam");

		Stream tv = Stream.createInstance(appInstance, "tv");
		IMediaStream tvStream = streams[0].getStream("tv");
		assertSame(tv.getPublisher().getStream(), tvStream);
		assertEquals(Arrays.asList("addPublisher live/_definst_", "onPublish tv"), events);
		events.clear();

		tv.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream stream, PlaylistItem item)
			{
				events.add("start " + item.getName());
			}

			public void onPlaylistItemStop(Stream stream, PlaylistItem item)
			{
				events.add("stop " + item.getName());
			}
		});
		tv.play("cam", -2, -1, true);
		waitForEvents(1);
		tv.addToPlaylist(1, "gone", -2, -1);
		tv.next();
		waitForEvents(5);
		assertEquals(Arrays.asList("start cam", "stop cam", "start gone", "stop gone", "start cam"), events);
		assertSame(tv.getPlaylist().get(0), tv.getCurrentItem());
		events.clear();

		tv.closeAndWait(); // returns when the thread stops; the thread then unpublishes
		waitForEvents(2);
		assertEquals(Arrays.asList("onUnPublish tv", "removePublisher live/_definst_"), events);
		assertNull(streams[0].getStream("tv"));
	}
}
