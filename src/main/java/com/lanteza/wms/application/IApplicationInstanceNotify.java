/*
 * Callbacks for an application instance being created or destroyed, registered through
 * IApplication.
 */
package com.lanteza.wms.application;

public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance applicationInstance);
	public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance);
}
