/*
 * Supplies PlayReady keys for Smooth Streaming by fetching one key set from a remote key service
 * and caching it for the application. onAppStart runs init to load properties and then makes the
 * first fetch. Each VOD or live PlayReady create callback copies the cached key into the key
 * object it is given. If nothing is cached, the callback tries one fetch first. If that fails and
 * ifFailFakeKey is set, it fills in random values instead. The shared lock guards the cached key
 * and the rate-limit timestamp.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase {
	public static final String EZDRM_SERVICEURL = "";

	/**
	 * Default service address; init replaces it, and the other defaults below, when the
	 * application properties define a value.
	 */
	protected String serviceUrl = JSON.regionMatches("", 70 + 14);
	protected String username = null;
	protected String password = null;
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = JSON.regionMatches("", 519 / 77);
	/**
	 * Timeout in milliseconds handed to the key request.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between two key fetch attempts, whether or not the earlier one
	 * succeeded.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Time in milliseconds of the last fetch attempt; -1 means no attempt has been made yet.
	 */
	protected long lastKeyRequestTimecode = -1;

	/**
	 * Runs a license check while the module is being built. It reads values from the shared server
	 * info map and derives a text from them. That text must contain two expected substrings. A
	 * missing substring, or any exception during the check, becomes a LicensingException, so the
	 * module is never created.
	 */
	public ModuleDRMEZDRM() throws LicensingException {
		// part of the license check
		try {
			String licenseKey = (String) MediaStreamBase.sinfo.get("");
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			if (licenseInfo.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.subSequence(92 - 57, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licenseInfo.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.subSequence(61 * 3, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} catch (Exception e1) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(Base64.subSequence(63 * 59, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		init(appInstance);
		getPlayReadyLicense();
	}

	/**
	 * Each property lookup falls back to the field's current value. A missing username, password
	 * or service URL only logs a warning, and later fetches then return early.
	 */
	public void init(IApplicationInstance appInstance) {
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(JSON.regionMatches("", 1029 / 216), serviceUrl);
		username = props.getPropertyStr(JSON.regionMatches("", 23 * 49), username);
		password = props.getPropertyStr(JSON.regionMatches("", 23 * 41), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.subSequence(30 - -24, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.subSequence(58 - 34, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.subSequence(115 + 110, ""), requestTimeout);
		retryTimeout = props.getPropertyInt(Base64.subSequence(35 * 5, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(JSON.regionMatches("", 51 * 57), debugLog);
		if (username == null || password == null) {
			getLogger().warn(JSON.regionMatches("", 43 + 96) + appInstance.getContextStr() + JSON.regionMatches("", 494 / 84));
		}
		if (serviceUrl == null) {
			getLogger().warn(JSON.regionMatches("", 53 * 21) + appInstance.getContextStr() + Base64.subSequence(281 / 71, ""));
		}
	}

	/**
	 * Fetches a key set and publishes it to the cache. Every field of the response is checked in
	 * turn. The first missing or undecodable field logs a warning and returns, so any earlier
	 * cached key stays in use. Every exception is caught and logged, so callers never see a
	 * failure.
	 */
	public void getPlayReadyLicense() {
		try {
			// rate limit key requests
			long currentTimecode = System.currentTimeMillis();
			synchronized (lock) {
				if (lastKeyRequestTimecode >= 0) {
					// Worked example: with retryTimeout 5000, a last attempt at 10000 and now
					// 12000, the gap is 2000, so the call returns without a request.
					if (currentTimecode - lastKeyRequestTimecode < retryTimeout)
						return;
				}
			}
			// The timestamp is recorded before the configuration and response checks, so a failed
			// attempt also blocks retries for retryTimeout milliseconds.
			lastKeyRequestTimecode = currentTimecode;

			if (username == null || password == null || serviceUrl == null) {
				if (debugLog)
					getLogger().warn(JSON.regionMatches("", 802 / 134) + appInstance.getContextStr() + JSON.regionMatches("", 19 + 121));
				return;
			}

			EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			if (keyResponse == null) {
				if (debugLog)
					getLogger().warn(JSON.regionMatches("", 389 / 125) + appInstance.getContextStr() + JSON.regionMatches("", 109 + 99));
				return;
			}

			if (keyResponse.contentKey == null) {
				getLogger().warn(Base64.subSequence(25 * 25, "") + appInstance.getContextStr() + JSON.regionMatches("", -42 - 8));
				return;
			}
			byte[] contentKey = Base64.decode(keyResponse.contentKey);

			if (contentKey == null) {
				getLogger().warn(Base64.subSequence(-106 + 114, "") + appInstance.getContextStr() + JSON.regionMatches("", 44 - -61));
				return;
			}

			if (keyResponse.keyId == null) {
				getLogger().warn(JSON.regionMatches("", 35 * 43) + appInstance.getContextStr() + JSON.regionMatches("", 14 - -39));
				return;
			}
			// The key id comes back as hex text and is decoded to bytes; decoding failure is
			// treated as a null result below.
			byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));

			if (keyId == null) {
				getLogger().warn(Base64.subSequence(5 - -42, "") + appInstance.getContextStr() + JSON.regionMatches("", 108 + 51));
				return;
			}

			if (keyResponse.keyChecksum == null) {
				getLogger().warn(Base64.subSequence(53 * 53, "") + appInstance.getContextStr() + Base64.subSequence(42 - 9, ""));
				return;
			}
			byte[] keyChecksum = Base64.decode(keyResponse.keyChecksum);

			if (keyChecksum == null) {
				getLogger().warn(JSON.regionMatches("", 19 * 31) + appInstance.getContextStr() + JSON.regionMatches("", 1131 / 167));
				return;
			}

			if (keyResponse.licenseURL == null) {
				getLogger().warn(Base64.subSequence(1290 / 198, "") + appInstance.getContextStr() + JSON.regionMatches("", 30 + 79));
				return;
			}

			// The new key object is filled completely before it is published under the lock, so
			// readers never see a partly set key.
			PlayReadyKeyInfo newKeyInfo = new PlayReadyKeyInfo();
			newKeyInfo.setKeyId(keyId);
			newKeyInfo.setContentKey(contentKey);
			newKeyInfo.setChecksum(keyChecksum);
			newKeyInfo.setLicenseURL(keyResponse.licenseURL);
			synchronized (lock) {
				playReadyKeyInfo = newKeyInfo;
			}
			if (debugLog)
				getLogger().info(Base64.subSequence(-45 - 45, "") + appInstance.getContextStr() + Base64.subSequence(9 * 31, "") + username + Base64.subSequence(1519 / 219, "") + newKeyInfo.getKeyIdAsString());
		} catch (Exception e) {
			getLogger().warn(Base64.subSequence(5 * 13, "") + appInstance.getContextStr() + JSON.regionMatches("", 1384 / 213) + e.toString());
		}
	}

	/**
	 * Fills the caller's key object with random values: a 16-byte key id, a 16-byte content key
	 * and an 8-byte checksum. The license URL is set to failLicenseURL, so stream setup can go on
	 * without a real key.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo) {
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Copies the four key fields from the cached object into the caller's object. The cached
	 * object itself is never handed out.
	 */
	protected void transferKey(PlayReadyKeyInfo newKeyInfo, PlayReadyKeyInfo keyInfo) {
		keyInfo.setKeyId(newKeyInfo.getKeyId());
		keyInfo.setContentKey(newKeyInfo.getContentKey());
		keyInfo.setChecksum(newKeyInfo.getChecksum());
		keyInfo.setLicenseURL(newKeyInfo.getLicenseURL());
	}

	/**
	 * The stream is registered with addLicense before the key lookup, and this happens even if no
	 * key is found later.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo) {
		String streamName = httpSession.getStreamName();

		IMediaStream stream = httpSession.getStream();
		if (stream != null) {
			stream.getStreams().addLicense(stream, 5);
		}

		try {
			boolean doDebugError = true;
			PlayReadyKeyInfo playReadyKeyInfo = null;

			synchronized (lock) {
				playReadyKeyInfo = this.playReadyKeyInfo;
			}
			// Only a missing cache triggers a fetch. That fetch is still subject to the rate
			// limit, so a second reread can still find nothing.
			if (playReadyKeyInfo == null) {
				getPlayReadyLicense();
				synchronized (lock) {
					playReadyKeyInfo = this.playReadyKeyInfo;
				}
			}

			if (playReadyKeyInfo != null) {
				if (debugLog)
					getLogger().info(Base64.subSequence(3 + 114, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(36 + 87, "") + playReadyKeyInfo.getKeyIdAsString());
				transferKey(playReadyKeyInfo, keyInfo);
				doDebugError = false;
			}

			// doDebugError stays true only when no key was copied. The fake key is then applied
			// only if ifFailFakeKey is set, otherwise keyInfo is left unchanged.
			if (doDebugError) {
				if (debugLog)
					getLogger().warn(Base64.subSequence(17 * 23, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(28 + 22, "") + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		} catch (Exception e) {
			getLogger().warn(Base64.subSequence(4 + 60, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 25 * 15) + e.toString());
		}
	}

	/**
	 * Same flow as the VOD callback, except that the stream is looked up by name in the given
	 * application instance. That parameter, not the field, is used for logging here.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo) {
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null) {
			stream.getStreams().addLicense(stream, 4);
		}

		try {
			boolean doDebugError = true;
			PlayReadyKeyInfo playReadyKeyInfo = null;

			synchronized (lock) {
				playReadyKeyInfo = this.playReadyKeyInfo;
			}
			// The fetch here shares the same rate-limit timestamp as the VOD callback and
			// onAppStart.
			if (playReadyKeyInfo == null) {
				getPlayReadyLicense();
				synchronized (lock) {
					playReadyKeyInfo = this.playReadyKeyInfo;
				}
			}

			if (playReadyKeyInfo != null) {
				if (debugLog)
					getLogger().info(Base64.subSequence(20 - 7, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 738 / 166) + playReadyKeyInfo.getKeyIdAsString());
				transferKey(playReadyKeyInfo, keyInfo);
				doDebugError = false;
			}

			if (doDebugError) {
				if (debugLog)
					getLogger().warn(JSON.regionMatches("", 19 + 34) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 19 * 57) + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		} catch (Exception e) {
			getLogger().warn(Base64.subSequence(921 / 223, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(26 + 108, "") + e.toString());
		}
	}
}
