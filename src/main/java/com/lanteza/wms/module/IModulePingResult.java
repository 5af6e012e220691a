/*
 * Callback for a ping's outcome: the client, the ping time, the ping id and a boolean result.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long pingTime, int pingId, boolean result);
}
