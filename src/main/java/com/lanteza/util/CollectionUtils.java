/*
 * Wraps size and emptiness checks and TreeMap floor lookups so that callers can pass null
 * collections and maps.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Null-safe collection helpers; null counts as empty.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	/**
	 * The greatest key less than or equal to key, or null.
	 */
	public static <V> Long floorKey(TreeMap<Long, V> map, long key)
	{
		if (map == null)
			return null;
		// Example: with keys 0, 1000 and 2000, key 1500 gives 1000 and key -5 gives null.
		return map.floorKey(Long.valueOf(key));
	}

	/**
	 * The value of the greatest key less than or equal to key, or null.
	 */
	public static <V> V floorValue(TreeMap<Long, V> map, long key)
	{
		if (map == null)
			return null;
		Map.Entry<Long, V> entry = map.floorEntry(Long.valueOf(key));
		// A key below every entry gives null, the same as a null map.
		return entry == null ? null : entry.getValue();
	}
}
