/*
 * Declares a per-store delegate that init binds to a store. It receives two media tracks and one
 * metadata track, each as a track id with its packet holder, and answers whether to keep the
 * chunk.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Decides, chunk by chunk, whether a recordable store keeps a chunk.
 */
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);
	public boolean shouldStoreChunk(int mediaTrackId1, DvrPacketHolder mediaPacketHolder1, int mediaTrackId2, DvrPacketHolder mediaPacketHolder2, int metadataTrackId, DvrPacketHolder metadataPacketHolder);
}
