/*
 * Turns recorded encryption bytes back into an IDvrEncryptionInfo. deserialize skips the version
 * byte and dispatches on the type byte to readCupertino or readPlayReady, and both readers take
 * their fields in a fixed order through the shared length-prefixed helpers. A Cupertino record may
 * nest a complete PlayReady record, including its own version and type bytes, which is read with
 * the same PlayReady reader. Too-short input, an unknown type and any read failure all yield null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads back the encryption information that CupertinoEncInfo and PlayReadyKeyInfo serialize:
 * a version byte, then the encryption type byte (1 Cupertino, 2 PlayReady), then their fields
 * with big-endian lengths.
 */
public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;

	public static final int ENCRYPTIONTYPE_CUPERTINO = 1;
	public static final int ENCRYPTIONTYPE_PLAYREADY = 2;

	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		// Two bytes are the least that can hold the version and the type, so anything shorter
		// cannot be dispatched.
		if (data == null || data.length < 2)
			return null;

		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.get(); // version
			int encryptionType = buffer.get();
			switch (encryptionType)
			{
				case ENCRYPTIONTYPE_CUPERTINO:
					return readCupertino(buffer);
				case ENCRYPTIONTYPE_PLAYREADY:
					return readPlayReady(buffer);
				default:
					WMSLoggerFactory.getLogger(logClass).warn("DvrEncryptionInfoFactory.deserialize: unknown encryption type: " + encryptionType);
					break;
			}
		}
		catch (Exception e)
		{
			// A truncated buffer throws BufferUnderflowException from a read and lands here, so
			// partial data yields null rather than a half-filled object.
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoFactory.deserialize: " + e.toString());
		}
		return null;
	}

	private static CupertinoEncInfo readCupertino(ByteBuffer buffer)
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();

		// The fields must be read in exactly this order, because each length prefix is found only
		// after the previous field has been consumed.
		boolean encIVRandom = readShort(buffer) != 0;
		String encKey = readString(buffer);
		String encUrl = readString(buffer);
		byte[] encKeyBytes = readBytes(buffer);
		int encMethod = readShort(buffer);
		String encKeyFormat = readString(buffer);
		String encKeyFormatVersion = readString(buffer);
		byte[] encIVBytes = readBytes(buffer);
		byte[] playReadyBytes = readBytes(buffer);

		// setEncIVRandom(true) draws a new IV, so the recorded IV is set after it
		encInfo.setEncIVRandom(encIVRandom);
		encInfo.setEncKeyBytes(encKeyBytes);
		encInfo.setEncKey(encKey);
		encInfo.setEncUrl(encUrl);
		encInfo.setEncMethod(encMethod);
		encInfo.setEncKeyFormat(encKeyFormat);
		encInfo.setEncKeyFormatVersion(encKeyFormatVersion);
		encInfo.setEncIVBytes(encIVBytes);

		// If there are fewer than two nested bytes, or the nested type is not 2, the PlayReady key
		// info is left unset.
		if (playReadyBytes != null && playReadyBytes.length >= 2)
		{
			ByteBuffer playReadyBuffer = ByteBuffer.wrap(playReadyBytes);
			playReadyBuffer.get(); // version
			if (playReadyBuffer.get() == ENCRYPTIONTYPE_PLAYREADY)
				encInfo.setPlayReadyKeyInfo(readPlayReady(playReadyBuffer));
		}

		return encInfo;
	}

	private static PlayReadyKeyInfo readPlayReady(ByteBuffer buffer)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		// These two ints come first and have no prefix, four bytes each, before the
		// length-prefixed fields.
		keyInfo.setAlgorithmId(buffer.getInt());
		keyInfo.setIvLen(buffer.getInt());
		keyInfo.setKeyId(readBytes(buffer));
		keyInfo.setSeed(readBytes(buffer));
		keyInfo.setContentKey(readBytes(buffer));
		keyInfo.setChecksum(readBytes(buffer));
		keyInfo.setLicenseURL(readString(buffer));

		return keyInfo;
	}

	private static int readShort(ByteBuffer buffer)
	{
		// Masking makes the value unsigned, so the bytes FF FE give 65534 rather than -2, and
		// lengths range from 0 to 65535.
		return buffer.getShort() & 0xffff;
	}

	// a 2-byte length and that many bytes; a length of 0 stands for none
	private static byte[] readBytes(ByteBuffer buffer)
	{
		int len = readShort(buffer);
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return bytes;
	}

	private static String readString(ByteBuffer buffer)
	{
		byte[] bytes = readBytes(buffer);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
