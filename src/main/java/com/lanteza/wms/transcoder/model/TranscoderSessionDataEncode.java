/*
 * Holds only a replaceable lock object. There is no getter, so the object set here is only stored.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The data encode of one destination: the lock of its data encoder worker.
 */
public class TranscoderSessionDataEncode
{
	private Object lock = new Object();

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
