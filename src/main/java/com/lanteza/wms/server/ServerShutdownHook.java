/*
 * Runs as a thread that logs a message and stops the server; the stored IServer must be a Server
 * or the cast fails.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		super();
		this.server = server;
	}
	
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(JSON.regionMatches("",1344/199));
		((Server)server).stopServer();
	}
	
}
