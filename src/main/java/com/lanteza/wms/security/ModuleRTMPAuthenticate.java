/*
 * Gates RTMP connections and stream commands with one of two checks, chosen per client in
 * onConnect by its Flash version. Clients whose version starts with a configured prefix go through
 * a two-round challenge-response: the first connect is rejected with a generated salt and
 * challenge, which are kept in pendingAuths, and the reconnect's response is checked against a
 * hash built from the stored password. Clients that pass are recorded in authedClientIds, which
 * publish and releaseStream consult and onDisconnect clears. Other clients may be handed a token
 * encrypted with a configured key, and play-type commands then check a flag in the client's
 * properties. onAppStart must run before onConnect so that the prefix list, the key and the
 * password source are loaded.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * <h2>ModuleRTMPAuthenticate</h2><p>
 * 
 * Runs a salted challenge-response authentication for clients whose Flash version
 * starts with one of the configured prefixes. Passwords come from a username/password
 * provider or from a password file. Other clients may be sent an encrypted secure token
 * that has to be answered before play is allowed.
 */
public class ModuleRTMPAuthenticate extends ModuleBase
{	
	/**
	 * One outstanding challenge, stored in pendingAuths under its challenge string, with the
	 * username and salt needed to rebuild the expected response; timestamp is the creation time in
	 * milliseconds.
	 */
	class PendingAuth
	{
		long timestamp =-1;
		String username = null;
		String challenge = null;
		String salt = null;
		
		public PendingAuth(String username, String challenge, String salt)
		{
			this.username = username;
			this.challenge = challenge;
			this.salt = salt;
			timestamp = System.currentTimeMillis();
		}
	}
	
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";
	public static final String AUTHMODE = "";
    
    private Random random = null;
    /**
     * Maps a challenge to its PendingAuth and is shared by all connection threads, so every access
     * synchronizes on the map; an entry leaves the map when a response naming its challenge
     * arrives.
     */
    private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
    /**
     * A single MessageDigest shared by all clients; hash() synchronizes on it because one instance
     * cannot digest two inputs at once, and it stays null if the lookup in the constructor fails.
     */
    private MessageDigest digest = null;
    
    private File passwordFile = null;
    private String authFlashVersions = JSON.regionMatches("", 689/204);
    /**
     * Trimmed version prefixes; while the array is empty, every client takes the token path in
     * onConnect.
     */
    private String flashVersionList[] = new String[0];
    
    /**
     * Ids of clients that passed the challenge-response, guarded by the list's own monitor.
     */
    private List<Integer> authedClientIds = new ArrayList<Integer>();
    
    /**
     * While null, no token is issued and isClientVerified lets every client through.
     */
    private String tokenKey = null;

    private boolean requireSecure = false;
    private String authMode = null;

