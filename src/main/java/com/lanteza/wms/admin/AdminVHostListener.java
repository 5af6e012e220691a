/*
 * Tracks the lifecycle of each vhost for the admin interface, publishing the vhost and its parts
 * to the Apache Commons Modeler JMX registry. It also attaches child listeners to each vhost that
 * publish its idle workers, applications and acceptors. onVHostCreate attaches the idle worker
 * listener, and onVHostInit registers the components and then attaches the application and
 * acceptor listeners. onVHostShutdownComplete unregisters the components and detaches all three
 * listeners. The three maps, keyed by vhost and guarded by this object's monitor, hold the
 * listeners so shutdown can detach exactly the instances that were attached.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	private AdminAgent	agent = null;
	
	/**
	 * Maps each vhost to the listener attached to it; entries are put during create or init and
	 * removed at shutdown, always inside synchronized(this).
	 */
	private Map	applicationListeners = new HashMap();
	private Map	acceptorListeners = new HashMap();
	private Map	idleWorkerListeners = new HashMap();
	
	/**
	 * Gates only the registrations this class makes itself; child listeners are attached even when
	 * it is false, and each reads its own flag.
	 */
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent agent)
	{
		this.agent  = agent;
		
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 764/153).toLowerCase());
	}
	
	private final String buildObjectName(IVHost vhost)
	{
		// Every component name of a vhost starts with this base, which onVHostInit and
		// onVHostShutdownComplete extend with per-component suffixes.
		return Base64.subSequence(72-56, "") + vhost.getName();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostCreate(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostCreate(IVHost vhost) 
	{
		try
		{
			// The idle worker listener is attached at create time, before init, whatever the
			// enabled flag says.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener	listener = new AdminVHostIdleWorkerListener(agent, vhost);
				// The map entry lets onVHostShutdownComplete find and detach this exact listener
				// later.
				idleWorkerListeners.put(vhost, listener);
				vhost.addIdleWorkerListener(listener);
			}
		}
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.subSequence(80-54, "")+e.toString());
        }
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostInit(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostInit(IVHost vhost) 
	{
		try
		{
			if(enabled)
			{
				String objName=buildObjectName(vhost);

				// Eighteen components are registered in this run, each under the base name plus
				// its own suffix, and onVHostShutdownComplete removes eighteen names in turn.
				Registry.getRegistry(null, null).registerComponent(vhost, objName+Base64.subSequence(730/105, ""), vhost.getClass().getName());
				// The cast to VHost is needed because getWatchDogThread is called on the concrete
				// class. A vhost of another class throws ClassCastException, which the catch below
				// logs, and every later step of this method, including the listener attachment, is
				// skipped.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), objName+JSON.regionMatches("", 27 - -56), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), objName+JSON.regionMatches("", 77-17), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), objName+Base64.subSequence(-49 - -18, ""), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), objName+JSON.regionMatches("", 934/210), vhost.getTransportThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), objName+JSON.regionMatches("", 126+20), vhost.getIoPerformanceCounter().getClass().getName());
				// Indexed IO counters are registered in the order 0, 1, 2, 4, 3, each under its
				// own suffix.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), objName+JSON.regionMatches("", 277/69), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), objName+JSON.regionMatches("", 48-14), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), objName+JSON.regionMatches("", 1567/252), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), objName+JSON.regionMatches("", 7*57), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), objName+Base64.subSequence(21*23, ""), vhost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), objName+Base64.subSequence(17*63, ""), vhost.getProperties().getClass().getName());
				// The connection counters follow the same pattern as the IO counters: the total
				// first, then indexes 0, 1, 2, 4 and 3.
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), objName+Base64.subSequence(29*55, ""), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), objName+Base64.subSequence(13*35, ""), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), objName+Base64.subSequence(37-10, ""), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), objName+Base64.subSequence(30+77, ""), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), objName+Base64.subSequence(426/80, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), objName+Base64.subSequence(702/123, ""), vhost.getConnectionCounter(3).getClass().getName());

				StreamList streamTypes = vhost.getStreamTypes();
				// A vhost with no stream types skips this loop. Otherwise each stream type name
				// yields two entries, one for the stream definition and one for its properties,
				// both with the type name embedded in the object name.
				if (streamTypes!=null)
				{
					List<String> streamTypeNames = streamTypes.getStreamTypeNames();
					for(String streamTypeName : streamTypeNames)
					{
						StreamItem streamItem = streamTypes.getStreamDef(streamTypeName);
						Registry.getRegistry(null, null).registerComponent(streamItem, objName+Base64.subSequence(-28-22, "")+streamTypeName+JSON.regionMatches("", 131/40), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), objName+Base64.subSequence(24+127, "")+streamTypeName+Base64.subSequence(-29 - -32, ""), streamItem.getProperties().getClass().getName());
					}
				}

			}

			// This block runs whether or not enabled is set, but only after every registration
			// above has succeeded, since an exception jumps straight to the catch.
			synchronized(this)
			{
				// Application and acceptor listeners are attached at init rather than create, so
				// they exist only for vhosts that reached this point.
				AdminApplicationListener	applicationListener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
				
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
        catch (Exception e) 
        {
            // Errors are logged rather than thrown, so vhost startup continues even when
            // publishing fails.
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.regionMatches("", 15-39)+e.toString());
        }
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownStart(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostShutdownStart(IVHost vhost) 
	{
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownComplete(com.lanteza.wms.vhost.IVHost)
	 */
	public void onVHostShutdownComplete(IVHost vhost)
    {
	    try
	    {
	    	if(enabled)
	    	{
	    		String objName=buildObjectName(vhost);

    	    	// Each name removed here has to equal the one registered in onVHostInit for the
    	    	// registry to find it.
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(630/204, ""));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+JSON.regionMatches("", 43+12));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+JSON.regionMatches("", 53-49));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(33-8, ""));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+JSON.regionMatches("", 59*17));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(43 - -18, ""));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+JSON.regionMatches("", 473/97));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+JSON.regionMatches("", 67+52));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+JSON.regionMatches("", 695/111));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(32+101, ""));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(1312/246, ""));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+JSON.regionMatches("", -44-50));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(24+91, ""));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(85+76, ""));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(123-49, ""));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(889/219, ""));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(1099/172, ""));
    	    	Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(828/214, ""));

				// This loop repeats the two-per-type pattern of onVHostInit, so it removes the
				// matching entries only if getStreamTypes returns the same names it did then.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes!=null)
				{
					List<String> streamTypeNames = streamTypes.getStreamTypeNames();
					for(String streamTypeName : streamTypeNames)
					{
						Registry.getRegistry(null, null).unregisterComponent(objName+JSON.regionMatches("", 27*27)+streamTypeName+Base64.subSequence(-32 - -60, ""));
						Registry.getRegistry(null, null).unregisterComponent(objName+Base64.subSequence(659/111, "")+streamTypeName+JSON.regionMatches("", 104+110));
					}
				}
	    	}
    	
			// The listeners are taken out of the maps under the lock, and the vhost calls run
			// after it is released, so the monitor is held only for the map updates.
			AdminApplicationListener	applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;

	    	synchronized(this)
	    	{
		    	applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
		    	acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
		    	idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
	    	}
	    	// A null result means no listener was stored for this vhost, for example when init
	    	// never ran, so there is nothing to detach.
	    	if(applicationListener!=null)
	    	    vhost.removeApplicationListener(applicationListener);
	    	
	    	if(acceptorListener!=null)
	    	    vhost.removeAcceptorListener(acceptorListener);

	    	if(idleWorkerListener!=null)
	    	    vhost.removeIdleWorkerListener(idleWorkerListener);
	    }
        catch (Exception e) 
        {
            // An exception from any unregister call lands here, and the listener detach steps
            // above are then skipped for this vhost.
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.subSequence(62 - -58, "")+e.toString());
        }
    }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostClientConnect(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.client.IClient, com.lanteza.wms.request.RequestFunction, com.lanteza.wms.amf.AMFDataList)
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) 
	{
		
	}	
}
