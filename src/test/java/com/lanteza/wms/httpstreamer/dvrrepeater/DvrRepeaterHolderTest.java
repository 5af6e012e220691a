/*
 * Round-trips a repeater holder carrying two manifest chunk entries through serialize and
 * deserialize, checking that the type, sequence, versioned stream name and entries come back
 * unchanged and in the order they were added.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrRepeaterHolderTest
{
	@Test
	public void manifestEntriesSentToARepeaterEdgeArriveIntact()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// The two entries differ in their first argument, 9 then 8, and in the artifact, so
		// reading 9 and size 4321 from entry 0 shows the order was kept.
		entries.add(new DvrManifestChunkEntry(9, 7, 14000, 16000, 3000, 1500000L, new DvrChunkArtifact("c0", "v7", 4321)));
		entries.add(new DvrManifestChunkEntry(8, 7, 14000, 16000, 3000, 1500000L, new DvrChunkArtifact("c0", "a7", 1234)));

		DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 42, "myStream_1", entries);
		DvrRepeaterHolderSerialized serialized = holder.serialize(null);
		// Deserializing takes the serialized header buffer together with its offset and length.
		DvrRepeaterHolder received = DvrRepeaterHolder.deserialize(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen());

		assertEquals(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, received.getRepeaterType());
		assertEquals(42, received.getSequence());
		assertEquals("myStream_1", received.getVersionedStreamName());
		assertEquals(2, received.getManifestEntries().size());
		DvrManifestChunkEntry video = (DvrManifestChunkEntry)received.getManifestEntries().get(0);
		assertEquals(9, video.getType());
		assertEquals(7, video.getIndex());
		assertEquals(14000, video.getStartTimecode());
		assertEquals(16000, video.getStopTimecode());
		assertEquals(4321, video.getDvrArtifact().size);
	}
}
