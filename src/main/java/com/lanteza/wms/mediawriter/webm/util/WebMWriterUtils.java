/*
 * Each write method appends one complete element to a WebMWriterOutputStream. Master elements are
 * written in two ways. pushGroupStart writes an 8 byte size placeholder and returns its offset,
 * and popGroupStart, called after the contents, computes the data length from the stream size and
 * patches it in, so pushes and pops must nest. writeGroupStart writes a known or unknown size up
 * front.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * Writes EBML (Matroska/WebM) elements: the element id in its own bytes, the data size as a variable length
 * integer, then the data.
 */
public class WebMWriterUtils
{
	/**
	 * All 56 value bits set: in an 8 byte size field this is the unknown-size marker.
	 */
	public static final long SIZE_UNKNOWN = 0x00FFFFFFFFFFFFFFL;
	public static final int SIZE_FIELD_LENGTH = 8;

	/**
	 * Shared by all calls; SecureRandom is thread safe.
	 */
	private static final SecureRandom random = new SecureRandom();

	public static void writeId(WebMWriterOutputStream out, long id)
	{
		int len = 1;
		// Ids carry their own length marker, so only their significant bytes are written, at most
		// 4. Example: 0x1654AE6B writes four bytes and 0xAE writes one.
		while (len < 4 && (id >>> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(id >>> (8 * i)) & 0xff);
	}

	// a size as the shortest variable length integer (the all ones value of a length means unknown, so it is avoided)
	public static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// A size of len bytes holds 7 * len value bits, and the value 2^(7*len) - 1 is the
		// all-ones unknown marker, hence >=. Example: 127 takes two bytes (0x40 0x7F), while 126
		// fits in one (0xFE).
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(out, size, len);
	}

	private static void writeSize(WebMWriterOutputStream out, long size, int len)
	{
		byte[] b = sizeBytes(size, len);
		out.write(b, 0, b.length);
	}

	private static byte[] sizeBytes(long size, int len)
	{
		byte[] b = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			b[i] = (byte)(size & 0xff);
			size >>>= 8;
		}
		// Sets the length marker bit in the first byte, so size must fit in 7 * len bits or the
		// marker would merge with value bits.
		b[0] |= (byte)(0x80 >>> (len - 1));
		return b;
	}

	/**
	 * Starts a master element whose size is filled in by popGroupStart.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		// Taken after the id is written, so it is the offset of the size field.
		WebMWriterGroupItem item = new WebMWriterGroupItem(out.size());
		writeSize(out, 0, SIZE_FIELD_LENGTH);
		return item;
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item)
	{
		// Everything written after the 8 byte field is the element's data. Example: a field at
		// offset 10 with a stream size of 50 gives 50 - 18 = 32.
		long dataSize = out.size() - (item.getSizeOffset() + SIZE_FIELD_LENGTH);
		byte[] b = sizeBytes(dataSize, SIZE_FIELD_LENGTH);
		out.writeAt(item.getSizeOffset(), b, 0, b.length);
	}

	/**
	 * Starts a master element of a given size (SIZE_UNKNOWN for a live segment) whose contents follow.
	 */
	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		// Masked to 56 bits so the marker bit stays clear; SIZE_UNKNOWN passes through unchanged
		// as the unknown marker.
		writeSize(out, size & SIZE_UNKNOWN, SIZE_FIELD_LENGTH);
	}

	private static void writeUnsigned(WebMWriterOutputStream out, long id, long value)
	{
		int len = 1;
		// The shortest big-endian form of at least one byte, so 0 is written as a single 0x00
		// byte.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeId(out, id);
		writeSize(out, len);
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >>> (8 * i)) & 0xff);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, long value)
	{
		writeUnsigned(out, id, value);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		writeUnsigned(out, id, value);
	}

	// a float element, 8 bytes
	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeId(out, id);
		// Always 8 bytes, so the value keeps full double precision.
		writeSize(out, 8);
		for (int i = 7; i >= 0; i--)
			out.write((int)(bits >>> (8 * i)) & 0xff);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		byte[] b = null;
		try
		{
			// A null string is written as an empty element.
			b = (value == null ? "" : value).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			b = new byte[0];
		}
		writeBytes(out, id, b);
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] value)
	{
		writeId(out, id);
		// The array's length is the element size, so value must not be null.
		writeSize(out, value.length);
		out.write(value, 0, value.length);
	}

	// a random 8 byte unique id (e.g. TrackUID), never all zero
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		do
		{
			random.nextBytes(uuid);
		}
		while (isZero(uuid));
		return uuid;
	}

	private static boolean isZero(byte[] b)
	{
		for (int i = 0; i < b.length; i++)
		{
			if (b[i] != 0)
				return false;
		}
		return true;
	}
}
