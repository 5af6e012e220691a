/*
 * Null-tolerant array checks: a null array and a zero-length array both count as empty, and length
 * reports 0 for null.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}
	
	public static boolean isEmpty(short[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Object[] array)
    {
		return array == null || array.length == 0;
    }

	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}
}
