/*
 * Resolves a stream to BuyDRM key info, then returns a PlayReady key for it, either from an
 * in-memory map or from a fresh key-server request. Entries are keyed by content id, media id and
 * DRM type. Only successful answers are stored, and each is judged fresh against
 * module.getCacheTimeout() when read; trim and clearCache remove entries. The map is guarded by
 * its own monitor, and the server request runs outside that lock.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The PlayReady keys a ModuleDRMBuyDRM has got from the BuyDRM key server, by content id, media id and DRM type,
 * each kept for the module's cache timeout.
 *
 * lookupKey finds what the stream is protected with (the module's IBuyDRMStreamNameToKeyInfo, else its stream map
 * file: the stream name, then each parent path of it split at the module's path delimiter, "/" when none is set),
 * and asks the key server (the module's service URL) for keys it does not hold: content id as asset id, the
 * user key as request data, the server key as token, the player's IP address. The key id is the one the server
 * answers with, else the map's, else one made from the module's shared secret (random without one).
 */
public class BuyDRMKeyCache
{
	public static final String DEFAULT_PATHDELIMITER = "/";
	public static final String WRMCUSTOMATTRIBUTE_CID = "CID";
	public static final String WRMCUSTOMATTRIBUTE_DRMTYPE = "DRMTYPE";

	/**
	 * One cached success, with the millisecond time of the lookup that fetched it.
	 */
	class CacheEntry
	{
		BuyDRMKeyCacheResponse response = null;
		long createTime = 0;
	}

