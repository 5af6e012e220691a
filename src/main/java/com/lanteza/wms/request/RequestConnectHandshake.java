/*
 * Builds and checks RTMP handshake blocks for both sides. A server picks S0 with
 * getServerHandshakeType, finds the client's digest with getClientHandshakeLocation and answers C1
 * with generateServerHandshake: an echo, a signed block, or for encryption the installed
 * provider's block. A client sends a prebuilt C1 and answers S1 with generateClientHandshake, or
 * with an echo on WOWZ. Everything is static, and the prebuilt blocks are shared by all
 * connections.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake. A block (C1, S1, C2, S2) is 1536 bytes: time (4), version (4) and 1528 bytes.
 * A version of zero means the plain handshake (the peer echoes the block); otherwise the block carries
 * an HMAC-SHA256 digest at an offset computed from four bytes at position 8 (scheme 0) or 772
 * (scheme 1), and the reply block ends in a signature derived from that digest.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	private static final int DIGEST_LENGTH = 32;
	private static final int SIGNATURE_OFFSET = HANDSHAKE_SIZE - DIGEST_LENGTH;

	/** Makes the server part of an encrypted (RTMPE) handshake. */
	public interface ISecureHandshakeProvider
	{
		/** Returns the server's block (S1) for the client's block and sets the client's ciphers. */
		public byte[] generateServerHandshake(Client client, byte[] data, int offset, int digestLocation);
	}

	/**
	 * Appended to both ASCII prefixes below; the short key lengths cover the prefix alone.
	 */
	private static final byte[] KEY_TAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D };

	/** The server key: its first 36 bytes sign the server's block, all 68 the reply to a client. */
	public static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);
	/**
	 * 36 is the length of the ASCII prefix, so the short key leaves out KEY_TAIL, and the full key
	 * is 68 bytes.
	 */
	public static final int SERVER_KEY_SHORT = 36;

	/** The player key: its first 30 bytes sign the client's block, all 62 the reply to a server. */
	public static final byte[] CLIENT_KEY = concat("Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);
	public static final int CLIENT_KEY_SHORT = 30;

	/**
	 * Field initializers run in textual order, so this field and the keys must stay above the
	 * prebuilt blocks that use them while the class loads.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** Set to accept encrypted handshakes; while null they are refused. */
	public static ISecureHandshakeProvider rtmpTransportSecureHandshakeProvider = null;

	/** Client block (C1) with a digest, as a Flash 10 player sends it. */
	public static final byte[] clientHandshakeRTMPFLASH10 = createBlock(new byte[] {10, 0, 32, 18}, CLIENT_KEY, CLIENT_KEY_SHORT, 0);
	/** Client block (C1) of the plain handshake, offering the WOWZ protocol. */
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createWOWZBlock();
	/** Server block (S1) with a digest. */
	public static final byte[] clientHandshakeRTMPFMS3 = createBlock(new byte[] {3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_SHORT, 0);
	/** Server block (S1) of the plain handshake, accepting the WOWZ protocol. */
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createWOWZBlock();

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	private static byte[] createBlock(byte[] version, byte[] key, int keyLength, int scheme)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		// Time and version are set before the offset is taken, so a receiver recomputes the same
		// location from bytes 8 to 11.
		Arrays.fill(block, 0, 4, (byte)0);
		System.arraycopy(version, 0, block, 4, 4);
		// In scheme 0 the digest starts at byte 12 or later, so it never overwrites the offset
		// bytes that place it.
		int location = getDigestOffset(block, 0, scheme);
		byte[] digest = calculateDigest(block, 0, location, key, keyLength);
		System.arraycopy(digest, 0, block, location, DIGEST_LENGTH);
		return block;
	}

	private static byte[] createWOWZBlock()
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		// Zero time and version make this a plain block, which getWOWZVersion requires.
		Arrays.fill(block, 0, 8, (byte)0);
		WOWZUtils.writeWOWZSignature(block, 0, WOWZUtils.WOWZ_VERSION);
		return block;
	}

	/** The digest offset of a block in the scheme: 0 (base 8) or 1 (base 772). */
	public static int getDigestOffset(byte[] data, int offset, int scheme)
	{
		int base = (scheme == 0) ? 8 : 772;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += data[offset + base + i] & 0xff;
		// Computes the sum of four bytes modulo 728, plus base plus 4. Bytes 1, 2, 3, 4 in scheme
		// 0 give 10 + 8 + 4 = 22. Scheme 0 places the digest at 12 to 739, ending before byte 772;
		// scheme 1 places it at 776 to 1503.
		return (sum % 728) + base + 4;
	}

	private static byte[] hmacSHA256(byte[] key, int keyLength, byte[] data, int offset, int len, byte[] data2, int offset2, int len2)
	{
		try
		{
			// Uses a new Mac per call, so concurrent handshakes share no hashing state; provider
			// or key failures become unchecked.
			Mac mac = Mac.getInstance("HmacSHA256");
			// Only the first keyLength bytes are used, which is how the short keys apply.
			mac.init(new SecretKeySpec(key, 0, keyLength, "HmacSHA256"));
			mac.update(data, offset, len);
			if (data2 != null)
				mac.update(data2, offset2, len2);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("HmacSHA256: " + e.toString());
		}
	}

	/** The digest of a block: HMAC-SHA256 of the block without the 32 digest bytes. */
	public static byte[] calculateDigest(byte[] data, int offset, int digestLocation, byte[] key, int keyLength)
	{
		// Hashes the bytes before and after the digest, 1504 bytes whatever the location; location
		// 22 hashes bytes 0 to 21 and 54 to 1535.
		return hmacSHA256(key, keyLength, data, offset, digestLocation, data, offset + digestLocation + DIGEST_LENGTH, HANDSHAKE_SIZE - digestLocation - DIGEST_LENGTH);
	}

	private static boolean verifyDigest(byte[] data, int offset, int digestLocation, byte[] key, int keyLength)
	{
		byte[] digest = calculateDigest(data, offset, digestLocation, key, keyLength);
		for (int i = 0; i < DIGEST_LENGTH; i++)
		{
			if (digest[i] != data[offset + digestLocation + i])
				return false;
		}
		return true;
	}

	private static int findDigest(byte[] data, int offset, byte[] key, int keyLength)
	{
		if (data.length < offset + HANDSHAKE_SIZE)
			return -1;
		// Scheme 0 is tried first, and the first location that checks wins.
		for (int scheme = 0; scheme < 2; scheme++)
		{
			int location = getDigestOffset(data, offset, scheme);
			if (verifyDigest(data, offset, location, key, keyLength))
				return location;
		}
		return -1;
	}

	/** The server's handshake type (S0) for the client's (C0): the RTMP version, or the encryption type asked for. */
	public static byte getServerHandshakeType(byte clientType)
	{
		// C0 types 6, 8 and 9 are echoed; any other value, unknown ones included, is answered with
		// 3.
		switch (clientType)
		{
			case 6:
			case 8:
			case 9:
				return clientType;
			default:
				return 3;
		}
	}

	/** The location of the valid digest in the client's block (C1) at offset, or -1 when it has none. */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		return findDigest(data, offset, CLIENT_KEY, CLIENT_KEY_SHORT);
	}

	/**
	 * The server's reply block (S2) to the client's block (C1) at offset: the echo of C1 when the
	 * client gave no digest, otherwise random bytes signed with a key derived from the client's digest.
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int digestLocation, boolean encrypted)
	{
		// A negative location means a plain handshake, and S2 is a copy of C1.
		if (digestLocation < 0)
			return Arrays.copyOfRange(data, offset, offset + HANDSHAKE_SIZE);
		return generateReply(data, offset + digestLocation, SERVER_KEY, SERVER_KEY.length);
	}

	/** The server's block (S1) of an encrypted handshake, made by the secure handshake provider. */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int digestLocation, boolean encrypted)
	{
		// Read once, so a concurrent change of the static field cannot fall between the check and
		// the call.
		ISecureHandshakeProvider provider = rtmpTransportSecureHandshakeProvider;
		if (provider == null)
			throw new IllegalStateException("RequestConnectHandshake: no secure handshake provider");
		return provider.generateServerHandshake(client, data, offset, digestLocation);
	}

	private static byte[] generateReply(byte[] digestData, int digestOffset, byte[] key, int keyLength)
	{
		byte[] reply = new byte[HANDSHAKE_SIZE];
		random.nextBytes(reply);
		// First the key is the HMAC of the peer's 32 digest bytes under the full key. Then the
		// signature is the HMAC of the reply's first 1504 random bytes under that key, stored in
		// the last 32.
		byte[] replyKey = hmacSHA256(key, keyLength, digestData, digestOffset, DIGEST_LENGTH, null, 0, 0);
		byte[] signature = hmacSHA256(replyKey, replyKey.length, reply, 0, SIGNATURE_OFFSET, null, 0, 0);
		System.arraycopy(signature, 0, reply, SIGNATURE_OFFSET, DIGEST_LENGTH);
		return reply;
	}

	/**
	 * The client's reply block (C2) to the server's block (S1) at offset: signed for the server's
	 * digest when it has one, otherwise the echo of S1.
	 */
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		int location = -1;
		// Only byte 4, the first version byte, is checked; zero skips the digest search and gives
		// the echo.
		if (data[offset + 4] != 0)
			location = findDigest(data, offset, SERVER_KEY, SERVER_KEY_SHORT);
		if (location < 0)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).debug("RequestConnectHandshake.generateClientHandshake: plain handshake");
			return Arrays.copyOfRange(data, offset, offset + HANDSHAKE_SIZE);
		}
		return generateReply(data, offset + location, CLIENT_KEY, CLIENT_KEY.length);
	}

	/** The client's reply block (C2) on a WOWZ connection: the plain handshake's echo of S1. */
	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		return Arrays.copyOfRange(data, offset, offset + HANDSHAKE_SIZE);
	}
}
