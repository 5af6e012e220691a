/*
 * Holds the system id and its data as raw bytes for whoever reads the protection box.
 * getSystemIdAsString only formats the id and checks nothing.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * The protection header of an encrypted MP4 file (its protection box): the DRM system id and the system's data
 * (for PlayReady the protection header the Smooth Streaming manifest passes on).
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id as a GUID string (8-4-4-4-12 hex digits, upper case), null if there is none.
	 */
	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;
		String hex = BufferUtils.encodeHexString(systemId).toUpperCase();
		// An id that is not 16 bytes long comes back as bare upper-case hex, with no dashes.
		if (hex.length() != 32)
			return hex;
		// The 32 hex digits are split into groups of 8, 4, 4, 4 and 12.
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
