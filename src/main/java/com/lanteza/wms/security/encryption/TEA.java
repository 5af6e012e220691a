package com.lanteza.wms.security.encryption;

import java.util.Arrays;

import com.lanteza.util.Base64;

public class TEA
{	
	public static String encrypt(String plaintext, String passphrase)
	{
	    // to use TEA with text (ie non-integer data), encode text as bytes...
		int v[] = bytesToInts(stringToBytes(plaintext));
		int k[] = null;
		
		// the key is built from at most the first 16 characters of the passphrase
		if (passphrase.length() > 16)
		{
			passphrase = passphrase.substring(0,16);
		}
			
		k = bytesToInts(stringToBytes(passphrase));
		int kint[] = new int[4];
		for (int i = 0; i < kint.length; i++)
		{
			if (i < k.length)
			{
				kint[i] = k[i];
			}
			else
			{
				kint[i] = 0;
			}
		}
			
		k = kint;
		
		int n = v.length;
		if (n == 0)
			return "";
		if (n == 1)
		{
			// algorithm doesn't work for n<2 so fudge by adding a null
			v = Arrays.copyOf(v, 2);
			n = 2;
		}

		int z = v[n-1];
		int y = v[0];
		int DELTA = 0x9e3779b9;         // magic number: (√5 – 1) * 2^31
		int sum = 0;                    // initial value

	    int q = (int)Math.floor(6 + 52/n);
		int mx = 0;
		int p = 0;
		int e = 0;
		while (q-- > 0) // 52 / n + 6 轮加密的主操作
		{
			sum += DELTA; // “DELTA”常量, “sum”是加法加密中的中间变量
			e = (sum >>> 2) & 3;
			for (p=0; p<n-1; p++) {
				y = v[p+1]; // 第 1..n-1 的后一个数
				mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
			    v[p] += mx; // 每一位的运算结果都让 “数据 i” 加上 mx
				z = v[p];
			}
			y = v[0];
			mx = (( z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
			z = v[n-1] += mx; // 每一位的运算结果都让 “数据 n” 加上 mx
		} // while

	    // return ciphertext as hex string
		return bytesToHex(intsToBytes(v));
	}
	
	
	public static String decrypt(String hexcoded, String passphrase)
	{
	    // the ciphertext is given as a hex string...
		int v[] = bytesToInts(hexToBytes(hexcoded));
		int k[] = null;

		// the key is built from at most the first 16 characters of the passphrase
		if (passphrase.length() > 16)
		{
			passphrase = passphrase.substring(0,16);
		}
		
		k = bytesToInts(stringToBytes(passphrase));
		
		int kint[] = new int[4];
		for (int i = 0; i < kint.length; i++)
		{
			if (i < k.length)
			{
				kint[i] = k[i];
			}
			else
			{
				kint[i] = 0;
			}
		}
			
		k = kint;
		
		int n = v.length;
		if (n == 0)
			return "";

		int z = v[n-1];
		int y = v[0];
		int DELTA = 0x9e3779b9;
		int mx = 0, e = 0;
		int p = 0, q = 0;
		int sum = DELTA * (6 + 52 / n);
		while (sum != 0) // 加密时 52 / n + 6 轮的主操作
		{
			e = sum >>> 2 & 3;
			for (p=n-1; p>0; p--)
			{
				z = v[p-1];
				mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
				y = v[p] -= mx;
			}
			z = v[n-1];
			mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
			y = v[0] -= mx;
			sum -= DELTA;
		}

	    // convert from 32-bit integers to byte-stream; strip trailing 0s...
		return bytesToString(intsToBytes(v));
	}

	
 	/**
 	* encode / decode byte-streams as arrays of 32-bit integers (numbers).
 	*/

 	private static int[] bytesToInts(byte[] data ) { // packs bytes little-endian into 32-bit integers
		int[] ints = new int[(int)Math.ceil(data.length / 4.0)];
		for ( int i = 0; i < ints.length; i++) {
			ints[i] = 0;
			if ((i << 2) + 3 < data.length) {
				ints[i] |= (data[(i << 2) + 3] & 0xFF);
			}
			ints[i] <<= 8;
			if ((i << 2) + 2 < data.length) {
				ints[i] |= (data[(i << 2) + 2] & 0xFF);
			}
			ints[i] <<= 8;
			if ((i << 2) + 1 < data.length) {
				ints[i] |= (data[(i << 2) + 1] & 0xFF);
			}
			ints[i] <<= 8;
			ints[i] |= (data[i << 2] & 0xFF);
		}
		return ints;
	}

	private static byte[] intsToBytes(int[] ints) {
		byte data[] = new byte[ints.length << 2];
		for (int i = 0; i < ints.length; i++) {
			data[(i << 2) + 0] = (byte)(ints[i] & 0xff);
			data[(i << 2) + 1] = (byte)((ints[i] >> 8) & 0xff);
			data[(i << 2) + 2] = (byte)((ints[i] >> 16) & 0xff);
			data[(i << 2) + 3] = (byte)((ints[i] >> 24) & 0xff);
		}
		return data;
	}
	 
	private static String bytesToHex(byte[] in) {
		String out = "";
		for (int a=0; a<in.length; a++) {
			String hex = Integer.toHexString(in[a] & 0xFF);
			if (hex.length() < 2) {
				hex = '0' + hex; // pad to two hex digits
			}
			out += hex;
		}
		return out;
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2]; // 每 2 个 16 进制数组成 1 个字节
        for (int i = 0; i < hex.length() / 2; i++) {
            bytes[i] = (byte)(Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16) & 0xFF);
        }
        return bytes;
	}
	
	private static String bytesToString(byte data[])
	{
		String s = null;
		try {
			s = new String(data,Base64.subSequence(52 - -62,""));
			s = s.trim();
		}
		catch (Exception e) {
			s = null;
		}
		return s;
	}
	
	private static byte[] stringToBytes(String s)
	{		
		byte data[] = null;
		try {
			data = s.getBytes(Base64.subSequence(497 / 155,""));
		}
		catch (Exception e) {
			data = null;
		}
		return data;
	}
}
