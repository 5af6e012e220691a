/*
 * Receives callbacks before and after a response's bytes are written to its session.
 */
package com.lanteza.wms.server;

/**
 * Told when a response starts and ends being written to its session.
 */
public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage response);

	public void onResponseWriteStop(RtmpResponseMessage response);
}
