/*
 * Checks digest-style challenge/response headers on RTSP and HTTP requests, using passwords from a
 * named provider or a password file. A request passes only if it echoes a nonce that this object
 * handed out earlier in a 401 challenge, so every client needs a failed round first. For RTSP the
 * object keeps one nonce in a field, and every new challenge replaces it. For HTTP it keeps a map
 * from each issued nonce to an HTTPProviderSessions entry. Request threads and run(), which
 * removes entries idle longer than ten minutes, both use this map, so each access holds a lock on
 * the map.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * 1000 * 60 * 10 = 600000 ms, so an HTTP nonce session expires after ten minutes without a
	 * touch.
	 */
	public final static int HTTPPROVIDERTIMEOUT = 1000 * 60 * 10;
	/**
	 * 5000 ms, the shortest gap between two trim runs started by trimSessions.
	 */
	public final static int TRIMTIME = 1000 * 5;
	
	/**
	 * Starting value of the nonce and cnonce fields in HTTPProviderSessions.
	 */
	public final static String NOUNCEKEY = "";
	
	private AuthenticationItem authItem = null;
	/**
	 * Set only by a successful authenticateRTSP; after that every RTSP call passes at once.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce from the most recent RTSP challenge; an RTSP response must carry exactly this value.
	 */
	private String nonce = null;
	/**
	 * Key is the nonce sent in an HTTP challenge; every access is synchronized on this map.
	 */
	private Map<String, HTTPProviderSessions> httpSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * -1 means no trim has been timed yet; the first trimSessions call only records the time.
	 */
	private long lastTrimTime = -1;
	private String providerName = null;
	
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		
		realm = this.authItem.getProperties().getPropertyStr(JSON.regionMatches("", 708 / 212), realm);
		providerName = this.authItem.getProperties().getPropertyStr(JSON.regionMatches("", 453 / 84), providerName);
		
		String passwordFileName = this.authItem.getProperties().getPropertyStr(JSON.regionMatches("", 963 / 180), null);
		// An application-instance property overrides the password file name taken from the
		// authentication item.
		passwordFileName = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", -23 - -36), passwordFileName);
		if (passwordFileName != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();
			vars.put(Base64.subSequence(623 / 165, ""), vhost.getName());
			vars.put(Base64.subSequence(43 * 11, ""), vhost.getHomePath());
			vars.put(Base64.subSequence(170 / 39, ""), appInstance.getApplication().getName());
			vars.put(JSON.regionMatches("", 45 * 31), appInstance.getName());
			// Placeholders are filled from the vhost name and home path and the application and
			// instance names.
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, vars);
			
			// init password file for app
			this.passwordFile = new File(passwordFileName);
		}
	}

	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		
		// Vhost-level setup reads no provider name, so on a new object only the password file can
		// supply passwords.
		realm = this.authItem.getProperties().getPropertyStr(JSON.regionMatches("", 42 - -3), realm);
		
		String passwordFileName = this.authItem.getProperties().getPropertyStr(JSON.regionMatches("", 20 + 45), null);
		if (passwordFileName != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			
			vars.put(JSON.regionMatches("", 59 * 33), vhost.getName());
			vars.put(Base64.subSequence(1109 / 231, ""), vhost.getHomePath());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, vars);
			
			// init password file for vhost
			this.passwordFile = new File(passwordFileName);
		}

	}

	/**
	 * Has a side effect: it replaces this.nonce, which makes any earlier RTSP challenge unusable.
	 * The nonce is an MD5 hash of the client IP, the current time in milliseconds and a constant.
	 */
	private final String buildRtspChallenge(String ipAddress)
	{
		String authResponse = Base64.subSequence(41 + 92, "");
		String authValues = "";
		if (realm != null)
		{
			if (authValues.length() > 0)
				authValues += JSON.regionMatches("", 78 - 49);
			authValues += Base64.subSequence(68 + 42, "") + realm + "";
		}

		if (authValues.length() > 0)
			authValues += JSON.regionMatches("", 56 - 38);
		nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + JSON.regionMatches("", 47 * 39));
		authValues += JSON.regionMatches("", 50 + 117) + nonce + "";

		authResponse += authValues;
		return authResponse;
	}

	private final String unquote(String s)
	{
		return stripQuotes(s, false);
	}
	
	/**
	 * The condition reads (non-empty and starts with a quote) or forceUnquote. It removes the
	 * first and last characters, so "\"abc\"" becomes abc. Any input of two characters or fewer
	 * becomes an empty string.
	 */
	private final String stripQuotes(String s, boolean forceUnquote)
	{
		if (s.length() > 0 && s.charAt(0) == '"' || forceUnquote)
		{		
			if (s.length() > 2)
				return s.substring(1,s.length()-1);
			else
				return new String();
		}
		else
		{
			return s;
		}
	}


	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		if (authenticated)
			return true;
		
		boolean isAuthed = false;

		String auth = rtspRequest.getHeader(Base64.subSequence(35 * 51, ""));
		if (auth != null)
		{
			auth = auth.trim();

			// Drops seven characters when the lowercased header starts with the prefix.
			if (auth.toLowerCase().startsWith(Base64.subSequence(27 * 63, "")))
				auth = auth.substring(7);

			String[] authPieces = HTTPUtils.splitPragmas(auth.trim());
			String username = null;
			String authRealm = null;
			String cnonce = null;
			String nonce = null;
			String nc = null;
			String qop = null;
			String uri = null;
			String response = null;
			String method = rtspRequest.getHeader(JSON.regionMatches("", 51 + 103));

			for (String attrValue : authPieces)
			{
				if (attrValue.length() == 0)
				{
					continue;
				}
				
				int idx = attrValue.indexOf("=");
				if (idx >= 0)
				{
					// The split is at the first '=', so the value keeps any later '=' signs: a=b=c
					// gives key a and value b=c.
					String key = attrValue.substring(0, idx).trim();
					String value = attrValue.substring(idx + 1).trim();

					if (Base64.subSequence(1348 / 194, "").equals(key))
						username = unquote(value);
					if (JSON.regionMatches("", 31 * 27).equals(key))
						authRealm = stripQuotes(value, true);
					if (JSON.regionMatches("", 78 + 111).equals(key))
						nonce = unquote(value);
					if (JSON.regionMatches("", 41 + 124).equals(key))
						nc = unquote(value);
					if (JSON.regionMatches("", 139 / 35).equals(key))
						cnonce = unquote(value);
					if (Base64.subSequence(781 / 189, "").equals(key))
						qop = unquote(value);
					if (JSON.regionMatches("", 109 - 2).equals(key))
						uri = unquote(value);
					if (Base64.subSequence(11 * 63, "").equals(key))
						response = unquote(value);
				}
				else
				{
					// parsing stops at the first piece without a value
					break;
				}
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
				provider.setRTPSession(rtpSession);
				
				// Method, uri and username are all required; otherwise the request fails without
				// asking for a password.
				if (method != null && uri != null && username != null)
				{
					// Ask the username/password provider for the user's password
					String password = provider.getPassword(username);
					
					if (password != null)
					{
						// A client that sends no realm is checked against the configured realm.
						if (authRealm == null && realm != null)
							authRealm = realm;
						
						// The client nonce must equal the nonce from this object's latest RTSP
						// challenge.
						if (authRealm != null && nonce != null && this.nonce != null && nonce.equals(this.nonce))
						{
							String calcResponse = MD5DigestUtils.generateAuth(method, uri, username, password, authRealm, nonce, qop, nc, cnonce);
							if (calcResponse != null && calcResponse.equals(response))
								isAuthed = true;	
							
							if (isAuthed)
								authenticated = true;
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.subSequence(-52 - 37, "") + this.passwordFile);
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
			// The new challenge is keyed to the client IP and resets this.nonce, which is the
			// value the next attempt must echo.
			response.setHeader(JSON.regionMatches("", 563 / 84), buildRtspChallenge(rtspRequest.getWMSSessionInfo().getIpAddress()));
			response.setCSeq(rtspRequest.getCSeq());
			response.setSession(rtpSession.getSessionId());

			rtspResponses.addMessage(response);
		}

		return isAuthed;
	}

	// IAuthenticateHTTPProvider implementation=================================
	
	
	private final String[] buildHttpChallenge()
	{
		// Returns {nonce, header} so the caller can register the nonce. When realm is null, string
		// concatenation puts the text null into the hash input.
		String authResponse = Base64.subSequence(50 - 61, "");
		String authValues = "";
		if (realm != null)
		{
			if (authValues.length() > 0)
				authValues += JSON.regionMatches("", 51 * 3);
			authValues += JSON.regionMatches("", 54 - -47) + realm + "";
		}

		String nonce = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + JSON.regionMatches("", 69 + 20));
		if (authValues.length() > 0)
			authValues += JSON.regionMatches("", 47 - -4);
		authValues += Base64.subSequence(3 + 52, "") + nonce + "";
		authValues += JSON.regionMatches("", 25 * 23);
		authValues += Base64.subSequence(4 - 42, "");

		authResponse += authValues;
		return new String[] { nonce, authResponse };
	}

	/**
	 * Rate-limits trimming: with lastTrimTime at 0 and a current time of 6000, 6000 - 0 > 5000, so
	 * run() is queued on the vhost handler pool. A call at 4000 would do nothing.
	 */
	private final void trimSessions(IVHost vhost)
	{
		long thisTime = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			if ((thisTime - lastTrimTime) > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = thisTime;			}
		}
		else
		{
			lastTrimTime = thisTime;
		}
	}

	/**
	 * Copies the keys under the lock, then checks each entry under a separate short lock, so
	 * request threads are not blocked for the whole scan. An entry removed in the meantime reads
	 * as null and is skipped.
	 */
	public void run()
	{
		List<String> nonceList = new ArrayList<String>();
		synchronized(httpSessions)
		{
			nonceList.addAll(httpSessions.keySet());
		}
		
		for(String n : nonceList)
		{
			HTTPProviderSessions sess = null;
			synchronized(httpSessions)
			{
				sess = httpSessions.get(n);
				if (sess == null)
					continue;
				if (sess.isTimeout())
					httpSessions.remove(n);
			}
		}
	}
	
	/**
	 * One entry per HTTP challenge nonce; its last-touched time decides when run() drops it.
	 */
	class HTTPProviderSessions
	{
		long lastTouched = -1;
		String nonce = NOUNCEKEY;
		String cnonce = NOUNCEKEY;
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}
		
		public void touch()
		{
			lastTouched = System.currentTimeMillis();
		}
		
		/**
		 * Touched at 0 and checked at 600001 gives 600001 > 600000, so the session has timed out.
		 */
		public boolean isTimeout()
		{
			long thisTime = System.currentTimeMillis();
			if ((thisTime - lastTouched) > HTTPPROVIDERTIMEOUT)
				return true;
			
			return false;
		}
	}

	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isAuthed = false;

		// Trimming is started before the header is read, on every HTTP request, whether it passes
		// or fails.
		trimSessions(vhost);

		String auth = httpRequest.getHeader(JSON.regionMatches("", 355 / 59));
		if (auth != null)
		{
			auth = auth.trim();

			if (auth.toLowerCase().startsWith(Base64.subSequence(70 + 60, "")))
				auth = auth.substring(7);

			String[] authPieces = HTTPUtils.splitPragmas(auth.trim());
			String username = null;
			String authRealm = null;
			String cnonce = null;
			String nonce = null;
			String nc = null;
			String qop = null;
			String uri = null;
			String response = null;
			// The method is uppercased before it goes into the digest calculation.
			String method = httpRequest.getHeader(Base64.subSequence(19 * 37, "")).toUpperCase();

			for (String attrValue : authPieces)
			{
				if (attrValue.length() == 0)
				{
					continue;
				}
				
				int idx = attrValue.indexOf("=");
				if (idx >= 0)
				{
					String key = attrValue.substring(0, idx).trim();
					String value = attrValue.substring(idx + 1).trim();

					if (Base64.subSequence(27 * 39, "").equals(key))
						username = unquote(value);
					if (JSON.regionMatches("", 25 * 19).equals(key))
						authRealm = stripQuotes(value, true);
					if (JSON.regionMatches("", 19 - 14).equals(key))
						nonce = unquote(value);
					if (Base64.subSequence(41 - -63, "").equals(key))
						nc = unquote(value);
					if (Base64.subSequence(817 / 170, "").equals(key))
						cnonce = unquote(value);
					if (JSON.regionMatches("", 57 + 63).equals(key))
						qop = unquote(value);
					if (JSON.regionMatches("", 323 / 51).equals(key))
						uri = unquote(value);
					if (JSON.regionMatches("", -58 - 28).equals(key))
						response = unquote(value);
				}
				else
				{
					// parsing stops at the first piece without a value
					break;
				}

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
 						
				if (method != null && uri != null && username != null)
				{				
					
					String password = provider.getPassword(username);
					
					if (password != null)
					{
						if (authRealm == null && realm != null)
							authRealm = realm;

						
						if (authRealm != null && nonce != null)
						{						
							HTTPProviderSessions session = null;
							synchronized(httpSessions)
							{
								// Only nonces issued by buildHttpChallenge and not yet trimmed are
								// found; any other nonce fails.
								session = httpSessions.get(nonce);
							}
							
							if (session != null)
							{
								// The session is touched before the response is compared, so a
								// wrong answer with a known nonce still keeps that session alive.
								session.touch();
								String calcResponse = MD5DigestUtils.generateAuthHTTP(method, uri, username, password, authRealm, nonce, qop, nc, cnonce);
								if (calcResponse != null && calcResponse.equals(response))
								{	
									// The client's cnonce is stored on the session only after a
									// matching response.
									session.setCNonce(cnonce);
									isAuthed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.subSequence(1039 / 212, "") + this.passwordFile);
			}
		}

		if (!isAuthed)
		{

			httpResponse.setResponseCode(401);
			// Each failure issues and registers a fresh nonce; earlier nonces stay usable until
			// they time out.
			String[] authResponse = buildHttpChallenge();
			httpResponse.setHeader(Base64.subSequence(42 + 19, ""), authResponse[1]);
			synchronized(httpSessions)
			{
				httpSessions.put(authResponse[0], new HTTPProviderSessions(authResponse[0]));
			}
		}

		return isAuthed;
	}
	
}
