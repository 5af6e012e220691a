/*
 * Declares the policy a stream manager consults for four choices: which existing store to record
 * into, which to play from, how to handle an archived stream given its sorted version numbers and
 * main manifest, and whether to delete an archived store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which stored versions of a stream are loaded, recorded into, played and deleted.
 */
public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String archivedStreamName, SortedSet<Integer> versionNumbers, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store);
}
