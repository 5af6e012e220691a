/*
 * Starts a full server from a copied server home, with the modeler registry's MBean server swapped
 * for a proxy. It checks that the server, its connection counter, an I/O counter, its handler
 * thread pool and the admin notifier were registered, and that stopping takes back only the
 * notifier. The proxy records what is registered and unregistered, answers isRegistered with
 * false, and passes every other call to a real MBean server. The registry's earlier MBean server
 * is put back in a finally block.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.server.Server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.apache.commons.modeler.BaseModelMBean;
import org.apache.commons.modeler.Registry;
import org.junit.Test;

// The admin agent that the server starts hands the server, its counters and its notifier to the MBean server
public class AdminAgentTest
{
	/**
	 * Finds the recorded model MBean whose managed resource is this very object, compared by
	 * identity, or returns null.
	 */
	private static DynamicMBean managing(List<Object> mbeans, Object resource) throws Exception
	{
		for (Object mbean : mbeans)
		{
			if (mbean instanceof BaseModelMBean && ((BaseModelMBean)mbean).getManagedResource() == resource)
				return (DynamicMBean)mbean;
		}
		return null;
	}

	@Test
	public void serverObjectsAreRegisteredAsMBeans() throws Exception
	{
		// the object names are hidden (""; the pattern *:*), which a real MBean server refuses: this one takes
		// what the agent registers and keeps it, and hands every other call to a real MBean server
		final List<Object> registered = new ArrayList<Object>();
		final List<Object> unregistered = new ArrayList<Object>();
		final MBeanServer real = MBeanServerFactory.newMBeanServer();
		MBeanServer mbeanServer = (MBeanServer)Proxy.newProxyInstance(MBeanServer.class.getClassLoader(), new Class<?>[] {MBeanServer.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				// Registering and unregistering are only recorded: args[0] is the object, and null
				// is returned in place of an ObjectInstance.
				if (method.getName().equals("registerMBean") || method.getName().equals("unregisterMBean"))
				{
					(method.getName().startsWith("un") ? unregistered : registered).add(args[0]);
					return null;
				}
				if (method.getName().equals("isRegistered"))
					return Boolean.FALSE;
				try
				{
					return method.invoke(real, args);
				}
				catch (InvocationTargetException e)
				{
					// Unwraps the reflection wrapper, so callers see the real MBean server's own
					// exception.
					throw e.getCause();
				}
			}
		});

		Registry registry = Registry.getRegistry(null, null);
		// The default registry is process-wide, so its old MBean server is saved to be restored.
		MBeanServer previous = registry.getMBeanServer();
		registry.setMBeanServer(mbeanServer);
		try
		{
			Server server = Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
			try
			{
				DynamicMBean serverMBean = managing(registered, server);
				assertNotNull(serverMBean);
				assertEquals(Boolean.TRUE, serverMBean.getAttribute("running"));
				assertEquals(server.getSessionGUID(), serverMBean.getAttribute("sessionGUID"));

				DynamicMBean counterMBean = managing(registered, server.getConnectionCounter());
				assertNotNull(counterMBean);
				// Both sides are compared as Long, because the attribute may come back as any
				// Number type.
				assertEquals(Long.valueOf(server.getConnectionCounter().getCurrent()), Long.valueOf(((Number)counterMBean.getAttribute("current")).longValue()));
				assertNotNull(managing(registered, server.getIoPerformanceCounter(0)));
				assertNotNull(managing(registered, server.getHandlerThreadPool()));
				// The notifier is registered as itself, not inside a model MBean, so the list is
				// searched for it directly.
				assertTrue(registered.contains(AdminServerNotifier.getInstance()));
			}
			finally
			{
				// Stop runs even when an assertion fails, so the server does not outlive the test.
				Bootstrap.stop();
			}
			// at the stop the notifier is taken back (the components only when their names are found registered)
			assertEquals(1, unregistered.size());
		}
		finally
		{
			registry.setMBeanServer(previous);
		}
	}
}
