/*
 * Publishes loaded modules in the commons-modeler Registry. On load it registers the module item
 * and, if one exists, its instance object, and on unload it removes both. Names join the vhost,
 * encoded application and instance names and the module name with a per-object suffix. The
 * listener acts only when the constructor finds its key in the server's admin interface object
 * list, and exceptions are logged, not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean enabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = app;
		this.applicationInstance = appInstance;
		
		// The check is made once, so toggling the key in the admin interface object list later has
		// no effect on this listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 56 - -34).toLowerCase());
	}

	private final String buildModuleName(ModuleItem module)
	{
		// The module name is appended as is, while the application and instance names are
		// URL-encoded.
		return Base64.subSequence(63 * 57, "") + vhost.getName() + JSON.regionMatches("", 909 / 220) + 
				URLUtils.encodeValue(application.getName()) + Base64.subSequence(27 * 45, "") + 
				URLUtils.encodeValue(applicationInstance.getName()) + JSON.regionMatches("", 100 + 82) + 
				module.getName();
	}
	
	@Override
	public void onModuleLoad(ModuleItem module)
	{
		try
		{
			if (enabled)
			{
				// register admin objects...
				Registry.getRegistry(null, null).registerComponent(module, buildModuleName(module) + JSON.regionMatches("", 126 + 45), module.getClass().getName());
				// Some modules have no instance object, and then only the module item is
				// registered.
				Object instance = module.getInstance();
				// The instance is registered under the module's class name key only after the item
				// itself succeeded.
				if (instance != null)
					Registry.getRegistry(null, null).registerComponent(instance, buildModuleName(module) + Base64.subSequence(54 - -46, ""), instance.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.subSequence(1061 / 253, "") + e.toString());
		}
	}

	@Override
	public void onModuleUnload(ModuleItem module)
	{
		try
		{
			if (enabled)
			{
				// unregister admin objects...
				Registry.getRegistry(null, null).unregisterComponent(buildModuleName(module) + Base64.subSequence(26 + 118, ""));
				// Whether to unregister the instance depends on getInstance at unload time, not on
				// what was registered at load time.
				if (module.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleName(module) + JSON.regionMatches("", 23 * 17));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.subSequence(575 / 162, "") + e.toString());
		}
	}

}
