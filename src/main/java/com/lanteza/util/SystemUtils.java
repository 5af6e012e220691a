/*
 * Static helpers with no instance state: public default locale and time zones captured once at
 * class load, and ${name} expansion that looks each name up in a map, then the environment, then
 * the system properties. It also converts milliseconds to NTP and registers the Bouncy Castle
 * provider once, under the class lock.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * System-wide defaults (locale, time zones), environment variable expansion and time conversions.
 */
public class SystemUtils
{
	/**
	 * Read once at class load, so later changes to the JVM defaults are not seen; the fields are
	 * public and not final, so any code may replace them.
	 */
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds from 1900-01-01 (NTP epoch) to 1970-01-01 (Java epoch)
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private static final String BOUNCYCASTLE_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * Replaces each ${name} in str: from the map first, then the environment, then the system properties.
	 * A name found nowhere is left as it is.
	 */
	public static String expandEnvironmentVariables(String str, Map map)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;

		StringBuffer ret = new StringBuffer(str.length());
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			if (start < 0)
				break;
			// A ${ with no closing brace ends the scan, and the rest of the string from pos on is
			// copied unchanged after the loop.
			int end = str.indexOf('}', start + 2);
			if (end < 0)
				break;
			String name = str.substring(start + 2, end);
			String value = null;
			if (map != null)
			{
				Object obj = map.get(name);
				if (obj != null)
					value = obj.toString();
			}
			if (value == null)
				value = System.getenv(name);
			if (value == null)
				value = System.getProperty(name);

			ret.append(str.substring(pos, start));
			// An unresolved name keeps its whole ${name} text; e.g. a${X}b with X set nowhere
			// stays a${X}b.
			ret.append(value == null ? str.substring(start, end + 1) : value);
			pos = end + 1;
		}
		ret.append(str.substring(pos));
		return ret.toString();
	}

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Milliseconds since 1970 to a 64-bit NTP timestamp: seconds since 1900 in the high 32 bits, the fraction in the low.
	 */
	public static long toNTPTime(long timeMillis)
	{
		long seconds = timeMillis / 1000L + NTP_EPOCH_OFFSET;
		// Scales the remainder in milliseconds to a 2^32 fraction of a second; e.g. 1500 ms gives
		// 500 * 2^32 / 1000 = 0x80000000, half a second.
		long fraction = ((timeMillis % 1000L) << 32) / 1000L;
		return (seconds << 32) | (fraction & 0xffffffffL);
	}

	/**
	 * Registers the Bouncy Castle JCE provider when its classes are on the class path; the encryptors need its ciphers.
	 */
	public static synchronized boolean addBouncyCastleSecurityProvider()
	{
		// A provider already registered as BC is reused, so repeated calls never add a second one.
		if (Security.getProvider("BC") != null)
			return true;
		try
		{
			// The class is loaded by name so this code compiles and runs without the library. A
			// missing class is logged as a warning and any other failure as an error; both return
			// false.
			Class<?> providerClass = Class.forName(BOUNCYCASTLE_PROVIDER);
			Security.addProvider((Provider)providerClass.newInstance());
			return true;
		}
		catch (ClassNotFoundException e)
		{
			WMSLoggerFactory.getLogger(SystemUtils.class).warn("SystemUtils.addBouncyCastleSecurityProvider: " + BOUNCYCASTLE_PROVIDER + " is not on the class path");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SystemUtils.class).error("SystemUtils.addBouncyCastleSecurityProvider: " + e.toString());
		}
		return false;
	}
}