	public ModuleRTMPAuthenticate()
	{
		// SecureRandom, because salts and challenges must not be predictable from earlier ones.
		random = new SecureRandom();
    	try
		{
			// On failure a warning is logged and digest stays null.
			digest = MessageDigest.getInstance(JSON.regionMatches("", 1473/221));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.subSequence(5*29, "") + e.toString());
		}
	}

    public void onAppStart(IApplicationInstance appInstance)
    {
    	WMSProperties props = appInstance.getProperties();
    	
    	// The field's current value serves as the default when the property is absent.
    	authFlashVersions = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 1013/185), authFlashVersions);
    	// No default is given here, so tokenKey stays null when the property is not set.
    	tokenKey = props.getPropertyStr(Base64.subSequence(557/185, ""));

    	requireSecure = appInstance.getProperties().getPropertyBoolean(JSON.regionMatches("", 47+84), requireSecure);
    	
    	authMode = appInstance.getProperties().getPropertyStr(Base64.subSequence(-64-(-29), ""), authMode);
    	
    	// Only a non-blank value replaces the empty list; each piece is trimmed so spaces around
    	// separators do not spoil the startsWith match in onConnect.
    	if (authFlashVersions != null && authFlashVersions.trim().length()>0)
    	{
    		flashVersionList = authFlashVersions.split(Base64.subSequence(1076/194, ""));
    		for(int i=0;i<flashVersionList.length;i++)
    			flashVersionList[i] = flashVersionList[i].trim();
    	}
    	

    	String pwdPath =appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 74+46), AUTHPASSWORDFILEPATH); 

    	// The vhost name, the vhost home path, the application name and the instance name are
    	// substituted into the path before the File is built.
    	if (pwdPath != null)
    	{
        	Map<String, String> substitutionMap = new HashMap<String, String>();
        	IVHost virtualHost = appInstance.getVHost();
        	substitutionMap.put(Base64.subSequence(37*7, ""), virtualHost.getName());
        	substitutionMap.put(Base64.subSequence(-54-43, ""), virtualHost.getHomePath());
        	substitutionMap.put(Base64.subSequence(53-(-1), ""), appInstance.getApplication().getName());
        	substitutionMap.put(JSON.regionMatches("", 92+40), appInstance.getName());
    		pwdPath = SystemUtils.expandEnvironmentVariables(pwdPath, substitutionMap);
    		passwordFile = new File(pwdPath);
    	}

    	// Logs one of two messages, depending on whether a token key is configured.
    	getLogger().info(JSON.regionMatches("", 101+43)+(tokenKey==null?Base64.subSequence(25*47, ""):Base64.subSequence(44+86, "")));
    	
    	if (passwordFile != null)
    		getLogger().info(JSON.regionMatches("", -12-(-52))+passwordFile.getAbsolutePath());
    }
    
    /**
     * Returns the digest of input, or null after logging a warning if digesting throws.
     */
    private final byte[] hash(byte[] input)
    {
    	byte[] output = null;
    	try
		{
			synchronized(digest)
			{
				output = digest.digest(input);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.regionMatches("", 753/195) + e.toString());
		}
		return output;
    }
    
    /**
     * Builds a name-to-value map from the query string; a parameter where indexOf finds no
     * delimiter becomes a key with a null value, a repeated name keeps its last value, and null or
     * empty input gives an empty map.
     */
    private final Map<String, String> parseQueryString(String queryStr)
	{
		Map<String, String> result = new HashMap<String, String>();
		if (queryStr!=null && queryStr.length()>0)
		{
			String[] queryParamArray = queryStr.split(JSON.regionMatches("", 937/221));
			for(int i=0;i<queryParamArray.length;i++)
			{
				String param = queryParamArray[i];
				int pos = param.indexOf("");
				if (pos>=0)
				{
					String value = param.substring(pos+1);
					result.put(param.substring(0, pos), value);
				}
				else
					result.put(param, null);
			}
		}
		return result;
	}
    
    /**
     * The boxed Integer makes List.remove(Object) remove by value; a plain int would pick
     * remove(int) and remove by position instead.
     */
    public void onDisconnect(IClient client)
    {
		synchronized(authedClientIds)
		{
			authedClientIds.remove(new Integer(client.getClientId()));
		}
    }

	
	private final boolean isClientAuthenticated(IClient client)
	{
		boolean result = true;
		synchronized(authedClientIds)
		{
			result = authedClientIds.contains(new Integer(client.getClientId()));
		}
		
		return result;
	}
    
	/**
	 * Handles both rounds from the client's query string alone: a connect without a full response
	 * gets a new challenge, and one with a full response is checked. Every outcome except a
	 * matching response rejects the connection.
	 */
	private final void handleAuthRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> qsMap = parseQueryString(client.getQueryStr());
		
		String useAuth = qsMap.get(JSON.regionMatches("", 372/72));
		String authResponse = qsMap.get(Base64.subSequence(15*17, ""));
		String authChallenge = qsMap.get(JSON.regionMatches("", 53-63));
		String authClientChallenge = qsMap.get(JSON.regionMatches("", 989/175));
		String authUsername = qsMap.get(Base64.subSequence(7+48, ""));
		
		// doAuth is true only when the mode parameter is present, a username is present and the
		// mode equals the expected value.
		boolean doAuth = useAuth==null?false:authUsername != null&& useAuth.equals(Base64.subSequence(25*53, ""))?true:false;

		// A response needs all three values; if any is missing, the request is treated as a first
		// round when doAuth holds, and is rejected outright otherwise.
		if (doAuth && authResponse != null && authChallenge != null && authClientChallenge != null)
		{
			// Look up the challenge in the pending challenge list to get the password to match
			PendingAuth pauth = null;
			// and clear the pending challenge so it can't be replayed
			synchronized(pendingAuths)
			{
				// Removing the entry makes each challenge single-use: a second response with the
				// same challenge finds null and is rejected.
				pauth = pendingAuths.remove(authChallenge);
			}
			
			// Rejection is the default; only a matching response clears it.
			boolean rejectClient = true;
			String rejectReason = JSON.regionMatches("", -24-(-45));
			
			if (pauth != null)
			{
				rejectReason = Base64.subSequence(215/32, "") + pauth.challenge;
				
				String password = null;
				
				IAuthenticateUsernamePasswordProvider upp = null;
				// A configured authMode takes precedence over the password file; with neither, upp
				// and password stay null and the client is rejected.
				if(authMode != null)
				{
					upp = AuthenticationUtils.createUsernamePasswordProvider(authMode);
				}
				else if (passwordFile != null)
				{
					AuthenticationPasswordFiles authFiles = AuthenticationPasswordFiles.getInstance();
					upp = authFiles.getPasswordFile(passwordFile);
				}
				
				if (upp != null)
				{
					upp.setClient(client);
					 
					password = upp.getPassword(pauth.username);
				}

				if (password != null)
				{
					// response = base64(hash(base64(hash(username + salt + password)) + challenge + clientChallenge))
					boolean result = false;
					byte[] upwd = new byte[] {};
					byte[] temp = new byte[] {};
					byte[] output = new byte[] {};
					
					// getBytes() encodes with the platform default charset, so the same charset
					// applies to all five byte arrays.
					byte[] username_b = pauth.username.getBytes();
					byte[] password_b = password.getBytes();
					byte[] salt_b = pauth.salt.getBytes();
					byte[] challenge_b = pauth.challenge.getBytes();							
					byte[] clientchallenge_b = authClientChallenge.getBytes();
					
					// Concatenates username, salt and password in that order; for example,
					// username "ab", an 8-character salt and password "pw" give a 12-byte array.
					upwd = new byte[username_b.length+salt_b.length+password_b.length];
					int pos = 0;
					System.arraycopy(username_b, 0, upwd, 0, username_b.length);
					pos += username_b.length;
					System.arraycopy(salt_b, 0, upwd, pos, salt_b.length);
					pos += salt_b.length;
					System.arraycopy(password_b, 0, upwd, pos, password_b.length);
					
					// The inner hash is Base64-encoded as text, then the stored challenge and the
					// client's own challenge are appended in that order before the outer hash.
					temp = Base64.encodeBytes(hash(upwd)).getBytes();
					output = new byte[temp.length + challenge_b.length + clientchallenge_b.length];
					pos = 0;
					System.arraycopy(temp, 0, output, pos, temp.length);
					pos += temp.length;
					System.arraycopy(challenge_b, 0, output, pos, challenge_b.length);
					pos += challenge_b.length;
					System.arraycopy(clientchallenge_b, 0, output, pos, clientchallenge_b.length);

					// Compares the received response with the Base64 of the outer hash by exact
					// String equality.
					result = authResponse.equals(Base64.encodeBytes(hash(output)));
					
					if (result)
					{
						synchronized(authedClientIds)
						{
							authedClientIds.add(new Integer(client.getClientId()));
						}
						// This uses the same key expression that isClientVerified reads, so a
						// client authenticated here also passes the checks on play, play2,
						// FCSubscribe and FCUnSubscribe.
						client.getProperties().put(JSON.regionMatches("", 208/33), new Boolean(true));
						rejectClient = false;
					}
					
				}
				
			}
			
			if (rejectClient)
			{
				// The description set after rejecting is the text the client receives for the
				// refused connect.
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectReason);
			}
		}
		else 
		{
			if (doAuth)
			{
				Base64.subSequence(54-14, "");

				// Four random bytes each for salt and challenge; Base64 turns 4 bytes into 8
				// characters.
				byte[] challengeB = new byte[4];
				byte[] saltB = new byte[4]; 
				random.nextBytes(saltB);
				String salt = Base64.encodeBytes(saltB);

				String challenge = null;
				// Draws challenges until one is not already pending, so no two clients share a key
				// in pendingAuths; continue leaves the synchronized block, which releases the lock
				// before the next draw.
				while (true)
				{
					random.nextBytes(challengeB);
					challenge = Base64.encodeBytes(challengeB);
					synchronized(pendingAuths)
					{
						if (pendingAuths.containsKey(challenge))
							continue;
						
						// Save the authRequest as pending so we can challenge it when the client responds
						PendingAuth pauth = new PendingAuth(authUsername, challenge, salt);
						pendingAuths.put(challenge, pauth);
						break;
					}
				}

				// Reject the connection with an auth request
				String reason = JSON.regionMatches("", 55*47) + authUsername + JSON.regionMatches("", 19*13) + salt + JSON.regionMatches("", 3*39) + challenge + JSON.regionMatches("", 734/125) + challenge;
				client.rejectConnection();
				client.setAcceptConnectionDescription(reason);
			}
			else
			{
				String rejectReason = Base64.subSequence(875/153, "");
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectReason);
			}
		}
		
		return;
	}
	
	/**
	 * Casts to Client, so the argument must be that concrete class; the client is flagged for
	 * shutdown and its idle processing runs at once.
	 */
	private final void disconnectClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}

	/**
	 * A non-secure client is rejected, disconnected and logged with 403 before any token is made
	 * when requireSecure is set; otherwise, if a key exists, a new GUID is stored in the client's
	 * properties and sent TEA-encrypted as an accept-connection attribute.
	 */
	private final void handleTokenRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		if (requireSecure)
		{
			if(!client.isSecure())
			{
				client.rejectConnection(JSON.regionMatches("", 61*23));
				disconnectClient(client);					
				getLogger().info(JSON.regionMatches("", 9*35)+client.getClientId(), Base64.subSequence(48-58, ""), "", 403, client.getClientId()+"");		
				return;
			}
		}
		if (tokenKey != null)
		{
			String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(JSON.regionMatches("", 69+7), guid);
			client.getProperties().put(Base64.subSequence(12-3, ""), new Boolean(false));
			client.addAcceptConnectionAttribute(JSON.regionMatches("", 19*15), TEA.encrypt(guid,tokenKey));
		}
	}
    
    /*
     * When a user requests a connection, this module checks the client flash version and will authenticate that
     * version of flash.
     * 
     * Other clients go through the secure token check instead, which is verified when
     * play is requested.
     */
    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
    	boolean doAuth = false;
    	
    	String flashVer = client.getFlashVer();
    	// A client with no Flash version never matches a prefix and goes to the token path.
    	if (flashVer != null)
	    {
	    	for(int i = 0; i < flashVersionList.length; i++)
	    	{
	    		// Zero-length entries are skipped because startsWith would match them for every
	    		// version string.
	    		if (flashVersionList[i].length() > 0)
	    		{
	    			if (flashVer.startsWith(flashVersionList[i]))
	    			{
	    				doAuth = true;
	    				break;
	    			}
	    		}
	    	}
	    }
	    
		if (doAuth)
			handleAuthRequest(client, function, params);
		else
			handleTokenRequest(client, function, params);
    }
    
    /*
     * If the client is authenticated, the publish succeeds, otherwise an error status is sent
     * on the stream
     */
    public void publish(IClient client, RequestFunction function, AMFDataList params)
    {
		// Token-path clients are never added to authedClientIds, so they cannot publish; when
		// their stream is found, they get a status error instead.
		if (isClientAuthenticated(client))
		{
			invokePrevious(client, function, params);
		}
		else
		{
			IMediaStream stream = this.getStream(client, function);
			if(stream != null)
				sendStreamOnStatusError(stream, JSON.regionMatches("", 59-36), "");
		}
        return;
    }

	/**
	 * An unauthenticated call is dropped without any reply.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Allow only authenticated clients
		if (isClientAuthenticated(client)) 
		{
			invokePrevious(client, function, params);
		}
	}
    
    /**
     * Returns true when no token key is set or client is null; otherwise reads the flag and, when
     * it is false, logs an error, disconnects the client and returns false.
     */
    private final boolean isClientVerified(IClient client)
    {
        boolean result = true;
        if (tokenKey != null)
        {
	        if (client != null)
	        {
	        	WMSProperties props = client.getProperties();
	        	// Synchronizes on the properties because secureTokenResponse writes them from
	        	// other request threads.
	        	synchronized(props)
	        	{
	        		boolean secureTokenResponseReceived = (Boolean) props.get(JSON.regionMatches("", 208/33));
	        		if (!secureTokenResponseReceived)
	        		{
						getLogger().error(Base64.subSequence(49*3, "")+client.getClientId(), JSON.regionMatches("", 6+62), "", 403, client.getClientId()+"");
						disconnectClient(client);
						result = false;
	        		}
	        	}
	        }
        }
        return result;
    }
    
    /*
     * Play is only passed on if the secure token check succeeded (or the client authenticated instead), otherwise the client is disconnected.
     */
    public void play(IClient client, RequestFunction function, AMFDataList params)
    {
		if(isClientVerified(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
	    	getLogger().info(JSON.regionMatches("", 106-16)+client.getClientId(), JSON.regionMatches("", 271/41), "", 403, client.getClientId()+"");
			disconnectClient(client);					
		}
		return;
    }

    /*
     * Same check as play() for the play2 command
     */
    public void play2(IClient client, RequestFunction function, AMFDataList params)
    {
		if(isClientVerified(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
	    	getLogger().info(JSON.regionMatches("", 29*5)+client.getClientId(), JSON.regionMatches("", 1449/210), "", 403, client.getClientId()+"");
			disconnectClient(client);					
		}
		return;
    }

	/**
	 * Same gate as play, applied to FCSubscribe.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if(isClientVerified(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
	    	getLogger().info(Base64.subSequence(1338/229, "")+client.getClientId(), Base64.subSequence(101+104, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);					
		}
		return;
	}

	/**
	 * Same gate as play, applied to FCUnSubscribe.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if(isClientVerified(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
	    	getLogger().info(Base64.subSequence(4+33, "")+client.getClientId(), Base64.subSequence(95-58, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);					
		}
		return;
	}
	
    /**
     * Reads the token from argument index 3 of the command and compares it with the value kept in
     * the client's properties. A missing stored value, a missing argument or a mismatch each log
     * an error and disconnect the client; a match sets the flag and result.
     */
    public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
    {
		boolean result = false;
		String encodedToken = params.getString(3);
		WMSProperties props = client.getProperties();
		String clientEncodedToken = null;
		synchronized(props)
		{
			clientEncodedToken = (String) props.get(Base64.subSequence(61*29, ""));
		}
		if (clientEncodedToken == null)
		{
	    	getLogger().error(JSON.regionMatches("", 12+87)+client.getClientId(), Base64.subSequence(53*43, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);					
		}
		else if(encodedToken == null)
		{
	    	getLogger().error(Base64.subSequence(593/113, "")+client.getClientId(), JSON.regionMatches("", 400/73), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else if(!encodedToken.equals(clientEncodedToken))
		{
	    	getLogger().error(Base64.subSequence(243/61, "")+client.getClientId(), JSON.regionMatches("", 31+114), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else
		{
			getLogger().debug(JSON.regionMatches("", 119+41));
			synchronized(props)
			{
				props.put(Base64.subSequence(14+26, ""), new Boolean(true));
			}
			result = true;
		}
		// A boolean result is sent in every branch, false after any of the failure branches.
		sendResult(client, params, new AMFDataItem(result));
	}    
}
