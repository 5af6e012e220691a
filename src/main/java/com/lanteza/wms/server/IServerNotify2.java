/*
 * Server calls onServerConfigLoaded right after onServerCreate, and only on listeners that
 * implement this interface.
 */
package com.lanteza.wms.server;

/**
 * A server listener that is also told when the server's configuration has been loaded.
 */
public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
