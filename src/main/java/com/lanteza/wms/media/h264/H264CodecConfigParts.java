package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an AVCC: the first sequence parameter set and every picture parameter set.
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	// RFC 6184 profile-level-id: profile_idc, constraint flags and level_idc of the SPS, as hex
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return "";
		return BufferUtils.encodeHexString(sps, 1, 3);
	}

	// RFC 6184 sprop-parameter-sets: the base64 of the SPS and of each PPS, comma separated
	public String getSpropParameterSetsStr()
	{
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		if (ppss != null)
		{
			for (byte[] pps : ppss)
			{
				if (ret.length() > 0)
					ret.append(",");
				ret.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
			}
		}
		return ret.toString();
	}
}
