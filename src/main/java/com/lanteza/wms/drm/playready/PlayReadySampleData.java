/*
 * The samples are collected through add() and turned into bytes lazily. add() marks the data
 * stale, and the next getFragments() or getSize() call runs flush(), which sizes a buffer in one
 * pass and fills it in a second. Sub-sample entries are written for every sample as soon as any
 * one sample has them. The key id and algorithm are never changed here: they stay null and
 * ALGORITHMID_CTR.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-sample encryption data of a fragment, as the PlayReady (PIFF) sample encryption box carries it after
 * its sample count: for each sample its IV and, when the fragment has sub-samples (video), a 16-bit sub-sample
 * count and per sub-sample a 16-bit clear byte count and a 32-bit encrypted byte count. The samples are added
 * in order; flush() lays them out as getFragments() (getSize() bytes). getKeyId() is null: the samples use the
 * track's key, so the box carries no key id, algorithm or IV size of its own.
 */
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> samples = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int size = 0;
	/**
	 * Starts true because an empty list and size 0 already match an empty set of samples.
	 */
	private boolean flushed = true;

	public void add(PlayReadyEncryptionResult sample)
	{
		samples.add(sample);
		// Marks the laid-out bytes as stale, so the next getFragments() or getSize() rebuilds
		// them.
		flushed = false;
	}

	/**
	 * Lays the samples added so far out as the box's bytes.
	 */
	public void flush()
	{
		// Decided across all samples, so a sample without sub-samples still gets a 16-bit count of
		// 0 when another sample has entries.
		boolean subSamples = isSubSamples();

		// First pass: the exact byte count. Example: two samples with 8-byte IVs and 3 and 1
		// sub-samples need (8 + 2 + 18) + (8 + 2 + 6) = 44 bytes.
		int total = 0;
		for (PlayReadyEncryptionResult sample : samples)
		{
			byte[] iv = sample.getIv();
			total += iv == null ? 0 : iv.length;
			if (subSamples)
				total += 2 + (6 * sample.getSubSamples().size());
		}

		byte[] data = new byte[total];
		int pos = 0;
		for (PlayReadyEncryptionResult sample : samples)
		{
			byte[] iv = sample.getIv();
			// A sample without an IV adds no IV bytes, as the first pass also counted.
			if (iv != null)
			{
				System.arraycopy(iv, 0, data, pos, iv.length);
				pos += iv.length;
			}
			if (subSamples)
			{
				List<PlayReadySubSampleInfo> entries = sample.getSubSamples();
				// The count field is 2 bytes wide, and each entry takes 2 bytes for the clear
				// count plus 4 for the encrypted count, which matches the 6 bytes per entry
				// counted above.
				BufferUtils.intToByteArray(entries.size(), data, pos, 2);
				pos += 2;
				for (PlayReadySubSampleInfo entry : entries)
				{
					BufferUtils.intToByteArray(entry.bytesClear, data, pos, 2);
					pos += 2;
					BufferUtils.intToByteArray(entry.bytesEncrypted, data, pos, 4);
					pos += 4;
				}
			}
		}

		// A new list is built rather than the old one cleared, so a list returned earlier keeps
		// its contents.
		fragments = new ArrayList<PacketFragment>();
		// With no IVs and no sub-samples the list stays empty and the size is 0.
		if (data.length > 0)
			fragments.add(new PacketFragment(data, 0, data.length));
		size = data.length;
		flushed = true;
	}

	public List<PacketFragment> getFragments()
	{
		if (!flushed)
			flush();
		return fragments;
	}

	/**
	 * Bytes of the samples' entries (what getFragments() holds).
	 */
	public int getSize()
	{
		if (!flushed)
			flush();
		return size;
	}

	/**
	 * Number of samples.
	 */
	public int getCount()
	{
		return samples.size();
	}

	/**
	 * True when a sample has sub-samples: the box then carries sub-sample entries for every sample.
	 */
	public boolean isSubSamples()
	{
		for (PlayReadyEncryptionResult sample : samples)
		{
			if (sample.getSubSamples().size() > 0)
				return true;
		}
		return false;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	/**
	 * IV size of the samples (8 for AES-CTR, 16 for AES-CBC).
	 */
	public int getIvLen()
	{
		// Takes the IV length of the first sample that has an IV. It falls back to CTR_IVSIZESMALL
		// when no sample has one, including when there are no samples.
		for (PlayReadyEncryptionResult sample : samples)
		{
			if (sample.getIv() != null)
				return sample.getIv().length;
		}
		return PlayReadyEncryptor.CTR_IVSIZESMALL;
	}
}
