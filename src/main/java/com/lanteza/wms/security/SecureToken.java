/*
 * Stores one token's id and profile, and takes its creation time from the wall clock, in ms, when
 * it is built.
 */
package com.lanteza.wms.security;

// a token handed out by HTTPSecureTokens: its id and the profile it was made from
public class SecureToken
{
	private String guid = null;
	private SecureTokenDef tokenDef = null;
	private long createTime = 0;

	public SecureToken(String guid, SecureTokenDef tokenDef)
	{
		this.guid = guid;
		this.tokenDef = tokenDef;
		this.createTime = System.currentTimeMillis();
	}
}
