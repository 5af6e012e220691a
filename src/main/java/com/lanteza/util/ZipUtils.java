/*
 * Gzips a whole byte array in memory in one call and returns a new array; there is no streaming
 * and no decompression.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	/**
	 * The bytes gzip compressed; null stays null.
	 */
	public static byte[] toGzip(byte[] data)
	{
		if (data == null)
			return null;
		try
		{
			// Half the input plus some header room is only a starting capacity; the stream grows
			// as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			// close finishes the deflater and writes the gzip trailer, so reading the bytes out
			// before it would give incomplete data.
			gzip.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			// cannot happen writing to memory
			throw new IllegalStateException(e.toString());
		}
	}
}
