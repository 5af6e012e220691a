/*
 * Callback told when a module item is loaded and when it is unloaded.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem module);
	public void onModuleUnload(ModuleItem module);
}
