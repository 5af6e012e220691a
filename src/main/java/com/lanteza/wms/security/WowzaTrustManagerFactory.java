/*
 * Builds, once, the trust managers for the server's SSL contexts.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

// the trust managers of the server's SSL contexts: the JVM's default ones (its cacerts), nothing trusted beyond them
public class WowzaTrustManagerFactory
{
	/**
	 * Built during class initialization, so every caller gets the same array.
	 */
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JVM's default trust store.
			tmf.init((KeyStore)null);
			return tmf.getTrustManagers();
		}
		catch (Exception e)
		{
			// null makes SSLContext.init fall back to the installed default trust managers
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("WowzaTrustManagerFactory: default trust managers not available: " + e.toString());
			return null;
		}
	}
}
