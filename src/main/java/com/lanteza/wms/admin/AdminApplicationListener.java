/*
 * Reacts to applications in a vhost being created and destroyed. On create it can register the
 * application, its properties and its connection and I/O counters as components in the Apache
 * Commons Modeler registry. It then creates an AdminApplicationInstanceListener for the
 * application, attaches it and keeps it in a map keyed by the application. On destroy it
 * unregisters the same number of names, removes the stored listener under the lock and detaches
 * it. The map is shared by both callbacks and touched only inside synchronized(this).
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object per vhost, passing its agent and vhost on to every instance listener it creates.
 */
public class AdminApplicationListener implements IApplicationNotify {

	public final static String APPLICATION_OBJECTNAME = "";
	public final static String APPLICATION_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to its AdminApplicationInstanceListener; a plain HashMap, so it is
	 * only read or changed inside synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	private boolean registerJmx = true;
	
	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Read once, from this class's own helper call; each AdminApplicationInstanceListener
		// computes its own flag separately in its constructor.
		this.registerJmx = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 39 * 61).toLowerCase());
	}

	/**
	 * Joins helper segments with the vhost name and the URL-encoded application name; the vhost
	 * name is not encoded, and the instance-level name adds an instance segment after this layout.
	 */
	private final String buildObjectName(IApplication application)
	{
		return Base64.subSequence(116 - 71, "")+vhost.getName()+""+Base64.subSequence(-48 - 26, "")+URLUtils.encodeValue(application.getName());
	}
	
	@Override
	public void onApplicationCreate(IApplication application)
	{
		try
    	{
    		if (this.registerJmx)
    		{
        		// Fourteen components are registered: the application, its properties, the overall
        		// connection counter, connection counters 0 to 4, the overall I/O counter and I/O
        		// counters 0 to 4. The first exception stops the rest and skips the listener
        		// wiring below.
        		Registry.getRegistry(null, null).registerComponent(application,buildObjectName(application) + JSON.regionMatches("", -36 - -41),application.getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application) +Base64.subSequence(33 + 25, ""),application.getProperties().getClass().getName());    		    

        		// connection counters, overall and by context index
        		Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(),buildObjectName(application) + JSON.regionMatches("", -2 - -14),application.getConnectionCounter().getClass().getName());        		
        		Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0),buildObjectName(application) + Base64.subSequence(1147 / 203, ""),application.getConnectionCounter(0).getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1),buildObjectName(application) + JSON.regionMatches("", 524 / 164),application.getConnectionCounter(1).getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2),buildObjectName(application) + JSON.regionMatches("", -21 - 40),application.getConnectionCounter(2).getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4),buildObjectName(application) + Base64.subSequence(-9 - 1, ""),application.getConnectionCounter(4).getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3),buildObjectName(application) + Base64.subSequence(50 + 7, ""),application.getConnectionCounter(3).getClass().getName());

        		Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(),buildObjectName(application) + JSON.regionMatches("", 5 * 41),application.getIoPerformanceCounter().getClass().getName());        		
        		Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0),buildObjectName(application) + Base64.subSequence(98 + 91, ""),application.getIoPerformanceCounter(0).getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1),buildObjectName(application) + Base64.subSequence(121 - 99, ""),application.getIoPerformanceCounter(1).getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2),buildObjectName(application) + JSON.regionMatches("", 274 / 53),application.getIoPerformanceCounter(2).getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4),buildObjectName(application) + JSON.regionMatches("", 1282 / 233),application.getIoPerformanceCounter(4).getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3),buildObjectName(application) + JSON.regionMatches("", 174 / 43),application.getIoPerformanceCounter(3).getClass().getName());
    		}
    	    
    	    synchronized(this)
    	    {
    	    	// Built once per application; its constructor reads the server's admin interface
    	    	// object list again to set its own registry flag.
    	    	AdminApplicationInstanceListener appInstanceListener = new AdminApplicationInstanceListener(this.adminAgent, this.vhost, application);
    	    	instanceListeners.put(application, appInstanceListener);
    	    	application.addApplicationInstanceListener(appInstanceListener);
    	    }
    	}
    	catch (Exception e)
    	{
    		// Logged with a helper-produced prefix and not rethrown.
    		WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.regionMatches("", -27 - 52)+e.toString());
    	}
	}
	
	@Override
	public void onApplicationDestroy(IApplication application)
	{
		try
    	{
    		if (this.registerJmx)
    		{
    			// Fourteen names are unregistered, as many as onApplicationCreate registers; a
    			// throw here skips the map removal below, so the listener stays in the map and
    			// stays attached.
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +Base64.subSequence(83 + 43, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +JSON.regionMatches("", 1333 / 201));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +JSON.regionMatches("", 10 + 20));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +Base64.subSequence(1071 / 246, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +Base64.subSequence(1381 / 221, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +JSON.regionMatches("", 38 + 121));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +JSON.regionMatches("", 17 * 13));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +Base64.subSequence(758 / 135, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +Base64.subSequence(1138 / 254, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +Base64.subSequence(937 / 178, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +Base64.subSequence(52 - -45, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +JSON.regionMatches("", 38 - -10));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +Base64.subSequence(60 - 36, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) +Base64.subSequence(27 * 41, ""));
    		}
    		
    		AdminApplicationInstanceListener appInstanceListener = null;

    		synchronized(this)
    		{
    			// remove returns null for an application whose create never reached the map, and
    			// the check below then skips detaching.
    			appInstanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
    		}
    		
    		// Detaching happens outside the lock, which covers only the map.
    		if (appInstanceListener != null)
    			application.removeApplicationInstanceListener(appInstanceListener);
    	}
    	catch (Exception e)
    	{
    		// Logged with its own helper-produced prefix and not rethrown.
    		WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.subSequence(55 * 51, "")+e.toString());
    	}
	}
}
