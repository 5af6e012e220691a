/*
 * Keeps module items by name, and every method synchronizes on the list, so lookups, puts and
 * copies never interleave.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

// the modules of an application instance by name, in the order they were loaded
public class ModuleList
{
	/**
	 * A put under a name that already exists replaces the item but keeps its first position,
	 * because LinkedHashMap order follows first insertion.
	 */
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	// a copy: callers walk it while modules load or unload
	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
