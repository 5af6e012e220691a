/*
 * Turns the raw data of single atoms into typed records. Each static method walks a position
 * counter through the bytes in the order the atom lays out its fields. Optional fields are read
 * only when their flag bit is set, and the checks run in bit order because each read moves the
 * position. A field left out stays -1, except a trun sample's composition offset, which stays 0.
 * Null data is read as empty: sdtp and metadata then yield empty results, while the other readers
 * index into the bytes directly and need data long enough for their fixed fields.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fields of the fragment atoms (mfhd, tfhd, trun, sdtp) and of the uuid atoms that the fragment and
 * DVR chunk writers add (duration, read ahead, PlayReady, metadata, DVR header, codec info). The uuid atoms'
 * data starts with their 16 byte guid. Numbers are big-endian.
 */
public class AtomDetailParser
{
	/**
	 * uuid atoms carry their guid in their first 16 bytes, so their own fields start at offset 16.
	 */
	private static final int GUIDSIZE = 16;

	// tfhd flags
	private static final int TFHD_BASE_DATA_OFFSET = 0x000001;
	private static final int TFHD_SAMPLE_DESCRIPTION_INDEX = 0x000002;
	private static final int TFHD_DEFAULT_SAMPLE_DURATION = 0x000008;
	private static final int TFHD_DEFAULT_SAMPLE_SIZE = 0x000010;
	private static final int TFHD_DEFAULT_SAMPLE_FLAGS = 0x000020;

	// trun flags
	private static final int TRUN_DATA_OFFSET = 0x000001;
	private static final int TRUN_FIRST_SAMPLE_FLAGS = 0x000004;
	private static final int TRUN_SAMPLE_DURATION = 0x000100;
	private static final int TRUN_SAMPLE_SIZE = 0x000200;
	private static final int TRUN_SAMPLE_FLAGS = 0x000400;
	private static final int TRUN_SAMPLE_CTTS = 0x000800;

	/**
	 * Null data becomes a new empty array, so the length arithmetic below sees 0 instead of
	 * throwing a NullPointerException.
	 */
	private static byte[] data(IAtom atom)
	{
		byte[] data = atom.getData();
		return data == null ? new byte[0] : data;
	}

