/*
 * Runs startup in a fixed order: the two homes go into fields and system properties, logging is
 * set up from the configuration home, a shutdown hook is registered, and then the singleton Server
 * is started. main then blocks in waitForStop and exits the JVM afterwards, while start and stop
 * can be called directly without exiting. The remaining static getters derive paths from the
 * homes: the configuration home for VHosts.xml and log4j, and the server home for the platform's
 * native libraries.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerShutdownHook;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

/**
 * Starts the server: java com.lanteza.wms.bootstrap.Bootstrap SERVERHOME [CONFIGHOME]
 * <p>
 * SERVERHOME is the server's folder (applications, content, native libraries); CONFIGHOME, which
 * defaults to it, holds conf/ (Server.xml, VHosts.xml, log4j.properties). The system properties
 * server.home and server.confighome are set to them, for ${...} in the configuration files.
 * The server runs until the command interface's server stop or the shutdown hook stops it.
 */
public class Bootstrap
{
	public static final String PROPERTY_SERVERHOME = "server.home";
	public static final String PROPERTY_CONFIGHOME = "server.confighome";

	private static String serverHome = null;
	private static String configHome = null;
	private static ServerShutdownHook shutdownHook = null;

	public static void main(String[] args)
	{
		// A missing argument is allowed when the server.home system property is already set.
		if (args.length < 1 && System.getProperty(PROPERTY_SERVERHOME) == null)
		{
			System.err.println("usage: java " + Bootstrap.class.getName() + " SERVERHOME [CONFIGHOME]");
			System.exit(1);
		}

		// Arguments take precedence over the property. Without a second argument, the
		// configuration home is the server home.
		Server server = start(args.length > 0 ? args[0] : System.getProperty(PROPERTY_SERVERHOME), args.length > 1 ? args[1] : null);
		try
		{
			server.waitForStop();
		}
		catch (InterruptedException e)
		{
			// An interrupted wait stops the server before the exit below.
			server.stopServer();
		}

		try
		{
			// stopped by the command interface: leave; stopped by the hook: the JVM is already leaving
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			System.exit(0);
		}
		catch (IllegalStateException e)
		{
		}
	}

	/** Sets the homes, the logging and the shutdown hook, and starts the server; returns it running. */
	public static Server start(String home, String confHome)
	{
		// The homes must be set first, because configureLogging finds log4j.properties through
		// getServerHome(2).
		setHomes(home, confHome);
		configureLogging();

		Server server = Server.getInstance();
		shutdownHook = new ServerShutdownHook(server);
		// The hook is in place before start, so it runs even if the JVM shuts down while the
		// server is starting.
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		server.start();
		return server;
	}

	/** Stops the server started by start and removes its shutdown hook. */
	public static void stop()
	{
		Server.getInstance().stopServer();
		// Null when start was never called or stop has already run, so calling stop twice is
		// harmless.
		if (shutdownHook != null)
		{
			try
			{
				// removeShutdownHook throws IllegalStateException once the JVM is shutting down,
				// and that exception is ignored.
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}
			catch (IllegalStateException e)
			{
			}
			shutdownHook = null;
		}
	}

	private static void setHomes(String home, String confHome)
	{
		serverHome = new File(home).getAbsolutePath();
		// Both homes are made absolute, so the system properties and later paths don't depend on
		// the working folder.
		configHome = (confHome == null) ? serverHome : new File(confHome).getAbsolutePath();
		System.setProperty(PROPERTY_SERVERHOME, serverHome);
		System.setProperty(PROPERTY_CONFIGHOME, configHome);
	}

	/** log4j from conf/log4j.properties of the configuration home, else to the console. */
	private static void configureLogging()
	{
		File log4jConfig = new File(getServerHome(2), "conf" + File.separator + "log4j.properties");
		if (log4jConfig.isFile())
			PropertyConfigurator.configure(log4jConfig.getPath());
		else
			BasicConfigurator.configure();
	}

	/**
	 * 1: the server home; 2: the configuration home. Before start they come from the system
	 * properties, else the working folder.
	 */
	public static String getServerHome(int which)
	{
		String home = serverHome;
		if (home == null)
			home = new File(System.getProperty(PROPERTY_SERVERHOME, ".")).getAbsolutePath();
		// Any value other than 2 returns the server home; for example, getServerHome(0) is the
		// server home.
		if (which != 2)
			return home;
		if (configHome != null)
			return configHome;
		// Before start, the configuration home falls back from the property to the server home.
		return new File(System.getProperty(PROPERTY_CONFIGHOME, home)).getAbsolutePath();
	}

	/** The configuration comes from files of the configuration home, not from a configuration server. */
	public static boolean isServerURLConfig()
	{
		return false;
	}

	/** The URL of a configuration server: none, the configuration is read from files. */
	public static String getConfigURL()
	{
		return null;
	}

	/** The vhost list: conf/VHosts.xml of the configuration home. */
	public static String getVHostsXMLURL()
	{
		return new File(getServerHome(2), "conf" + File.separator + "VHosts.xml").toURI().toString();
	}

	/** The platform name of the native libraries: win32, win64, osx64, linux32 or linux64. */
	public static String getNativeOS()
	{
		String osName = System.getProperty("os.name", "").toLowerCase();
		// Any architecture name containing "64", such as amd64 or x86_64, counts as 64 bit.
		boolean is64 = System.getProperty("os.arch", "").indexOf("64") >= 0;
		if (osName.startsWith("windows"))
			return is64 ? "win64" : "win32";
		// Every Mac gets osx64 whatever its architecture, and every system that is neither Windows
		// nor Mac counts as Linux.
		if (osName.startsWith("mac"))
			return "osx64";
		return is64 ? "linux64" : "linux32";
	}

	/** The folder of the native libraries: lib-native/PLATFORM of the server home. */
	public static String getNativeLibPath()
	{
		return getServerHome(1) + File.separator + "lib-native" + File.separator + getNativeOS();
	}
}
