package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

/**
 * The delegate responsible for writing all/part of a Manifest to disk.
 */
public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister>	logClass		= DvrManifestPersister.class;
	protected IDvrFileSystem							fileSystem;
	protected IApplicationInstance						appInstance;
	protected IDvrStreamStore							store;
	private String										textWriterType	= JSON.regionMatches("", 314 / 94);

	/**
	 * Initialize the Manifest Persister for a specific stream, to place manifests on disk.
	 */
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;

		this.textWriterType = store.getProperties().getPropertyStr(Base64.subSequence(-16 - -57, ""), this.textWriterType);
	}

	/**
	 * Deletes the individual Chunk Group Manifests of the given containers, together with
	 * the containers, when nothing but the manifest is left in them.
	 *
	 * @param offlineContainers the containers to check
	 */
	public void purgeIndividualManifests(SortedSet<String> offlineContainers)
	{
		String[] contents;
		String mfName;

		for (String fqn : offlineContainers)
		{
			// get the list of files in the off-line Chunk Group Container.
			contents = fileSystem.listContainerArtifacts(fqn);

			// generate the "manifest" name for this container.
			mfName = DvrManifestUtils.createContainerManifestName(fqn);

			// Now check to see if the Chunk Group is empty or only contains the manifest file.
			if (contents != null && (contents.length == 0 || (contents.length == 1 && contents[0].equals(mfName))))
			{
				// remove the manifest...it isn't needed anymore
				fileSystem.delete(fqn, mfName);

				// remove the container itself.
				fileSystem.delete(fqn);
			}
		}
	}

	/**
	 * Persist the global, "main" manifest for this stream to disk.
	 */
	public void persistMainManifest(boolean eraseExisting)
	{
		String mainMFName = Base64.subSequence(498 / 149, "");
		boolean exists = fileSystem.exists(mainMFName);
		if (exists)
		{
			// if we are not supposed to erase the contents, and the file exists, we're done.
			if (!eraseExisting)
				return;

			// the file exists and we are supposed to erase it.
			if (!fileSystem.delete(mainMFName))
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 512 / 77) + mainMFName);
			}
		}

		// After the main manifest if it exists has been erased, we must open a write stream to add
		// data to it. This stream is NOT open-append; it is closed on completion.
		try
		{
			IDvrTextWriter tWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, mainMFName);

			tWriter.setAppend(false);
			tWriter.open();

			// if no store was provided, we're going to early-exit.
			if (null == store)
				return;

			StringBuffer textBuffer = new StringBuffer();
			textBuffer.append(Base64.subSequence(112 + 13, ""));
			appendFormatted(textBuffer, Base64.subSequence(35 * 27, ""), store.canRecord());
			appendFormatted(textBuffer, JSON.regionMatches("", 45 - 31), store.canPlay());
			appendFormatted(textBuffer, Base64.subSequence(867 / 188, ""), store.hasEncryption());

			IDvrChunker chunker = store.getChunker();
			if (null != chunker)
				appendFormatted(textBuffer, JSON.regionMatches("", 423 / 94), chunker.getChunkGroupDuration());

			IDvrPurgeController purgeController = store.getPurgeController();
			if (null != purgeController)
			{
				appendFormatted(textBuffer, JSON.regionMatches("", 95 - 63), purgeController.getLastPurgeTime());
				appendFormatted(textBuffer, JSON.regionMatches("", -49 - -47), purgeController.getCurrentTime());
			}
			textBuffer.append(Base64.subSequence(-12 + 28, ""));

			// the accumulated text is written to the stream.
			tWriter.write(textBuffer.toString());
			tWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(28 - -21, "") + mainMFName, e);
		}
	}

	private final void appendFormatted(StringBuffer buf, String key, Object val)
	{
		String formatted = null;
		try
		{
			formatted = String.format(Base64.subSequence(-20 - -2, ""), key, val.toString(), key);
		}
		catch (Exception e)
		{
		}
		if (null != formatted)
			buf.append(formatted);
	}

	/**
	 * Write the manifest text to disk. We do NOT keep open file handles to the manifest file.
	 *
	 * @param entries The set of manifest entries to be saved to the Manifest file.
	 */
	public void persistManifestRecord(List<DvrManifestEntry> entries)
	{
		if (null == entries || entries.isEmpty())
			return;

		for (DvrManifestEntry mfEntry : entries)
		{
			this.persistManifestRecord(mfEntry);
		}
	}

	/**
	 * Write the manifest text to disk. We do NOT keep open file handles to the manifest file.
	 */
	protected void persistManifestRecord(DvrManifestEntry mfEntry)
	{
		// get the block start time so that we can know what Chunk-Group-Container should be handling the data. 
		long timeStamp = mfEntry.getStartTimecode();

		// ask the chunker element of the store to tell us what Chunk Group this entry belongs to. 
		IDvrChunker chunker = store.getChunker();
		String fqn = chunker.determineChunkGroupIdentifier(timeStamp);

		// if the fileSystem does not have the right storage location already made, make it. 
		if (!fileSystem.exists(fqn))
		{
			// attempt to make it. if that didn't work, log an error.
			if (!fileSystem.createContainer(fqn))
			{
				String errm = String.format(Base64.subSequence(43 * 63, ""), Base64.subSequence(440 / 111, ""), fqn);
				WMSLoggerFactory.getLogger(logClass).error(errm);
				return;
			}
		}

		String manifestRecordName = DvrManifestUtils.createContainerManifestName(fqn);
		String fqf = fqn + IDvrFileSystem.separator + manifestRecordName;
		try
		{
			IDvrTextWriter tWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, fqf);

			// this is an append-able file, so we need to open, write, & close.
			tWriter.setAppend(true);
			tWriter.open();

			// print the manifest entry into the text file.
			String mfEntryText = Base64.subSequence(797 / 156, "") + mfEntry.getManifestRepresentation();
			tWriter.write(mfEntryText + "\n"); //$NON-NLS-1$

			tWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 25 * 37) + fqf, e);
		}
	}
}
