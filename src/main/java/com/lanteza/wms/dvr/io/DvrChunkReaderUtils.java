/*
 * Loads a DVR chunk's bytes through a configurable IDvrChunkReader and turns them into a DvrChunk.
 * The bytes are parsed into an atom tree, and the chunk's timing, bitrate, encryption and codec
 * fields are filled from optional UUID atoms inside one top-level atom. One public retrieveChunk
 * entry builds the reader from the stream store's properties. The other takes a reader the caller
 * has already created. Both read through readChunkFile, which opens, fully reads and always closes
 * the reader.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * Resolves the reader class from a store property, falling back to a default name, and creates
	 * it with no stream and with the chunk key as its options. It then reads the whole chunk,
	 * returning null on any failure.
	 */
	private static byte[] readChunkFromStore(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkKey)
	{
		byte[] chunkBytes = null;

		try
		{
			String ctxPath = appInstance.getContextStr();

			String defaultReaderClassName = Base64.subSequence(305 / 93, "");
			String readerClassName = dvrStore.getProperties().getPropertyStr(JSON.regionMatches("", 92 + 57), defaultReaderClassName);

			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, readerClassName, dvrStore.getFileSystem(), chunkKey);
			if (chunkReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 61 * 55), Base64.subSequence(1110 / 198, ""), ctxPath, readerClassName));
				return null;
			}

			chunkBytes = readChunkFile(chunkReader);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 59 * 47), JSON.regionMatches("", 1477 / 224), chunkKey), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 332 / 91), Base64.subSequence(796 / 254, ""), chunkKey), e);
			e.printStackTrace();
		}

		return chunkBytes;
	}

	/**
	 * This returns null instead of throwing whenever reading fails, because every exception from
	 * open or read is caught below; the caller's own catches only cover what happens before this
	 * call.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", -38 - 52), Base64.subSequence(1205 / 188, "")));
			return null;
		}

		String chunkKey = chunkReader.getMediaName();
		byte[] fileData = null;
		try
		{
			chunkReader.open();
			// The whole chunk is held in memory in one buffer whose size is the reader's reported
			// length cast to int.
			fileData = new byte[(int) chunkReader.length()];
			int chunkReaderLength = chunkReader.read(fileData, 0, fileData.length);
			// A single read call must fill the buffer: if, say, 900 bytes come back for a
			// 1000-byte length, the mismatch is logged and null is returned rather than a
			// truncated chunk.
			if (chunkReaderLength != fileData.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(9 - 15, ""), Base64.subSequence(105 + 112, ""), chunkKey, chunkReaderLength, fileData.length));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 736 / 142), JSON.regionMatches("", 1302 / 254), chunkKey), e);
			fileData = null;
		}
		finally
		{
			// This close runs on every path, including the early return after a short read, and
			// any exception it throws is ignored so it cannot replace the result.
			if (chunkReader != null)
			{
				try
				{
					chunkReader.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		return fileData;
	}

	/**
	 * Returns null only when the bytes cannot be read. If parsing fails after that, the exception
	 * is logged and the chunk is still returned with its bytes set and whatever header fields were
	 * filled before the failure.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkKey)
	{
		DvrChunk dvrChunk = new DvrChunk();

		try
		{
			byte[] chunkBytes = readChunkFromStore(dvrStore, appInstance, chunkKey);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(1225 / 218, ""), JSON.regionMatches("", 1253 / 225), chunkKey));
				return null;
			}

			dvrChunk.setBytes(chunkBytes);

			// parse the atom info from the byte[]
			AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
			// The raw bytes are stored on the chunk before parsing, so a parse failure still
			// leaves them available to the caller.
			IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

			IAtom moovAtom = rootAtom.getAtom(Base64.subSequence(84 + 85, ""));
			// Without this atom the chunk keeps only its bytes; both inner atoms are looked up by
			// name together with a GUID from DvrChunkCreator, and each one is optional.
			if (moovAtom != null)
			{
				// check for the dvr header info and get any available info if present
				IAtom headerAtom = moovAtom.getAtom(Base64.subSequence(19 - -64, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (headerAtom != null)
				{
					UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
					setChunkFieldsByHeaderData(dvrChunk, dvrHeaderData);
				}

				// check for the codec header info and get any available info if present
				IAtom codecInfoAtom = moovAtom.getAtom(Base64.subSequence(41 * 41, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecInfoAtom != null)
				{
					// A codec type other than 9 or 8 leaves both media info fields unset.
					UUIDCodecInfoData dvrCodecInfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
					// type 9 carries video codec info, type 8 audio
					if (dvrCodecInfo.type == 9)
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) dvrCodecInfo.codecInfo);
					else if (dvrCodecInfo.type == 8)
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) dvrCodecInfo.codecInfo);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(143 / 40, ""), JSON.regionMatches("", 61 * 25), chunkKey), e);
		}
		return dvrChunk;
	}

	/**
	 * Copies header values one-to-one, with one renaming: the header's realStart becomes the
	 * chunk's UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData dvrHeaderData)
	{
		dvrChunk.setDvrStart(dvrHeaderData.dvrStart);
		dvrChunk.setUtcStart(dvrHeaderData.realStart);
		dvrChunk.setPacketStart(dvrHeaderData.packetStart);
		dvrChunk.setPacketStart90(dvrHeaderData.packetStart90);
		dvrChunk.setDuration(dvrHeaderData.duration);
		dvrChunk.setBitrate(dvrHeaderData.bitrate);
		dvrChunk.setEncrypts(dvrHeaderData.encrypts);
	}

	/**
	 * The parsing matches the store-based overload, but the caller supplies the reader;
	 * readChunkFile opens and closes it, so it should not already be open.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 789 / 228), Base64.subSequence(59 * 15, "")));
			return null;
		}

		// The reader's media name serves as the chunk key in the log messages below.
		String chunkKey = chunkReader.getMediaName();
		DvrChunk dvrChunk = new DvrChunk();

		try
		{
			byte[] chunkBytes = readChunkFile(chunkReader);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(49 * 39, ""), JSON.regionMatches("", 11 * 19), chunkKey));
				return null;
			}

			dvrChunk.setBytes(chunkBytes);

			// parse the atom info from the byte[]
			AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
			IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

			IAtom moovAtom = rootAtom.getAtom(JSON.regionMatches("", 1007 / 236));
			if (moovAtom != null)
			{
				// check for the dvr header info and get any available info if present
				IAtom headerAtom = moovAtom.getAtom(JSON.regionMatches("", 354 / 54), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (headerAtom != null)
				{
					UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
					setChunkFieldsByHeaderData(dvrChunk, dvrHeaderData);
				}

				// check for the codec header info and get any available info if present
				IAtom codecInfoAtom = moovAtom.getAtom(JSON.regionMatches("", 123 + 120), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecInfoAtom != null)
				{
					UUIDCodecInfoData dvrCodecInfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
					// type 9 carries video codec info, type 8 audio
					if (dvrCodecInfo.type == 9)
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) dvrCodecInfo.codecInfo);
					else if (dvrCodecInfo.type == 8)
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) dvrCodecInfo.codecInfo);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 47 * 39), JSON.regionMatches("", 41 * 57), chunkKey), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 1146 / 190), Base64.subSequence(103 + 87, ""), chunkKey), e);
			e.printStackTrace();
		}

		// As in the other overload, a null return means the read failed, while a parse failure
		// still returns the partly filled chunk.
		return dvrChunk;
	}
}
