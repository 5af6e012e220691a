package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

// The start reads the shipped server home, brings its vhost up with its host ports bound, and stops it again
public class BootstrapTest
{
	/** A copy of the shipped server home (its logs go there). */
	public static File copyServerHome() throws Exception
	{
		// Every call makes a new temporary directory, so tests never share a home; nothing here
		// deletes it.
		File home = Files.createTempDirectory("serverhome").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		// The path is relative to the working directory, so tests must run from the project root;
		// if the folder is absent, listFiles returns null and the loop throws.
		for (File file : new File("conf-home/conf").listFiles())
			Files.copy(file.toPath(), new File(conf, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return home;
	}

	/** A port of 127.0.0.1 that nothing listens on. */
	public static int freePort() throws IOException
	{
		// Port 0 makes the system pick an unused port; it is closed again so the server can bind
		// it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Whether the port accepts each of tries connections, 10 ms apart (an unbound port closes at its acceptor's next select). */
	static boolean accepts(int port, int tries) throws InterruptedException
	{
		// With tries 1 this is a single probe; with 100 it waits up to about a second for the port
		// to stop accepting.
		for (int i = 0; i < tries; i++)
		{
			try
			{
				// Any IOException counts as not accepting, and a successful socket is closed at
				// once so no connection is left open.
				new Socket("127.0.0.1", port).close();
			}
			catch (IOException e)
			{
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	@Test
	public void serverStartsItsVHostAndStops() throws Exception
	{
		// the vhost's host ports come from its VHost.xml (hidden names): one added as its loader adds it, once the vhost's config is read
		final int port = freePort();
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost)
			{
			}

			public void onVHostInit(IVHost vhost)
			{
				HostPort hostPort = new HostPort();
				hostPort.setIpAddress("127.0.0.1");
				hostPort.setPort(port);
				vhost.getHostPortsList().add(hostPort);
			}

			public void onVHostShutdownStart(IVHost vhost)
			{
			}

			public void onVHostShutdownComplete(IVHost vhost)
			{
			}

			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
			}
		};
		VHostSingleton.addVHostListener(listener);
		File home = copyServerHome();
		Server server = Bootstrap.start(home.getPath(), null);
		try
		{
			assertTrue(server.isRunning());
			// The home given to start must come back as an absolute path.
			assertEquals(home.getAbsolutePath(), Bootstrap.getServerHome(1));
			assertNotNull(VHostSingleton.getInstance("_defaultVHost_"));
			assertTrue(accepts(port, 1));

			// the vhost stop and start of the command interface: its port is unbound, then bound again
			assertTrue(server.stopVHost("_defaultVHost_"));
			assertFalse(server.isVHostRunning("_defaultVHost_"));
			// Passes only if some connect in about a second is refused.
			assertFalse(accepts(port, 100));
			assertTrue(server.startVHost("_defaultVHost_"));
			assertTrue(accepts(port, 1));
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
			Bootstrap.stop();
		}
		// These checks run after finally, so they verify the effect of Bootstrap.stop itself.
		assertFalse(server.isRunning());
		assertNull(VHostSingleton.getInstance("_defaultVHost_"));
		assertFalse(accepts(port, 100));
	}
}
