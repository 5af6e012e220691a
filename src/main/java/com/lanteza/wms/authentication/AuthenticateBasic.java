/*
 * Checks a Base64-encoded username/password header on RTSP and HTTP requests against either a
 * named username/password provider or a password file. When the check fails, it answers 401 with a
 * challenge header. One of the two init methods must run first: they set the realm, the provider
 * name and the password file path that both authenticate methods read. A successful RTSP check is
 * cached in the object, so later RTSP calls pass without looking at headers; the HTTP check runs
 * on every request.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authItem = null;
	/**
	 * Set only by a successful authenticateRTSP and never reset, so it lasts for the life of the
	 * object.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	private String providerName = null;
	
	/**
	 * Application-level setup: the realm and provider name fall back to their current values when
	 * the item has no such property.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		
		realm = this.authItem.getProperties().getPropertyStr(JSON.regionMatches("", 817 / 210), realm);
		providerName = this.authItem.getProperties().getPropertyStr(Base64.subSequence(7 - 43, ""), providerName);
		
		String passwordFileName = this.authItem.getProperties().getPropertyStr(JSON.regionMatches("", 29 - 3), null);
		// An application-instance property, when present, overrides the password file name taken
		// from the authentication item.
		passwordFileName = appInstance.getProperties().getPropertyStr(Base64.subSequence(29 * 17, ""), passwordFileName);	
		if (passwordFileName != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();
			vars.put(JSON.regionMatches("", 822 / 133), vhost.getName());
			vars.put(Base64.subSequence(55 * 55, ""), vhost.getHomePath());
			vars.put(JSON.regionMatches("", 9 + 84), appInstance.getApplication().getName());
			vars.put(JSON.regionMatches("", 300 / 54), appInstance.getName());
			// Placeholders in the file name are filled from the vhost name, the vhost home path,
			// the application name and the instance name before the File is built.
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, vars);
			
			// init password file for app
			this.passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * Vhost-level setup reads no provider name, so on a new object only the password file can
	 * supply passwords.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		
		realm = this.authItem.getProperties().getPropertyStr(JSON.regionMatches("", 79 + 29), realm);
		
		String passwordFileName = this.authItem.getProperties().getPropertyStr(JSON.regionMatches("", -65 - 30), null);
		if (passwordFileName != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			
			vars.put(Base64.subSequence(30 - 18, ""), vhost.getName());
			vars.put(JSON.regionMatches("", 12 + 106), vhost.getHomePath());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, vars);
			
			// init password file for vhost
			this.passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * The realm part is added only when a realm is configured; otherwise the header is the bare
	 * prefix string.
	 */
	private final String buildAuthHeader()
	{
		String authResponse = Base64.subSequence(-61 - 33, "");

		if (realm != null)
			authResponse += JSON.regionMatches("", 282 / 63) + realm + "";

		return authResponse;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		if (authenticated)
			return true;
		
		boolean isAuthed = false;

		String auth = rtspRequest.getHeader(Base64.subSequence(70 + 49, ""));
		if (auth != null)
		{
			auth = auth.trim();

			// Drops the first six characters only when the lowercased header starts with the
			// prefix; any other header is decoded as it is.
			if (auth.toLowerCase().startsWith(JSON.regionMatches("", -18 - -58)))
				auth = auth.substring(6);

			byte[] authEncoded = Base64.decode(auth.trim());
			String authDecoded = new String(authEncoded);
			String username = null, password = null;

			// With no separator found, the whole decoded text becomes the username and password
			// stays null, which selects the no-password branch below.
			int idx = authDecoded.indexOf("");
			if (idx >= 0)
			{
				username = authDecoded.substring(0, idx);
				password = authDecoded.substring(idx + 1);
			}
			else
			{
				username = authDecoded;
			}
			
			// A provider name wins over a password file; the provider is created by the factory on
			// each call, while the password file comes from the shared registry.
			IAuthenticateUsernamePasswordProvider provider = null;
			if (providerName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			}
			else if (passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (provider != null)
			{
				provider.setRTPSession(rtpSession);
				
				if (username != null && password != null)
				{
					String pass = provider.getPassword(username);
					if (pass != null && pass.equals(password))
						isAuthed = true;
					
					if (isAuthed)
						authenticated = true;
				}
				else  
				{		
					// A user sent without a password passes only if the provider knows the user
					// and stores no password for them.
					if (provider.userExists(username) && provider.getPassword(username) == null)
						isAuthed = true;			
					
					if (isAuthed)
						authenticated = true;				
				}				
			}
			else
			{
				// Reached when neither source is configured or the lookup gives null; the logged
				// passwordFile may be null.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.regionMatches("", 631 / 209) + this.passwordFile);
			}
		}

		// Failed, return the request status and authtication header
		if (!isAuthed)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);

			// Send the client the failure status and an authentication challenge header
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setHeader(Base64.subSequence(29 + 15, ""), buildAuthHeader());
			response.setCSeq(rtspRequest.getCSeq());
			response.setSession(rtpSession.getSessionId());

			rtspResponses.addMessage(response);
		}

		return isAuthed;
	}

	// IAuthenticateHTTPProvider implementation=================================
	
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Unlike the RTSP path, a success here is not cached, and the provider gets the vhost
		// instead of an RTP session.
		boolean isAuthed = false;

		String auth = httpRequest.getHeader(JSON.regionMatches("", 30 + 30));
		if (auth != null)
		{
			auth = auth.trim();

			if (auth.toLowerCase().startsWith(JSON.regionMatches("", 63 * 3)))
				auth = auth.substring(6);

			byte[] authEncoded = Base64.decode(auth.trim());
			String authDecoded = new String(authEncoded);
			String username = null, password = null;

			int idx = authDecoded.indexOf("");
			if (idx >= 0)
			{
				username = authDecoded.substring(0, idx);
				password = authDecoded.substring(idx + 1);
			}
			else
			{
				username = authDecoded;
			}
			
			IAuthenticateUsernamePasswordProvider provider = null;
			if (providerName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			}
			else if (passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (provider != null)
			{
				provider.setVHost(vhost);
					
				if (username != null && password != null)
				{
					String pass = provider.getPassword(username);
					if (pass != null && pass.equals(password))
						isAuthed = true;	
				}
				else 
				{
					if (provider.userExists(username) && provider.getPassword(username) == null)
						isAuthed = true;	
				}			
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.regionMatches("", 68 + 11) + this.passwordFile);
			}
		}

		if (!isAuthed)
		{
			// No RTSP status object is used here: 401 is set directly on the HTTP response.
			httpResponse.setResponseCode(401);
			httpResponse.setHeader(JSON.regionMatches("", -54 - 12), buildAuthHeader());
		}

		return isAuthed;
	}
	
}
