/*
 * Wraps a byte array. toString shows its length, counting null as 0, followed by a short dump of
 * the bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}

	public String toString()
	{
		return String.format(Base64.subSequence(869/217, ""), data==null?0:data.length, DebugUtils.formatBytesShort(data));
	}
}
