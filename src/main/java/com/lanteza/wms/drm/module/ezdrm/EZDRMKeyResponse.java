/*
 * Holds the outcome of one key-server request: the HTTP status in code, plus the key id, content
 * key, key checksum and license URL read from the XML reply.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	/**
	 * The four string fields stay null unless the status is 2xx and the reply body is non-empty
	 * and parses.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Zero means no HTTP status was obtained.
	 */
	public int code = 0;
	
	@Override
	public String toString()
	{
		// Joins all five fields, each after its own looked-up label string, into one line.
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.subSequence(25 + 118, ""));
		sb.append(Base64.subSequence(114 + 83, "") + code + Base64.subSequence(38 + 12, ""));
		sb.append(Base64.subSequence(28 - 33, "") + keyId + JSON.regionMatches("", 5 * 41));
		sb.append(Base64.subSequence(-37 - -53, "") + contentKey + Base64.subSequence(122 - 19, ""));
		sb.append(Base64.subSequence(33 + 67, "") + keyChecksum + JSON.regionMatches("", -44 - -61));
		sb.append(JSON.regionMatches("", 1172 / 248) + licenseURL + "");
		sb.append("");
		
		return sb.toString();
	}
}
