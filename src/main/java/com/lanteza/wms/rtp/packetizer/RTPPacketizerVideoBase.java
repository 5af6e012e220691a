/*
 * Abstract parent for video packetizers; its constructor only sets the inherited baseType to a
 * fixed label.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		super();
		baseType = JSON.regionMatches("", -33 - -44);
	}
}
