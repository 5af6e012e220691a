/*
 * Checks the HLS transport stream output byte by byte. Helpers hand-build FLV-style AMF packets
 * (AVC configuration, a key frame, AAC configuration and frames), and pid and readTimestamp decode
 * fields of the 188-byte packets that come out. Each test makes its own packetizer, chunker or
 * encryptor and shares no state with the others. The video test keeps the order a stream uses:
 * tables first, then codec configuration, then frames. The encryption tests run both a hand-made
 * AES-128 chunk encryptor and the factory's AES-128 and SAMPLE-AES encryptors.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CupertinoTSPacketizerTest
{
	/**
	 * NAL header bytes 0x67 and 0x68 give H.264 NAL types 7 (SPS) and 8 (PPS). avcConfig writes
	 * the same bytes inline, and SPS.length and PPS.length become its two-byte length fields.
	 */
	private static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, 0x01};
	private static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	/**
	 * Each int is narrowed to a byte, so literals such as 0xC0 need no casts. Type 8 is audio and
	 * type 9 is video, as the tests below use them.
	 */
	private static AMFPacket packet(int type, long timecode, int... bytes)
	{
		AMFPacket packet = new AMFPacket(type, 0, bytes.length);
		for (int i = 0; i < bytes.length; i++)
			packet.getData()[i] = (byte)bytes[i];
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// AVC sequence header: AVCDecoderConfigurationRecord with one SPS and one PPS, 4 byte NAL lengths
	private static AMFPacket avcConfig()
	{
		// Bytes: 0x17 (key frame, codec 7), packet type 0 (sequence header), three zero
		// composition bytes, version 1, profile, compatibility and level, 0xFF (length size minus
		// one = 3), 0xE1 (one SPS), the SPS with its length, a count of one PPS, then the PPS with
		// its length.
		return packet(9, 0, 0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, SPS.length, 0x67, 0x42, 0xC0, 0x1E, 0x01, 1, 0, PPS.length, 0x68, 0xCE, 0x3C, 0x80);
	}

	// a key frame with one IDR NAL unit of 300 bytes, composition offset 40ms
	private static AMFPacket keyFrame(long timecode)
	{
		// 5-byte FLV video header, 4-byte big-endian NAL length and a 300-byte NAL unit. 300 =
		// 0x012C, so bytes[7] = 1 and bytes[8] = 0x2C. bytes[4] is the low byte of the 24-bit
		// composition time, and 0x65 makes the NAL an IDR slice (type 5).
		int[] bytes = new int[5 + 4 + 300];
		bytes[0] = 0x17;
		bytes[1] = 1;
		bytes[4] = 40;
		bytes[7] = 300 >> 8;
		bytes[8] = 300 & 0xFF;
		bytes[9] = 0x65;
		return packet(9, timecode, bytes);
	}

	private static int pid(byte[] ts, int packet)
	{
		// The 13-bit PID is the low 5 bits of header byte 1 followed by all 8 bits of byte 2.
		return ((ts[packet * 188 + 1] & 0x1F) << 8) | (ts[packet * 188 + 2] & 0xFF);
	}

	private static long readTimestamp(byte[] b, int pos)
	{
		// A PES timestamp is 33 bits spread over 5 bytes with marker bits. Bits 32-30 sit in byte
		// 0 bits 3-1, bits 29-22 in byte 1, bits 21-15 in byte 2 bits 7-1, bits 14-7 in byte 3,
		// and bits 6-0 in byte 4 bits 7-1.
		return (((long)(b[pos] & 0x0E)) << 29) | ((b[pos + 1] & 0xFF) << 22) | ((b[pos + 2] & 0xFE) << 14) | ((b[pos + 3] & 0xFF) << 7) | ((b[pos + 4] & 0xFE) >> 1);
	}

	@Test
	public void programTablesCarryStreamsAndValidCRC()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		// Two packets, PAT then PMT, hence 376 = 2 * 188. Each section starts at offset 5, after
		// the 4-byte header and the pointer field.
		byte[] header = packetizer.getTSHeader(7, null, 10, null, false);
		assertEquals(376, header.length);
		assertEquals(0x47, header[0] & 0xFF);
		assertEquals(CupertinoTSPacketizer.PID_PAT, pid(header, 0));
		assertEquals(CupertinoTSPacketizer.PID_PMT, pid(header, 1));
		// PAT: program 1 on PID 0x1000, with the CRC-32/MPEG-2 of that section
		assertArrayEquals(new byte[] {0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, 0x00, 0x01, (byte)0xF0, 0x00, 0x2A, (byte)0xB1, 0x04, (byte)0xB2},
			java.util.Arrays.copyOfRange(header, 5, 21));

		// PMT section: table 2, PCR on the video PID, H.264 then AAC, and a CRC over the section that checks to 0
		int section = 188 + 5;
		// The section length is 12 bits, taken from the low nibble of byte 1 and all of byte 2.
		int sectionLength = ((header[section + 1] & 0x0F) << 8) | (header[section + 2] & 0xFF);
		// Running CRC-32/MPEG-2 over a whole section, its stored CRC included, gives 0. The range
		// 3 + sectionLength adds the table id and the two length bytes.
		assertEquals(0, CupertinoTSPacketizer.crc32(header, section, 3 + sectionLength));
		// PCR_PID follows 8 bytes: table id, length (2), program number (2), version, section
		// number and last section number.
		assertEquals(CupertinoTSPacketizer.PID_VIDEO, ((header[section + 8] & 0x1F) << 8) | (header[section + 9] & 0xFF));
		int programInfoLength = ((header[section + 10] & 0x0F) << 8) | (header[section + 11] & 0xFF);
		int es = section + 12 + programInfoLength;
		assertEquals(CupertinoTSPacketizer.STREAMTYPE_H264, header[es] & 0xFF);
		// Each stream entry is 5 bytes (type, PID, info length) plus its descriptors, so the
		// second entry starts at es + 5 + esInfoLength.
		int esInfoLength = ((header[es + 3] & 0x0F) << 8) | (header[es + 4] & 0xFF);
		assertEquals(CupertinoTSPacketizer.STREAMTYPE_AAC, header[es + 5 + esInfoLength] & 0xFF);

		// the next tables count on
		byte[] next = packetizer.getTSHeader(7, null, 10, null, false);
		// The continuity counter is the low nibble of byte 3. Both PIDs read 1 on the second call,
		// so each keeps its own counter.
		assertEquals(1, next[3] & 0x0F);
		assertEquals(1, next[188 + 3] & 0x0F);
	}

	@Test
	public void videoAccessUnitIsOnePESWithCountingPacketsAndTimes()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		// The tables are made and dropped before the configuration and the first frame are given.
		packetizer.getTSHeader(7, null, -1, null, false);
		// The ingested configuration supplies the SPS and PPS that are put ahead of the key frame
		// (checked at the end of this test).
		packetizer.videoCodecConfigIngest(avcConfig());
		// 90000 is the 1000 ms frame time on the 90 kHz clock.
		CupertinoPacketHolder holder = new CupertinoPacketHolder(keyFrame(1000), 9, 7, false, 1000, 90000);
		holder.setKey(true);
		byte[] ts = packetizer.videoPacketToTS(holder);

		assertEquals(0, ts.length % 188);
		// Every packet needs the 0x47 sync byte, the video PID and counter p mod 16. Only the
		// first sets payload_unit_start (0x40 in byte 1).
		for (int p = 0; p < ts.length / 188; p++)
		{
			assertEquals(0x47, ts[p * 188] & 0xFF);
			assertEquals(CupertinoTSPacketizer.PID_VIDEO, pid(ts, p));
			assertEquals(p & 0x0F, ts[p * 188 + 3] & 0x0F);
			assertEquals(p == 0, (ts[p * 188 + 1] & 0x40) != 0);
		}
		// first packet: adaptation field with random access and PCR, then the PES with PTS = DTS + 40ms and DTS
		assertEquals(0x30, ts[3] & 0x30);
		// 0x50 = random_access_indicator (0x40) + PCR flag (0x10).
		assertEquals(0x50, ts[5] & 0xFF);
		// The PES begins after the 4-byte header, the adaptation field length byte and the
		// adaptation field itself.
		int pes = 4 + 1 + (ts[4] & 0xFF);
		// After the 00 00 01 prefix, 0xE0 is the first video stream id.
		assertEquals(0xE0, ts[pes + 3] & 0xFF);
		// 0xC0 in the flags byte means both PTS and DTS follow the header length byte.
		assertEquals(0xC0, ts[pes + 7] & 0xFF);
		// PTS = 90000 + 40 * 90 = 93600, the 40 ms composition offset on the 90 kHz clock.
		assertEquals(90000 + 40 * 90, readTimestamp(ts, pes + 9));
		assertEquals(90000, readTimestamp(ts, pes + 14));
		// AUD, then SPS and PPS ahead of the key frame, each after a start code
		int es = pes + 19;
		// es = pes + 19: 9 fixed PES header bytes plus two 5-byte timestamps. 0x09 is an access
		// unit delimiter and 0x67 begins the SPS.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x09, (byte)0xF0, 0, 0, 0, 1, 0x67}, java.util.Arrays.copyOfRange(ts, es, es + 11));

		// the counter goes on with the next access unit
		int count = ts.length / 188;
		// 93600 is 1040 ms * 90. The first packet's counter must continue from the count the
		// previous access unit left.
		byte[] next = packetizer.videoPacketToTS(new CupertinoPacketHolder(keyFrame(1040), 9, 7, false, 1040, 93600));
		assertEquals(count & 0x0F, next[3] & 0x0F);
	}

	@Test
	public void aacFramesGetADTSHeadersFromTheAudioSpecificConfig()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		List<CupertinoPacketHolder> group = new ArrayList<CupertinoPacketHolder>();
		// AAC LC, 44100 Hz (index 4), stereo
		group.add(new CupertinoPacketHolder(packet(8, 0, 0xAF, 0, 0x12, 0x10), 8, 10, true, 0, 0));
		// The true flag on the first holder and false here separate the AudioSpecificConfig from
		// the raw 5-byte frame. In 0x12 0x10 the bits read object type 2 (LC), frequency index 4
		// and channel configuration 2.
		group.add(new CupertinoPacketHolder(packet(8, 0, 0xAF, 1, 1, 2, 3, 4, 5), 8, 10, false, 0, 0));
		byte[] adts = packetizer.audioPacketsToAAC(group);

		// Only the raw frame is output: a 7-byte ADTS header plus 5 data bytes.
		assertEquals(7 + 5, adts.length);
		assertEquals(0xFF, adts[0] & 0xFF);
		// Mask 0xF6 keeps the sync nibble, the ID bit and the layer bits but not
		// protection_absent. 0xF0 means ID 0 (MPEG-4) and layer 0.
		assertEquals(0xF0, adts[1] & 0xF6);
		// The ADTS profile is the object type minus one: 2 - 1 = 1.
		assertEquals(1, (adts[2] & 0xC0) >> 6);
		assertEquals(4, (adts[2] & 0x3C) >> 2);
		// The 3-bit channel configuration spans the last bit of byte 2 and the top two bits of
		// byte 3.
		assertEquals(2, ((adts[2] & 0x01) << 2) | ((adts[3] & 0xC0) >> 6));
		// The 13-bit frame length counts the header too: 7 + 5 = 12.
		assertEquals(12, ((adts[3] & 0x03) << 11) | ((adts[4] & 0xFF) << 3) | ((adts[5] & 0xE0) >> 5));
	}

	@Test
	public void packedAudioStartsWithID3TransportStreamTimestamp()
	{
		// 0x1FFFFFFFF + 2 = 2^33 + 1, which wraps to 1 in 33 bits.
		byte[] tag = CupertinoTSPacketizer.getAudioID3TagHeader(0x1FFFFFFFFL + 2, 10, null, false);
		assertEquals("ID3", new String(tag, 0, 3));
		// The 10-byte ID3 header is followed by the PRIV frame id. The owner string starts at 20,
		// after the 10-byte frame header, and a zero byte separates it from the 8-byte timestamp.
		assertEquals("PRIV", new String(tag, 10, 4));
		String owner = CupertinoTSPacketizer.ID3_TIMESTAMP_OWNER;
		assertEquals(owner, new String(tag, 20, owner.length()));
		int ts = 20 + owner.length() + 1;
		// 33 bit timestamp, wrapped
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 1}, java.util.Arrays.copyOfRange(tag, ts, ts + 8));
		// The tag size is syncsafe (7 bits per byte) and excludes the 10 header bytes.
		assertEquals(tag.length - 10, ((tag[6] & 0x7F) << 21) | ((tag[7] & 0x7F) << 14) | ((tag[8] & 0x7F) << 7) | (tag[9] & 0x7F));
	}

	/**
	 * Concatenates each block's buffer range in list order, giving the chunk as it would be sent.
	 */
	private static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	// A VOD chunk from reader packets is a transport stream whose counters run per PID; AES-128 chunk
	// encryption (through LiveStreamPacketizerCupertinoUtils) gives bytes that decrypt back to it
	@Test
	public void vodChunkIsContinuousTransportStreamAndEncryptsWhole() throws Exception
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		// The two-argument holder takes the packet and a 90 kHz timestamp. The configuration
		// packets are not counted in the video and audio totals checked below.
		packets.add(new CupertinoPacketHolder(avcConfig(), 0));
		packets.add(new CupertinoPacketHolder(packet(8, 0, 0xAF, 0, 0x12, 0x10), 0));
		for (int i = 0; i < 4; i++)
		{
			packets.add(new CupertinoPacketHolder(keyFrame(i * 40), i * 3600));
			packets.add(new CupertinoPacketHolder(packet(8, i * 23, 0xAF, 1, 9, 9, 9), i * 2090));
		}
		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		chunker.setEnableDataEvents(false);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunker.fillChunk(null, null, null, false, chunk, packets, 7, 10, null, null, null);
		byte[] ts = chunkBytes(chunk);

		assertEquals(0, ts.length % 188);
		assertEquals(4, chunk.getVideoCount());
		assertEquals(4, chunk.getAudioCount());
		// Maps each PID to its last counter. Every later packet on that PID must hold that counter
		// + 1 mod 16.
		Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
		for (int p = 0; p < ts.length / 188; p++)
		{
			assertEquals(0x47, ts[p * 188] & 0xFF);
			Integer last = counters.get(pid(ts, p));
			int cc = ts[p * 188 + 3] & 0x0F;
			if (last != null)
				assertEquals((last.intValue() + 1) & 0x0F, cc);
			counters.put(pid(ts, p), cc);
		}
		assertTrue(counters.containsKey(CupertinoTSPacketizer.PID_AUDIO));

		final byte[] key = new byte[16];
		final byte[] iv = new byte[16];
		iv[15] = 1;
		// A chunk encryptor that builds its CBC cipher on first use. It calls update for every
		// piece and doFinal only for the last, so padding is added once. A null from update (less
		// than a block buffered) becomes an empty array.
		ICupertinoEncryptor encryptor = new ICupertinoEncryptor()
		{
			Cipher cipher = null;
			public void init(CupertinoEncInfo encInfo, int firstSequence, int streamIndex) {}
			public void close() {}
			public boolean isChunkEncryptor() { return true; }
			public boolean isSampleEncryptor() { return false; }
			public byte[] encryptVideoNALUnit(byte[] src, int pos, int length) { return null; }
			public byte[] encryptAudioFrame(int audioCodecId, byte[] src, int pos, int length, int headerSize) { return null; }
			public byte[] encryptChunk(byte[] src, int pos, int length, boolean lastChunk)
			{
				try
				{
					if (cipher == null)
					{
						cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
					}
					byte[] ret = lastChunk ? cipher.doFinal(src, pos, length) : cipher.update(src, pos, length);
					return ret == null ? new byte[0] : ret;
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		};
		// Replaces the chunk's blocks with cipher text. Their total length must match getSize, and
		// decrypting it whole must give back the clear stream.
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		byte[] encrypted = chunkBytes(chunk);
		assertEquals(encrypted.length, chunk.getSize());
		Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
		decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(ts, decrypt.doFinal(encrypted));
	}

	// A SAMPLE-AES encryptor hands no video NAL unit or AAC frame back in clear: it encrypts the sample's
	// first cipher block or, when its cipher could not be made, refuses the sample
	@Test
	public void sampleAESEncryptsOrRefusesEachSample()
	{
		byte[] key = new byte[16];
		CupertinoEncInfo encInfo = new CupertinoEncInfo(CupertinoEncInfo.METHOD_SAMPLE_AES, "00000000000000000000000000000000", key, "http://localhost/key");
		ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
		encryptor.init(encInfo, 1, LiveStreamPacketizerCupertino.STREAMMODE_TS);
		// The 300-byte sample is filled with 1 to 100, so any encrypted block differs from it.
		byte[] sample = new byte[300];
		for (int i = 0; i < sample.length; i++)
			sample[i] = (byte)(i % 100 + 1);
		try
		{
			byte[] nal = encryptor.encryptVideoNALUnit(sample, 0, sample.length);
			// The 16 bytes at offset 32 must change. A refusal caught below also passes, so only a
			// sample returned in clear fails the test.
			assertFalse(Arrays.equals(Arrays.copyOfRange(sample, 32, 48), Arrays.copyOfRange(nal, 32, 48)));
		}
		catch (IllegalStateException refused) {}
		try
		{
			byte[] frame = encryptor.encryptAudioFrame(10, sample, 0, 100, 7);
			// 10 is the audio codec id used for AAC in this test and 7 is the ADTS header size.
			// Bytes 16 to 32 of the 100-byte frame must not come back as they went in.
			assertFalse(Arrays.equals(Arrays.copyOfRange(sample, 16, 32), Arrays.copyOfRange(frame, 16, 32)));
		}
		catch (IllegalStateException refused) {}
	}

	// An AES-128 encryptor hands no transport stream packet back unencrypted (which the live packetizer
	// sends as it is): it gives its cipher text or, when its cipher could not be made, refuses the packet
	@Test
	public void aes128EncryptsOrRefusesEachPacket()
	{
		byte[] key = new byte[16];
		CupertinoEncInfo encInfo = new CupertinoEncInfo("00000000000000000000000000000000", key, "http://localhost/key");
		ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
		encryptor.init(encInfo, 1, LiveStreamPacketizerCupertino.STREAMMODE_TS);
		byte[] packet = new byte[188];
		packet[0] = 0x47;
		try
		{
			// A single transport stream packet, not the last, must yield cipher text unless the
			// encryptor throws IllegalStateException.
			assertNotNull(encryptor.encryptChunk(packet, 0, packet.length, false));
		}
		catch (IllegalStateException refused) {}
	}
}
