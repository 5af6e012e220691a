/*
 * All number conversions go through byteArrayToLong and longToByteArray, which take a byte count
 * and a reverse flag. The int and short forms cast the long result. The class also handles hex
 * text, byte-per-char text and a prefix test.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Byte order conversions between numbers and byte arrays, hex strings and small byte array helpers.
 * Numbers are big-endian (network order) unless the reverse flag asks for little-endian.
 */
public class BufferUtils
{
	private static final char[] HEXCHARS = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] buf)
	{
		return byteArrayToInt(buf, 0, buf.length, false);
	}

	/**
	 * Four bytes big-endian from offset.
	 */
	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return byteArrayToInt(buf, offset, len, false);
	}

	/**
	 * len bytes from offset; reverse: little-endian.
	 */
	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean reverse)
	{
		// The cast keeps the low 32 bits, so four 0xff bytes give -1, while fewer bytes stay
		// positive.
		return (int)byteArrayToLong(buf, offset, len, reverse);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		// The same cast to the low 16 bits, so two 0xff bytes give -1.
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, buf.length, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean reverse)
	{
		long value = 0;
		if (reverse)
		{
			// Example: bytes 01 02 give 258 big-endian and 513 with reverse. Fewer than eight
			// bytes always give a non-negative result.
			for (int i = len - 1; i >= 0; i--)
				value = (value << 8) | (buf[offset + i] & 0xff);
		}
		else
		{
			for (int i = 0; i < len; i++)
				value = (value << 8) | (buf[offset + i] & 0xff);
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean reverse)
	{
		longToByteArray(value, buf, offset, len, reverse);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean reverse)
	{
		for (int i = 0; i < len; i++)
		{
			// Byte i is the i-th lowest byte of value, and big-endian places it counting from the
			// end. Example: 258 with len 2 gives 01 02, or 02 01 with reverse. Bytes above len are
			// dropped.
			byte b = (byte)((value >> (8 * i)) & 0xff);
			if (reverse)
				buf[offset + i] = b;
			else
				buf[offset + len - 1 - i] = b;
		}
	}

	/**
	 * The bytes as ISO-8859-1 characters (box types, chunk ids, header text).
	 */
	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)(buf[offset + i] & 0xff);
		return new String(chars);
	}

	/**
	 * Two bytes big-endian from the buffer's position, which advances.
	 */
	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Masked, so 0xffff reads as 65535 rather than -1.
		return buffer.getShort() & 0xffff;
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// A null array gives false, and an empty prefix gives true.
		if (buf == null || prefix == null || prefix.length > buf.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	/**
	 * Two lower-case hex digits a byte.
	 */
	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			// Example: 0x3c gives "3c".
			chars[i * 2] = HEXCHARS[b >> 4];
			chars[i * 2 + 1] = HEXCHARS[b & 0x0f];
		}
		return new String(chars);
	}

	/**
	 * Hex digits to bytes; white space is skipped and an odd count is read as if led by a '0'.
	 */
	public static byte[] decodeHexString(String str)
	{
		StringBuffer digits = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (!Character.isWhitespace(c))
				digits.append(c);
		}
		// Example: "abc" becomes "0abc", giving the bytes 0x0a and 0xbc.
		if (digits.length() % 2 != 0)
			digits.insert(0, '0');
		byte[] buf = new byte[digits.length() / 2];
		for (int i = 0; i < buf.length; i++)
		{
			int hi = Character.digit(digits.charAt(i * 2), 16);
			int lo = Character.digit(digits.charAt(i * 2 + 1), 16);
			// Character.digit returns -1 for anything that is not a hex digit; both cases of a-f
			// are accepted.
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("Not a hex string: " + str);
			buf[i] = (byte)((hi << 4) | lo);
		}
		return buf;
	}
}