	private ModuleDRMBuyDRM module = null;
	private Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}

	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, String drmType)
	{
		BuyDRMKeyInfo keyInfo = findKeyInfo(appInstance, streamName, httpSession);
		if (keyInfo == null)
			return new BuyDRMKeyCacheResponse(BuyDRMKeyCacheResponse.STATUS_NOTFOUND, "no BuyDRM key info for stream: " + streamName);

		String contentId = keyInfo.getContentId();
		if (contentId == null || contentId.length() == 0)
			return new BuyDRMKeyCacheResponse(BuyDRMKeyCacheResponse.STATUS_NOTPROTECTED, "stream is not protected: " + streamName);

		// Example: content id c1, media id m1 and DRM type t give c1|m1|t, so one content id can
		// hold a separate key per media id and DRM type.
		String cacheKey = contentId + "|" + keyInfo.getMediaId() + "|" + drmType;
		long now = System.currentTimeMillis();
		synchronized(cache)
		{
			CacheEntry entry = cache.get(cacheKey);
			// An entry exactly cacheTimeout old is still served, and trim removes only older ones,
			// so the two rules agree.
			if (entry != null && (now - entry.createTime) <= module.getCacheTimeout())
				return entry.response;
		}

		// Concurrent misses on one key each reach the server, and the later put replaces the
		// earlier entry. Failures are never cached, so every lookup after a failure asks the
		// server again.
		BuyDRMKeyCacheResponse response = requestKey(appInstance, streamName, httpSession, keyInfo, drmType);
		if (response.getStatus() == BuyDRMKeyCacheResponse.STATUS_SUCCESS)
		{
			CacheEntry entry = new CacheEntry();
			entry.response = response;
			// Age counts from before the request, so time spent waiting on the server counts
			// against the timeout.
			entry.createTime = now;
			synchronized(cache)
			{
				cache.put(cacheKey, entry);
			}
		}
		return response;
	}

	/**
	 * Drops the keys older than the module's cache timeout.
	 */
	public void trim()
	{
		long now = System.currentTimeMillis();
		int cacheTimeout = module.getCacheTimeout();
		synchronized(cache)
		{
			Iterator<CacheEntry> iter = cache.values().iterator();
			while (iter.hasNext())
			{
				if ((now - iter.next().createTime) > cacheTimeout)
					iter.remove();
			}
		}
	}

	public void clearCache()
	{
		synchronized(cache)
		{
			cache.clear();
		}
	}

	/**
	 * The stream name and each of its parent paths, longest first.
	 */
	public static List<String> getLookupNames(String streamName, String pathDelimiter)
	{
		// Example with "/": live/show/a.mp4 gives live/show/a.mp4, live/show, live. A delimiter at
		// position 0 stops the walk, so /a yields only /a and the empty root is never tried; an
		// empty name yields nothing.
		List<String> names = new ArrayList<String>();
		if (streamName == null)
			return names;
		if (pathDelimiter == null || pathDelimiter.length() == 0)
			pathDelimiter = DEFAULT_PATHDELIMITER;

		String name = streamName;
		while (name.length() > 0)
		{
			names.add(name);
			int pos = name.lastIndexOf(pathDelimiter);
			if (pos <= 0)
				break;
			name = name.substring(0, pos);
		}
		return names;
	}

	/**
	 * A key id written as a GUID or as hex (braces and dashes allowed) as 16 bytes, null if it isn't one.
	 */
	public static byte[] keyIdStrToBytes(String keyIdStr)
	{
		if (keyIdStr == null)
			return null;
		// Example: {00112233-4455-6677-8899-aabbccddeeff} loses its braces and dashes, leaving 32
		// hex digits that decode pairwise, in written order, into 16 bytes. Any other length
		// returns null before decoding.
		String hex = keyIdStr.trim().replace("{", "").replace("}", "").replace("-", "");
		if (hex.length() != 32)
			return null;
		try
		{
			// Any exception while decoding yields null.
			return BufferUtils.decodeHexString(hex);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private final BuyDRMKeyInfo findKeyInfo(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession)
	{
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		// A configured mapper is final: if it returns null, no map-file search follows.
		if (streamNameToKeyInfo != null)
			return streamNameToKeyInfo.streamNameToKeyInfo(appInstance, streamName, httpSession);

		File mapFilePtr = module.getStreamMapFilePtr();
		if (mapFilePtr == null)
			return null;

		BuyDRMStreamNameMapFiles.MapFile mapFile = BuyDRMStreamNameMapFiles.getInstance().getMapFile(mapFilePtr);
		// Longest name first, so a line for the full stream name wins over one for a parent path.
		for (String name : getLookupNames(streamName, module.getPathDelimiter()))
		{
			BuyDRMKeyInfo keyInfo = mapFile.lookup(name);
			if (keyInfo != null)
				return keyInfo;
		}
		return null;
	}

	private final BuyDRMKeyCacheResponse requestKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo, String drmType)
	{
		String serviceUrl = module.getServiceUrl();
		// Without an HTTP session, no client IP address is sent.
		String secIPAddress = httpSession == null ? null : httpSession.getIpAddress();

		BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(serviceUrl, keyInfo.getContentId(), module.getUserKey(), drmType, module.getServerKey(), secIPAddress, module.getRequestTimeout());

		if (module.isDebugLog())
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info("BuyDRMKeyCache.requestKey[" + streamName + "]: contentId: " + keyInfo.getContentId() + " code: " + keyResponse.code);

		// Code 0 is the response's initial value and is treated as no answer at all; any other
		// non-2xx code is a key error carrying the server's error text when there is one.
		if (keyResponse.code == 0)
			return new BuyDRMKeyCacheResponse(BuyDRMKeyCacheResponse.STATUS_NORESPONSE, "no answer from key server: " + serviceUrl);
		if (keyResponse.code < 200 || keyResponse.code >= 300)
			return new BuyDRMKeyCacheResponse(BuyDRMKeyCacheResponse.STATUS_KEYERROR, keyResponse.errorStr != null ? keyResponse.errorStr : "key server answered HTTP " + keyResponse.code);

		byte[] contentKey = keyResponse.contentKey == null ? null : Base64.decode(keyResponse.contentKey);
		// The content key must decode to exactly 16 bytes; anything else is a key error.
		if (contentKey == null || contentKey.length != 16)
			return new BuyDRMKeyCacheResponse(BuyDRMKeyCacheResponse.STATUS_KEYERROR, "key server answered without a content key");

		// Key id precedence: the server's answer, then the map entry's, then one generated from
		// the shared secret if one is configured, otherwise a random one.
		byte[] keyId = keyIdStrToBytes(keyResponse.keyId);
		if (keyId == null)
			keyId = keyIdStrToBytes(keyInfo.getKeyId());
		if (keyId == null)
			keyId = module.getKeyIdGenSharedSecret() != null ? module.keyIdGenSharedSecret(appInstance, streamName) : module.keyIdGenRandom(appInstance, streamName);

		PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		// A non-empty server checksum is used as sent; otherwise one is generated on the key info,
		// after the key id and content key have been set.
		byte[] checksum = keyResponse.keyChecksum == null ? null : Base64.decode(keyResponse.keyChecksum);
		if (checksum != null && checksum.length > 0)
			playReadyKeyInfo.setChecksum(checksum);
		else
			playReadyKeyInfo.generateChecksum();
		playReadyKeyInfo.setLicenseURL(keyResponse.licenseURL);
		playReadyKeyInfo.setWRMDSID(keyResponse.wrmDSID);
		// Custom attributes are added only for values the server returned.
		if (keyResponse.wrmCustomAttrbitueCID != null)
			playReadyKeyInfo.addWRMCustomAttribute(WRMCUSTOMATTRIBUTE_CID, keyResponse.wrmCustomAttrbitueCID);
		if (keyResponse.wrmCustomAttrbitueDRMTYPE != null)
			playReadyKeyInfo.addWRMCustomAttribute(WRMCUSTOMATTRIBUTE_DRMTYPE, keyResponse.wrmCustomAttrbitueDRMTYPE);

		// The success response carries the map entry's content and media ids, the same ones used
		// to build the cache key.
		return new BuyDRMKeyCacheResponse(playReadyKeyInfo, keyInfo.getContentId(), keyInfo.getMediaId());
	}
}
