/*
 * Hands out increasing ids: the first call returns firstId and each later call one more. The
 * method is synchronized so no two callers get the same id.
 */
package com.lanteza.wms.mediacaster;

/**
 * The vhost's counter of media caster ids, starting at the value given.
 */
public class MediaCasterID
{
	private int nextId = 0;

	public MediaCasterID(int firstId)
	{
		this.nextId = firstId;
	}

	public synchronized int incMediaCasterID()
	{
		return nextId++;
	}
}
