/*
 * Writes and recognizes the WOWZ offer in a 1536-byte handshake block. The client and server
 * variants read it through the same check.
 */
package com.lanteza.wms.protocol.wowz;

/**
 * The WOWZ signature in a handshake block: a peer offers (client block C1) or accepts (server
 * block S1) the WOWZ server-to-server protocol by "WOWZ" and its version at bytes 8 to 15 of a
 * plain-handshake block (version bytes 4 to 7 zero).
 */
public class WOWZUtils
{
	public static final int WOWZ_VERSION = 1;
	private static final byte[] SIGNATURE = {'W', 'O', 'W', 'Z'};
	private static final int SIGNATURE_OFFSET = 8;

	public static void writeWOWZSignature(byte[] block, int offset, int version)
	{
		// The four letters go at bytes 8 to 11 and the version, big-endian, at 12 to 15. Bytes 4
		// to 7 must be zero for getWOWZVersion to find it.
		int pos = offset + SIGNATURE_OFFSET;
		System.arraycopy(SIGNATURE, 0, block, pos, SIGNATURE.length);
		pos += SIGNATURE.length;
		block[pos++] = (byte)(version >> 24);
		block[pos++] = (byte)(version >> 16);
		block[pos++] = (byte)(version >> 8);
		block[pos] = (byte)version;
	}

	private static int getWOWZVersion(byte[] block, int offset)
	{
		// Only 16 bytes from offset have to exist; a null or shorter block counts as no offer.
		if (block == null || block.length < offset + SIGNATURE_OFFSET + 8)
			return 0;
		// Nonzero version bytes mean a digest handshake, so no signature is looked for.
		for (int i = 4; i < 8; i++)
		{
			if (block[offset + i] != 0)
				return 0;
		}
		int pos = offset + SIGNATURE_OFFSET;
		for (int i = 0; i < SIGNATURE.length; i++)
		{
			if (block[pos + i] != SIGNATURE[i])
				return 0;
		}
		pos += SIGNATURE.length;
		int version = ((block[pos] & 0xff) << 24) | ((block[pos + 1] & 0xff) << 16) | ((block[pos + 2] & 0xff) << 8) | (block[pos + 3] & 0xff);
		// A version with the top bit set reads as negative and is reported as 0.
		return version < 0 ? 0 : version;
	}

	/** The WOWZ version that a client's block (C1) at offset offers, 0 for none. */
	public static int getWOWZClientVersion(byte[] data, int offset)
	{
		return getWOWZVersion(data, offset);
	}

	/** The WOWZ version that a server's block (S1) at offset accepts, 0 for none. */
	public static int getWOWZServerVersion(byte[] data, int offset)
	{
		return getWOWZVersion(data, offset);
	}
}
