/*
 * Reacts to application instances being created and destroyed. On create it can register the
 * instance, its properties, its connection and I/O counters and its media-caster stream manager as
 * components in the Apache Commons Modeler registry. It then builds one client, media stream,
 * shared object, module and media caster listener for the instance, attaches each, and keeps each
 * in a map keyed by the instance. On destroy it unregisters the same number of names, then takes
 * the stored listeners out of the maps and detaches them. Both callbacks share the five maps, and
 * every read or write of them is done under this object's lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object serves every instance of a single application: the vhost and application given here
 * are stored once, passed to each per-instance listener, and supply the fixed part of every
 * registry name.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify {

	public final static String APPLICATIONINSTANCE_OBJECTNAME = "";
	public final static String APPLICATIONINSTANCE_FILTERNAME = "";	
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	
	/**
	 * Each of these five maps goes from an application instance to the listener built for it in
	 * onApplicationInstanceCreate; they are plain HashMaps, so every access below is inside
	 * synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap(); 
	private Map mediaCasterListeners = new HashMap(); 

	/**
	 * Controls only the registry calls in both callbacks; the listener wiring runs whatever its
	 * value.
	 */
	private boolean registerJmx = true;
	
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// Read once per object: true only if the server's admin interface object list contains the
		// lowercased string returned by the helper, so this object does not see later changes to
		// that list.
		this.registerJmx = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(41 * 49, "").toLowerCase());
	}

	/**
	 * Joins helper-produced segments with the vhost name, the application name and the URL-encoded
	 * instance name; only the instance name is encoded, so vhost and application names go in as
	 * they are. Create and destroy both build names through this, so they get the same prefix for
	 * an instance as long as those three names do not change.
	 */
	private final String buildObjectName(IApplicationInstance applicationInstance)
	{
		return Base64.subSequence(55 - 20, "")+vhost.getName()+""+JSON.regionMatches("", 89 + 26)+application.getName()+""+
			Base64.subSequence(-66 - -15, "")+URLUtils.encodeValue(applicationInstance.getName());
	}
	
	@Override
	public void onApplicationInstanceCreate(IApplicationInstance applicationInstance)
	{
		try
    	{
			
			if (this.registerJmx)
			{
    		    // Each call registers one object under the instance prefix plus its own
    		    // helper-produced suffix, typed by the object's runtime class name; if any call
    		    // throws, the remaining registrations and all listener wiring below are skipped
    		    // for this instance.
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance, buildObjectName(applicationInstance)+Base64.subSequence(63 * 45, ""),applicationInstance.getClass().getName());
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getProperties(), buildObjectName(applicationInstance)+JSON.regionMatches("", 11 * 39),applicationInstance.getProperties().getClass().getName());    		    
    		    
    		    // connection counters, overall and by context index
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(), buildObjectName(applicationInstance)+JSON.regionMatches("", 19 * 37),applicationInstance.getConnectionCounter().getClass().getName());
    		    // Per-index connection counters are registered for indices 0 through 4, with 4
    		    // before 3, each under its own suffix.
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(0), buildObjectName(applicationInstance)+JSON.regionMatches("", 55 * 63),applicationInstance.getConnectionCounter(0).getClass().getName());
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(1), buildObjectName(applicationInstance)+JSON.regionMatches("", 92 + 7),applicationInstance.getConnectionCounter(1).getClass().getName());
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(2), buildObjectName(applicationInstance)+Base64.subSequence(31 * 3, ""),applicationInstance.getConnectionCounter(2).getClass().getName());
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(4), buildObjectName(applicationInstance)+Base64.subSequence(707 / 109, ""),applicationInstance.getConnectionCounter(4).getClass().getName());
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(3), buildObjectName(applicationInstance)+Base64.subSequence(58 - 42, ""),applicationInstance.getConnectionCounter(3).getClass().getName());
    		    // The I/O performance counters follow the same pattern: the overall counter first,
    		    // then indices 0 through 4.
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(), buildObjectName(applicationInstance)+JSON.regionMatches("", 96 + 91),applicationInstance.getIOPerformanceCounter().getClass().getName());
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(0), buildObjectName(applicationInstance)+Base64.subSequence(896 / 140, ""),applicationInstance.getIOPerformanceCounter(0).getClass().getName());
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(1), buildObjectName(applicationInstance)+JSON.regionMatches("", -57 - -20),applicationInstance.getIOPerformanceCounter(1).getClass().getName());
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(2), buildObjectName(applicationInstance)+Base64.subSequence(33 * 49, ""),applicationInstance.getIOPerformanceCounter(2).getClass().getName());
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(4), buildObjectName(applicationInstance)+Base64.subSequence(8 - 44, ""),applicationInstance.getIOPerformanceCounter(4).getClass().getName());
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(3), buildObjectName(applicationInstance)+JSON.regionMatches("", 37 * 21),applicationInstance.getIOPerformanceCounter(3).getClass().getName());

    		    // media caster stream manager
    		    Registry.getRegistry(null, null).registerComponent(applicationInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(applicationInstance)+Base64.subSequence(1205 / 220, ""),applicationInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
    	    
    	    // The lock makes these map updates and the removals in onApplicationInstanceDestroy
    	    // run one at a time, never interleaved.
    	    synchronized(this)
    	    {
    	    	// Every listener gets the same agent, vhost, application and instance, and is put
    	    	// in its map before it is attached, so the map holds it even if attaching throws.
    	    	AdminClientListener clientListener = new AdminClientListener(this.adminAgent, this.vhost, this.application, applicationInstance);
    	    	clientListeners.put(applicationInstance, clientListener);
    	        applicationInstance.addClientListener(clientListener);

    	        AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(this.adminAgent, this.vhost, this.application, applicationInstance);
    	        mediaStreamListeners.put(applicationInstance, mediaStreamListener);
    	        applicationInstance.addMediaStreamListener(mediaStreamListener);

    	        AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(this.adminAgent, this.vhost, this.application, applicationInstance);
    	        sharedObjectListeners.put(applicationInstance, sharedObjectListener);
	        	// The same shared object listener is attached twice, once with false and once with
	        	// true; destroy detaches it with both values as well.
	        	applicationInstance.addSharedObjectListener(sharedObjectListener, false);
	        	applicationInstance.addSharedObjectListener(sharedObjectListener, true);

    	        AdminModuleListener moduleListener = new AdminModuleListener(this.adminAgent, this.vhost, this.application, applicationInstance);
    	        moduleListeners.put(applicationInstance, moduleListener);
	        	applicationInstance.addModuleListener(moduleListener);

    	        AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(this.adminAgent, this.vhost, this.application, applicationInstance);
    	        mediaCasterListeners.put(applicationInstance, mediaCasterListener);
	        	applicationInstance.addMediaCasterListener(mediaCasterListener);
    	    }
    	} 
    	catch (Exception e)
    	{
    		// The error is logged with a helper-produced prefix and the exception text, and is not
    		// rethrown to the caller.
    		WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.regionMatches("", -19 - 36)+e.toString());
    	}
	}
	
	
	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance)
	{
		try
    	{
			if (this.registerJmx)
			{
				// Fifteen names are unregistered, as many as create registers; if any call throws,
				// the remaining names and all listener cleanup below are skipped for this
				// instance.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+JSON.regionMatches("", 3 * 21));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+Base64.subSequence(-53 - -47, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+JSON.regionMatches("", -61 - 54));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+JSON.regionMatches("", 40 + 19));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+Base64.subSequence(120 + 55, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+JSON.regionMatches("", 778 / 139));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+JSON.regionMatches("", 19 + 14));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+Base64.subSequence(5 * 3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+Base64.subSequence(14 + 19, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+JSON.regionMatches("", 28 - 20));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+Base64.subSequence(37 * 51, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+JSON.regionMatches("", -18 - 46));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+JSON.regionMatches("", 190 / 59));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+Base64.subSequence(612 / 118, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance)+Base64.subSequence(114 - 66, ""));
			}

			// Declared outside the lock so that detaching can run after the lock is released.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			synchronized(this)
	    	{
				// Map.remove returns null for an instance whose create never reached the map step,
				// and the null checks below then skip detaching; removing also drops the map's
				// reference to the instance.
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(applicationInstance);
				clientListener = (AdminClientListener)clientListeners.remove(applicationInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(applicationInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(applicationInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(applicationInstance);
	    	}
			
        	// Detaching runs without holding this object's lock, which guards only the maps.
        	if (clientListener != null)
            	applicationInstance.removeClientListener(clientListener);
			
        	if (mediaStreamListener != null)
            	applicationInstance.removeMediaStreamListener(mediaStreamListener);

        	if (moduleListener != null)
            	applicationInstance.removeModuleListener(moduleListener);

        	if (mediaCasterListener != null)
	        	applicationInstance.removeMediaCasterListener(mediaCasterListener);

        	// Both flag values were used when attaching, so both are removed.
        	if (sharedObjectListener != null)
        	{
            	applicationInstance.removeSharedObjectListener(sharedObjectListener, false);
            	applicationInstance.removeSharedObjectListener(sharedObjectListener, true);
        	}
        	
    	}
    	catch (Exception e)
    	{
    		// The failure is only logged; any listener not yet detached when the exception hit
    		// stays attached to the instance.
    		WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.regionMatches("", 215 / 46)+e.toString());
    	}
	}
}
