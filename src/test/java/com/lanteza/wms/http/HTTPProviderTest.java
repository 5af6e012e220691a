package com.lanteza.wms.http;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

// J16: an HTTP provider answers through IHTTPResponse; the version provider names the server
public class HTTPProviderTest
{
	@Test
	public void versionProviderWritesServerName()
	{
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		IHTTPResponse resp = (IHTTPResponse)Proxy.newProxyInstance(IHTTPResponse.class.getClassLoader(), new Class<?>[] { IHTTPResponse.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getOutputStream") ? body : null;
			}
		});
		IHTTPRequest req = (IHTTPRequest)Proxy.newProxyInstance(IHTTPRequest.class.getClassLoader(), new Class<?>[] { IHTTPRequest.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return null;
			}
		});

		new HTTPServerVersion().onHTTPRequest(null, req, resp);
		assertTrue(new String(body.toByteArray()).contains(MediaStreamBase.SERVER_NAME));
	}
}
