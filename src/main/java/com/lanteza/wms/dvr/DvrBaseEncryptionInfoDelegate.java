/*
 * The encryption comes only from the manifest entry itself: only chunk entries carry a holder, and
 * the holder is looked up by the channel argument.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the DVR player adapters the encryption of a chunk: the encryption of the requested type
 * (1 Cupertino, 2 PlayReady) that was recorded with the chunk's manifest entry.
 * Subclasses (named by the manager's properties) can look keys up elsewhere.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public DvrBaseEncryptionInfoDelegate()
	{
	}

	public IDvrEncryptionInfo getEncryptionInfo(int channel, int bucket, DvrManifestEntry mfEntry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore)
	{
		// Entries that are not chunks, and chunks with no recorded encryptions, both give null.
		if (!(mfEntry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)mfEntry).getEncryptions();
		if (encryptions == null)
			return null;

		// The channel is the encryption type from the class comment, 1 or 2.
		return encryptions.getEncryption(channel);
	}
}
