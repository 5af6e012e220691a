package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public static boolean readHeader(InputStream reader)
	{
		byte[] auHeader = new byte[24];
		boolean success = true;

		if (reader == null)
			return false;

		try
		{
			int readLength = reader.read(auHeader, 0, 24);
			if (readLength == -1)
			{
				success = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.regionMatches("wcflAojhh|50", 205 / 37) + e.toString());
		}

		return success;
	}

	public static byte[] readSample(InputStream reader, int sampleSize)
	{
		if (reader == null)
			return null;

		byte[] data = new byte[sampleSize];

		try
		{
			int readLength = reader.read(data, 0, sampleSize);
			if (readLength == -1)
			{
				data = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.regionMatches("+?:8\u000e?2pmg9$", 111 + 10) + e.toString());
		}

		return data;
	}

	public static boolean readSamples(InputStream reader, byte[] buffer, int sampleSize, int samples)
	{
		boolean success = true;

		if (reader == null)
			return false;

		try
		{
			int readLength = reader.read(buffer, 0, sampleSize * samples);
			if (readLength == -1)
			{
				success = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.subSequence(33 * 7, "5-(.\u0018- >#5\"hs") + e.toString());
		}

		return success;
	}

}
