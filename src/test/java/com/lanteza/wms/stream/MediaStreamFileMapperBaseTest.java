package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

// J4, J6: a stream's file is its name with the extension under the application's storage directory, never outside it
public class MediaStreamFileMapperBaseTest
{
	private static Object proxy(Class<?> type, final String method, final Object value)
	{
		return Proxy.newProxyInstance(MediaStreamFileMapperBaseTest.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				return m.getName().equals(method) ? value : null;
			}
		});
	}

	@Test
	public void streamNameMapsUnderTheStorageDirectory() throws Exception
	{
		File storage = new File(System.getProperty("java.io.tmpdir"), "content").getCanonicalFile();
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, "getStreamStoragePath", storage.getPath());
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, "getStreams", new MediaStreamMap(appInstance));

		MediaStreamFileMapperBase mapper = new MediaStreamFileMapperBase();
		assertEquals(new File(new File(storage, "shows"), "sample.mp4"), mapper.streamToFileForRead(stream, "shows/sample", "mp4", null));
		assertEquals(new File(storage, "sample.flv"), mapper.streamToFileForWrite(stream, "sample.flv", "flv", null));
		assertNull(mapper.streamToFileForRead(stream, "../../etc/passwd", "flv", null));
	}
}
