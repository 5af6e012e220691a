/*
 * Maps destination names to their data encode entries under one lock that callers can also take
 * through getLock. Adding a name that already exists replaces the earlier entry, and getEncode
 * returns null for a name that was never added.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The data (onMetaData and other data packets) state of a transcoder session, shared under getLock().
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			// Always a fresh entry, even when the name is already present.
			TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode();
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
}
