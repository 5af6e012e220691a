/*
 * Builds a DVR video chunk in memory from DvrChunkCreator's header and codec atoms plus
 * hand-written traf, trun, sdtp and mdat boxes. It then checks what the parser reads back: the
 * header fields, the encryption entry, and FLV video packets placed on the DVR timeline. A stub
 * chunk reader checks that readChunkFile returns null both on a short read and on a read that
 * throws, and that the reader is closed after a short read.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class DvrChunkTest
{
	/**
	 * An MP4 box: a 4-byte big-endian size that counts the 8-byte header, then the 4-character
	 * type, then the payload; for example, a 6-byte payload gives a size of 14.
	 */
	private static byte[] box(String type, byte[] payload) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(payload.length + 8);
		out.writeBytes(type);
		out.write(payload);
		return bytes.toByteArray();
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] part : parts)
			bytes.write(part, 0, part.length);
		return bytes.toByteArray();
	}

	/**
	 * A video chunk as DvrPacketConverter lays it out: moof (DVR header, codec info, traf with trun and sdtp)
	 * and mdat; two frames of 1 s (10000000 in 100 ns), the first a key frame, the second 40 ms ahead of
	 * its decode time.
	 */
	private static DvrChunk buildChunk(DvrPacketHolder holder, byte[] frame1, byte[] frame2) throws IOException
	{
		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setCodecId(7);

		// The sizes are computed first so the array fits exactly; the assert below checks that the
		// two writers filled every byte.
		int headerSize = DvrChunkCreator.getDvrChunkHeaderSize(holder) + DvrChunkCreator.getCodecInfoSize(videoInfo);
		byte[] dvrAtoms = new byte[headerSize];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		// DVR start 60000, duration 2000 and bitrate 800000 are the values the header test expects
		// back.
		int pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(dvrAtoms, 0, context, holder, 60000L, 2000, 800000);
		pos = DvrChunkCreator.writeAtomUUIDCodecInfo(dvrAtoms, pos, context, videoInfo, 9, 7);
		assertEquals(headerSize, pos);

		ByteArrayOutputStream trun = new ByteArrayOutputStream();
		DataOutputStream trunOut = new DataOutputStream(trun);
		// trun flags 0xB00 mark sample duration, size and composition offset as present, so each
		// sample below writes those three ints in that order.
		trunOut.writeInt(0xB00);
		trunOut.writeInt(2);
		trunOut.writeInt(10000000); trunOut.writeInt(frame1.length); trunOut.writeInt(0);
		// 400000 in 100 ns units is the 40 ms composition offset of the second frame.
		trunOut.writeInt(10000000); trunOut.writeInt(frame2.length); trunOut.writeInt(400000);
		// Four version and flag bytes, then one byte per sample; the parser reads the first as a
		// key frame and the second as an inter frame.
		byte[] sdtp = {0, 0, 0, 0, (byte)(2 << 4 | 1 << 2), (byte)(1 << 4 | 1 << 2)};

		byte[] traf = box("traf", concat(box("trun", trun.toByteArray()), box("sdtp", sdtp)));
		DvrChunk chunk = new DvrChunk();
		// moof holds the DVR atoms and then traf; mdat holds the two frames back to back, 3 bytes
		// and then 2.
		chunk.setBytes(concat(box("moof", concat(dvrAtoms, traf)), box("mdat", concat(frame1, frame2))));
		return chunk;
	}

	/**
	 * A chunk reader of a 10-byte chunk whose read hands back that many bytes, or fails when negative.
	 */
	private static class ChunkReader implements IDvrChunkReader
	{
		/**
		 * A negative count makes read throw instead of returning a count.
		 */
		int readCount;
		boolean closed = false;

		ChunkReader(int readCount)
		{
			this.readCount = readCount;
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
		{
		}

		public String getMediaName()
		{
			return "chunk";
		}

		public void open()
		{
		}

		/**
		 * With a length of 10, a read count of 6 falls short.
		 */
		public long length()
		{
			return 10;
		}

		public int read(byte[] buf, int off, int size) throws IOException
		{
			if (readCount < 0)
				throw new IOException("read failed");
			return readCount;
		}

		public void close()
		{
			closed = true;
		}
	}

	@Test
	public void chunkHeaderWrittenAndReadBackWithItsEncryption() throws IOException
	{
		// The packet start 5000 and its 90 kHz form 450000 (5000 × 90) are written into the header
		// and asserted below.
		DvrPacketHolder holder = new DvrPacketHolder(null, 9, 7, false, 5000L, 450000L);
		holder.setUtcTimecode(1234567L);
		byte[] key = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		CupertinoEncInfo written = new CupertinoEncInfo("0102030405060708090a0b0c0d0e0f10", key, "http://localhost/key");
		holder.addEncryption(written);

		DvrChunk chunk = buildChunk(holder, new byte[] {9, 9, 9}, new byte[] {8, 8});
		UUIDDvrHeaderData header = new DvrChunkToAMFPacketParser().extractHeaderInfo(chunk);

		assertNotNull(header);
		assertEquals(DvrChunkCreator.DVR_HEADER_VERSION, header.version);
		assertEquals(60000L, header.dvrStart);
		assertEquals(1234567L, header.realStart);
		assertEquals(5000L, header.packetStart);
		assertEquals(450000L, header.packetStart90);
		assertEquals(2000, header.duration);
		assertEquals(800000, header.bitrate);

		CupertinoEncInfo encInfo = (CupertinoEncInfo)header.encrypts.getEncryption(1);
		assertNotNull(encInfo);
		assertEquals(CupertinoEncInfo.METHOD_AES_128, encInfo.getEncMethod());
		assertEquals("http://localhost/key", encInfo.getEncUrl());
		assertEquals(Arrays.toString(key), Arrays.toString(encInfo.getEncKeyBytes()));
		// the copy read back is equal to the one written, and so found where that one is kept
		assertTrue(new HashSet<CupertinoEncInfo>(Arrays.asList(written)).contains(encInfo));
	}

	@Test
	public void chunkSamplesReadBackAsVideoPacketsOnTheDvrTimeline() throws IOException
	{
		DvrPacketHolder holder = new DvrPacketHolder(null, 9, 7, false, 5000L, 450000L);
		DvrChunk chunk = buildChunk(holder, new byte[] {9, 9, 9}, new byte[] {8, 8});

		// With an offset of 100, the first frame lands at DVR start 60000 + 100 = 60100, and the
		// second 1 s (10000000 × 100 ns) later, at 61100.
		List<AMFPacket> packets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(chunk, 100L);

		assertEquals(2, packets.size());
		AMFPacket first = packets.get(0);
		assertEquals(9, first.getType());
		assertEquals(60100L, first.getAbsTimecode());
		// FLV video tag: key frame + AVC, NAL units, composition offset 0, then the frame
		assertEquals("[23, 1, 0, 0, 0, 9, 9, 9]", Arrays.toString(Arrays.copyOf(first.getData(), first.getSize())));
		AMFPacket second = packets.get(1);
		assertEquals(61100L, second.getAbsTimecode());
		// 39 marks an inter frame with the AVC codec, and the composition offset bytes 0, 0, 40
		// carry the 40 ms written in trun.
		assertEquals("[39, 1, 0, 0, 40, 8, 8]", Arrays.toString(Arrays.copyOf(second.getData(), second.getSize())));
	}

	@Test
	public void chunkReaderIsClosedWhenItReadsShort() throws IOException
	{
		// Reading 6 bytes of a 10-byte chunk is short, so no bytes come back and the reader must
		// still be closed.
		ChunkReader reader = new ChunkReader(6);
		assertNull(DvrChunkReaderUtils.readChunkFile(reader));
		assertTrue(reader.closed);
	}

	@Test
	public void chunkReadThatFailsGivesNoChunkBytes() throws IOException
	{
		// The IOException from read is not passed on: readChunkFile returns null instead.
		assertNull(DvrChunkReaderUtils.readChunkFile(new ChunkReader(-1)));
	}
}
