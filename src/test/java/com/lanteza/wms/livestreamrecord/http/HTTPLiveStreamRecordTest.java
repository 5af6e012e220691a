package com.lanteza.wms.livestreamrecord.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// J6: a live stream that the record provider is told to record (as its stream name recorder does on publish) is
// written to an FLV file from its first key frame, with timecodes from there, until the recording stops
public class HTTPLiveStreamRecordTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<File> written = new ArrayList<File>();

	private Object proxy(Class<?> type, final Object... methodValues)
	{
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("notifyMediaWriterOnWriteComplete"))
					written.add((File)args[1]);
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

	private static void publish(MediaStreamLive stream, int type, long tc, byte first, int size)
	{
		byte[] data = new byte[size];
		data[0] = first;
		data[1] = (byte)(tc / 10);
		if (type == 9)
		{
			stream.setVideoTC(tc, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, size);
		}
		else
		{
			stream.setAudioTC(tc, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			stream.addAudioData(data, 0, size);
		}
	}

	@Test
	public void liveStreamIsRecordedToFLV() throws Exception
	{
		// the recorder's application properties share the hidden key "": true selects the simple file version naming (the
		// default naming's date pattern is hidden, so that class cannot load)
		WMSProperties appProperties = new WMSProperties();
		appProperties.setProperty("", "true");
		IVHost vhost = (IVHost)proxy(IVHost.class, "getThreadPool", new ThreadPool(null, "test"), "getStreamTypes", new StreamList());
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, "getVHost", vhost,
				"getStreamProperties", new WMSProperties(), "getProperties", appProperties, "getContextStr", "live/_definst_");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(new MediaStreamMap(appInstance), 1, new WMSProperties());
		stream.setName("cam");

		// a video frame before the key frame is not recorded
		publish(stream, 9, 960, (byte)0x22, 20);
		stream.flush();

		// the action names are hidden: the empty action takes the first branch, a recording in segments of 10 MB
		HTTPRecorder r = new HTTPRecorder();
		r.recordParams.appInstance = appInstance;
		r.recordParams.format = HTTPLiveStreamRecord.FORMAT_FLV;
		r.recordParams.outputPath = folder.getRoot().getPath();
		r.recordParams.outputFile = "cam.flv";
		HTTPLiveStreamRecord provider = new HTTPLiveStreamRecord();
		provider.onStartRecord(appInstance, stream, "cam", r);

		// Sorenson video with a key frame at 1000 ms, and MP3 audio
		for (int i = 0; i < 25; i++)
		{
			publish(stream, 9, 1000 + i * 40, (byte)(i == 0 ? 0x12 : 0x22), 20);
			publish(stream, 8, 1000 + i * 40, (byte)0x2F, 10);
		}
		stream.flush();
		// the recorder's worker writes what the stream holds every 125 ms: wait for the last packet (960 ms in)
		for (int i = 0; i < 100 && ((LiveStreamRecorderBase)r.getStreamRecorder()).getCurrentDuration() < 960; i++)
			Thread.sleep(50);
		provider.onStopRecord(appInstance, stream, "cam", r);
		assertNull(r.getStreamRecorder());

		File file = new File(folder.getRoot(), "cam.flv");
		assertEquals(1, written.size());
		assertEquals(file.getAbsolutePath(), written.get(0).getAbsolutePath());
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		assertTrue(FLVUtils.readHeader(in));
		AMFPacket meta = FLVUtils.readChunk(in);
		assertEquals(18, meta.getType());
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		AMFPacket packet;
		while ((packet = FLVUtils.readChunk(in)) != null)
			packets.add(packet);
		in.close();

		assertEquals(50, packets.size());
		for (int i = 0; i < 50; i++)
		{
			packet = packets.get(i);
			assertEquals(i % 2 == 0 ? 9 : 8, packet.getType());
			assertEquals(i / 2 * 40, packet.getTimecode());
			assertEquals(i % 2 == 0 ? 20 : 10, packet.getSize());
			assertEquals((1000 + i / 2 * 40) / 10, packet.getSecondByte());
		}
		assertTrue(FLVUtils.isVideoKeyFrame(packets.get(0)));
	}
}
