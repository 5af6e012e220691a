/*
 * Checks that a multicast authorizer that cannot bind its UDP listener port stops. The test holds
 * LISTENER_PORT with its own socket and acquires an authorizer for a group. It then expects the
 * authorizer's thread to have ended, releasing it and closing the socket in finally.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertFalse;

import java.net.DatagramSocket;

import org.junit.Test;

public class SmoothStreamingMulticastAuthorizerTest
{
	@Test
	public void authorizerWhoseSocketCannotBeOpenedStartsNoListener() throws Exception
	{
		// the listener port is taken by a socket that does not share it
		DatagramSocket taken = new DatagramSocket(SmoothStreamingMulticastAuthorizer.LISTENER_PORT);
		SmoothStreamingMulticastAuthorizers authorizers = new SmoothStreamingMulticastAuthorizers();
		long id = authorizers.acquireAuthorizer("239.255.12.34");
		SmoothStreamingMulticastAuthorizer authorizer = authorizers.getAuthorizer(id);
		try
		{
			// 200 ms gives the authorizer's thread time to fail on the taken port and end.
			Thread.sleep(200);
			assertFalse(authorizer.isAlive());
		}
		finally
		{
			// The socket is closed only after release and join, so the port stays held while the
			// thread could still try it.
			authorizers.releaseAuthorizer(id);
			authorizer.join(2000);
			taken.close();
		}
	}
}
