/*
 * Immutable result value. The status constructor leaves the key info and ids null, and the success
 * constructor leaves the status text null, so callers check getStatus before using getKeyInfo.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/**
 * The result of BuyDRMKeyCache.lookupKey: its status, a text for the failures, and on success the key and the
 * content and media ids it was asked for.
 */
public class BuyDRMKeyCacheResponse
{
	/** no key info is known for the stream */
	public static final int STATUS_NOTFOUND = 0;
	/** the key is in getKeyInfo() */
	public static final int STATUS_SUCCESS = 1;
	/** the stream is mapped without a content id: it is played in the clear */
	public static final int STATUS_NOTPROTECTED = 2;
	/** the key server answered with an error or without a usable key */
	public static final int STATUS_KEYERROR = 3;
	/** the key server did not answer */
	public static final int STATUS_NORESPONSE = 5;

	/**
	 * Both constructors overwrite this default.
	 */
	private int status = STATUS_NOTFOUND;
	private String statusStr = null;
	private PlayReadyKeyInfo keyInfo = null;
	private String contentId = null;
	private String mediaId = null;

	public BuyDRMKeyCacheResponse(int status, String statusStr)
	{
		this.status = status;
		this.statusStr = statusStr;
	}

	/**
	 * Always STATUS_SUCCESS; lookupKey caches only responses built here.
	 */
	public BuyDRMKeyCacheResponse(PlayReadyKeyInfo keyInfo, String contentId, String mediaId)
	{
		this.status = STATUS_SUCCESS;
		this.keyInfo = keyInfo;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}

	public int getStatus()
	{
		return status;
	}

	public String getStatusStr()
	{
		return statusStr;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public String getContentId()
	{
		return contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}
}
