/*
 * Holds the CENC keys of an MPEG-DASH stream and writes them into a flat byte record.
 * getSerializeSize gives the exact size that serialize fills, and both go through length and
 * writeBytes so they agree. isValid checks only the key lengths, while serialize writes whatever
 * values are present.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;

/**
 * The common encryption (CENC) of an MPEG-DASH stream as DVR chunks record it: key id, content key (16 bytes each)
 * and license URL. Serialized as a version byte, the encryption type (3), then the fields with 2 byte lengths.
 */
public class MPEGDashEncInfo implements IDvrEncryptionInfo
{
	public static final int ENCRYPTIONTYPE_MPEGDASH = 3;
	public static final int KEYLENGTH = 16;

	private byte[] keyId = null;
	private byte[] contentKey = null;
	private String licenseURL = null;

	public MPEGDashEncInfo(byte[] keyId, byte[] contentKey, String licenseURL)
	{
		this.keyId = keyId;
		this.contentKey = contentKey;
		this.licenseURL = licenseURL;
	}

	// a key id and a content key of the AES-128 key length
	public boolean isValid()
	{
		return keyId != null && keyId.length == KEYLENGTH && contentKey != null && contentKey.length == KEYLENGTH;
	}

	public int getEncryptionType()
	{
		return ENCRYPTIONTYPE_MPEGDASH;
	}

	/**
	 * Two bytes for version and type, plus a 2 byte length and the bytes for each field: two 16
	 * byte keys and a 20 byte URL give 2 + 18 + 18 + 22 = 60.
	 */
	public int getSerializeSize()
	{
		return 2 + 2 + length(keyId) + 2 + length(contentKey) + 2 + length(licenseURL == null ? null : licenseURL.getBytes());
	}

	public byte[] serialize()
	{
		byte[] ret = new byte[getSerializeSize()];
		serialize(ret, 0);
		return ret;
	}

	/**
	 * dst needs getSerializeSize() bytes starting at dstPos; the return value is the position just
	 * past the record.
	 */
	public int serialize(byte[] dst, int dstPos)
	{
		dst[dstPos++] = 1;
		dst[dstPos++] = (byte)ENCRYPTIONTYPE_MPEGDASH;
		dstPos = writeBytes(dst, dstPos, keyId);
		dstPos = writeBytes(dst, dstPos, contentKey);
		// The URL goes through getBytes() with the platform charset, exactly as in
		// getSerializeSize, so the two lengths match.
		dstPos = writeBytes(dst, dstPos, licenseURL == null ? null : licenseURL.getBytes());
		return dstPos;
	}

	private static int length(byte[] value)
	{
		return value == null ? 0 : value.length;
	}

	/**
	 * Writes the length big-endian, e.g. 16 as 0x00 0x10; null writes length 0, the same as an
	 * empty value.
	 */
	private static int writeBytes(byte[] dst, int dstPos, byte[] value)
	{
		int len = length(value);
		dst[dstPos++] = (byte)((len >> 8) & 0xFF);
		dst[dstPos++] = (byte)(len & 0xFF);
		if (len > 0)
			System.arraycopy(value, 0, dst, dstPos, len);
		return dstPos + len;
	}

	/**
	 * The key arrays are copied so the clone's keys are independent of this object; the URL string
	 * is immutable and shared.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return new MPEGDashEncInfo(keyId == null ? null : keyId.clone(), contentKey == null ? null : contentKey.clone(), licenseURL);
	}

	// the key id and URL only: the content key stays out of logs
	public String toString()
	{
		return "MPEGDashEncInfo{keyId:" + (keyId == null ? "null" : BufferUtils.encodeHexString(keyId)) + ", licenseURL:" + licenseURL + ", valid:" + isValid() + "}";
	}
}
