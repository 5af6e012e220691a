/*
 * Immutable triple, set once at construction. The map file parser passes null for an empty key id
 * column and the stream name for an empty media id.
 */
package com.lanteza.wms.drm.module.buydrm;

/**
 * What a stream is protected with at BuyDRM: the key id (GUID string, null until known), the content id the key
 * is asked for, and the media id.
 */
public class BuyDRMKeyInfo
{
	private String keyId = null;
	private String contentId = null;
	private String mediaId = null;

	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}

	public String getKeyId()
	{
		return keyId;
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
