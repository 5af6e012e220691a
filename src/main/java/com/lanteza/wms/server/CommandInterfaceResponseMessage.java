/*
 * Holds what a command writes for the response: status code, body and an optional encryption key,
 * which the encoding code reads.
 */
package com.lanteza.wms.server;

/**
 * The response of the command interface: status code and body; the body is encrypted with the
 * request's key when the request was signed.
 */
public class CommandInterfaceResponseMessage
{
	/**
	 * Stays 200 unless a command sets another code.
	 */
	private int responseCode = 200;
	private byte[] body = null;
	private byte[] encryptionKey = null;

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
