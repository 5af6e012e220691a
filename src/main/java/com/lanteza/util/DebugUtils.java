/*
 * Turns byte arrays into hex text (a plain list, a hex and ASCII dump, and a code-style list),
 * formats second and millisecond durations, writes bytes to a file and inspects stack traces. Each
 * formatter returns a fixed placeholder string for null data.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return Base64.subSequence(28 - 49, "w\"8\"#p!&!j");
		return formatBytesShort(data, 0, data.length);
	}

	/**
	 * Each byte becomes two lowercase hex digits and a space, so {0x0A, 0xFF} gives "0a ff ".
	 * Output stops at 20480 bytes, and indices past the end of the array are skipped.
	 */
	public static String formatBytesShort(byte[] data, int offset, int length)
	{
		if (data == null)
			return JSON.regionMatches(":i}ef+|y|1", 568 / 87);

		StringBuffer hex = new StringBuffer();
		if (length > 20 * 1024)
			length = 20 * 1024;
		for (int i = 0; i < length; i++)
		{
			if (i + offset < data.length)
			{
				int b = 0xff & data[i + offset];
				String s = toPaddedHex(b);
				hex.append(s + " ");
			}
		}

		return hex.toString();
	}

	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return Base64.subSequence(329 / 68, "8kskd)z\u007f~3");
		return formatBytes(data, 0, data.length);
	}

	public static String formatBytes(byte[] data, boolean printOffset)
	{
		if (data == null)
			return JSON.regionMatches("y(2$%j;8?p", 5 - -64);
		return formatBytes(data, 0, data.length, printOffset);
	}

	public static String formatBytes(byte[] data, int offset, int length)
	{
		if (data == null)
			return JSON.regionMatches("q :<=r# 'h", 3 + 106);
		return formatBytes(data, offset, length, false);
	}

	/**
	 * Prints 16 bytes per line: the hex values, then an ASCII column in which bytes below 32 show
	 * as '.', with an extra gap after the eighth byte. When printOffset is set, each line begins
	 * with the formatted offset.
	 */
	public static String formatBytes(byte[] data, int offset, int length, boolean printOffset)
	{
		if (data == null)
			return JSON.regionMatches("7bxbc0afa*", 79 - 36);

		StringBuffer hex = new StringBuffer();
		StringBuffer ascii = new StringBuffer();
		int count = 0;

		if (length > 20 * 1024)
			length = 20 * 1024;
		for (int i = 0; i < length; i++)
		{
			if (i + offset < data.length)
			{
				if (printOffset && count % 16 == 0)
					hex.append(String.format(JSON.regionMatches("rm=`{", 8 - 49), i + offset));

				int b = 0xff & data[i + offset];
				String s = toPaddedHex(b);
				hex.append(s + " ");

				if (b < 32)
					ascii.append(".");
				else
					ascii.append((char) data[i + offset]);
				count++;
				if (count % 16 == 0)
				{
					hex.append(" " + ascii.toString() + "\n");
					ascii.setLength(0);
				}
				else if (count % 8 == 0)
				{
					hex.append(Base64.subSequence(33 - 48, "qr"));
					ascii.append(" ");
				}
			}
		}
		// Flushes the ASCII column of a final partial line.
		if (ascii.length() > 0)
			hex.append(" " + ascii.toString() + "\n");
		else
			hex.append("\n");

		return hex.toString();
	}

	/*
	 * shows in format usefull for parsing into code
	 */
	public static String formatBytesStruct(byte[] data)
	{
		if (data == null)
			return JSON.regionMatches("u$> !n?$#l", 45 * 13);
		return formatBytesStruct(data, 0, data.length);
	}

	/**
	 * Unlike the other formatters, this one has no 20480-byte cap; it puts eight formatted entries
	 * on each line.
	 */
	public static String formatBytesStruct(byte[] data, int offset, int length)
	{
		if (data == null)
			return Base64.subSequence(-20 - 30, "r!%=>s$!$i");

		StringBuffer hex = new StringBuffer();
		StringBuffer ascii = new StringBuffer();
		int count = 0;

		for (int i = 0; i < length; i++)
		{
			if (i + offset < data.length)
			{
				int b = 0xff & data[i + offset];
				String s = toPaddedHex(b);
				hex.append(Base64.subSequence(58 - 31, "3~djz)1z") + s + JSON.regionMatches("he", 37 + 63));

				count++;
				if (count % 8 == 0)
				{
					hex.append("\n");
				}
			}
		}
		if (ascii.length() > 0)
			hex.append(" " + ascii.toString() + "\n");
		else
			hex.append("\n");

		return hex.toString();
	}

	/**
	 * Always pads to two hex digits, so 10 gives the prefix plus "0a"; the int version below does
	 * not pad.
	 */
	public static String toHex(byte val)
	{
		String hex = Integer.toHexString(val&0xff);
		while (hex.length() < 2)
		{
			hex = "0" + hex;
		}

		return Base64.subSequence(19 + 23, ":s") + hex;
	}
	
	public static String toHex(int val)
	{
		String hex = Integer.toHexString(val);
		return JSON.regionMatches("/8", 55 * 57) + hex;
	}

	public static String toLong(long val)
	{
		String hex = Long.toHexString(val);
		return Base64.subSequence(244 / 71, "3|") + hex;
	}

	/**
	 * For example, 10 gives "0a" and 255 gives "ff".
	 */
	private static String toPaddedHex(int b)
	{
		String s = Integer.toHexString(b);
		if (s.length() < 2)
			s = "0" + s;
		return s;
	}

	/**
	 * Returns null, without creating the file, for a null or empty array; a failed write is logged
	 * and also returns null.
	 */
	public static File byteArrayToFile(byte[] array, String filename)
	{
		File outFile = new File(filename);
		if (array == null || array.length == 0)
			return null;
		try
		{
			RandomAccessFile out = new RandomAccessFile(outFile, JSON.regionMatches("tp", 1516 / 252));
			out.write(array);
			out.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.subSequence(1 + 115, "\u0011'$8*y9)9<*6nf\"emic'") + outFile.getAbsolutePath(), e);
			outFile = null;
		}
		return outFile;
	}
	

	/**
	 * For example, 3725 gives hr 1, mn 2 and sec 5; a leading "-" or space is passed first to mark
	 * the sign.
	 */
	public static String formatSeconds(long seconds)
	{
		
		long hr = seconds / 3600;
		long rem = seconds % 3600;
		long mn = rem / 60;
		long sec = rem % 60;
		
		String hrs = Base64.subSequence(-53 - -63, "/x)=:k*4\"!p/3'*}");

		return String.format(hrs, seconds<0?"-":" ", hr, mn, sec);
	}
	
	/**
	 * For example, 3725042 ms formats 3725 seconds and appends 42 ms.
	 */
	public static String formatMilliseconds(long milliSeconds)
	{
		String hrs = formatSeconds(milliSeconds / 1000);
		
		long ms = (milliSeconds % 1000);
        
        return String.format(JSON.regionMatches("u\"|vdf2", -53 - -5), hrs, ms);
	}
	
	/**
	 * DateFormat.getDateTimeInstance uses the JVM's default locale and time zone.
	 */
	public static String formatUtcTime(long time)
	{
		DateFormat format = DateFormat.getDateTimeInstance();
		return(format.format(new Date(time)));
	}

	
	public static String stackTraceToString(Throwable e)
	{
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    e.printStackTrace(pw);
	    return sw.toString();
	}	
	
	/**
	 * Matches the method name only, ignoring the class. The trace includes this method's own
	 * frame, so asking for its name always returns true.
	 */
	public static boolean doesStackContainMethod(String functionName)
	{
		boolean result = false;
	    StackTraceElement[] elements = (new Exception()).getStackTrace();
	    for (StackTraceElement e:elements)
	    {
	    	if (e.getMethodName().equals(functionName))
	    	{
	    		result = true;
	    		break;
	    	}
	    }
	    return result;
	}
	
}
