/*
 * Names the operations of one application. It gives access to its instances by name and their
 * loaded state, its vhost, paths and properties, and its connection and I/O counters, either
 * overall or per protocol number. It can also shut down the application or one instance, and takes
 * listeners for instance creation and destruction. getProtocolUsage fills the caller's array
 * instead of returning one.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplication
{
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int protocol);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int protocol);
	public String getName();
	public WMSProperties getProperties();
	public void getProtocolUsage(boolean[] protocolUsage);
	public double getTimeRunningSeconds();
	public IVHost getVHost();
	public boolean isAppInstanceLoaded(String appInstanceName);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void shutdown(boolean restart);
	public void shutdownAppInstance(String appInstanceName);
}
