/*
 * Rebuilds an in-memory DVR manifest from the file system. The primary manifest is loaded first,
 * then each container's entry holders are converted into typed manifest entries chosen by their
 * type code and added to the manifest one container at a time. Afterwards, old entries may be
 * purged based on two primary-manifest properties. Each call to loadManifestFromFileSystem
 * replaces both manifest and mainManifest, and the getters return whatever the most recent load
 * left behind. setVerifyArtifactExistenceOnLoad must be called before loading to have any effect.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
		
	private IDvrFileSystem fileSystem;
	private IApplicationInstance appInstance;
	/**
	 * Starts out as an empty manifest so that getManifest never returns null, even before a load.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	private boolean verifyArtifactExistence = true;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}

	public void setVerifyArtifactExistenceOnLoad(boolean verifyArtifactExistence)
	{
		this.verifyArtifactExistence = verifyArtifactExistence;
	}
	
	/**
	 * Returns true only when the primary manifest was found and no exception escaped. With no
	 * primary manifest, the manifest stays empty. After an exception, the containers added so far
	 * remain in the manifest.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean result = false;
		manifest = new DvrInternalManifest();
		mainManifest = null;
		try
		{
			DvrPrimaryManifestParser mainParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifest = mainParser.retrieveManifest();
			if (mainManifest != null)
			{
				DvrManifestContainerParser containerParser = new DvrManifestContainerParser(appInstance, fileSystem);
				String[] containerList = fileSystem.listContainers();
				if (containerList != null && containerList.length > 0)
				{
					String container;
					
					for (int index = 0; index < containerList.length; index++)
					{
						container = containerList[index];

						List<DvrEntryHolder> contentList = containerParser.retrieveContainerManifest(container);
						// A null list means this container's manifest could not be read; it is
						// skipped, and the later containers are still loaded.
						if (contentList != null)
						{
							ArrayList<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();

							for ( DvrEntryHolder entryHolder : contentList)
							{
								DvrManifestEntry manifestEntry = null;
								
								switch (entryHolder.type)
								{
									// Type 0 is a metadata entry whose payload is the
									// Base64-decoded metadata attribute.
									case 0:
									{
										// Breaking here leaves manifestEntry null, so an entry
										// whose artifact file is missing is left out of the
										// manifest.
										if (verifyArtifactExistence && ! doesArtifactExist(container, entryHolder.path))
											break;
										DvrChunkArtifact artifact = new DvrChunkArtifact(container, entryHolder.path, entryHolder.size);
										byte[] metadata = Base64.decode(entryHolder.metadata);
										manifestEntry = new DvrManifestOnMetadataEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, artifact, metadata);
										break;
									}
									// Types 8, 9 and 18 share one chunk entry class that keeps the
									// type code.
									case 8:
									case 9:
									case 18:
									{
										if (verifyArtifactExistence && ! doesArtifactExist(container, entryHolder.path))
											break;

										DvrChunkArtifact artifact = new DvrChunkArtifact(container, entryHolder.path, entryHolder.size);
										manifestEntry = new DvrManifestChunkEntry(entryHolder.type, entryHolder.index, entryHolder.start, entryHolder.stop, entryHolder.packetTime, entryHolder.utcTime, artifact);
										// Encryption details are attached only when the entry
										// carried the encoded attribute.
										if (entryHolder.encBase64 != null)
										{
											DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
											encInfo.deserializeBase64(entryHolder.encBase64);
											((DvrManifestChunkEntry)manifestEntry).setEncryptions(encInfo);
										}
										
										break;
									}
									// Time map entries refer to no artifact, so no existence check
									// is made for them.
									case 998:
									{
										TimeMapRecord tmRecord = new TimeMapRecord(entryHolder.dvrTime, entryHolder.packetTime, entryHolder.utcTime, entryHolder.name);
										manifestEntry = new DvrManifestTimeMapEntry(entryHolder.index, entryHolder.chunkIndex, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, tmRecord);
										break;
									}
									case 999:
									{
										// An absent or empty decoded codec leaves that codec info
										// null in the entry.
										byte[] acodecInfo = Base64.decode(entryHolder.audioCodec); 
										MediaCodecInfoAudio audioCodecInfo = null;
										if (acodecInfo != null && acodecInfo.length > 0) 
										{
											audioCodecInfo = new MediaCodecInfoAudio();
											audioCodecInfo.deserialize(acodecInfo, 0, acodecInfo.length);
										}
										byte[] vcodecInfo = Base64.decode(entryHolder.videoCodec); 
										MediaCodecInfoVideo videoCodecInfo = null;
										if (vcodecInfo != null && vcodecInfo.length > 0) 
										{
											videoCodecInfo = new MediaCodecInfoVideo();
											videoCodecInfo.deserialize(vcodecInfo, 0, vcodecInfo.length);
										}										
										manifestEntry = new DvrManifestCodecEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, audioCodecInfo, videoCodecInfo);
										break;
									}
									default:
									{
										// Unknown type codes are logged using the holder's
										// toString and then dropped.
										WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(8 - -62, "") + entryHolder);
										break;
									}
								}	// switch
								if (manifestEntry != null)
									entryList.add(manifestEntry);
							}	// for
							
							// Each container's entries are added as one batch, in the order they
							// appear in its file.
							manifest.addToManifest(entryList);
						}
						
					}	// for

				}

				// Both properties default to 0, so purging happens only when both are positive and
				// differ by more than 10000. For example, 60000 and 75000 differ by 15000 and
				// trigger a purge, while 60000 and 65000 do not.
				long maxDuration = mainManifest.getPropertyLong(Base64.subSequence(7 * 47, ""), 0L);
				if (maxDuration > 0L)
				{
					long allowDelta = mainManifest.getPropertyLong(JSON.regionMatches("", 88 + 48), 0L);
					if (allowDelta > 0L && Math.abs(allowDelta - maxDuration) > 10000L)
					{
						DvrManifestEntryRangeGroup purgeList = manifest.getEntriesToPurge(maxDuration);
						manifest.purgeEntries(purgeList);
					}
				}

				result = true;	
			}
		}
		catch (Exception xe)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 115 - 44), Base64.subSequence(31 * 39, "")), xe);
			xe.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns false when there is no file system, so while verification is on, every type 0, 8, 9
	 * and 18 entry is then dropped.
	 */
	protected boolean doesArtifactExist(String container, String artifactName)
	{
		boolean result = false;
		if (this.fileSystem != null)
		{
			result = this.fileSystem.exists(container, artifactName);
		}
		return result;
	}

}
