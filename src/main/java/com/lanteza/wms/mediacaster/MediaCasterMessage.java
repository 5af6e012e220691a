/*
 * Plain holder of one byte array; the getter returns the same array that was set, not a copy.
 */
package com.lanteza.wms.mediacaster;

/**
 * The bytes of one read from a media caster connection.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
