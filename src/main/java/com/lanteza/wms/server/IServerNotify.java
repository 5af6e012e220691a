/*
 * Declares the life cycle callbacks Server sends to its listeners. Server calls them in this
 * order: create, init, shutdown start, shutdown complete.
 */
package com.lanteza.wms.server;

/**
 * A server listener: told of the server's life cycle.
 */
public interface IServerNotify
{
	public void onServerCreate(IServer server);

	public void onServerInit(IServer server);

	public void onServerShutdownStart(IServer server);

	public void onServerShutdownComplete(IServer server);
}
