/*
 * Tests the per-sample encryption entries of PlayReadySampleData and the failure of encryption
 * with a bad key. Video samples with sub-samples are written out, saved to a file, and read back
 * through a trak's PlayReady index. Samples without sub-samples yield their IVs alone. An
 * encryptor given a 5-byte content key must throw IllegalStateException for both algorithms.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayReadySampleDataTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a sample result with an 8-byte IV that is all zero except its last byte, so each
	 * sample can be told apart; each inner pair is added as clear bytes, then encrypted bytes.
	 */
	private static PlayReadyEncryptionResult sample(int ivByte, int[][] subSamples)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		byte[] iv = new byte[8];
		iv[7] = (byte)ivByte;
		result.setIv(iv);
		for (int[] subSample : subSamples)
			result.addSegment(subSample[0], subSample[1]);
		return result;
	}

	/**
	 * Joins the data's fragments in order into the bytes that would be written.
	 */
	private static byte[] bytes(PlayReadySampleData data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (PacketFragment fragment : data.getFragments())
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		return out.toByteArray();
	}

	// The sample encryption entries written for Smooth Streaming fragments are read back by the MP4 reader
	@Test
	public void videoEntriesReadBackByMP4Reader() throws Exception
	{
		PlayReadySampleData data = new PlayReadySampleData();
		data.add(sample(1, new int[][] {{5, 32}, {6, 100000}}));
		data.add(sample(2, new int[][] {{5, 16}}));
		data.flush();

		byte[] entries = bytes(data);
		assertTrue(data.isSubSamples());
		assertEquals(2, data.getCount());
		// Each sample takes 8 IV bytes, 2 count bytes and 6 bytes per sub-sample: 8+2+12 = 22 for
		// the first and 8+2+6 = 16 for the second, 38 in all.
		assertEquals((8 + 2 + 12) + (8 + 2 + 6), data.getSize());
		assertEquals(data.getSize(), entries.length);

		File file = folder.newFile("frag.ismv");
		FileOutputStream out = new FileOutputStream(file);
		out.write(entries);
		out.close();

		// The index points at the whole entry block, from file position 0, with 8-byte IVs.
		PlayReadySampleIndex index = new PlayReadySampleIndex();
		index.setFlags(2);
		index.setIvSize(8);
		index.setFilePos(0);
		index.setSize(entries.length);
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 0);
		trak.addPlayReadyIndex(0, index);

		FileRandomAccessReader reader = new FileRandomAccessReader();
		reader.init(null, null, folder.getRoot().getPath(), "frag.ismv", null);
		reader.open();
		try
		{
			// Samples 0 and 1 are read back from the file through the index; the IV's last byte
			// and the sub-sample pairs must match what was added.
			PlayReadySampleInfo first = trak.getPlayReadySampleInfo(reader, 0);
			assertEquals(1, first.iv[7]);
			assertEquals(2, first.subSample.length);
			assertEquals(6, first.subSample[1].bytesClear);
			assertEquals(100000, first.subSample[1].bytesEncrypted);

			PlayReadySampleInfo second = trak.getPlayReadySampleInfo(reader, 1);
			assertEquals(2, second.iv[7]);
			assertEquals(1, second.subSample.length);
			assertEquals(16, second.subSample[0].bytesEncrypted);
		}
		finally
		{
			reader.close();
		}
	}

	// audio samples are encrypted whole: their entries are the IVs alone, and no key id of their own
	@Test
	public void audioEntriesAreTheIvsAlone()
	{
		PlayReadySampleData data = new PlayReadySampleData();
		data.add(sample(1, new int[0][]));
		data.add(sample(2, new int[0][]));
		data.flush();

		assertFalse(data.isSubSamples());
		assertNull(data.getKeyId());
		assertEquals(8, data.getIvLen());
		// Two 8-byte IVs back to back, 16 bytes in all, with no count or sub-sample bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2}, bytes(data));
	}

	// a sample that the cipher fails to encrypt (a 5 byte content key) is not handed on as if it were encrypted
	@Test
	public void sampleThatFailsToEncryptIsNotHandedOn()
	{
		// Both algorithm ids must reject the same bad key.
		for (int algorithmId : new int[] {PlayReadyKeyInfo.ALGORITHMID_CBC, PlayReadyKeyInfo.ALGORITHMID_CTR})
		{
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			keyInfo.setAlgorithmId(algorithmId);
			keyInfo.setContentKey(new byte[] {1, 2, 3, 4, 5});
			PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
			try
			{
				PlayReadyUtils.encryptAudio(encryptor, new byte[32], 0, 32);
				// Reaching this line means encryptAudio returned instead of throwing.
				fail("algorithm " + algorithmId);
			}
			catch (IllegalStateException expected)
			{
			}
		}
	}
}
