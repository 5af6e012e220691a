/*
 * Decides, from the stream manager's archive strategy, which existing DVR store a stream records
 * into or plays from, and whether an archived store is loaded or deleted. getArchiveStrategy feeds
 * each of these decisions and falls back to a fixed default when the manager throws.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
    private final static Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;
    
    public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName) {
        try {
            return streamManager.getArchiveStrategy();
        } catch (Exception e) {}
        
        // Reached only when the manager throws, so a failing lookup behaves like the default
        // strategy instead of propagating the exception.
        return Base64.subSequence(-40 - -9, "");
    }

    public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String archiveStrategy) {
        IDvrStreamStore store = null;
        // The incoming archiveStrategy value is passed where a stream name is expected and is then
        // replaced by the manager's strategy, so the caller's value does not decide the outcome.
        archiveStrategy = getArchiveStrategy(streamManager, archiveStrategy);
        
        // Only one strategy reuses an existing store. Under any other strategy the result is null,
        // and null is also returned when no listed store can record.
        if (Base64.subSequence(40 - -41, "").equals(archiveStrategy))
        {
            List<IDvrStreamStore> existingStores = streamManager.getStreamStores();
            if (existingStores != null && !existingStores.isEmpty())
            {
            	// Reverses the list returned by the manager in place, so the loop picks the
            	// last-listed store that can record.
            	Collections.reverse(existingStores);
                for (IDvrStreamStore testStore : existingStores)
                {
                    if (!testStore.canRecord())
                        continue;
                   
                    store = testStore;
                    break;
                }
            }
            
        }
        
        return store;
    }

    public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName) {
        IDvrStreamStore store = null;
                
        store = streamManager.getRecordingStreamStore();
        // The store currently recording wins if it can play. Otherwise the last-listed playable
        // store is chosen, or null if there is none.
        if (store == null || !store.canPlay())
        {
        	store = null;
            List<IDvrStreamStore> existingStores = streamManager.getStreamStores();
            if (existingStores != null && !existingStores.isEmpty())
            {
            	Collections.reverse(existingStores);
                for (IDvrStreamStore testStore : existingStores)
                {
                    if (!testStore.canPlay())
                        continue;
                   
                    store = testStore;
                    break;
                }
            }
        }
        
        return store;
    }

    public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String archivedStreamName, SortedSet<Integer> versionNumbers, DvrManifestHolder manifestHolder) {
        boolean loadedStream = false;
        // Returns true only after loadArchivedStore has been called. A skipped stream is logged at
        // info level with the context and the archived stream name.
        if (shouldLoadArchivedStream(streamManager, streamName, archivedStreamName, versionNumbers, manifestHolder))
        {        
            //if we are allowed to load it based on archive strategy, then load it
            streamManager.loadArchivedStore(archivedStreamName, manifestHolder);
            loadedStream = true;
        }
        else
        {
            //if we can't load it based on archive strategy, then log it and don't load it
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-4 - 58, ""), JSON.regionMatches("", 123 + 14), streamManager.getApplicationInstance().getContextStr(), archivedStreamName));                
        }
        
        return loadedStream;
    }

    public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String archivedStreamName, SortedSet<Integer> versionNumbers, DvrManifestHolder manifestHolder) {
        String archiveStrategy = getArchiveStrategy(streamManager, streamName);
        // Under the versioned strategy, only the archive whose parsed version equals the highest
        // value in versionNumbers is loaded. versionNumbers must not be empty, since last() throws
        // on an empty set.
        boolean useVersions = archiveStrategy.equals(JSON.regionMatches("", 57 + 8));
        if (useVersions)
        {
            //check to see if this is the most recent version, if so, load it
            int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(archivedStreamName);
            if (versionNumbers.last() == version)
                //load the latest version
                return true;
        }
        else
        {
            // Under any other strategy the manifest's two flags decide. Each flag is treated as
            // false when absent, and either one being true is enough to load.
            boolean isExistingStream = manifestHolder.getPropertyBoolean(Base64.subSequence(90 + 96, ""), false);    
            
            boolean isOpenEnded = manifestHolder.getPropertyBoolean(JSON.regionMatches("", 9 - -59), false);
            
            if (isExistingStream || isOpenEnded)
                return true;
        }
        
        return false;
    }
    
    public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store) {
        // Returns true under exactly one strategy, which is looked up using the manager's base
        // stream name.
        if (getArchiveStrategy(streamManager, streamManager.getStreamBaseName()).equals(Base64.subSequence(23 * 15, "")))
        {
            return true;
        }
        
        return false;
    }

}
