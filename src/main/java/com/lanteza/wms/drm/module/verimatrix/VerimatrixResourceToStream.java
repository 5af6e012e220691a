/*
 * The inherited equals, hashCode and getPositionId read only the base class fields, so streamName,
 * positionCount and the hiding a, b and c play no part in them.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The Verimatrix resource a stream is encrypted with. The resource id is the base class's a; this class's own
 * a (which hides it) is the key rotation interval in milliseconds (0 for no rotation, negative for the module's
 * default), b and c the number of live and VOD chunks each key lasts, positionCount the number of key
 * positions the resource has (negative for the module's default).
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public int a = -1;
	public int b = 0;
	public int c = 0;
	public long positionCount = -1;
}
