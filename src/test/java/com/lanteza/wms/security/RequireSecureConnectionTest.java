package com.lanteza.wms.security;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.client.IClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// J18: ModuleRequireSecureConnection turns away RTMP connections that are not secure and lets secure ones through
public class RequireSecureConnectionTest
{
	private static IClient client(final boolean secure, final List<String> rejects)
	{
		return (IClient)Proxy.newProxyInstance(IClient.class.getClassLoader(), new Class<?>[] { IClient.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("isSecure"))
					return Boolean.valueOf(secure);
				if (name.equals("getFlashVer"))
					return "LNX 11,2,202,235";
				if (name.equals("getClientId"))
					return Integer.valueOf(42);
				if (name.equals("rejectConnection"))
					rejects.add(String.valueOf(args[0]));
				return null;
			}
		});
	}

	@Test
	public void insecureConnectionIsRejected()
	{
		ModuleRequireSecureConnection module = new ModuleRequireSecureConnection();
		List<String> rejects = new ArrayList<String>();

		module.onConnect(client(true, rejects), null, null);
		assertEquals(0, rejects.size());

		module.onConnect(client(false, rejects), null, null);
		assertEquals(1, rejects.size());
	}
}
