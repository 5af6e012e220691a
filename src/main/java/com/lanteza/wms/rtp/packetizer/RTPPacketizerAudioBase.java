/*
 * Sets the inherited baseType at construction for audio packetizer subclasses.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = Base64.subSequence(-31 - 55,"");
	}
}
