package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.Test;

// J2: a request to the command interface runs its command: here the server stop
public class CommandInterfaceTest
{
	@Test
	public void serverStopCommandStopsTheServer() throws Exception
	{
		Server server = Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		// the switch of request signing has a hidden name (an empty string); the signature itself rests on hidden text
		server.getProperties().setProperty("", Boolean.FALSE);
		CommandInterface commandInterface = new CommandInterface(server);

		final List<Object> written = new ArrayList<Object>();
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("write"))
					written.add(args[0]);
				return null;
			}
		});

		try
		{
			// the action is the query parameter with the hidden (empty) name; the first command for it is server stop
			commandInterface.messageReceived(session, new CommandInterfaceRequestMessage("GET /?= HTTP/1.0", new String[0]));
			assertEquals(1, written.size());
			assertEquals(200, ((CommandInterfaceResponseMessage)written.get(0)).getResponseCode());

			for (int i = 0; i < 100 && server.isRunning(); i++)
				Thread.sleep(100);
			assertFalse(server.isRunning());
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
