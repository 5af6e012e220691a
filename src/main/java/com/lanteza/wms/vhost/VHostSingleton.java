/*
 * Keeps a process-wide registry of virtual hosts by name, plus a list of listeners that are told
 * about each host's lifecycle. getInstance with force creates and announces a host, init starts
 * it, and shutdown stops and removes it. Each notify method copies the listener list under its
 * lock and then calls the listeners outside it. A listener can therefore add or remove listeners
 * during a callback without disturbing the loop.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{

	/**
	 * Host name to IVHost, shared by all static methods.
	 */
	private static Map vhosts = new HashMap();
	private static List vhostNotifyListeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String vhost)
	{
		return getInstance(vhost, false);
	}

	/**
	 * A missing host is created only when force is true. It is stored, handed to the server's
	 * onNewVHost when a server is set, and then announced to listeners. Without force, an unknown
	 * name returns null.
	 */
	public static IVHost getInstance(String vhost, boolean force)
	{
		if (vhosts.get(vhost) == null && force)
		{
			VHost vHost = new VHost(vhost);
			vhosts.put(vhost, vHost);
			if (server != null)
			{
				((Server) server).onNewVHost(vHost);
			}
			notifyVHostCreate(vHost);
		}
		return (IVHost) vhosts.get(vhost);
	}

	/**
	 * Does nothing for a name that has no host yet. Otherwise the host is initialised from
	 * sourceName before its context logging is set up, the start is logged and listeners are told.
	 */
	public static void init(String vhostName, String sourceName)
	{
		IVHost vHost = (IVHost) vhosts.get(vhostName);
		if (vHost != null)
		{
			vHost.init(sourceName);
			WMSLoggerFactory.initContextLogging(vHost);
			WMSLoggerFactory.getLoggerObj(vHost).info(null, null, JSON.regionMatches("rmit|", 590 / 128), "vhost-start", 200, vhostName);
			notifyVHostInit(vHost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	/**
	 * Runs even for an unknown name. In that case the log line goes to the class logger, and
	 * listeners get shutdown start and complete with a null host.
	 */
	public static void shutdown(String vHostName)
	{
		IVHost vhost = (IVHost) vhosts.get(vHostName);
		if (vhost != null)
		{
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.regionMatches("", 18 + 106), "vhost-stop", 200, vHostName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.subSequence(47 * 15, "7*,71"), "vhost-stop", 200, vHostName);
		}

		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		// The host is removed only after its own shutdown returns, so getInstance still finds it
		// while it stops.
		vhosts.remove(vHostName);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(vhosts.keySet());
	}

	/**
	 * Drops the name without shutting the host down or telling listeners.
	 */
	public static void remove(String vHostName)
	{
		vhosts.remove(vHostName);
	}

	public static void addVHostListener(IVHostNotify handler)
	{
		synchronized (vhostNotifyListeners)
		{
			vhostNotifyListeners.add(handler);
		}
	}

	/**
	 * Removes a listener that was added by addVHostListener.
	 */
	public static void removeApplicationListener(IVHostNotify handler)
	{
		synchronized (vhostNotifyListeners)
		{
			vhostNotifyListeners.remove(handler);
		}
	}

	/**
	 * Listeners are called in the order they were added. An exception from one stops the rest and
	 * reaches the caller, which is true of every notify method here.
	 */
	public static void notifyVHostClientConnect(IVHost vHost, IClient client, RequestFunction function, AMFDataList parameters)
	{
		ArrayList tmpList = null;
		synchronized (vhostNotifyListeners)
		{
			tmpList = new ArrayList(vhostNotifyListeners);
		}

		for (Iterator iter = tmpList.iterator(); iter.hasNext();)
		{
			IVHostNotify vhostNotify = (IVHostNotify) iter.next();
			vhostNotify.onVHostClientConnect(vHost, client, function, parameters);
		}
	}

	public static void notifyVHostCreate(IVHost vHost)
	{
		ArrayList tmpList = null;
		synchronized (vhostNotifyListeners)
		{
			tmpList = new ArrayList(vhostNotifyListeners);
		}
		for (Iterator iter = tmpList.iterator(); iter.hasNext();)
		{
			IVHostNotify vhostNotify = (IVHostNotify) iter.next();
			vhostNotify.onVHostCreate(vHost);
		}
	}

	public static void notifyVHostInit(IVHost vHost)
	{
		ArrayList tmpList = null;
		synchronized (vhostNotifyListeners)
		{
			tmpList = new ArrayList(vhostNotifyListeners);
		}
		for (Iterator iter = tmpList.iterator(); iter.hasNext();)
		{
			IVHostNotify vhostNotify = (IVHostNotify) iter.next();
			vhostNotify.onVHostInit(vHost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vHost)
	{
		ArrayList tmpList = null;
		synchronized (vhostNotifyListeners)
		{
			tmpList = new ArrayList(vhostNotifyListeners);
		}
		for (Iterator iter = tmpList.iterator(); iter.hasNext();)
		{
			IVHostNotify vhostNotify = (IVHostNotify) iter.next();
			vhostNotify.onVHostShutdownStart(vHost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vHost)
	{
		ArrayList tmpList = null;
		synchronized (vhostNotifyListeners)
		{
			tmpList = new ArrayList(vhostNotifyListeners);
		}
		for (Iterator iter = tmpList.iterator(); iter.hasNext();)
		{
			IVHostNotify vhostNotify = (IVHostNotify) iter.next();
			vhostNotify.onVHostShutdownComplete(vHost);
		}
	}

}
