/*
 * Builds a server-side SSLContext from a key store file. It loads the store, turns it into key
 * managers and pairs them with a shared set of trust managers. A static initializer picks the
 * default key-manager algorithm from a security property and falls back to a fixed name when that
 * property is unset. When a server boolean property is on, it also logs the supported and enabled
 * cipher suites and protocols of an engine made from the new context.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.WowzaTrustManagerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	/**
	 * Runs once at class load, so later changes to the security property do not affect the
	 * constant.
	 */
	static
	{
		String algo = Security.getProperty(JSON.regionMatches("", -56 - 60));
		if (algo == null)
			algo = JSON.regionMatches("", 13 * 9);
		KEY_MANAGER_FACTORY_ALGORITHM = algo;
	}

	public static SSLContext createServerContext(String keystoreFilePath, String keystorePassword, String keystoreType, String sslProtocol, String keyManagerFactoryAlgorithm)
			throws GeneralSecurityException, IOException
	{
		// The same passphrase both opens the store and unlocks its keys in kmf.init, so the store
		// and key passwords must match.
		char[] passphrase = keystorePassword.toCharArray();

		File ksFile = new File(keystoreFilePath);
		// Checked first so that a missing file fails with an IOException that names the path.
		if (!ksFile.exists())
			throw new IOException(JSON.regionMatches("", -26 - 21) + keystoreFilePath);

		KeyStore ks = KeyStore.getInstance(keystoreType);
		InputStream kis = null;
		try {
			kis = new FileInputStream(ksFile);
			ks.load(kis, passphrase);
		} finally {
			// Closing in finally releases the file even when load fails, for example on a wrong
			// password; a close failure is swallowed so it cannot replace the load error.
			if (kis != null)
			{
				try
				{
					kis.close();
				}
				catch (IOException e) {}
			}
		}
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		kmf.init(ks, passphrase);

		SSLContext serverContext = SSLContext.getInstance(sslProtocol);
		// A null SecureRandom lets the provider choose its default randomness source.
		serverContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

		if (Server.getInstance().getProperties().getPropertyBoolean(Base64.subSequence(-1 - -49, ""), false))
		{
			// This engine is created only to read its suite and protocol lists; it never serves a
			// connection.
			SSLEngine e = serverContext.createSSLEngine();
			if (e != null)
			{
				String[] all = e.getSupportedCipherSuites();
				if (all != null)
				{
					// The same join-and-log pattern repeats for all four lists, in array order; a
					// null array skips its log line.
					String combined = "";
					for(int i=0; i<all.length; i++)
					{
						if (combined.length() > 0)
							combined += "";
						combined += all[i];
					}
					WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 20 + 50) + combined);
				}
				String[] enabled = e.getEnabledCipherSuites();
				if (enabled != null)
				{
					String combined = "";
					for(int i=0; i<enabled.length; i++)
					{
						if (combined.length() > 0)
							combined += "";
						combined += enabled[i];
					}
					WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 123 + 69) + combined);
				}

				String[] allprot = e.getSupportedProtocols();
				if (allprot != null)
				{
					String combined = "";
					for(int i=0; i<allprot.length; i++)
					{
						if (combined.length() > 0)
							combined += "";
						combined += allprot[i];
					}
					WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -34 - -22) + combined);
				}

				String[] enabledprot = e.getEnabledProtocols();
				if (enabledprot != null)
				{
					String combined = "";
					for(int i=0; i<enabledprot.length; i++)
					{
						if (combined.length() > 0)
							combined += "";
						combined += enabledprot[i];
					}
					WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 23 * 51) + combined);
				}
				e = null;
			}
		}
		
		return serverContext;
	}
}
