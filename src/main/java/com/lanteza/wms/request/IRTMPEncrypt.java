/*
 * Callers pass a buffer region, which the cipher changes in place; RC4 implements this.
 */
package com.lanteza.wms.request;

/**
 * A stream cipher applied in place to the bytes of an encrypted RTMP connection.
 */
public interface IRTMPEncrypt
{
	public void encrypt(byte[] buffer, int offset, int len);
}
