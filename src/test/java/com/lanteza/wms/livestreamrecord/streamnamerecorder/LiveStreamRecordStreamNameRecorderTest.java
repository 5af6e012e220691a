package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStreamMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// J6: a stream name registered for recording starts recording when published, switches on republish, stops on unpublish
public class LiveStreamRecordStreamNameRecorderTest
{
	private final List<String> events = new ArrayList<String>();
	private final List<IMediaStreamActionNotify> listeners = new ArrayList<IMediaStreamActionNotify>();

	private IMediaStream stream(final String id)
	{
		return (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("addClientListener"))
					listeners.add((IMediaStreamActionNotify)args[0]);
				if (method.getName().equals("toString"))
					return id;
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(id.hashCode());
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				return null;
			}
		});
	}

	@Test
	public void recordingFollowsThePublishedStream()
	{
		final MediaStreamMap[] streams = new MediaStreamMap[1];
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getStreams"))
					return streams[0];
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(7);
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				return null;
			}
		});
		streams[0] = new MediaStreamMap(appInstance);

		LiveStreamRecordStreamNameRecorder recorder = new LiveStreamRecordStreamNameRecorder();
		recorder.init(null, new ILiveStreamRecordStreamNameRecorderActionNotify()
		{
			public void onStartRecord(IApplicationInstance a, IMediaStream s, String name, Object opaque)
			{
				events.add("start " + s + " " + name + " " + opaque);
			}

			public void onSwitchRecord(IApplicationInstance a, IMediaStream o, IMediaStream n, String name, Object opaque)
			{
				events.add("switch " + o + ">" + n + " " + name);
			}

			public void onStopRecord(IApplicationInstance a, IMediaStream s, String name, Object opaque)
			{
				events.add("stop " + s + " " + name);
			}
		});

		recorder.registerStreamName(appInstance, "cam", "ctx");
		assertSame("ctx", recorder.getStreamOpaque(appInstance, "cam"));
		assertEquals(1, recorder.getStreamOpaques(appInstance).size());

		IMediaStream first = stream("s1");
		IMediaStream second = stream("s2");
		streams[0].notifyMediaStreamCreate(first);
		streams[0].notifyMediaStreamCreate(second);
		IMediaStreamActionNotify listener = listeners.get(0);

		listener.onPublish(first, "other", false, false);
		listener.onPublish(first, "cam", false, false);
		listener.onPublish(second, "cam", false, false);
		listener.onUnPublish(first, "cam", false, false);
		listener.onUnPublish(second, "cam", false, false);
		recorder.unregisterStreamName(appInstance, "cam");

		assertEquals(3, events.size());
		assertEquals("start s1 cam ctx", events.get(0));
		assertEquals("switch s1>s2 cam", events.get(1));
		assertEquals("stop s2 cam", events.get(2));
	}
}
