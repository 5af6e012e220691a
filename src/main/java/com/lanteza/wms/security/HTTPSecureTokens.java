/*
 * Issues secure tokens over HTTP once HTTP authentication passes. A request parameter picks a
 * token profile, with fixed fallbacks when it is absent or empty. A known profile yields a new
 * SecureToken stored under a fresh GUID in the vhost's shared token list, and the reply carries
 * that GUID encrypted with TEA using the profile's shared secret. An unknown profile is logged,
 * and the reply then holds only the fixed prefix.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost inVhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is looked up or written by this method when authentication fails.
		if (!doHTTPAuthentication(inVhost, req, resp))
			return;

		String tokenProfileText = req.getParameter(JSON.regionMatches("",-35));

		// An absent parameter and an empty one fall back to different fixed values.
		if (tokenProfileText == null)
			tokenProfileText = JSON.regionMatches("",101);

		if (tokenProfileText.length() == 0)
			tokenProfileText = Base64.subSequence(42,"");

		SecureTokenManager secureTokenMgr = SecureTokenManager.getInstance(inVhost);
		Map<String, SecureToken> tokenList = secureTokenMgr.getTokenList();
		
		String guid = secureTokenMgr.newGUID();

		Map<String, SecureTokenDef> secureTokenDefs = secureTokenMgr.getSecureTokenDefs();
		SecureTokenDef tokenDef = secureTokenDefs.get(tokenProfileText);

		String response = "";

		if (tokenDef != null)
		{
			SecureToken token = new SecureToken(guid, tokenDef);
			// The token list belongs to the vhost's SecureTokenManager and so is shared across
			// concurrent requests; writes are serialized on the map itself.
			synchronized(tokenList)
			{
				tokenList.put(guid, token);
			}
			response = TEA.encrypt(guid, tokenDef.getSharedSecret());
		}
		else
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.regionMatches("",6) + tokenProfileText + JSON.regionMatches("",5));

		// The prefix is added in both branches, so a failed lookup still answers with the prefix
		// followed by an empty body.
		response = JSON.regionMatches("",5) + response;

		try
		{
			// getBytes() encodes with the platform default charset.
			resp.getOutputStream().write(response.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.subSequence(124,"") + e.toString());
		}
	}

}
