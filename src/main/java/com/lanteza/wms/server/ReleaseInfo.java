/*
 * Static lookups of the product name, version and build number, which Server joins into its start
 * log line.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.stream.MediaStreamBase;

/**
 * The product name, version and build number the server reports.
 */
public class ReleaseInfo
{
	public static final String VERSION = "1.0";
	public static final String BUILD_NUMBER = "1";

	public static String getProject()
	{
		return MediaStreamBase.productName;
	}

	/** The version of the package the server was built as, or VERSION. */
	public static String getVersion()
	{
		Package pkg = ReleaseInfo.class.getPackage();
		// getPackage may return null, and a package without a manifest entry has no implementation
		// version; for example, classes run unpacked report 1.0.
		String version = pkg == null ? null : pkg.getImplementationVersion();
		return version == null ? VERSION : version;
	}

	public static String getBuildNumber()
	{
		return BUILD_NUMBER;
	}
}
