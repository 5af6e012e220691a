/*
 * Extends the MP4 fragment writer with two extra uuid atoms and the sizing helpers that go with
 * them. The size methods call the same byte producers, getEncryptionBytes and getCodecInfoBytes,
 * as the write methods. That is why the sizes computed before writing equal the bytes the writers
 * emit. Each writer opens an atom with startAtom, writes the guid, version and flags and then its
 * fields, and closes the atom with stopAtom. It returns the position where the next atom starts.
 * DvrChunkToAMFPacketParser reads both layouts back.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

/**
 * Writes the atoms of a DVR chunk: a MP4 fragment (moof + mdat) whose moof also holds two uuid atoms,
 * the DVR chunk header and the codec info of the chunk's track.
 *
 * DVR chunk header, the data of the uuid atom:
 *   guid(16) version(1) flags(3) dvrStart(8) utcStart(8) packetStart(8) packetStart90(8)
 *   duration(4) bitrate(4) encryptionsLength(4) encryptions(DvrEncryptionInfoHolder.serialize())
 * Codec info, the data of the uuid atom:
 *   guid(16) version(1) flags(3) type(4) codec(4) codecInfoLength(4) codecInfo(MediaCodecInfoAudio/Video.serialize())
 * All numbers are big-endian.
 */
public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final String DVR_HEADER_INFO_GUID = "1d036ef898b243199b45c99438537958";
	/**
	 * Byte form of the guid. It is written as the first payload bytes of the atom and compared
	 * against when a chunk is read back.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(DVR_HEADER_INFO_GUID);

	public static final String CODEC_INFO_GUID = "138c3f40ef7a4fe08b7736ada93bbb3d";
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(CODEC_INFO_GUID);

	// version 3: codec configuration travels in the codec info atom, not among the media samples
	public static final int DVR_HEADER_VERSION = 3;
	public static final int CODEC_INFO_VERSION = 1;

	/**
	 * Both extra atoms use this type; only the guid that follows tells them apart.
	 */
	public static final String UUID_ATOM = "uuid";

	// fixed part of the header atom after its guid: version/flags, 4 times, duration, bitrate, encryptions length
	public static final int DVR_HEADER_FIXED_SIZE = VERSIONFLAGSSIZE + 8 + 8 + 8 + 8 + 4 + 4 + 4;
	// fixed part of the codec info atom after its guid: version/flags, type, codec, codec info length
	public static final int CODEC_INFO_FIXED_SIZE = VERSIONFLAGSSIZE + 4 + 4 + 4;

	/**
	 * The size of the chunk's header: the MP4 fragment header, the DVR chunk header atom, the codec info atom
	 * and, with includeMdatSize, the media itself.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, DvrPacketHolder packetHolder, boolean includeMdatSize)
	{
		// Starts from the plain fragment size and adds both uuid atoms. It must agree with what
		// writeAtomUUIDDvrChunkHeader and writeAtomUUIDCodecInfo emit for the same holder and
		// codec info.
		int size = getFragmentSize(media, includeMdatSize);
		size += getDvrChunkHeaderSize(packetHolder);
		// A null holder counts a codec info atom with an empty codec info payload.
		size += getCodecInfoSize(packetHolder == null ? null : packetHolder.getCodecInfo());
		return size;
	}

	private static byte[] getEncryptionBytes(DvrPacketHolder packetHolder)
	{
		// A missing or empty holder serializes to nothing, so the length field is 0 and no bytes
		// follow. The reader then keeps an empty holder.
		if (packetHolder == null || packetHolder.getEncryptions() == null || packetHolder.getEncryptions().isEmpty())
			return new byte[0];
		return packetHolder.getEncryptions().serialize();
	}

	private static byte[] getCodecInfoBytes(IMediaCodecInfo codecInfo)
	{
		// Codec info that is null or not a MediaCodecInfoBase adds no bytes, so its length field
		// is 0 and the reader leaves its codec info null.
		if (codecInfo instanceof MediaCodecInfoBase)
		{
			MediaCodecInfoBase info = (MediaCodecInfoBase)codecInfo;
			// Serializes into a buffer of exactly getSerializeSize() bytes. The sizing and writing
			// paths each serialize again, so both calls must yield the same length.
			byte[] data = new byte[info.getSerializeSize()];
			info.serialize(data, 0);
			return data;
		}
		return new byte[0];
	}

	public static int getDvrChunkHeaderSize(DvrPacketHolder packetHolder)
	{
		return ATOMHEADERSIZE + GUIDESIZE + DVR_HEADER_FIXED_SIZE + getEncryptionBytes(packetHolder).length;
	}

	public static int getCodecInfoSize(IMediaCodecInfo codecInfo)
	{
		return ATOMHEADERSIZE + GUIDESIZE + CODEC_INFO_FIXED_SIZE + getCodecInfoBytes(codecInfo).length;
	}

	public static int writeAtomUUIDDvrChunkHeader(byte[] buffer, int bufferLoc, MP4FragmentWriterContext context, DvrPacketHolder packetHolder, long dvrStart, int duration, int bitrate)
	{
		// startLoc is kept so that stopAtom can close the atom over everything written after it.
		int startLoc = bufferLoc = startAtom(buffer, bufferLoc, context);

		System.arraycopy(DVR_HEADER_INFO_GUID_BYTES, 0, buffer, bufferLoc, GUIDESIZE);
		bufferLoc += GUIDESIZE;

		buffer[bufferLoc++] = (byte)DVR_HEADER_VERSION;
		// The flags are always 0 in this version.
		BufferUtils.intToByteArray(0, buffer, bufferLoc, 3);
		bufferLoc += 3;

		// Without a holder the three times are written as -1, and a reader gets -1 back.
		long utcStart = packetHolder == null ? -1 : packetHolder.getUtcTimecode();
		long packetStart = packetHolder == null ? -1 : packetHolder.getPacketTimecode();
		long packetStart90 = packetHolder == null ? -1 : packetHolder.getPacketTimecode90();

		// dvrStart comes from the caller, not the holder, so it is written even when there is no
		// holder.
		BufferUtils.longToByteArray(dvrStart, buffer, bufferLoc, 8);
		bufferLoc += 8;
		BufferUtils.longToByteArray(utcStart, buffer, bufferLoc, 8);
		bufferLoc += 8;
		BufferUtils.longToByteArray(packetStart, buffer, bufferLoc, 8);
		bufferLoc += 8;
		BufferUtils.longToByteArray(packetStart90, buffer, bufferLoc, 8);
		bufferLoc += 8;
		BufferUtils.intToByteArray(duration, buffer, bufferLoc, 4);
		bufferLoc += 4;
		BufferUtils.intToByteArray(bitrate, buffer, bufferLoc, 4);
		bufferLoc += 4;

		// Computed again from the holder, giving the same bytes that getDvrChunkHeaderSize
		// counted.
		byte[] encryptionBytes = getEncryptionBytes(packetHolder);
		BufferUtils.intToByteArray(encryptionBytes.length, buffer, bufferLoc, 4);
		bufferLoc += 4;
		System.arraycopy(encryptionBytes, 0, buffer, bufferLoc, encryptionBytes.length);
		bufferLoc += encryptionBytes.length;

		stopAtom(buffer, bufferLoc, context, UUID_ATOM, startLoc);
		return bufferLoc;
	}

	public static int writeAtomUUIDCodecInfo(byte[] buffer, int bufferLoc, MP4FragmentWriterContext context, IMediaCodecInfo codecInfo, int type, int codec)
	{
		int startLoc = bufferLoc = startAtom(buffer, bufferLoc, context);

		System.arraycopy(CODEC_INFO_GUID_BYTES, 0, buffer, bufferLoc, GUIDESIZE);
		bufferLoc += GUIDESIZE;

		buffer[bufferLoc++] = (byte)CODEC_INFO_VERSION;
		BufferUtils.intToByteArray(0, buffer, bufferLoc, 3);
		bufferLoc += 3;

		// The reader maps type 9 to video codec info and type 8 to audio codec info. Other types
		// keep their type and codec but get no codec info.
		BufferUtils.intToByteArray(type, buffer, bufferLoc, 4);
		bufferLoc += 4;
		BufferUtils.intToByteArray(codec, buffer, bufferLoc, 4);
		bufferLoc += 4;

		byte[] codecInfoBytes = getCodecInfoBytes(codecInfo);
		BufferUtils.intToByteArray(codecInfoBytes.length, buffer, bufferLoc, 4);
		bufferLoc += 4;
		System.arraycopy(codecInfoBytes, 0, buffer, bufferLoc, codecInfoBytes.length);
		bufferLoc += codecInfoBytes.length;

		stopAtom(buffer, bufferLoc, context, UUID_ATOM, startLoc);
		return bufferLoc;
	}
}
