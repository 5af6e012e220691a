/*
 * A cached key's identity is its resource, position and session; the other fields are payload and
 * do not affect equals or hashCode.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * A Verimatrix key: a = the resource id, b = the key position, c = the session id it was fetched for,
 * d = the key bytes, e = the key URL handed to players, f = the key server's location base (VOD key URLs are
 * built on it), g = when it was last fetched or asked for (the cache trims keys unused for long).
 * Keys are equal when resource, position and session are.
 */
public class VerimatrixResource
{
	public long a = -1;
	public long b = 0;
	public String c = null;
	public byte[] d = null;
	public String e = null;
	public String f = null;
	public long g = -1;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String sessionId)
	{
		this.a = resourceId;
		this.b = position;
		this.c = sessionId;
	}

	/**
	 * The cache key of the key at position of resourceId for sessionId.
	 */
	public static String getPositionId(long resourceId, long position, String sessionId)
	{
		// Example: resource 12, position 3 and session s1 give 12:3:s1; a null session prints as
		// null, giving 12:3:null.
		return resourceId + ":" + position + ":" + sessionId;
	}

	public String getPositionId()
	{
		return getPositionId(a, b, c);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof VerimatrixResource))
			return false;
		VerimatrixResource other = (VerimatrixResource)obj;
		if (a != other.a || b != other.b)
			return false;
		return c == null ? other.c == null : c.equals(other.c);
	}

	@Override
	public int hashCode()
	{
		// Hashing the position id string keeps hashCode consistent with equals: equal a, b and c
		// always give the same string.
		return getPositionId().hashCode();
	}
}
