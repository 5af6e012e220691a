/*
 * Holds a version and raw payload bytes. toString prints the version, the byte count and a
 * one-line short dump, so data must be non-null.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class SdtpData
{
	public int version = -1;
	public byte[] data;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(JSON.regionMatches("",-8 - -32),version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
