/*
 * Caches WMSLogger objects by name as a log4j LoggerFactory, and builds log4j configuration from
 * property sets. initializeLogging loads a properties file from a URL, moves keys that match
 * certain markers into dynamic log properties stored on the vhost or server, and configures log4j
 * with the rest. The initContextLogging overloads later copy those dynamic properties into a fresh
 * Properties, expand placeholders with vhost, application and instance names and paths, and
 * reconfigure log4j. The static getLoggerObj overloads read the instance field directly, so
 * getInstance must have run first. The MDC wrappers store and remove per-thread values.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	
	/**
	 * Created lazily by getInstance and shared by every static lookup below.
	 */
	private static WMSLoggerFactory instance = null;
	/**
	 * Maps a context name to its WMSLogger; only the synchronized instance methods read or write
	 * it.
	 */
	private Map loggers = new HashMap();
	
    /**
     * Repeated calls with the same name return the same cached object; the first call creates it
     * through WMSLogger.getLogger.
     */
    public synchronized WMSLogger getLoggerObj(String name)
    {
		WMSLogger d = (WMSLogger)loggers.get(name);
		if (d == null)
		{
			d = WMSLogger.getLogger(name);
			loggers.put(name, d);
		}
		return d;
    }
    
    /**
     * If a logger is already cached under this name, that one is returned and l is ignored; a
     * wrapper around l is created only when the name is absent.
     */
    public synchronized WMSLogger forceNewLoggerInstance(String name, Logger l)
    {
		WMSLogger d = (WMSLogger)loggers.get(name);
		if (d == null)
		{
			d = new WMSLogger(name, l);
			loggers.put(name, d);			
		}
		return d;
    }
    
    public static WMSLoggerFactory getInstance()
    {
    	if (instance == null)
    		instance = new WMSLoggerFactory();
    	return instance;
    }
    
    /**
     * Fills the substitution map used by copyExpandedLogProperties; the two server-home entries
     * are always added, and the other levels only when their object is non-null.
     */
    private static void populateContextMap(Map<String, String> propertyMap, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
		propertyMap.put(Base64.subSequence(53 * 57, ""), Bootstrap.getServerHome(1));
		propertyMap.put(JSON.regionMatches("", 16 + 73), Bootstrap.getServerHome(2));
		if (vhost != null)
		{
			propertyMap.put(JSON.regionMatches("", -46 + 90), vhost.getName());
			propertyMap.put(Base64.subSequence(3 - -22, ""), vhost.getHomePath());			
		}
		if (application != null)
		{
			propertyMap.put(JSON.regionMatches("", 445 / 79), application.getName());
		}
		if (appInstance != null)
		{
			propertyMap.put(Base64.subSequence(1368 / 209, ""), appInstance.getName());
		}
    }
	
	/**
	 * Seeds one entry first, so a copied source entry whose expanded key is the same overwrites
	 * it.
	 */
	private static void setDefaultLogProperties(Properties logProperties)
	{
		logProperties.setProperty(Base64.subSequence(55 * 53, ""), Base64.subSequence(918 / 242, ""));
	}
	
	/**
	 * Copies only entries whose key contains prefix and contains none of excludedPrefixes;
	 * matching uses indexOf, so a marker anywhere in the key counts, not just at its start. Both
	 * key and value are expanded against propertyMap.
	 */
	private static void copyExpandedLogProperties(Properties destProperties, Properties srcProperties, Map<String, String> propertyMap, String prefix, String[] excludedPrefixes)
	{
		Iterator<?> iterator = srcProperties.keySet().iterator();
		while(iterator.hasNext())
		{
			String key = (String)iterator.next();
			String value = srcProperties.getProperty(key);
			
			if (excludedPrefixes.length > 0)
			{
				// Example with two excluded strings: a key containing the second breaks at ap = 1,
				// and 1 < 2 skips it; a key matching neither ends with ap = 2 and is kept.
				int ap = 0;
				for(ap = 0; ap < excludedPrefixes.length; ap++)
				{
					if (key.indexOf(excludedPrefixes[ap]) >= 0)
						break;
				}
				
				if (ap < excludedPrefixes.length)	// key matched an excluded prefix
					continue;
			}
			
			if (key.indexOf(prefix) < 0)
				continue;
			
			destProperties.put(SystemUtils.expandEnvironmentVariables(key, propertyMap),SystemUtils.expandEnvironmentVariables(value, propertyMap));			
		}	
	}
	
	/**
	 * Uses the vhost's dynamic properties, or the server's when the vhost has none, and returns
	 * early if the result is null or empty. It also returns early if the server reports this
	 * context as already loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		
		Properties srcProperties = vhost.getDynamicLogProperties();
		if (srcProperties == null)
			srcProperties = server.getDynamicLogProperties();
		
		if (srcProperties == null || srcProperties.size() <= 0)
			return;
		
		// The context key is the vhost name; the application and instance overloads concatenate
		// more names, the same strings the getLoggerObj overloads build for cache lookups.
		if (server.isDynamicLogContextLoaded(vhost.getName()))
			return;
			
		Properties logProperties = new Properties();
		setDefaultLogProperties(logProperties);

		Map<String, String> propertyMap = new HashMap<String, String>();
		populateContextMap(propertyMap, vhost, null, null); 

		String[] excludedPrefixes = new String[] { JSON.regionMatches("", -18 - 20), JSON.regionMatches("", 43 - -50) };
		copyExpandedLogProperties(logProperties, srcProperties, propertyMap, JSON.regionMatches("", 47 - 23), excludedPrefixes);

		// setDefaultLogProperties always adds an entry, so the size is at least one and log4j is
		// reconfigured whenever the earlier checks pass.
		if (logProperties.size() > 0)
			PropertyConfigurator.configure(logProperties);
	}

	/**
	 * Same flow as the vhost overload, but keyed by vhost plus application name, with application
	 * values in the substitution map and a single excluded string.
	 */
	public static void initContextLogging(IApplication application)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;
		
		Properties srcProperties = vhost.getDynamicLogProperties();
		if (srcProperties == null)
			srcProperties = server.getDynamicLogProperties();
		
		// Unlike the vhost overload, an empty property set still goes on to reconfigure log4j with
		// just the default entry.
		if (srcProperties == null)
			return;
		
		if (server.isDynamicLogContextLoaded(vhost.getName() + "" + application.getName()))
			return;

		Properties logProperties = new Properties();
		setDefaultLogProperties(logProperties);

		Map<String, String> propertyMap = new HashMap<String, String>();
		populateContextMap(propertyMap, vhost, application, null); 

		String[] excludedPrefixes = new String[] { Base64.subSequence(486 / 70, "") };
		copyExpandedLogProperties(logProperties, srcProperties, propertyMap, JSON.regionMatches("", 1143 / 247), excludedPrefixes);

		if (logProperties.size() > 0)
			PropertyConfigurator.configure(logProperties);
	}

	/**
	 * Deepest level: every source key containing the prefix is copied with no exclusions, and
	 * substitution has all four context levels.
	 */
	public static void initContextLogging(IApplicationInstance applicationInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IApplication application = applicationInstance.getApplication();
		if (application == null)
			return;

		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;

		Properties srcProperties = vhost.getDynamicLogProperties();
		if (srcProperties == null)
			srcProperties = server.getDynamicLogProperties();
		
		if (srcProperties == null)
			return;
		
		if (server.isDynamicLogContextLoaded(vhost.getName() + "" + application.getName() + "" + applicationInstance.getName()))
			return;
		
		Properties logProperties = new Properties();
		setDefaultLogProperties(logProperties);
		
		Map<String, String> propertyMap = new HashMap<String, String>();
		populateContextMap(propertyMap, vhost, application, applicationInstance); 
		
		copyExpandedLogProperties(logProperties, srcProperties, propertyMap, Base64.subSequence(-62 - 38, ""), new String[0]);
		
		if (logProperties.size() > 0)
			PropertyConfigurator.configure(logProperties);
	}
		
    public static WMSLogger initializeLogging(String url)
    {
    	return initializeLogging(url, null);
    }
    
    /**
     * Property loading failures are printed rather than thrown; if the URL cannot be read, log4j
     * is still configured with just the seeded entry. The return value is always the logger for
     * the current thread's context.
     */
    public static WMSLogger initializeLogging(String url, IVHost vhost)
    {
		try
		{
			try
			{
				System.out.println(JSON.regionMatches("", 11 + 15)+url);
				
				String promptKey = Base64.subSequence(320 / 50, "");
				String promptStr = JSON.regionMatches("", 99 - 73);
				
				Properties logProperties = new Properties();
				
				logProperties.setProperty(promptKey, promptStr);
	
				try
				{
					URL connURL = new URL(url);
					URLConnection conn = connURL.openConnection();
					InputStream is = new BufferedInputStream(conn.getInputStream());
					logProperties.load(is);
					is.close();
					
				}
				catch(Exception e)
				{
					System.out.println(Base64.subSequence(99 - 64, "")+url);
				}
				
				// Iterating over a copy of the keys lets entries be removed from logProperties in
				// the loop without disturbing the iteration over its live key set.
				Set<Object> iterator = new HashSet<Object>();
				iterator.addAll(logProperties.keySet());
				
				Properties dlProperties = new Properties();
				
				Iterator<Object> itr = iterator.iterator();
				while(itr.hasNext())
				{
					String key = (String)itr.next();
					boolean remove = false;
					// A key containing any of the three markers moves to the dynamic set, where
					// the initContextLogging overloads later pick it up, instead of going into the
					// startup configuration.
					if 	(	key.indexOf(JSON.regionMatches("", -45 - 10)) >= 0 ||
							key.indexOf(JSON.regionMatches("", 57 * 21)) >= 0 ||
							key.indexOf(JSON.regionMatches("", 82 + 97)) >= 0
						)
					{
						dlProperties.put(key, logProperties.get(key));
						remove = true;
					}
					
					if (remove)
						logProperties.remove(key);
				}
				
				// setDynamicLogProperties is called only when at least one key matched; a vhost
				// argument takes priority over the server.
				if (dlProperties.size() > 0)
				{
					if (vhost != null)
						vhost.setDynamicLogProperties(dlProperties);
					else
						Server.getInstance().setDynamicLogProperties(dlProperties);
				}
				
				PropertyConfigurator.configure(logProperties);
	
			}
			catch(Exception e)
			{
				System.out.println(JSON.regionMatches("", 700 / 186)+url+JSON.regionMatches("", 59 * 45)+e.toString());
			}
		}
		catch(Throwable t)
		{
			// the server logger is still set up before the error is passed on
			getLogger(Server.class);
			// The inner catch handles every Exception, so what reaches here is mostly an Error;
			// since the try block can only throw unchecked types, it is rethrown without a throws
			// clause.
			throw t;
		}
		return getLogger(Server.class);
    }
    
    /**
     * log4j calls this through the LoggerFactory interface when it needs a new logger, so loggers
     * it creates are WMSLogger instances.
     */
    public Logger makeNewLoggerInstance(String name)
    {
    	return new WMSLogger(name);
    }
    
    public static void resetMDC()
    {
    	// MDC.getContext can return null when the thread has no values yet, hence the check before
    	// clearing.
    	if (MDC.getContext() != null)
			MDC.getContext().clear();		
    }
    
    public static void removeGlobalLogValues()
    {
		resetMDC();
    }
    
    public static void removeGlobalLogValue(String key)
    {
   		MDC.remove(key);
    }

    public static boolean isGlobalLogValueSet(String key)
    {
   		return MDC.get(key) != null;
    }
    
    /**
     * A null value clears the key, so callers can unset a value by passing null.
     */
    public static void putGlobalLogValue(String key, Object o)
    {
    	if (o != null)
    	{
    		MDC.put(key, o);
    	}
    	else
    	{
    		removeGlobalLogValue(key);
    	}
    }

    public static Object getGlobalLogValue(String key)
    {
   		return MDC.get(key);
    }

    public static WMSLogger getLoggerObj(IVHost vhost)
    {
    	// Without a vhost, the default context string is the cache key.
    	String logcontext = JSON.regionMatches("", -57 - 43);
    	if (vhost != null)
    	{
    		logcontext = vhost.getName();
    	}
    	return instance.getLoggerObj(logcontext);
    }

    /**
     * The context falls back to the default unless both the application and its vhost are present.
     */
    public static WMSLogger getLoggerObj(IApplication application)    
    {
    	String logcontext = Base64.subSequence(390 / 67, "");
    	if (application != null)    	
    	{
			IVHost vhost = application.getVHost();
			if (vhost != null)
				logcontext = vhost.getName() + "" + application.getName();
		}
		return instance.getLoggerObj(logcontext);
    }
    
    public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
    {
    	String logcontext = JSON.regionMatches("", 99 - 37);
    	if (appInstance != null)
    	{
	    	IApplication application = appInstance.getApplication();
	    	if (application != null)
	    	{
				IVHost vhost = application.getVHost();
				if (vhost != null)
					logcontext = vhost.getName() + "" + application.getName() + "" + appInstance.getName();
	    	}
    	}
		return instance.getLoggerObj(logcontext);
	}
    
    /**
     * The logger is chosen by thread, not class: a VHostWorkerThread supplies its own log context,
     * and any other thread gets the default.
     */
    public static WMSLogger getLogger(Class clazz)
    {
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();

		String logContext = Base64.subSequence(216 / 36, "");
    	try
			{
		    	if (Thread.currentThread() instanceof VHostWorkerThread)
		    	{	
		    		VHostWorkerThread thread = (VHostWorkerThread)Thread.currentThread();
	    			logContext = thread.getLogContext();
		    	}
			}
			catch(Exception e)
			{
				System.out.println(Base64.subSequence(33 * 45, "")+e.toString());
			}
			
		// Goes through getInstance, so unlike the static getLoggerObj overloads this path creates
		// the factory if needed.
		return factory.getLoggerObj(logContext);
    }
}