	/**
	 * mfhd: version/flags (4), sequence number (4).
	 */
	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// The sequence number sits at bytes 4-7; the version and flags before it are not kept.
		return new MfhdData(BufferUtils.byteArrayToInt(data, 4, 4));
	}

	/**
	 * tfhd: version (1), flags (3), track id (4), then the optional fields that the flags name.
	 */
	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = 0;
		int version = data[pos] & 0xff;
		// The flags are the 3 bytes after the version: 00 00 38 gives 0x38, which means duration,
		// size and flags are present.
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += 4;
		int trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		// With flags 0x38 the first two blocks are skipped and the last three each read 4 bytes,
		// moving pos from 8 to 20; a base data offset, when present, comes first and takes 8
		// bytes.
		if ((flags & TFHD_BASE_DATA_OFFSET) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & TFHD_SAMPLE_DESCRIPTION_INDEX) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_DEFAULT_SAMPLE_DURATION) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_DEFAULT_SAMPLE_SIZE) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_DEFAULT_SAMPLE_FLAGS) != 0)
		{
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	/**
	 * trun: version (1), flags (3), sample count (4), the optional data offset and first sample flags, then per
	 * sample the duration, size, flags and composition offset that the flags name.
	 */
	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = 0;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += 4;
		int count = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & TRUN_DATA_OFFSET) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TRUN_FIRST_SAMPLE_FLAGS) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Stops at count or at the end of data, whichever comes first, so a short atom yields
		// fewer records. With flags 0x000301 the data offset sits at 8-11, and each sample then
		// holds its duration and size, 8 bytes in all.
		for (int i = 0; i < count && pos < data.length; i++)
		{
			int duration = -1;
			int size = -1;
			int sampleFlags = -1;
			// The composition offset defaults to 0, where the other sample fields default to -1.
			int ctts = 0;
			if ((flags & TRUN_SAMPLE_DURATION) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_SIZE) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_FLAGS) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_CTTS) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	/**
	 * sdtp: version/flags (4), then one dependency byte a sample.
	 */
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// Empty data gives version -1. Data under 5 bytes gives no dependencies, while 10 bytes
		// give 6 dependency bytes copied from offset 4.
		int version = data.length > 0 ? data[0] & 0xff : -1;
		byte[] dependencies = new byte[Math.max(0, data.length - 4)];
		if (dependencies.length > 0)
			System.arraycopy(data, 4, dependencies, 0, dependencies.length);
		return new SdtpData(version, dependencies);
	}

	/**
	 * Duration uuid: guid, version (1), flags (3), start time and duration (8 bytes each in version 1, else 4).
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		// The version byte sits right after the guid, at 16; the 3 flag bytes are skipped.
		int version = data[pos] & 0xff;
		pos += 4;
		// Version 1 uses 8-byte times, with the start at 20-27 and the duration at 28-35; any
		// other version uses 4 bytes, at 20-23 and 24-27.
		int len = version == 1 ? 8 : 4;
		long startTime = BufferUtils.byteArrayToLong(data, pos, len);
		pos += len;
		long duration = BufferUtils.byteArrayToLong(data, pos, len);
		// The record takes the duration first and the start time second, the reverse of the order
		// they are read.
		return new UUIDDurationData(duration, startTime);
	}

	/**
	 * Read ahead uuid: guid, version (1), flags (3), count (1), then count pairs of start time and duration
	 * (8 bytes each in version 1, else 4).
	 */
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		int version = data[pos] & 0xff;
		pos += 4;
		// The one-byte count sits at 20, and the pairs start at 21.
		int count = data[pos] & 0xff;
		pos += 1;
		int len = version == 1 ? 8 : 4;
		// The count is cut to the whole pairs the bytes hold: version 0, count 5 and 21 bytes
		// after pos give 21 / 8 = 2 pairs. The count never goes below 0.
		count = Math.max(0, Math.min(count, (data.length - pos) / (2 * len)));
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, len);
			pos += len;
			durations[i] = BufferUtils.byteArrayToLong(data, pos, len);
			pos += len;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/**
	 * PlayReady uuid: guid, version (1), flags (3); with flag 1 the algorithm id (3), IV size (1) and key id (16);
	 * then the entry count (4) and the entries, kept as they are.
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += 4;
		int algorithmId = 0;
		int ivSize = 0;
		// Flag 1 adds 20 bytes: the algorithm id (3), the IV size (1) and a 16-byte key id, which
		// is skipped, not kept.
		if ((flags & 0x01) != 0)
		{
			algorithmId = BufferUtils.byteArrayToInt(data, pos, 3);
			pos += 3;
			ivSize = data[pos] & 0xff;
			pos += 1;
			pos += 16;
		}
		// Without flag 1 the count sits at 20-23 and the entries start at 24; with it they sit at
		// 40-43 and start at 44.
		int count = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// The entries are every byte that remains, whatever the count says.
		byte[] entries = new byte[Math.max(0, data.length - pos)];
		if (entries.length > 0)
			System.arraycopy(data, pos, entries, 0, entries.length);
		return new UUIDPlayReadyData(version, flags, algorithmId, ivSize, count, entries);
	}

	/**
	 * Metadata uuid: guid, version/flags (4), size (4), the metadata packet's bytes.
	 */
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// Skips the guid and the 4 version/flags bytes, so the size sits at 20-23 and the bytes
		// start at 24.
		int pos = GUIDSIZE + 4;
		int size = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// The size is cut to the bytes present: 100 bytes of data and a size of 200 copy 76, and a
		// negative size copies nothing.
		size = Math.max(0, Math.min(size, data.length - pos));
		byte[] metadata = new byte[size];
		System.arraycopy(data, pos, metadata, 0, size);
		return new UUIDMetadataData(metadata);
	}

	/**
	 * The DVR chunk header, in the layout of DvrChunkCreator; null when the atom is too short.
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = data(atom);
		// Passes the whole data, guid included, starting from offset 0.
		return DvrChunkToAMFPacketParser.parseDvrHeaderData(data, 0, data.length);
	}

	/**
	 * The codec info of a DVR chunk, in the layout of DvrChunkCreator; null when the atom is too short.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = data(atom);
		return DvrChunkToAMFPacketParser.parseCodecInfoData(data, 0, data.length);
	}
}
