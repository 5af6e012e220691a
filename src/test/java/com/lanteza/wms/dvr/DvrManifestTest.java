package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrPurgeControllerFactory;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DvrManifestTest
{
	private static DvrManifestChunkEntry chunk(int type, int index, long start, long stop, long packetTime)
	{
		return new DvrManifestChunkEntry(type, index, start, stop, packetTime, 1000000L + start, new DvrChunkArtifact("c0", "t" + type + "_" + index, 100 + index));
	}

	private static DvrManifestTimeMapEntry timeMap(int index, int chunkIndex, long dvrTime, long packetTime, long utcTime)
	{
		return new DvrManifestTimeMapEntry(index, chunkIndex, dvrTime, packetTime, utcTime, new TimeMapRecord(dvrTime, packetTime, utcTime));
	}

	/** The DVR manager that the application makes for a live stream from its DVR packetizer definition (filled as the vhost's config would: its names are hidden). */
	private static DvrStreamManagerBase manager(ApplicationInstance appInstance, String streamName)
	{
		appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("dvrstreamingpacketizer", new LiveStreamPacketizerItem("dvrstreamingpacketizer", DvrLiveStreamManager.class.getName()));
		return (DvrStreamManagerBase)appInstance.getStreams().getLiveStreamPacketizer(streamName, "dvrstreamingpacketizer", true);
	}

	@Test
	public void manifestPersistedAndReloadedKeepsEntriesAndNextIndexes()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(timeMap(0, 0, 0, 5000, 1000000L));
		for (int i = 0; i < 3; i++)
		{
			entries.add(chunk(9, i, i * 2000, (i + 1) * 2000, 5000 + i * 2000));
			entries.add(chunk(8, i, i * 2000, (i + 1) * 2000, 5000 + i * 2000));
		}
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);

		DvrInternalManifest reloaded = new DvrInternalManifest();
		reloaded.deserialize(manifest.serialize(false));

		assertEquals(3, reloaded.getRecordedEntries(9).size());
		assertEquals(3, reloaded.getRecordedEntries(8).size());
		DvrManifestChunkEntry second = (DvrManifestChunkEntry)reloaded.getRecordedEntryByIndex(9, 1);
		assertEquals(2000, second.getStartTimecode());
		assertEquals(4000, second.getStopTimecode());
		assertEquals(7000, second.getPacketStartTime());
		assertEquals("t9_1", second.getDvrArtifact().artifact);
		assertEquals(3, reloaded.getNextChunkIndex());
		assertEquals(1, reloaded.getNextTimeMapIndex());
		assertEquals(6000, reloaded.getDvrTime(9));
		assertEquals(5000, ((DvrManifestTimeMapEntry)reloaded.getTimeMap().getLastRecordedEntry()).getTimeMapping().packetTimecode);

		// the repeater's initial manifest carries the channels without their entries
		DvrInternalManifest selective = new DvrInternalManifest();
		selective.deserialize(manifest.serialize(true));
		assertNotNull(selective.getManifestChannel(9));
		assertTrue(selective.getRecordedEntries(9).isEmpty());
	}

	@Test
	public void playlistTimesInPacketAndUtcTimeMapToDvrTimeAcrossATimeReset()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// segment 0: packet time 10000.. at DVR 0..4000; the publisher restarts, segment 1: packet time 500.. at DVR 4000..8000
		entries.add(timeMap(0, 0, 0, 10000, 1000000L));
		entries.add(timeMap(1, 2, 4000, 500, 1060000L));
		for (int i = 0; i < 4; i++)
			entries.add(chunk(9, i, i * 2000, (i + 1) * 2000, i < 2 ? 10000 + i * 2000 : 500 + (i - 2) * 2000));
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);
		IDvrTimeMap timeMap = manifest.getTimeMap();

		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		request.setPlaylistStart(11000);
		request.setPlaylistEnd(13000);
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, request);
		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, dvrRequest.getTimeScale());
		assertEquals(1000, dvrRequest.getPlaylistStart());
		assertEquals(3000, dvrRequest.getPlaylistEnd());

		assertEquals(4100, timeMap.toDvr(600, IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertEquals(5000, timeMap.toDvr(1061000L, IDvrConstants.DvrTimeScale.UTC_TIME));
		assertTrue(timeMap.containsTime(600, IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertFalse(timeMap.containsTime(9000, IDvrConstants.DvrTimeScale.PACKET_TIME));
		// a time in the gap starts at the next segment
		assertEquals(0, timeMap.toDvr(9000, IDvrConstants.DvrTimeScale.PACKET_TIME));
	}

	@Test
	public void purgeKeepsTheWindowAndTheEntriesBehindTheLiveStart()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 30; i++)
			entries.add(chunk(9, i, i * 1000, (i + 1) * 1000, i * 1000));
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);

		// a 10 s window on a 30 s recording: the chunks ending by 20 s are out of it
		DvrManifestEntryRangeGroup purgeList = manifest.getEntriesToPurge(10000);
		assertTrue(purgeList.isInRange(9, 19));
		assertFalse(purgeList.isInRange(9, 20));

		List<DvrManifestEntry> purged = manifest.purgeEntries(purgeList);
		// the live start moves to chunk 20; 10 chunks behind it stay for players still reading them
		assertEquals(20, manifest.getFirstEntry(9).getIndex());
		assertEquals(11, purged.size());
		assertNull(manifest.getRecordedEntryByIndex(9, 10));
		assertNotNull(manifest.getRecordedEntryByIndex(9, 11));
		assertEquals(10, manifest.getLiveEntries(9, 0).size());
	}

	@Test
	public void alignmentGivesNoPlaylistIndexForAStoreBeforeItsEntryIsAdded() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			// the DVR recorder list as the config would define it (its name is hidden)
			appInstance.setDvrRecorderList("dvrstreamingpacketizer");
			DvrStreamManagerBase manager = manager(appInstance, "myStream");
			// a store as the manager makes it to record into (its versioned name's separator is hidden)
			IDvrStreamStore store = manager.createStreamStore("myStream");

			DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(800000L), Arrays.asList(store));
			assertEquals(-1, alignment.getPlaylistIndexByStoreIndex(store, 3));
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	// without a DVR storage location there are no archived recordings: loading them loads nothing
	@Test
	public void loadingArchivedRecordingsWithoutStorageLoadsNothing() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			DvrStreamManagerBase manager = manager(RTMPSessionTest.application(), "myStream");
			DvrRecordingsLoader loader = new DvrRecordingsLoader();
			loader.init(manager);
			loader.loadArchivedRecordings();
			assertTrue(manager.getStreamStores().isEmpty());
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	// the first chunk of a recording starts its time map: the recording listeners hear of the time reset with the new record
	@Test
	public void firstChunkOfARecordingReportsItsTimeMapRecord() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			appInstance.setDvrRecorderList("dvrrecorder");
			DvrStreamManagerBase manager = manager(appInstance, "myStream");
			// the DVR store's file system and folder, as its config would give them (their names are hidden)
			manager.hasStorage = true;
			manager.dvrFileSystemClass = DvrDefaultFileSystem.class.getName();
			manager.dvrStorageDirectory = Files.createTempDirectory("dvr").toString();
			final List<TimeMapRecord> resets = new ArrayList<TimeMapRecord>();
			manager.addDvrRecordingListener(new IDvrRecordingListener()
			{
				public void recordingStarted(IDvrStreamStore store) {}
				public void recordingPaused(IDvrStreamStore store) {}
				public void recordingResumed(IDvrStreamStore store) {}
				public void recordingReset(IDvrStreamStore store) {}
				public void recordingStopped(IDvrStreamStore store) {}
				public void timeReset(IDvrStreamStore store, long previousLastPacketTime, long currentLastPacketTime, TimeMapRecord timeMapRecord)
				{
					resets.add(timeMapRecord);
				}
			});

			IDvrStreamStore store = manager.startRecording();
			store.storeChunks(2000, new DvrPacketHolder(new AMFPacket(9, 0, 5), 9, 7, false, 7000, 7000 * 90), 0, null, 0, null);
			assertEquals(1, resets.size());
			assertNotNull(resets.get(0));
			assertEquals(0, resets.get(0).dvrTime);
			assertEquals(7000, resets.get(0).packetTimecode);
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	// a play start before the DVR window (the application's, in seconds) moves to the window's start (in DVR milliseconds)
	@Test
	public void playStartBeforeTheDvrWindowMovesToTheWindowStart() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			appInstance.getDvrApplicationContext().setWindowDuration(10);
			DvrStreamManagerBase manager = manager(appInstance, "myStream");
			// the store as a repeater edge makes it: the origin's initial manifest, then its entries, 30 chunks of 1 s
			manager.initialManifest("myStream.0", null);
			List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
			for (int i = 0; i < 30; i++)
				entries.add(chunk(9, i, i * 1000, (i + 1) * 1000, i * 1000));
			manager.addManifestEntries("myStream.0", entries);
			DvrStreamStoreBase store = (DvrStreamStoreBase)manager.getStreamStore("myStream.0");
			DvrPlayerAdapterBase adapter = new DvrPlayerAdapterCupertino();
			// the repeater's store has no purge controller and so no current time: the start stays
			assertEquals(5000, adapter.determineDvrStartTime(9, 5000, store));

			// a recording store's purge controller (its class name is hidden), at 30 s of DVR time
			store.purgeController = DvrPurgeControllerFactory.createInstance(store, DvrPurgeController.class.getName());
			store.changeCurrentTime(30000);
			assertEquals(20000, adapter.determineDvrStartTime(9, 5000, store));
			assertEquals(25000, adapter.determineDvrStartTime(9, 25000, store));
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	// a chunk converted for an aligned playlist (a timecode offset) keeps its recorded duration
	@Test
	public void convertedChunkWithATimecodeOffsetKeepsItsDuration() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			DvrStreamManagerBase manager = manager(RTMPSessionTest.application(), "myStream");
			// a repeater edge's store: the origin's manifest with a video chunk from 4 s to 6 s
			manager.initialManifest("myStream.0", null);
			manager.addManifestEntries("myStream.0", Arrays.asList((DvrManifestEntry)chunk(9, 0, 4000, 6000, 4000)));
			IDvrStreamStore store = manager.getStreamStore("myStream.0");

			// the chunk's samples would come from the origin (none here); start and duration come from its entry, shifted 5 s by the alignment
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)new DvrPlayerAdapterCupertino().convertDvrChunks(null, store, 1, store.getRecordedEntryByIndex(9, 0), new DvrChunk(), null, null, null, null, 5000);
			assertEquals(9000, chunk.getStartTimecode());
			assertEquals(2000, chunk.getDuration());
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
