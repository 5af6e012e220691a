package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Told of each log event that WMSLogger writes with its context (category, stream, event, status).
 */
public interface ILogNotify
{
	public void onLog(Level level, String category, IMediaStream stream, String event, String status, int bits, String msg);
}
