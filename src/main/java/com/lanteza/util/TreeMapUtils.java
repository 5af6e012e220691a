/*
 * Copies a key range of a TreeMap into a new TreeMap with chosen inclusive ends, and finds the
 * smallest key at or above a given key.
 */
package com.lanteza.util;

import java.util.SortedMap;
import java.util.TreeMap;

public class TreeMapUtils
{
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		TreeMap<K, V> subMap = new TreeMap<K, V>();
		// subMap includes fromKey and excludes toKey, so the flags below adjust both ends
		// afterwards.
		subMap.putAll(map.subMap(fromKey, toKey));
		
		if (!fromInclusive && subMap.containsKey(fromKey))
			subMap.remove(fromKey);
		
		if (toInclusive)
		{
			V lastValue = map.get(toKey);
			// A null stored under toKey is treated as absent and not copied.
			if (lastValue != null)
				subMap.put(toKey, lastValue);
		}
		
		return subMap;
	}
	
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K startKey)
	{
		// tailMap includes startKey itself, so an equal key is returned.
		SortedMap<K, V> tailMap = map.tailMap(startKey);
		if (tailMap.isEmpty())
			return null;
		return tailMap.firstKey();
	}
}
