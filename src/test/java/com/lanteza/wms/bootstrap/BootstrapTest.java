package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

// J1: the start reads the shipped server home, brings its vhost up and stops it again
public class BootstrapTest
{
	/** A copy of the shipped server home (its logs go there). */
	public static File copyServerHome() throws Exception
	{
		File home = Files.createTempDirectory("serverhome").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		for (File file : new File("conf-home/conf").listFiles())
			Files.copy(file.toPath(), new File(conf, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return home;
	}

	@Test
	public void serverStartsItsVHostAndStops() throws Exception
	{
		File home = copyServerHome();
		Server server = Bootstrap.start(home.getPath(), null);
		try
		{
			assertTrue(server.isRunning());
			assertEquals(home.getAbsolutePath(), Bootstrap.getServerHome(1));
			assertTrue(server.isVHostRunning("_defaultVHost_"));
			assertNotNull(VHostSingleton.getInstance("_defaultVHost_"));
		}
		finally
		{
			Bootstrap.stop();
		}
		assertFalse(server.isRunning());
		assertNull(VHostSingleton.getInstance("_defaultVHost_"));
	}
}
