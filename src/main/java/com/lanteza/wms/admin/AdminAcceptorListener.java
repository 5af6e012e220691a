/*
 * Registers and removes an acceptor's I/O performance counter in the commons-modeler registry as
 * acceptors on a virtual host are created and destroyed. Whether it acts at all is decided once,
 * in the constructor. Both callbacks read the I/O handler from the options map and resolve it to a
 * ServerHandler. Each builds its registry name from the vhost name and host/port. Any exception is
 * caught and logged, so a failure never reaches the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify {

	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Fixed at construction; when false, both callbacks return before reading the options map.
	 */
	private boolean enabled = true;
	
	public AdminAcceptorListener(AdminAgent agent, IVHost vhost) {
		this.agent = agent;
		this.vhost = vhost;
		
		// only active when the admin interface object list contains this listener's entry
		String segName = JSON.regionMatches("", 39 + 37);
		// Only the looked-up name is lowercased, so a list entry matches only if it is also
		// lowercase.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(segName.toLowerCase());
	}
	
	/**
	 * Puts the vhost name and the host/port text, from toString(true), between fixed segments, so
	 * each acceptor gets its own name on each vhost.
	 */
	private final String buildAcceptorName(HostPort hostPort)
	{
		return Base64.subSequence(892/195,"")+vhost.getName()+""+Base64.subSequence(963/214,"")+hostPort.toString(true);
	}
	
	/**
	 * Returns null for any other adapter type or for null, since instanceof is false on null;
	 * callers then skip the registry.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter ioHandlerAdapter)
	{
		ServerHandler serverHandler = null;
		
		if (ioHandlerAdapter instanceof ServerHandler)
			serverHandler = (ServerHandler)ioHandlerAdapter;
		else if (ioHandlerAdapter instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)ioHandlerAdapter).getServerHandler();
		
		return serverHandler;
	}
	
	@Override
	public void onAcceptorCreate(HostPort hostPort, Map optionsMap)
	{
		try
		{
			if(!enabled)
				return;
			
			@SuppressWarnings("unused")
			IoAcceptor ioAcceptor = (IoAcceptor)optionsMap.get(Base64.subSequence(35*31,""));
			IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter)optionsMap.get(JSON.regionMatches("", 3*27));
			String acceptorName = buildAcceptorName(hostPort);
			
			// register the acceptor's I/O performance counter with the modeler registry
			ServerHandler serverHandler = resolveServerHandler(ioHandlerAdapter);
			if (serverHandler != null)
			{
				Registry registry = Registry.getRegistry(null, null);
				// The counter object is registered, and its runtime class name is passed as the
				// component type.
				registry.registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName+Base64.subSequence(124+91,""), serverHandler.getIoPerformanceCounter().getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.regionMatches("", 1040/171)+e.toString());
			// The create path also prints the stack trace; the destroy path below only logs.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAcceptorDestroy(HostPort hostPort, Map optionsMap)
	{
		try
		{
			if(!enabled)
				return;
			
			@SuppressWarnings("unused")
			IoAcceptor ioAcceptor = (IoAcceptor)optionsMap.get(JSON.regionMatches("", 486/111));
			IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter)optionsMap.get(Base64.subSequence(9*35,""));
			String acceptorName = buildAcceptorName(hostPort);
			
			ServerHandler serverHandler = resolveServerHandler(ioHandlerAdapter);
			if (serverHandler != null)
			{
				Registry registry = Registry.getRegistry(null, null);
				// Removal is by name alone; the handler is resolved only to decide whether to
				// unregister.
				registry.unregisterComponent(acceptorName+JSON.regionMatches("", 704/158));
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.subSequence(181/38,"")+e.toString());
		}
	}
}
