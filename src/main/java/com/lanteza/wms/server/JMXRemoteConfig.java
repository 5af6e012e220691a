/*
 * Holds the JMX remote connector settings as plain mutable fields with no checks. Server keeps one
 * instance, lets configuration change it, and passes it to the admin agent's start on every server
 * start, whether or not enabled is set. By default the connector is off and bound to localhost,
 * with 8084 as the connection port and 8085 as the registry port. Authentication is on and SSL is
 * off by default.
 */
package com.lanteza.wms.server;

/**
 * The settings of the JMX remote connector that the admin agent starts when it is enabled.
 */
public class JMXRemoteConfig
{
	private boolean enabled = false;
	private String ipAddress = "localhost";
	private int rmiConnectionPort = 8084;
	private int rmiRegistryPort = 8085;
	/**
	 * Null until a configuration sets a host name.
	 */
	private String rmiServerHostName = null;
	private boolean authenticate = true;
	/**
	 * Both file paths are empty until configured, and nothing here checks that they exist.
	 */
	private String passwordFile = "";
	private String accessFile = "";
	private boolean ssl = false;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
}
