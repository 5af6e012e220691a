/*
 * No setter or constructor changes either field, so within this class they always keep their
 * defaults.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/**
 * How the file of a media reader is encrypted: the method (0 none, 1 PlayReady) and the key to decrypt it.
 * A file the reader found no encryption in keeps method 0 and no key.
 */
public class MediaReaderEncInfo
{
	private int encMethod = 0;
	private PlayReadyKeyInfo playReadyDecryptorKey = null;

	public int getEncMethod()
	{
		return encMethod;
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return playReadyDecryptorKey;
	}
}
