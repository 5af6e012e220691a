/*
 * The name and secret are set once in the constructor; only the secret can be read back.
 */
package com.lanteza.wms.security;

// a secure token profile: its name and the secret a token is encrypted with (TEA)
public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
