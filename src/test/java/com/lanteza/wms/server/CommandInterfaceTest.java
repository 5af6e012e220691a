/*
 * Starts the server with its command interface moved to a free loopback port and request signing
 * switched off, using a listener that acts once the configuration is loaded. It then sends a bare
 * HTTP request whose action is the stop command. It expects a 200 status line and then waits for
 * the server to stop. The listener is added before Bootstrap.start so it sees this start's
 * configuration load.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.vhost.HostPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

// A request over a socket to the command interface runs its command and gets its answer: here the server stop
public class CommandInterfaceTest
{
	@Test(timeout = 20000)
	public void serverStopCommandAnswersAndStopsTheServer() throws Exception
	{
		final HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(BootstrapTest.freePort());
		// The same server object whose waitForStop and isRunning are checked after the request.
		Server server = Server.getInstance();
		// the command interface's host port and its switch of request signing come from Server.xml (hidden names; the
		// signature itself rests on hidden text): set as its loader sets them, once it is read. The server keeps its
		// listeners, so this one acts on this start only.
		server.addServerListener(new IServerNotify2()
		{
			// Lets the listener act only on the first configuration load, since it stays
			// registered with the server afterwards.
			boolean done = false;

			public void onServerConfigLoaded(IServer server)
			{
				if (!done)
				{
					server.setCommandInterfaceHostPort(hostPort);
					server.getProperties().setProperty("", Boolean.FALSE);
				}
				done = true;
			}

			public void onServerCreate(IServer server)
			{
			}

			public void onServerInit(IServer server)
			{
			}

			public void onServerShutdownStart(IServer server)
			{
			}

			public void onServerShutdownComplete(IServer server)
			{
			}
		});

		// Starts the server; the listener above runs during this start.
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			// the action is the query parameter with the hidden (empty) name; the first command for it is server stop
			Socket socket = new Socket("127.0.0.1", hostPort.getPort());
			// A minimal HTTP/1.0 request; the query "=" gives a parameter with an empty name and
			// an empty value, and the blank line ends the headers.
			socket.getOutputStream().write("GET /?= HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			// Only the status line is read; the rest of the answer is ignored.
			assertEquals("HTTP/1.1 200 OK", in.readLine());
			socket.close();

			// Blocks until the server stops; the 20 s timeout fails the test if it never does.
			server.waitForStop();
			assertFalse(server.isRunning());
		}
		finally
		{
			// Removes the property so a later start in the same JVM does not inherit it.
			server.getProperties().remove("");
			Bootstrap.stop();
		}
	}
}
