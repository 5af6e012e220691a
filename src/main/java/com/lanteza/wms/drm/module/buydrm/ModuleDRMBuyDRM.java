/*
 * Supplies PlayReady key information to the HTTP streaming sessions of one application instance,
 * for Cupertino and Smooth Streaming, both VOD and live. onAppStart reads the configuration and
 * picks either a stream-name-to-key class or a stream map file. It then builds the BuyDRMKeyCache
 * and starts a BuyDRMWorker daemon thread, both of which are given this module. Each of the four
 * streaming callbacks checks its enable flag and isSetupGood, asks keyCache.lookupKey for a
 * response and branches on its status. On success it notifies registered IBuyDRMStreamActionNotify
 * listeners, copies the key into the caller's key object and adds a license on the stream. The
 * callbacks rely on keyCache and appInstance, which only onAppStart sets, so onAppStart must run
 * before any of them.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The constructor only checks the license and creates the random source. All configuration, the
 * key cache and the worker come from onAppStart, and onAppStop stops only the worker.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	
	public static final String CR = "\n";
	public static final String BUYDRM_SERVICEURL = "";
	
	/**
	 * Default service URL, replaced by the configured property in onAppStart. isSetupGood fails
	 * while it is null.
	 */
	private String serviceUrl = JSON.regionMatches("", 57-51);
	/**
	 * Stays null unless configured. A null value is logged as an error in onAppStart and makes
	 * isSetupGood return false, so every callback stops before any key lookup.
	 */
	private String userKey = null;
	/**
	 * Default server key. isSetupGood also requires it to be non-null.
	 */
	private String serverKey = Base64.subSequence(334/60, "");
	/**
	 * Mixed with the vhost name, context string and stream name by keyIdGenSharedSecret. When it
	 * is null, Java string concatenation inserts the text null, so the ID is still derived from
	 * the other parts.
	 */
	private String keyIdGenSharedSecret = null;
	
	private IApplicationInstance appInstance = null;
	/**
	 * Source for copyEnvMap and getEnvMap, filled at the end of onAppStart. It is separate from
	 * the local map of the same name that onAppStart uses to expand the map file path.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	
	/**
	 * Set only when no mapping class is configured and a map file path property exists.
	 * isSetupGood needs either this or streamNameToKeyInfo.
	 */
	private File streamMapFilePtr = null;
	private boolean debugLog = false;
	
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	/**
	 * Monitor shared through getLock. In this class it guards only the body of isServerAvailable.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Passed to worker.setInterval when onAppStart starts the worker.
	 */
	private int workInterval = 250;
	/**
	 * 30*60*1000 = 1,800,000, which is thirty minutes when counted in milliseconds. It is exposed
	 * through getCacheTimeout, and keyCache is built with this module.
	 */
	private int cacheTimeout = 30*60*1000;
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, failed lookups with status 3 or 5 get a random key from setFakeKey instead of
	 * leaving the key object unchanged.
	 */
	private boolean ifFailFakeKey = false;
	/**
	 * License URL that setFakeKey stamps on every fake key.
	 */
	private String failLicenseURL = JSON.regionMatches("", 1254/182);
	
	/**
	 * 5*1000 = 5000. responseTimeout below has the same default, but only requestTimeout has
	 * accessors.
	 */
	private int requestTimeout = 5 * 1000;
	private int responseTimeout = 5 * 1000;
	
	/**
	 * Optional mapper instantiated from a configured class name in onAppStart. When it is
	 * configured, the stream map file property is never read.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	
	/**
	 * Created in the constructor as a SecureRandom and used only by keyIdGenRandom.
	 */
	private Random random = null;
	
	/**
	 * A HashSet, so adding the same listener object twice keeps one entry. Every access
	 * synchronizes on the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	
	/**
	 * Controls the multi-line key detail log written on each successful lookup.
	 */
	private boolean logKeyDetails = true;

	/**
	 * Gates both Smooth Streaming callbacks.
	 */
	private boolean smoothStreamingEnabled = true;
	/**
	 * Gates both Cupertino callbacks.
	 */
	private boolean cupertinoEncryptionEnabled = true;

	/**
	 * Construction fails with LicensingException unless the license string contains two required
	 * substrings. Each substring is built from a value in MediaStreamBase.sinfo plus a fixed
	 * suffix.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		super();
		
		// the server license must cover this module
		try
		{
			
			String key = (String)MediaStreamBase.sinfo.get("");
			
			String license = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);

			String s = "" + (String)MediaStreamBase.sinfo.get(JSON.regionMatches("", -55- -36)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			if (license.indexOf(s) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			s = "" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(1204/195, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			if (license.indexOf(s) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

		// Created only after the license check passes.
		random = new SecureRandom();
	}
	
	/**
	 * Reads every setting from the application properties, passing each field's current value as
	 * the default. Properties that are not set therefore keep the initializers above.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(JSON.regionMatches("", -24- -1) + appInstance.getContextStr() + "");
		
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(Base64.subSequence(88+106, ""), serviceUrl);
		userKey = props.getPropertyStr(JSON.regionMatches("", -18- -47), userKey);
		serverKey = props.getPropertyStr(JSON.regionMatches("", 429/143), serverKey);
		
		debugLog = props.getPropertyBoolean(JSON.regionMatches("", 244/41), debugLog);

		logKeyDetails = props.getPropertyBoolean(JSON.regionMatches("", -33- -50), logKeyDetails);
		
		pathDelimiter = props.getPropertyStr(Base64.subSequence(23*3, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(JSON.regionMatches("", 1459/235), nameDelimiter);
		
		workInterval = props.getPropertyInt(Base64.subSequence(15*47, ""), workInterval);
		cacheTimeout = props.getPropertyInt(JSON.regionMatches("", 30+122), cacheTimeout);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.subSequence(107-43, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.regionMatches("", 703/216), failLicenseURL);
		
		requestTimeout = props.getPropertyInt(JSON.regionMatches("", 106-74), requestTimeout);
		responseTimeout = props.getPropertyInt(JSON.regionMatches("", 399/80), responseTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(Base64.subSequence(51+83, ""), keyIdGenSharedSecret);
		
		smoothStreamingEnabled = props.getPropertyBoolean(JSON.regionMatches("", 33- -12), smoothStreamingEnabled);
		cupertinoEncryptionEnabled = props.getPropertyBoolean(Base64.subSequence(51*29, ""), cupertinoEncryptionEnabled);

		// Listener class names come from one property. Each trimmed, non-blank piece is loaded
		// through addActionListener(String).
		String actionListenersStr = props.getPropertyStr(Base64.subSequence(7*63, ""), null);
		if (actionListenersStr != null)
		{
			String values[] = actionListenersStr.split("");
			for (int i = 0; i < values.length; i++)
			{
				String v = values[i].trim();
				if (v.length() > 0)
					addActionListener(v);
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is only logged. Startup continues, and isSetupGood later blocks every
		// lookup.
		if (this.userKey == null)
			getLogger().error(JSON.regionMatches("", -39-61));
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Local map used only to expand the map file path. Unlike the field envMap, it also holds
		// the vhost home path.
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(JSON.regionMatches("", 263/49), appInstance.getVHost().getName());
		envMap.put(JSON.regionMatches("", -36-48), appInstance.getVHost().getHomePath());
		envMap.put(Base64.subSequence(19*61, ""), appInstance.getApplication().getName());
		envMap.put(Base64.subSequence(970/204, ""), appInstance.getName());

		// A configured mapping class takes priority: when it is set, the stream map file property
		// is never read.
		String className = props.getPropertyStr(Base64.subSequence(92+48, ""));
		if (className != null)
		{
			try
			{
				// The class needs a public no-argument constructor. A load failure, or a class
				// that does not implement IBuyDRMStreamNameToKeyInfo, is only logged and leaves
				// streamNameToKeyInfo null.
				Class<?> c = Class.forName(className);

				if (c != null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)c.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
					getLogger().warn(JSON.regionMatches("", 736/163) + className);
			}
			catch (Exception e)
			{
				getLogger().error(Base64.subSequence(-50- -4, "") + e.toString());
			}
		}
		else
		{
			// Without this property and without a mapping class, isSetupGood stays false and every
			// callback only logs a warning.
			String streamMapFilePath = props.getPropertyStr(Base64.subSequence(531/164, ""));
			if (streamMapFilePath == null)
			{
				getLogger().warn(Base64.subSequence(31*45, ""));
			}
			else
			{
				// Placeholders in the configured path are replaced from the local envMap, so one
				// setting can point each vhost or application at its own file.
				streamMapFilePath = SystemUtils.expandEnvironmentVariables(streamMapFilePath, envMap);
				streamMapFilePtr = new File(streamMapFilePath);
				
				if (debugLog)
					getLogger().info(Base64.subSequence(120+91, "") + streamMapFilePtr.getAbsolutePath());
			}
		}
		
		// Asks the shared BuyDRMStreamNameMapFiles instance for the map file once at startup. The
		// returned value is not kept here.
		if (this.streamMapFilePtr != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);

		// Fills the field envMap that copyEnvMap hands out. The instance name is stored under two
		// keys.
		this.envMap.put(Base64.subSequence(17*43, ""), appInstance.getVHost().getName());
		this.envMap.put(JSON.regionMatches("", 631/99), appInstance.getApplication().getName());
		this.envMap.put(JSON.regionMatches("", 61*59), appInstance.getName());
		
		this.envMap.put(JSON.regionMatches("", -35-63), appInstance.getName());

		// The cache must exist before the worker starts, because doWork trims it.
		keyCache = new BuyDRMKeyCache(this);

		// The worker gets this module and the configured interval. As a daemon thread it does not
		// keep the JVM alive, and onAppStop stops it.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.subSequence(23*57, ""));
		worker.start();
	}

	/**
	 * Builds a 16-byte key ID from a hash over the shared secret, vhost name, context string and
	 * stream name. Equal inputs always give the same ID. arraycopy takes the first 16 bytes of the
	 * hash and would throw if the hash were shorter.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] data = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName);
		byte[] keyIdBytes = new byte[16];
		System.arraycopy(data, 0, keyIdBytes, 0, keyIdBytes.length);
		return keyIdBytes;
	}

	/**
	 * Alternative key ID source: 16 fresh SecureRandom bytes on each call. It ignores both
	 * arguments, so repeated calls for one stream give different IDs.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyIdBytes = new byte[16];
		random.nextBytes(keyIdBytes);
		return keyIdBytes;
	}
	
	/**
	 * Requires the service URL, user key and server key to be non-null, plus at least one way to
	 * map stream names: a map file or a mapping class. Every callback checks this before touching
	 * the cache.
	 */
	public boolean isSetupGood()
	{
		if (this.serviceUrl == null ||
			this.userKey == null ||
			this.serverKey == null)
			return false;
		
		if (this.streamMapFilePtr == null && this.streamNameToKeyInfo == null)
			return false;
		
		return true;
	}
	
	/**
	 * Returns a new HashMap holding the current entries, so callers can change it without
	 * affecting the module. getEnvMap, by contrast, returns the live map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> container = new HashMap<String, String>();
		container.putAll(envMap);
		return container;
	}
	
	/**
	 * Ensures the Cupertino info has a PlayReadyKeyInfo, creating and attaching one if needed, and
	 * sets encryption method code 101. It then copies the checksum, key ID, content key, license
	 * URL, WRMDSID and custom attributes from the cache response.
	 */
	private final void applyKeyInfo(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse keyCacheResponse)
	{
		PlayReadyKeyInfo keyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
		}

		cupertinoEncInfo.setEncMethod(101);
		keyInfo.setChecksum(keyCacheResponse.getKeyInfo().getChecksum());
		keyInfo.setKeyId(keyCacheResponse.getKeyInfo().getKeyId());
		keyInfo.setContentKey(keyCacheResponse.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(keyCacheResponse.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(keyCacheResponse.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(keyCacheResponse.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Same copy as above, written straight onto a caller-supplied key object, with no encryption
	 * method to set.
	 */
	private final void applyKeyInfo(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse keyCacheResponse)
	{
		keyInfo.setChecksum(keyCacheResponse.getKeyInfo().getChecksum());
		keyInfo.setKeyId(keyCacheResponse.getKeyInfo().getKeyId());
		keyInfo.setContentKey(keyCacheResponse.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(keyCacheResponse.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(keyCacheResponse.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(keyCacheResponse.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Gives the Cupertino info a random 16-byte key ID, a 16-byte content key, an 8-byte checksum
	 * and failLicenseURL, plus the same method code 101 as a real key. The chunk therefore still
	 * gets key data after a failed lookup. A new SecureRandom is made on each call instead of
	 * reusing the field.
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
		Random r = new SecureRandom();
		
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		r.nextBytes(keyId);
		r.nextBytes(contentKey);
		r.nextBytes(checksum);
		
		PlayReadyKeyInfo keyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
		}
		
		cupertinoEncInfo.setEncMethod(101);
		
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Smooth Streaming form of the fake key, with the same random sizes and fail URL written into
	 * the caller's key object. WRMDSID and custom attributes are left as they were.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random r = new SecureRandom();
		
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		r.nextBytes(keyId);
		r.nextBytes(contentKey);
		r.nextBytes(checksum);
		
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * VOD Cupertino callback. It returns without changes when Cupertino encryption is off, the
	 * session has no stream name, or setup is incomplete. Otherwise it looks the key up with the
	 * session and a fixed tag.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long playbackStartTime, int fileIndex)
	{
		if (!cupertinoEncryptionEnabled)
			return;

		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.subSequence(11*15, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(401/82, ""));
			return;
		}
		
		// A null response means there is no answer at all. The encryption info is left untouched
		// and only a warning is written.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, Base64.subSequence(49*17, ""));
		if (response == null)
		{
			getLogger().warn(JSON.regionMatches("", 7*59) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(15*43, ""));
			return;
		}
		// Set only in the success branch. After the switch it decides whether a license is added
		// to the stream.
		boolean scheduledEvent = false;
		// Status 1 is the only case that applies a real key. Status 0 only warns and 2 logs under
		// debugLog. Statuses 3 and 5 warn with the status text and may fake a key, and any other
		// value does nothing.
		switch (response.getStatus())
		{
			case 0:
			{
				getLogger().warn(JSON.regionMatches("", 1+6) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(818/228, ""));
				
				break;
			}
			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.regionMatches("", 47*59) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(84-71, ""));
				
				// Listeners get only the key ID string, content ID and media ID, never the content
				// key.
				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
				
				if (this.logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.subSequence(5*55, ""));
					sb.append(Base64.subSequence(283/52, "") + appInstance.getVHost().getName() + Base64.subSequence(21- -47, ""));
					sb.append(Base64.subSequence(64-27, "") + appInstance.getContextStr() + Base64.subSequence(100+36, ""));
					sb.append(JSON.regionMatches("", 876/148) + streamName + JSON.regionMatches("", 207/35));
					sb.append(JSON.regionMatches("", 77-54) + httpSession.getSessionId() + Base64.subSequence(27*47, ""));
					sb.append(Base64.subSequence(-51- -17, "") + buyDRMKeyInfo.getKeyId() + Base64.subSequence(-3- -6, ""));
					sb.append(JSON.regionMatches("", 43+91) + buyDRMKeyInfo.getContentId() + JSON.regionMatches("", -5+84));
					sb.append(JSON.regionMatches("", -35-55) + buyDRMKeyInfo.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}

				// Listeners run before the key is copied into cupertinoEncInfo. The notify method
				// swallows listener exceptions, so a failing listener cannot stop the key from
				// being applied.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
				
				applyKeyInfo(cupertinoEncInfo, response);
				scheduledEvent = true;
				break;
			}
			case 2:
			{
				if (debugLog)
					getLogger().info(JSON.regionMatches("", 13-18) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(60-5, ""));
				
				break;
			}
			case 3:
			{
				getLogger().warn(JSON.regionMatches("", 44+15) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(97+38, "") + response.getStatusStr());
				
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.subSequence(11-19, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 47*43) + response.getStatusStr());
				
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);

				break;
			}
		}
		
		// Fake keys never set scheduledEvent, so only real keys add a license. VOD callbacks pass
		// 10 with the session's stream, while the live callbacks pass 9.
		if (scheduledEvent)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
		
	}

	/**
	 * VOD Smooth Streaming callback. It follows the same checks and status handling as the
	 * Cupertino VOD callback, but writes into the given PlayReadyKeyInfo and notifies the Smooth
	 * Streaming listener method.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo smoothStreamingPlayReadyKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(JSON.regionMatches("", 27*25) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(131/40, ""));
			return;
		}
		
		// Same lookup as the Cupertino VOD path, but with a different tag argument.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, JSON.regionMatches("", 17*5));
		if (response == null)
		{
			getLogger().warn(JSON.regionMatches("", 12+122) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 43*55));
			return;
		}
		boolean scheduledEvent = false;
		switch (response.getStatus())
		{
			case 0:
			{
				getLogger().warn(JSON.regionMatches("", 57-63) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 56+33));
				
				break;
			}
			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.subSequence(19+30, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(17- -5, ""));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
				
				if (this.logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.subSequence(5*51, ""));
					sb.append(Base64.subSequence(37*39, "") + appInstance.getVHost().getName() + JSON.regionMatches("", 712/117));
					sb.append(JSON.regionMatches("", 497/106) + appInstance.getContextStr() + Base64.subSequence(17*49, ""));
					sb.append(Base64.subSequence(843/182, "") + streamName + JSON.regionMatches("", 453/122));
					sb.append(Base64.subSequence(14-8, "") + httpSession.getSessionId() + Base64.subSequence(978/162, ""));
					sb.append(Base64.subSequence(-58- -32, "") + buyDRMKeyInfo.getKeyId() + JSON.regionMatches("", 722/132));
					sb.append(Base64.subSequence(-6-40, "") + buyDRMKeyInfo.getContentId() + Base64.subSequence(127-110, ""));
					sb.append(Base64.subSequence(8+70, "") + buyDRMKeyInfo.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);				
				
				// Key fields are written straight into the caller's PlayReadyKeyInfo, with no
				// encryption method code on this path.
				applyKeyInfo(smoothStreamingPlayReadyKeyInfo, response);
				scheduledEvent = true;
				break;
			}
			case 2:
			{
				if (debugLog)
					getLogger().info(Base64.subSequence(1+75, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", -52-3));
				
				break;
			}
			case 3:
			{
				getLogger().warn(JSON.regionMatches("", 54- -3) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 852/209) + response.getStatusStr());
				
				if (ifFailFakeKey)
					setFakeKey(smoothStreamingPlayReadyKeyInfo);
				
				break;
			}
			case 5:
			{
				getLogger().warn(JSON.regionMatches("", 454/117) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 25- -24) + response.getStatusStr());
				
				if (ifFailFakeKey)
					setFakeKey(smoothStreamingPlayReadyKeyInfo);

				break;
			}
		}
		
		if (scheduledEvent)
		{
			// The stream comes from the session. A session without one gets no license entry, even
			// on success.
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}
	
	/**
	 * Live Cupertino callback, called with a packetizer and a stream name instead of a session.
	 * The key lookup passes a null session.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long lastChunkStartTime, int chunkDuration)
	{
		if (!cupertinoEncryptionEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.subSequence(102+124, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 5*13));
			return;
		}
		
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, JSON.regionMatches("", 47*9));
		if (response == null)
		{
			getLogger().warn(Base64.subSequence(536/175, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 45+17));
			return;
		}
		boolean scheduledEvent = false;
		switch (response.getStatus())
		{
			case 0:
			{
				getLogger().warn(JSON.regionMatches("", 55*45) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(23*29, ""));
				
				break;
			}
			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.regionMatches("", -44-41) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 414/84));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
				
				if (this.logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.regionMatches("", 53+7));
					sb.append(Base64.subSequence(15*43, "") + appInstance.getVHost().getName() + JSON.regionMatches("", 224/72));
					sb.append(Base64.subSequence(6+15, "") + appInstance.getContextStr() + Base64.subSequence(199/63, ""));
					sb.append(JSON.regionMatches("", 433/81) + streamName + JSON.regionMatches("", 43*47));
					// The live detail log has no session line, because no session exists on this
					// path.
					sb.append(JSON.regionMatches("", 43-17) + buyDRMKeyInfo.getKeyId() + JSON.regionMatches("", 9*3));
					sb.append(JSON.regionMatches("", 22+99) + buyDRMKeyInfo.getContentId() + JSON.regionMatches("", 33*9));
					sb.append(JSON.regionMatches("", 57*9) + buyDRMKeyInfo.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);				

				applyKeyInfo(cupertinoEncInfo, response);
				scheduledEvent = true;
				break;
			}
			case 2:
			{
				if (debugLog)
					getLogger().info(Base64.subSequence(85-79, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 119+119));
				
				break;
			}
			case 3:
			{
				getLogger().warn(JSON.regionMatches("", 45*63) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(988/252, "") + response.getStatusStr());
				
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);

				break;
			}
			case 5:
			{
				getLogger().warn(JSON.regionMatches("", -47- -51) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(41*59, "") + response.getStatusStr());
				
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);

				break;
			}
		}
		
		if (scheduledEvent)
		{
			// With no session, the stream is found by name in the application instance. If none is
			// published under that name, no license is added.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}
	
	/**
	 * Live Smooth Streaming callback. It uses the appInstance parameter, not the field, for
	 * logging, lookup and finding the stream, and writes into the given keyInfo.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.regionMatches("", 618/146) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(19*13, ""));
			return;
		}
		
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, Base64.subSequence(298/94, ""));
		if (response == null)
		{
			getLogger().warn(JSON.regionMatches("", 17*5) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(548/169, ""));
			return;
		}
		boolean scheduledEvent = false;
		switch (response.getStatus())
		{
			case 0:
			{
				getLogger().warn(Base64.subSequence(206/38, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(38-2, ""));
				
				break;
			}
			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.subSequence(803/219, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 47*53));
				
				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
				
				if (this.logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.regionMatches("", 21*23));
					sb.append(JSON.regionMatches("", 1488/228) + appInstance.getVHost().getName() + Base64.subSequence(84-52, ""));
					sb.append(JSON.regionMatches("", 55-58) + appInstance.getContextStr() + JSON.regionMatches("", 42+43));
					sb.append(JSON.regionMatches("", 5*31) + streamName + JSON.regionMatches("", 29-53));
					sb.append(Base64.subSequence(-48- -45, "") + buyDRMKeyInfo.getKeyId() + Base64.subSequence(13*51, ""));
					sb.append(JSON.regionMatches("", 78+58) + buyDRMKeyInfo.getContentId() + JSON.regionMatches("", 347/80));
					sb.append(JSON.regionMatches("", 859/235) + buyDRMKeyInfo.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}

				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);				
				
				applyKeyInfo(keyInfo, response);
				scheduledEvent = true;
				break;
			}
			case 2:
			{
				if (debugLog)
					getLogger().info(Base64.subSequence(63*3, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(-36- -33, ""));
				
				break;
			}
			case 3:
			{
				getLogger().warn(Base64.subSequence(53+112, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(58+68, "") + response.getStatusStr());
				
				if (ifFailFakeKey)
					setFakeKey(keyInfo);

				break;
			}
			case 5:
			{
				getLogger().warn(Base64.subSequence(178/48, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 1161/244) + response.getStatusStr());
				
				if (ifFailFakeKey)
					setFakeKey(keyInfo);

				break;
			}
		}		
		
		if (scheduledEvent)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}
	
	/**
	 * Housekeeping hook that trims the key cache. It depends on onAppStart having created
	 * keyCache.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	/**
	 * Public hook that drops cached responses through keyCache.clearCache.
	 */
	public void clearKeyCache()
	{
		this.keyCache.clearCache();
	}
	
	/**
	 * Stops the worker and drops the reference, so a second call finds null and does nothing. The
	 * key cache, listeners and mapper stay in place.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}
	
	/**
	 * Always returns true. The lock is taken, so the call waits while another thread holds the
	 * monitor shared through getLock.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			return true;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, unlike copyEnvMap, so changes made by callers appear in later copies.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	/**
	 * isSetupGood reads the user key on every callback, so setting it after start lets lookups
	 * proceed without a restart.
	 */
	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	/**
	 * Setting a mapper after start also satisfies isSetupGood when no map file is configured.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Loads a listener by class name, which requires a public no-argument constructor. A load,
	 * instantiation or cast failure is logged with the context and class name instead of being
	 * thrown.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class<?> c = Class.forName(className);
			if (c != null)
			{
				IBuyDRMStreamActionNotify listener = (IBuyDRMStreamActionNotify)c.newInstance();
				if (listener != null)
					addActionListener(listener);
			}
			else
				getLogger().warn(Base64.subSequence(10+35, "") + this.appInstance.getContextStr() + JSON.regionMatches("", -12-60) + className);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.subSequence(447/88, "") + this.appInstance.getContextStr() + Base64.subSequence(59*55, "") + className + JSON.regionMatches("", 5*5) + e.toString());
		}
	}
	
	/**
	 * Add and remove both lock the set, matching the snapshot that the notify methods take.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(this.actionListeners)
		{
			this.actionListeners.add(listener);
		}
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(this.actionListeners)
		{
			this.actionListeners.remove(listener);
		}
	}	
	
	/**
	 * Copies the listeners under the set's lock and calls them after releasing it. A listener can
	 * then add or remove listeners without a ConcurrentModificationException, and a slow listener
	 * does not block registration. Each call sits in its own try, so one failing listener does not
	 * stop the rest.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			listeners.addAll(this.actionListeners);
		}
		
		Iterator<IBuyDRMStreamActionNotify> it = listeners.iterator();
		while (it.hasNext())
		{
			IBuyDRMStreamActionNotify listener = it.next();
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Same snapshot-then-call pattern, for Cupertino VOD keys.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			listeners.addAll(this.actionListeners);
		}
		
		Iterator<IBuyDRMStreamActionNotify> it = listeners.iterator();
		while (it.hasNext())
		{
			IBuyDRMStreamActionNotify listener = it.next();
			try
			{
				listener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Live form: listeners receive the stream name instead of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			listeners.addAll(this.actionListeners);
		}
		
		Iterator<IBuyDRMStreamActionNotify> it = listeners.iterator();
		while (it.hasNext())
		{
			IBuyDRMStreamActionNotify listener = it.next();
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}	
	
	/**
	 * Cupertino live counterpart, called from onHTTPCupertinoEncryptionKeyLiveChunk on a
	 * successful lookup.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			listeners.addAll(this.actionListeners);
		}
		
		Iterator<IBuyDRMStreamActionNotify> it = listeners.iterator();
		while (it.hasNext())
		{
			IBuyDRMStreamActionNotify listener = it.next();
			try
			{
				listener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}		
}
