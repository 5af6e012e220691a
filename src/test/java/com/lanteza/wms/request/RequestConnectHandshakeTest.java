/*
 * Checks the server side of the RTMP handshake against an HMAC-SHA256 computation done here in the
 * test. The helpers build a client C1 block with a digest embedded at the position the block's own
 * bytes select. They then recompute the signatures that the server's S2 and its fixed S1 must
 * carry. A second case checks that a block with a zero version, which has no digest, comes back
 * unchanged as S2.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

// The server's answer to the RTMP handshake of a Flash player (digest handshake) and of a plain client
public class RequestConnectHandshakeTest
{
	/**
	 * Fixed 32-byte tail that key(text, true) appends to the ASCII key text; in these tests only
	 * the server's reply key is built with it.
	 */
	private static final byte[] KEY_TAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D };

	/**
	 * Returns the US-ASCII bytes of text, followed by KEY_TAIL when full is true. The 30-character
	 * player text therefore gives a 30-byte key, and with the tail it would give 62 bytes.
	 */
	private static byte[] key(String text, boolean full)
	{
		byte[] start = text.getBytes(StandardCharsets.US_ASCII);
		if (!full)
			return start;
		byte[] key = Arrays.copyOf(start, start.length + KEY_TAIL.length);
		System.arraycopy(KEY_TAIL, 0, key, start.length, KEY_TAIL.length);
		return key;
	}

	/**
	 * One HMAC-SHA256 over data[offset, offset+len), continued over data2[offset2, offset2+len2)
	 * when data2 is not null. Hashing the parts before and after the digest lets a digest cover
	 * its whole block except its own 32 bytes. The result is always 32 bytes.
	 */
	private static byte[] hmac(byte[] key, byte[] data, int offset, int len, byte[] data2, int offset2, int len2) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, offset, len);
		if (data2 != null)
			mac.update(data2, offset2, len2);
		return mac.doFinal();
	}

	/**
	 * Sums the four unsigned bytes at base..base+3, takes the sum mod 728, and adds base+4. For
	 * example, the bytes 1, 2, 3, 4 at base 772 give 10 % 728 + 776 = 786. The result lies in
	 * base+4..base+731, so a 32-byte digest ends by base+762, which stays inside the 1536-byte
	 * block for both bases used here (8 and 772).
	 */
	private static int digestOffset(byte[] block, int base)
	{
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += block[base + i] & 0xff;
		return sum % 728 + base + 4;
	}

	@Test
	public void flashPlayerHandshakeIsAnsweredWithSignedBlocks() throws Exception
	{
		// C1 of a Flash player: version 10.0.32.18, digest in scheme 1 (offset from bytes 772-775)
		byte[] c1 = new byte[1536];
		// A fixed seed makes the block, and therefore the digest offset, the same on every run.
		new Random(7).nextBytes(c1);
		// A non-zero version in bytes 4-7 is what the server needs to look for a digest; the plain
		// test below zeroes these bytes and gets -1.
		Arrays.fill(c1, 0, 4, (byte)0);
		c1[4] = 10; c1[5] = 0; c1[6] = 32; c1[7] = 18;
		// The digest covers every byte except its own 32 and is then written in place, so the
		// server can recompute and compare it.
		int location = digestOffset(c1, 772);
		byte[] digest = hmac(key("Genuine Adobe Flash Player 001", false), c1, 0, location, c1, location + 32, 1536 - location - 32);
		System.arraycopy(digest, 0, c1, location, 32);

		// The request is the version byte 3 followed by C1, so it is 1537 bytes long and the C1
		// offset passed to the server is 1.
		byte[] request = new byte[1537];
		request[0] = 3;
		System.arraycopy(c1, 0, request, 1, 1536);

		assertEquals(3, RequestConnectHandshake.getServerHandshakeType(request[0]));
		// The server must find the same offset that scheme 1 gives from bytes 772-775.
		assertEquals(location, RequestConnectHandshake.getClientHandshakeLocation(request, 1));

		// S2: its last 32 bytes sign the first 1504 with a key made from the client's digest
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(request, 1, location, false);
		assertEquals(1536, s2.length);
		// The reply key is an HMAC of the client's 32 digest bytes under the server text plus
		// KEY_TAIL. Its signature over S2 bytes 0-1503 fills the last 32 bytes: 1504 + 32 = 1536.
		byte[] replyKey = hmac(key("Genuine Adobe Flash Media Server 001", true), c1, location, 32, null, 0, 0);
		byte[] signature = hmac(replyKey, s2, 0, 1504, null, 0, 0);
		assertArrayEquals(signature, Arrays.copyOfRange(s2, 1504, 1536));

		// S1: a server version and a digest (scheme 0) that the player can check
		byte[] s1 = RequestConnectHandshake.clientHandshakeRTMPFMS3;
		assertEquals(1536, s1.length);
		assertTrue(s1[4] != 0);
		// Scheme 0 takes the offset from bytes 8-11, and the S1 digest key uses the server text
		// without the tail.
		int s1Location = digestOffset(s1, 8);
		byte[] s1Digest = hmac(key("Genuine Adobe Flash Media Server 001", false), s1, 0, s1Location, s1, s1Location + 32, 1536 - s1Location - 32);
		assertArrayEquals(s1Digest, Arrays.copyOfRange(s1, s1Location, s1Location + 32));
	}

	@Test
	public void plainHandshakeIsEchoed()
	{
		// Random bytes with the version byte 3 in front and C1 bytes 4-7 (request bytes 5-8) set
		// to zero, so no digest is looked for and S2 must equal C1.
		byte[] request = new byte[1537];
		new Random(3).nextBytes(request);
		request[0] = 3;
		Arrays.fill(request, 5, 9, (byte)0);

		assertEquals(-1, RequestConnectHandshake.getClientHandshakeLocation(request, 1));
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(request, 1, -1, false);
		assertArrayEquals(Arrays.copyOfRange(request, 1, 1537), s2);
	}
}
