/*
 * A data track that only links back to its destination and renders itself as fixed text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	
	public TranscoderStreamDestinationData(TranscoderStreamDestination parent)
	{
		this.destination = parent;
	}
	
	@Override
	public String toString()
	{
		return JSON.regionMatches("", 318 / 97);
	}

}
