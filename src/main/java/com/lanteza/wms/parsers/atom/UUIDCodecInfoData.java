/*
 * Holds a type, a codec number and an IMediaCodecInfo; toString formats all three, the codec info
 * through its own text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		return String.format(JSON.regionMatches("",104+4),type,codec,codecInfo);
	}
}
