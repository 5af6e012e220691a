/*
 * Keeps a 256-byte state and two indexes, which setKey resets and encrypt advances.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher; encrypting and decrypting are the same operation.
 */
public class RC4 implements IRTMPEncrypt
{
	private byte[] sbox = new byte[256];
	private int i = 0;
	private int j = 0;

	/**
	 * Key scheduling swaps sbox[n] with sbox[k], where k sums the box and key bytes and the len
	 * key bytes repeat cyclically. len must be positive, since n % 0 throws.
	 */
	public void setKey(byte[] key, int offset, int len)
	{
		for (int n = 0; n < 256; n++)
			sbox[n] = (byte)n;
		int k = 0;
		for (int n = 0; n < 256; n++)
		{
			k = (k + (sbox[n] & 0xff) + (key[offset + (n % len)] & 0xff)) & 0xff;
			byte tmp = sbox[n];
			sbox[n] = sbox[k];
			sbox[k] = tmp;
		}
		i = 0;
		j = 0;
	}

	public void encrypt(byte[] buffer, int offset, int len)
	{
		int end = offset + len;
		// i and j carry over between calls, so one key stream runs across all calls in byte order.
		for (int n = offset; n < end; n++)
		{
			i = (i + 1) & 0xff;
			j = (j + (sbox[i] & 0xff)) & 0xff;
			byte tmp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = tmp;
			buffer[n] ^= sbox[((sbox[i] & 0xff) + (sbox[j] & 0xff)) & 0xff];
		}
	}
}
