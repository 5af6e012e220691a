/*
 * Turns bytes into base64 text three bytes at a time and back four characters at a time, with '='
 * padding for a final group of one or two bytes. The encoder can break lines. The decoder ignores
 * anything outside the alphabet and also takes '-' and '_' as 62 and 63.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet), and the hidden-string call that the files use.
 */
public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Hidden string: returns its String argument unchanged.
	 */
	public static String subSequence(int index, String str)
	{
		// The index argument is ignored.
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len)
	{
		return encodeBytes(source, off, len, NO_OPTIONS);
	}

	/**
	 * Encodes len bytes of source from off; without DONT_BREAK_LINES a newline follows every 76 characters.
	 */
	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		boolean breakLines = (options & DONT_BREAK_LINES) == 0;
		// Capacity is four characters for every started group of three bytes, plus one newline per
		// 57 bytes (76 characters).
		StringBuffer buf = new StringBuffer(((len + 2) / 3) * 4 + len / 57 + 1);
		int lineLength = 0;
		for (int i = 0; i < len; i += 3)
		{
			int remaining = Math.min(3, len - i);
			int b0 = source[off + i] & 0xff;
			int b1 = remaining > 1 ? source[off + i + 1] & 0xff : 0;
			int b2 = remaining > 2 ? source[off + i + 2] & 0xff : 0;
			// Example: "Man" (77, 97, 110) gives indexes 19, 22, 5 and 46, that is "TWFu". "Ma"
			// alone gives "TWE=".
			buf.append(ALPHABET[b0 >> 2]);
			buf.append(ALPHABET[((b0 << 4) | (b1 >> 4)) & 0x3f]);
			buf.append(remaining > 1 ? ALPHABET[((b1 << 2) | (b2 >> 6)) & 0x3f] : '=');
			buf.append(remaining > 2 ? ALPHABET[b2 & 0x3f] : '=');
			lineLength += 4;
			// No newline is added after the last group, so the text never ends with one.
			if (breakLines && lineLength >= MAX_LINE_LENGTH && i + 3 < len)
			{
				buf.append('\n');
				lineLength = 0;
			}
		}
		return buf.toString();
	}

	/**
	 * Decodes base64 text; characters outside the alphabet (white space, line breaks) are skipped, decoding stops at '='.
	 */
	public static byte[] decode(String s)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '=')
				break;
			int value = decodeChar(c);
			if (value < 0)
				continue;
			bits = (bits << 6) | value;
			count++;
			if (count == 4)
			{
				out.write((bits >> 16) & 0xff);
				out.write((bits >> 8) & 0xff);
				out.write(bits & 0xff);
				bits = 0;
				count = 0;
			}
		}
		// A tail of two characters holds 12 bits, which is one byte; three characters hold 18
		// bits, which is two bytes. Example: "TWE" gives 19, 22 and 4, so bits is 79236 and the
		// bytes are 77 and 97, that is "Ma".
		if (count == 2)
			out.write((bits >> 4) & 0xff);
		else if (count == 3)
		{
			out.write((bits >> 10) & 0xff);
			out.write((bits >> 2) & 0xff);
		}
		return out.toByteArray();
	}

	private static int decodeChar(char c)
	{
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		if (c >= '0' && c <= '9')
			return c - '0' + 52;
		if (c == '+' || c == '-')
			return 62;
		if (c == '/' || c == '_')
			return 63;
		return -1;
	}
}
