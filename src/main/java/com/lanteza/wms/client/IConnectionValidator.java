/*
 * Decides, for a counter and a holder, whether a connection may proceed, given key.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key);
}
