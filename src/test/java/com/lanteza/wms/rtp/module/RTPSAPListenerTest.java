/*
 * Checks that the SAP listener thread ends by itself, no longer running, when its port is already
 * held.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.Assert.assertFalse;

import java.net.DatagramSocket;

import org.junit.Test;

public class RTPSAPListenerTest
{
	@Test
	public void stopsWhenTheSocketCannotOpen() throws Exception
	{
		// Holds the port so the listener's socket cannot open on it.
		DatagramSocket taken = new DatagramSocket(0);
		RTPSAPListener sap = new RTPSAPListener();
		sap.setPort(taken.getLocalPort());
		sap.setAddress("224.2.127.254");
		sap.setDaemon(true);
		sap.start();
		sap.join(2000);
		boolean alive = sap.isAlive();
		sap.quit();
		sap.join(2000);
		taken.close();
		assertFalse(alive);
		assertFalse(sap.isRunning());
	}
}
