/*
 * Encodes and decodes the AMF3 building blocks that the AMF classes share: U29 integers of one to
 * four bytes, and strings that are either inline or an index into the reader's string table.
 * Writing never uses string references. Reading adds each non-empty inline string to the context
 * so later references can resolve.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF3 primitives: the variable length 29 bit integer (U29) and strings with their reference table.
 */
public class AMF3Utils
{
	/**
	 * The signed 29-bit range; values outside it lose their high bits when written as an AMF3
	 * integer.
	 */
	public static final int MAXINT = 0x0FFFFFFF;
	public static final int MININT = -0x10000000;

	public static int deserializeInt(ByteBuffer data)
	{
		int value = 0;
		// Each of the first three bytes gives 7 bits, and a set top bit means more bytes follow;
		// e.g. 0x81 0x00 reads as (1 << 7) | 0 = 128.
		for (int i = 0; i < 3; i++)
		{
			int b = data.get() & 0xff;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7f);
		}
		// the fourth byte carries 8 bits
		value = (value << 8) | (data.get() & 0xff);
		return value;
	}

	/** U29 read as a signed 29 bit integer (AMF3 integer type) */
	public static int deserializeSignedInt(ByteBuffer data)
	{
		int value = deserializeInt(data);
		// Bit 28 is the sign; it is copied into bits 29 to 31, so 0x1FFFFFFF reads as -1.
		if ((value & 0x10000000) != 0)
			value |= 0xE0000000;
		return value;
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Only the low 29 bits are kept, so a negative int goes out in four bytes and reads back
		// through deserializeSignedInt.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			// E.g. 300 writes 0x82 (300 >> 7 = 2, flagged), then 0x2C (300 & 0x7F = 44).
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7f) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			// The shifts are 22, 15 and 8 because the last byte carries a full 8 bits, matching
			// deserializeInt.
			out.write(((value >> 22) & 0x7f) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		// 0x01 is the flag of an inline string of length 0, the same empty string that ends an
		// associative array part.
		out.write(0x01);
	}

	/** A string without reference handling: U29 length flag and UTF-8 bytes. */
	public static void serializeStringValue(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}

	public static String deserializeString(ByteBuffer data, AMFDataContextDeserialize context)
	{
		int flag = deserializeInt(data);
		// An even flag is a reference: flag >> 1 indexes the strings already read in this AMF3
		// run.
		if ((flag & 1) == 0)
			return context.getString(flag >> 1);

		int len = flag >> 1;
		// The empty string returns without entering the table, so references count only non-empty
		// strings.
		if (len == 0)
			return "";

		byte[] bytes = new byte[len];
		data.get(bytes);
		String value = new String(bytes, StandardCharsets.UTF_8);
		context.addString(value);
		return value;
	}
}
