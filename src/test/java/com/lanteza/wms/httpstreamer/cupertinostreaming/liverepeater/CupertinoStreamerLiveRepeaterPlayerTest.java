package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class CupertinoStreamerLiveRepeaterPlayerTest
{
	// a chunk end five hours into a stream, sent to a repeater edge as the player's play() sends each repeater item
	@Test
	public void timecodePastThreeBytesGoesInTheExtendedField()
	{
		long timecode = 5L * 60 * 60 * 1000;
		CupertinoRepeaterHolderSerialized item = new CupertinoRepeaterHolder(7, 3, timecode).serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int written = new CupertinoStreamerLiveRepeaterPlayer().packetOutput(out, item.getHeader(), item.getHoffset(), item.getHlen(), item.getData(), item.getDoffset(), item.getDlen(), item.getTimecode(), item.getType(), new AMFObj(5, 0), new byte[128], 128);

		byte[] bytes = out.toByteArray();
		assertEquals(bytes.length, written);
		// full header: chunk stream id, timecode field all ones, ..., then the timecode after the stream id
		assertEquals("[5, -1, -1, -1]", Arrays.toString(Arrays.copyOf(bytes, 4)));
		assertEquals(timecode, ByteBuffer.wrap(bytes, 12, 4).getInt());
	}
}
