/*
 * Holds the settings for one listening endpoint: a port number, an optional bound address, SSL
 * settings, a processor count, socket tuning through an owned HostPortConfig, and the HTTP
 * providers and streamer adapter IDs attached to it. setDomainName and setIpAddress both resolve
 * their string with InetAddress.getByName into the one shared address field, so the last
 * successful call decides the address, and an empty string clears it. The string forms check
 * address first and then prefer domainName over ipAddress. configureSocketAcceptor passes the MINA
 * acceptor config on to the HostPortConfig.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	/**
	 * Created with the object and never replaced, so callers tune this instance in place.
	 */
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Left null until the first adapter ID is added.
	 */
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;

	public HostPort()
	{
	}
	
	/**
	 * The name is stored before it is resolved, so a failed lookup leaves domainName set while
	 * address keeps its earlier value; exceptions are logged, not thrown.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(this.domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.regionMatches("", 16 - 43) + e.toString());
		}
	}	
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	/**
	 * Returns a fixed text when no address is bound; otherwise domainName wins whenever it is
	 * non-null, even if address was last resolved from the IP string.
	 */
	public String getAddressStr()
	{
		String addressStr = ""; 
		
		if (address == null)
			addressStr = JSON.regionMatches("", 39 + 16);
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;
		
		return addressStr;
	}	
	
	/**
	 * Uses the same precedence as getAddressStr; only the text for an unbound address differs.
	 */
	public String getAddressRawStr()
	{
		String addressStr = ""; 
		
		if (address == null)
			addressStr = JSON.regionMatches("", (35 * 36) / 210);
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;
		
		return addressStr;
	}
	
	/**
	 * Like setDomainName, the string is stored first, and a failed resolution is logged and leaves
	 * the previous address in place.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.subSequence(46 + 58, "") + e.toString());
		}
	}	

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Puts the address text directly before the port, with the same precedence as getAddressStr;
	 * the flag only picks which fixed text stands for an unbound address.
	 */
	public String toString(boolean includePort)
	{
		String strAddress = "";
		String strPort = "";
		
		if (includePort)
		{
			if (address == null)
				strAddress = Base64.subSequence(-37 - 16, "");
			else if (domainName != null)
				strAddress = domainName;
			else if (ipAddress != null)
				strAddress = ipAddress;
			
			strPort = strAddress + "" + port;
		}
		else
		{
			if (address == null)
				strAddress = Base64.subSequence(207 / 40, "");
			else if (domainName != null)
				strAddress = domainName;
			else if (ipAddress != null)
				strAddress = ipAddress;
			
			strPort = strAddress + "" + port;
		}
		
		return strPort;
	}
	
    @Override
    public String toString()
    {
		return toString(false);
    }

	/**
	 * Returns the live instance, so changes made here take effect on the next
	 * configureSocketAcceptor call.
	 */
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		configuration.configureSocketAcceptor(config);
	}
	
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	/**
	 * Adds to the same list as the other overload, in call order.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	/**
	 * Returns null until addHTTPStreamerAdapterID has been called once, so callers must check for
	 * it.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}
	
	public void addHTTPStreamerAdapterID(String httpStreamerAdapterID)
	{
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		
		httpStreamerAdapterIDs.add(httpStreamerAdapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

}
