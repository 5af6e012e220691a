/*
 * Holds a version, flags, algorithm id, IV size, key count and raw data. Only the data is public.
 * toString formats flags, algorithm id, IV size, key count and a short dump of the data, in that
 * order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDPlayReadyData
{
	private int version;
	private int flags;
	private int algorithmId;
	private int ivSize;
	private int keyCount;
	public byte[] data;

	public UUIDPlayReadyData(int version, int flags, int algorithmId, int ivSize, int keyCount, byte[] data)
	{
		this.version = version;
		this.flags = flags;
		this.algorithmId = algorithmId;
		this.ivSize = ivSize;
		this.keyCount = keyCount;
		this.data = data;
	}

	public String toString()
	{
		return String.format(JSON.regionMatches("",31*47),flags,algorithmId,ivSize,keyCount, DebugUtils.formatBytesShort(data));
	}
}
