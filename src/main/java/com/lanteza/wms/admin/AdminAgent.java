/*
 * Exposes the streaming server's internals over JMX: the constructors register the server, its I/O
 * and connection counters, its thread pools and a notifier as MBeans in the commons-modeler
 * registry's MBeanServer, and hook virtual host listeners. start then optionally opens an RMI
 * registry and a JMX connector server, with SSL and password/access files taken from a
 * JMXRemoteConfig. shutdown reverses both: it unregisters the components by name and then stops
 * the connector and unexports the registry. The static getMBeanValue helpers read attributes from
 * the same MBeanServer, turning any failure into null or a caller-supplied default.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
   
    // Prefix of the object names under which the server's MBeans are registered
    private final String getObjectNamePrefix()
    {
    	// The suffixes appended in registerMBeans and shutdown are concatenated straight onto
    	// this, so the object names depend on the prefix and suffix together.
    	return JSON.regionMatches("", -52 - 49);
    }
    
	/**
	 * Holds the config last passed to start, including null.
	 */
	private JMXRemoteConfig remoteConfig = null;
	
	/**
	 * Null when built with the no-argument constructor, in which case registerMBeans skips every
	 * MBean registration and only adds the VHost listener.
	 */
	private IServer server = null;
	private VHostList vhostList = null;

    /**
     * Both stay null until startConnectorServer succeeds at each step; stopConnectorServer checks
     * each for null and resets it, so calling it twice is harmless.
     */
    private JMXConnectorServer connectorServer = null;
    private Registry registry = null;


    /**
     * Java runs the field initializers before this body, so the null assignments to server and
     * vhostList cannot overwrite values a constructor sets before registerMBeans.
     */
    public AdminAgent()
    {
    	registerMBeans();
    }

    public AdminAgent(IServer server)
    {
        this.server = server;
    	registerMBeans();
    }

    public AdminAgent(IServer server, VHostList vhostList)
    {
        this.server = server;
        this.vhostList = vhostList;
    	registerMBeans();
    }
    
    public static MBeanServer getMBeanServer()
    {
    	// Every method here resolves the MBeanServer through this shared commons-modeler registry,
    	// so registration, lookup and the connector all see the same beans.
    	return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
    }

    /**
     * Returns null on any failure: a malformed object name, an unknown bean or attribute, or a
     * getter that throws. A null result therefore cannot be told apart from an attribute whose
     * value is null.
     */
    public static Object getMBeanValue(String objectName, String attribute)
    {
        Object value = null;
    	
     	try
		{
     		ObjectName objectMBeanName = new ObjectName(objectName);		
			MBeanServer mbeanServer = getMBeanServer();
			
			value = mbeanServer.getAttribute(objectMBeanName, attribute);
			
		} 
		catch (Exception e)
		{
			value = null;
		}
    	
    	return value;
    }
    
    /**
     * An attribute holding a non-String throws ClassCastException and yields defaultValue. An
     * attribute whose value is null casts cleanly, so null is returned instead of the default.
     */
    public static String getMBeanValueStr(String objectName, String attribute, String defaultValue)
    {
        String value = defaultValue;
    	
     	try
		{
     		ObjectName objectMBeanName = new ObjectName(objectName);		
			MBeanServer mbeanServer = getMBeanServer();
			
			value = (String)mbeanServer.getAttribute(objectMBeanName, attribute);
			
		} 
		catch (Exception e)
		{
			value = defaultValue;
		}
    	
    	return value;
    }
    

    /**
     * True only when the registry hands back a non-null MBeanServer without throwing; it does not
     * check whether any beans are registered.
     */
    public static boolean isMBeanServerRunning()
    {
    	try
    	{
    		MBeanServer mbeanServer = getMBeanServer();
    		if (mbeanServer != null)
    			return true;
    	}
    	catch(Exception e)
    	{}
    		
		return false;
    }

    /**
     * The cast to Long, then unboxing, means a null attribute throws NullPointerException and an
     * Integer-valued attribute throws ClassCastException. Both are caught and give defaultValue,
     * so an int attribute read here returns the default rather than a widened value.
     */
    public static long getMBeanValueLong(String objectName, String attribute, long defaultValue)
    {
        long value = defaultValue;
    	
     	try
		{
     		ObjectName objectMBeanName = new ObjectName(objectName);		
			MBeanServer mbeanServer = getMBeanServer();
			
			value = (Long)mbeanServer.getAttribute(objectMBeanName, attribute);
			
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
    	
    	return value;
    }
    
    /**
     * Same pattern as the long variant: only an exact Integer succeeds, and any other type or null
     * falls back to defaultValue.
     */
    public static int getMBeanValueInteger(String objectName, String attribute, int defaultValue)
    {
        int value = defaultValue;
    	
     	try
		{
     		ObjectName objectMBeanName = new ObjectName(objectName);		
			MBeanServer mbeanServer = getMBeanServer();
			
			value = (Integer)mbeanServer.getAttribute(objectMBeanName, attribute);
			
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
    	
    	return value;
    }
    
    public static double getMBeanValueDouble(String objectName, String attribute, double defaultValue)
    {
        double value = defaultValue;
    	
     	try
		{
     		ObjectName objectMBeanName = new ObjectName(objectName);		
			MBeanServer mbeanServer = getMBeanServer();
			
			value = (Double)mbeanServer.getAttribute(objectMBeanName, attribute);
			
		} 
		catch (Exception e)
		{
			value = defaultValue;
		}
    	
    	return value;
    }

    public static float getMBeanValueFloat(String objectName, String attribute, float defaultValue)
    {
        float value = defaultValue;
    	
     	try
		{
     		ObjectName objectMBeanName = new ObjectName(objectName);		
			MBeanServer mbeanServer = getMBeanServer();
			
			value = (Float)mbeanServer.getAttribute(objectMBeanName, attribute);
			
		} 
		catch (Exception e)
		{
			value = defaultValue;
		}
    	
    	return value;
    }

    
    /**
     * One try block covers every registration, so the first exception (for example a name already
     * registered) is logged and skips all later ones. The listener hookup after the block runs
     * regardless.
     */
    private final void registerMBeans()
    {
		try
		{
	        if (server != null)
	        {
	        	String domainName = getObjectNamePrefix();
	            // Each registerComponent call passes the object, its full object name, and its
	            // runtime class name as the type the modeler uses to describe it.
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domainName + Base64.subSequence(88 - 19, ""), server.getClass().getName());
	            
	            // The no-argument counter is registered first, then indices 0, 1, 2, 4 and 3. The
	            // index order does not matter to the registry because each gets its own name.
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domainName + Base64.subSequence(28 + 114, ""), server.getIoPerformanceCounter().getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domainName + Base64.subSequence(564 / 111, ""), server.getIoPerformanceCounter(0).getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domainName + Base64.subSequence(91 + 3, ""), server.getIoPerformanceCounter(1).getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domainName + JSON.regionMatches("", 47 * 31), server.getIoPerformanceCounter(2).getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domainName + Base64.subSequence(-35 - -11, ""), server.getIoPerformanceCounter(4).getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domainName + JSON.regionMatches("", 51 + 96), server.getIoPerformanceCounter(3).getClass().getName());
	            
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domainName + Base64.subSequence(61 * 5, ""), server.getConnectionCounter().getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domainName + Base64.subSequence(40 + 17, ""), server.getConnectionCounter(0).getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domainName + JSON.regionMatches("", 18 + 48), server.getConnectionCounter(1).getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domainName + JSON.regionMatches("", 1033 / 219), server.getConnectionCounter(2).getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domainName + Base64.subSequence(9 * 5, ""), server.getConnectionCounter(4).getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domainName + Base64.subSequence(39 - 53, ""), server.getConnectionCounter(3).getClass().getName());
	            
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domainName + Base64.subSequence(13 * 47, ""), server.getHandlerThreadPool().getClass().getName());
	            org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domainName + JSON.regionMatches("", 23 * 47), server.getTransportThreadPool().getClass().getName());
	            
	            MBeanServer mbserver = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	            // The notifier singleton is registered directly on the MBeanServer rather than
	            // through registerComponent, so it needs an explicit ObjectName. shutdown removes
	            // it the same way.
	            mbserver.registerMBean(AdminServerNotifier.getInstance(),new ObjectName(getObjectNamePrefix() + Base64.subSequence(-66 - 52, "")));
	        }
		}	
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", 61 * 63)+e.toString());
		}
		
		// Added for every instance, whether or not server is set.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		// Only the three-argument constructor sets vhostList, so the other two never add an item
		// listener.
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
    }
    
    
    /**
     * A null config is stored and nothing starts; calling start twice would try to create a second
     * registry on the same port.
     */
    public void start(JMXRemoteConfig remoteConfig)
    {
    	this.remoteConfig = remoteConfig;

    	if (remoteConfig != null)
    		startConnectorServer(remoteConfig);
    }
    
    private final void startConnectorServer(JMXRemoteConfig remoteConfig)
    {
		boolean enabled = remoteConfig.isEnabled();
		int port = remoteConfig.getRmiConnectionPort();
		int registryport = remoteConfig.getRmiRegistryPort();
		String ipAddr = remoteConfig.getIpAddress();
		String rmiServerHostName = remoteConfig.getRmiServerHostName();
		String passwordFile = remoteConfig.getPasswordFile();
		String accessFile = remoteConfig.getAccessFile();
		boolean useSSL = remoteConfig.isSSL(); 
		boolean authenticate = remoteConfig.isAuthenticate();

		// When disabled, nothing is created and connectorServer and registry remain null.
		if (enabled == false)
			return;

    	HashMap<String, Object> env = new HashMap<String, Object>();

        // The URL actually bound always uses ipAddr; rmi_ipAddr, which switches to
        // rmiServerHostName when that is non-empty, only feeds serviceUrlStr2, which is logged and
        // never bound.
        String rmi_ipAddr = ipAddr;

    	System.setProperty(Base64.subSequence(19 - 43, ""),"");
    	env.put(Base64.subSequence(99 + 48, ""),"");

    	System.setProperty(Base64.subSequence(40 - 7, ""),"");
    	env.put(Base64.subSequence(22 + 25, ""),"");
    	
       	if (rmiServerHostName != null && rmiServerHostName.length() > 0)
        {
	    	// The host name is set both as a JVM-wide system property and in the connector
	    	// environment, so it affects every RMI export in the process, not just this connector.
	    	System.setProperty(Base64.subSequence(662 / 212, ""),rmiServerHostName);	
	    	env.put(JSON.regionMatches("", 57 - 12),rmiServerHostName);	
	    	rmi_ipAddr = rmiServerHostName;
	    	WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence(811 / 149, "")+rmiServerHostName);	
        }
        
		String serviceUrlStr = JSON.regionMatches("", 65 - 43)+ipAddr+""+port+JSON.regionMatches("", 49 * 29)+ipAddr+""+registryport+Base64.subSequence(35 + 31, "");
		String serviceUrlStr2 = JSON.regionMatches("", 101 - 9)+rmi_ipAddr+""+port+JSON.regionMatches("", 15 * 31)+rmi_ipAddr+""+registryport+JSON.regionMatches("", 48 - -31);

		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence(61 * 17, "")+serviceUrlStr2);
			        
		try
		{
	        // A failure here, such as the port already being in use, is only logged. The code goes
	        // on to build the connector, which then depends on a registry being reachable at
	        // registryport by other means.
	        registry = LocateRegistry.createRegistry(registryport);  
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", -16 - -37)+e.toString());
		}

        try
		{
			// With SSL on, both RMI socket factories go into env, so the registry lookup and
			// connector traffic both use SSL sockets.
			if (useSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.regionMatches("", 221 / 33));
	        	SslRMIClientSocketFactory rmiClientFactory = new SslRMIClientSocketFactory();
	            SslRMIServerSocketFactory rmiServerFactory = new SslRMIServerSocketFactory();

	        	env.put(Base64.subSequence(35 - -12, ""), rmiClientFactory);
			    env.put(JSON.regionMatches("", 31 + 53), rmiServerFactory);
			}
			
			if (authenticate)
			{
				try
				{
					// A missing password file aborts the whole start: no connector is created,
					// although a registry made above stays exported until stopConnectorServer
					// runs.
					if (!(new File(passwordFile)).exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.regionMatches("", 115 - 101)+passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence(47 - -12, "")+passwordFile.replace("", ""));
						env.put(Base64.subSequence(751 / 240, ""),passwordFile);
					}
					
					// A missing access file only logs a warning, and the connector starts with
					// authentication but no access file entry. A null passwordFile or accessFile
					// throws inside this block; the catch logs it and execution continues to the
					// connector with whatever env already holds.
					if (accessFile.length() > 0)
					{
						if (!(new File(accessFile)).exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.subSequence(59 * 55, "")+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.regionMatches("", 107 + 71)+accessFile.replace("", ""));
							env.put(Base64.subSequence(1048 / 156, ""),accessFile);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", -60 - 13)+e.toString());
				}
			}
			
		    MBeanServer mbserver = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();

			JMXServiceURL url = new JMXServiceURL(serviceUrlStr);
			// The connector is bound to the shared MBeanServer, so remote clients see the beans
			// registered in registerMBeans. connectorServer is assigned before start, so if start
			// throws it stays non-null and stopConnectorServer will still try to stop it.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbserver);
	        if (connectorServer != null)
	        {		
	        	connectorServer.start();
	        }
		
	        WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.regionMatches("", 24 - 6));
		} 
        catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", 51 * 37)+e.toString());
		}
    }

    /**
     * The connector is stopped before the registry is unexported. Each field is cleared even when
     * its stop or unexport call throws, so a failed stop is not retried later.
     */
    private final void stopConnectorServer()
    {
        if (connectorServer != null)
        {
		    WMSLoggerFactory.getLogger(Server.class).debug(JSON.regionMatches("", 5 - 30));
		    try
			{
		    	connectorServer.stop();
			}
		    catch (Exception e)
			{
		    	WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", 7 * 47)+e.toString());
			} 

		    connectorServer = null;
        }
        
        if (registry != null)
        {
        	try
			{
        		// force=true unexports the registry even while calls are in progress, releasing
        		// the registry port.
        		UnicastRemoteObject.unexportObject(registry, true);
			}
        	catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence(48 + 8, "")+e.toString());
			}
        	
        	registry = null;
        }
    }
    
    /**
     * Fifteen components are unregistered by name inside one try, so the first failure skips the
     * rest and the notifier. The connector is stopped in a separate try afterward, so it shuts
     * down even when unregistering fails.
     */
    public void shutdown()
    {
        try
		{
    		if (server != null)
            {
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.subSequence(41 - 30, ""));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.subSequence(9 * 9, ""));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 7 * 11));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", -40 - -12));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.subSequence(62 - -33, ""));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 11 * 7));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.subSequence(112 - 3, ""));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.subSequence(26 + 52, ""));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 775 / 162));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 33 - -2));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 31 - -27));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 74 + 45));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 45 - 46));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 24 + 21));
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.subSequence(-39 - -26, ""));

    	            // The notifier was registered on the MBeanServer directly, so it is removed
    	            // there with a rebuilt ObjectName rather than through unregisterComponent.
    	            org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix() + Base64.subSequence(45 * 29, "")));
            }

		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", 45 - 48)+e.toString());
		}
		
    	try
    	{
    		// Runs even when server is null, which covers an agent built without a server that
    		// still had start called.
    		stopConnectorServer();
    	}
    	catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence(-44 - -5, "")+e.toString());
    		e.printStackTrace();
		}
    }
}
