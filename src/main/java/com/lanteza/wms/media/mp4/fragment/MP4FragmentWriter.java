/*
 * Serializes fragmented MP4 structures into a caller-supplied byte array: ftyp/styp brands, a
 * segment index, the moov tree with per-track sample descriptions and empty sample tables, and
 * per-fragment boxes such as mfhd, tfhd, tfdt, trun, sdtp and UUID extension boxes. Each write
 * method takes the current offset, writes from there and returns the offset just past its output,
 * so calls chain by feeding each result into the next call. Box headers are reserved first by
 * startAtom and patched by stopAtom once the payload length is known. Container boxes hand their
 * start offsets through MP4FragmentWriterContext between a writeStart... call and its matching
 * writeStop... call. The get...Size methods add up the same field widths the writers emit, so byte
 * counts and offsets are known before anything is written.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static members, so nothing is shared between calls except the outputBuffer, the context and
 * the MP4FragmentWriterMedia passed in.
 */
public class MP4FragmentWriter
{
	/**
	 * Decoded once at class load and copied by writeAtomPlayReadyTrackUUID right after its
	 * reserved header; getPlayReadySize counts GUIDESIZE for these bytes, so the sizes agree only
	 * when the decoded array is 16 bytes long.
	 */
	static final public byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(JSON.regionMatches("", 69 + 38));
	
    static final public String DURATION_GUID = "";
	static final public byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(JSON.regionMatches("", 786 / 229));
	/**
	 * Offsets counted from the end of the 8-byte header in the layout writeAtomUUIDDuration emits:
	 * 16 GUID bytes plus 4 version/flag bytes put the start value at 20, and adding its 8 bytes
	 * puts the duration at 28.
	 */
	static final public int DURATION_BUFFER_OFFSET_TO_START = 20;
	static final public int DURATION_BUFFER_OFFSET_TO_DURATION = 28;

	static final public String READ_AHEAD_GUID = "";
	/**
	 * Copied by writeAtomUUIDReadAhead after its header; the size methods count 16 bytes for it,
	 * so the decoded array needs that length for the totals to match.
	 */
	static final public byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.subSequence(61 - -52, ""));
	/**
	 * A 4-byte size followed by a 4-byte type; this is exactly what startAtom skips and stopAtom
	 * fills in.
	 */
	static final public int ATOMHEADERSIZE = 8;
	/**
	 * One version byte plus three flag bytes, matching the paired writes at the top of every full
	 * box here.
	 */
	static final public int VERSIONFLAGSSIZE = 4;
	/**
	 * Also used as the full size of the mfhd and tfhd boxes in the size methods, since 8 header +
	 * 4 version/flags + 4 for sequence number or track id equals 16.
	 */
	static final public int GUIDESIZE = 16;
	
	/**
	 * Bits of the 24-bit trun flags field. getTRUNSize and writeAtomTRUNDASH test each with (flags
	 * & bit) == bit; DATA_OFFSET and FIRST_FLAGS each add 4 bytes once per box, the other four add
	 * 4 bytes per sample.
	 */
	public static final int MP4_TRUN_DATA_OFFSET       = 0x000001;
	public static final int MP4_TRUN_FIRST_FLAGS       = 0x000004;
	public static final int MP4_TRUN_SAMPLE_DURATION   = 0x000100;
	public static final int MP4_TRUN_SAMPLE_SIZE       = 0x000200;
	public static final int MP4_TRUN_SAMPLE_FLAGS      = 0x000400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET= 0x000800;
	
	/**
	 * Adds getSize() over every packet; an empty list gives 0, and the int total wraps if the
	 * packets together exceed Integer.MAX_VALUE bytes.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia writerMedia)
	{
		int mdatSize = 0;
		for (IMP4MediaPacket mediaPacket : writerMedia.packets)
			mdatSize += mediaPacket.getSize();

		return mdatSize;
	}

	/**
	 * Counts the mdat payload as well as every header.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia writerMedia)
	{
		return getFragmentSize(writerMedia, true);
	}

	/**
	 * Counts a moof/mdat pair in the layout of writeAtomMFHD, writeAtomTFHD, writeAtomTRUN (fixed
	 * three 4-byte fields per sample), writeAtomSDTP (one byte per sample), the optional UUID
	 * boxes and the playReady track box. No tfdt box is counted here, unlike the DASH size
	 * methods.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia writerMedia, boolean includeMdatSize)
	{
		// Example: 3 packets of 100, 200 and 300 bytes, tfhdDefaultSampleFlags -1, writeUUID
		// false, no playReady data: 8 + 16 + 8 + 16 + trun 52 + sdtp 15 + mdat 8 + 600 gives 723.
		int fragSize = 0;
		// One trun entry and one sdtp byte per packet, so both the trun and sdtp terms grow with
		// this count.
		int trunCount = writerMedia.packets.size();
		
		int mdatSize = 0;
		// With includeMdatSize false only the 8-byte mdat header is added, so the result is the
		// distance from the start of the moof to the first sample byte.
		if (includeMdatSize)
		{
			for (IMP4MediaPacket mediaPacket : writerMedia.packets)
				mdatSize += mediaPacket.getSize();
		}
		
		// MOOF header
		fragSize += ATOMHEADERSIZE;

		// mfhd
		fragSize += GUIDESIZE;

		// traf
		// traf header
		fragSize += ATOMHEADERSIZE;

		// tfhd
		fragSize += GUIDESIZE + (writerMedia.tfhdDefaultSampleFlags >= 0L ? 4 : 0);  // 1 flag + 1 flagset

		// trun header + ver + flags + count + (duration, size, composition offset) * count
		fragSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (4 * 3 * trunCount);
		
		// sdtp
		fragSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + trunCount;

		// UUID duration box, read ahead box
		if (writerMedia.writeUUID)
		{
			// Duration box: 8 header + 4 version/flags + 16 GUID + two 8-byte values (start
			// timecode and duration) = 44 bytes, matching writeAtomUUIDDuration, which writes
			// version 1 with 64-bit fields.
			fragSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + ATOMHEADERSIZE*2;  // duration box: start time and duration
			// Read-ahead box: 8 + 16 + 4 + a 1-byte entry count + 16 bytes per entry; with two
			// entries that is 29 + 32 = 61 bytes, as writeAtomUUIDReadAhead writes them.
			fragSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (8 * 2 * writerMedia.readAheadDurations.length);  // read ahead box: entry count, start time, duration
		}

		// playready track uuid
		fragSize += getPlayReadySize(writerMedia.playReadySampleData);

		// Actual data
		fragSize += ATOMHEADERSIZE + mdatSize;

		return fragSize;
	}

	/**
	 * Sizes an init segment: ftyp, a moov holding mvhd, iods, mvex with one trex per track, then
	 * one trak per track down to stsd and four empty sample tables. At least one argument must be
	 * non-null, otherwise getFTYPSize throws NullPointerException.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// The file-level boxes (ftyp, mvhd, iods) are sized from audioMedia when it exists and
		// from videoMedia otherwise.
		MP4FragmentWriterMedia pickedMedia = audioMedia;
		if (pickedMedia == null)
			pickedMedia = videoMedia;
		
		// Only non-null tracks go into the list, so a missing track adds neither a trex nor a trak
		// to the total.
		List<MP4FragmentWriterMedia> writers = new ArrayList<MP4FragmentWriterMedia>();
		if (audioMedia != null)
			writers.add(audioMedia);
		if (videoMedia != null)
			writers.add(videoMedia);

		int headerSize = 0;
		
		// ftyp
		headerSize += getFTYPSize(pickedMedia);
		
		// moov + mvhd + iods
		headerSize += ATOMHEADERSIZE + getMVHDSize(pickedMedia) + getIODSSize(pickedMedia); 
		
		// mvex
		headerSize += ATOMHEADERSIZE;

		// trex
		for (MP4FragmentWriterMedia media : writers)
			headerSize += getTREXSize(media);

		// Example per track with version 0 headers, trackType 9, trackCodec 7, no trackAVCCBytes
		// and a 5-byte componentName: 8 + tkhd 92 + 8 + mdhd 32 + hdlr 38 + 8 + vmhd 20 + 8 + dref
		// 28 + 8 + stsd 102 + stts 16 + stsc 16 + stsz 20 + stco 16 = 420 bytes.
		for (MP4FragmentWriterMedia media : writers)
		{
			// trak
			headerSize += ATOMHEADERSIZE;

			// tkhd
			headerSize += getTKHDSize(media);

			// mdia
			headerSize += ATOMHEADERSIZE;

			// mdhd
			headerSize += getMDHDSize(media);
			
			// hdlr
			headerSize += getHDLRSize(media);

			// minf
			headerSize += ATOMHEADERSIZE;
			
			// VMHD / SMHD
			headerSize += getVMHDSMHDSize(media);

			// dinf
			headerSize += ATOMHEADERSIZE;
			
			// dref
			headerSize += getDREFSize(media);

			// stbl
			headerSize += ATOMHEADERSIZE;
			
			// stsd
			headerSize += getSTSDSize(media);
			
			// stts
			headerSize += getSTTSEmpty(media);
			
			// stsc
			headerSize += getSTSCEmpty(media);
			
			// stsz
			headerSize += getSTSZEmpty(media);
			
			// stco
			headerSize += getSTCOEmpty(media);
		}
		
		return headerSize;
	}

	/**
	 * Adds the styp size and the fixed 44-byte sidx; getSTYPSize needs at least one non-null
	 * track.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int headerSize = 0;

		// STYP
		headerSize += getSTYPSize(videoMedia, audioMedia);

		// SIDX
		headerSize += getSIDXSize(videoMedia, audioMedia);
		
		return headerSize;
	}


	/**
	 * Counts from the start of the moof up to and including the 8-byte mdat header, for a moof
	 * holding a video traf and then an audio traf. Unlike getFragmentSize, it adds a tfdt per
	 * track, uses getTRUNSize so only fields enabled by trunFlags are counted, and counts no sdtp
	 * box.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int headerSize = 0;
		
		// MOOF header
		headerSize += ATOMHEADERSIZE;
		
		// mfhd
		headerSize += GUIDESIZE;

		// do video or audio
		for (int z = 0; z < 2; z++)
		{
			MP4FragmentWriterMedia writerMedia = null;
			// Pass 0 takes videoMedia and pass 1 audioMedia, so the traf order counted is video
			// first, then audio.
			switch(z)
			{
			case 0:
				writerMedia = videoMedia;
				break;
			case 1:
				writerMedia = audioMedia;
				break;
			}

			// A null track contributes nothing, so one call serves both single-track and two-track
			// fragments.
			if (writerMedia == null)
				continue;

			// traf
			// traf header
			headerSize += ATOMHEADERSIZE;

			// tfhd
			headerSize += GUIDESIZE + (writerMedia.tfhdDefaultSampleFlags >= 0L ? 4 : 0);  // 1 flag + 1 flagset

			// tfdt = size, type, ver + flags, value
			headerSize += getTFDTSize(writerMedia);

			// trun ver + flags + count + data + (data * trunCount)
			headerSize += getTRUNSize(writerMedia);
			
			// UUID duration box, read ahead box
			if (writerMedia.writeUUID)
			{
				// Same 44-byte duration box as in getFragmentSize, added per track that has
				// writeUUID set.
				headerSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + ATOMHEADERSIZE*2;  // duration box: start time and duration
				// Same read-ahead box formula: 29 bytes plus 16 per entry of readAheadDurations.
				headerSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (8 * 2 * writerMedia.readAheadDurations.length); // read ahead box: entry count, start time, duration
			}

			// playread track uuid
			headerSize += getPlayReadySize(writerMedia.playReadySampleData);
		}
		
		// mdat header
		headerSize += ATOMHEADERSIZE;
		
		// Example: only video, 3 packets, trunFlags 0x000301, tfhdDefaultSampleFlags -1, no UUID,
		// no playReady data: 8 + 16 + 8 + 16 + tfdt 16 + trun 44 + mdat 8 gives 116.
		return headerSize;
	}

	/**
	 * Single-track form of getDashFragmentMOOFHeaderSize; writerMedia must be non-null, and for
	 * the same track both methods give the same total.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia writerMedia)
	{
		int headerSize = 0;

		// MOOF header
		headerSize += ATOMHEADERSIZE;

		// mfhd
		headerSize += GUIDESIZE;

		// traf
		// traf header
		headerSize += ATOMHEADERSIZE;

		// tfhd
		headerSize += GUIDESIZE + (writerMedia.tfhdDefaultSampleFlags >= 0L ? 4 : 0);  // 1 flag + 1 flagset

		// tfdt = size, type, ver + flags, value
		headerSize += getTFDTSize(writerMedia);

		// trun ver + flags + count + data + (data * trunCount)
		headerSize += getTRUNSize(writerMedia);

		// UUID duration box, read ahead box
		if (writerMedia.writeUUID)
		{
			headerSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + ATOMHEADERSIZE*2;  // duration box: start time and duration
			headerSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (8 * 2 * writerMedia.readAheadDurations.length); // read ahead box: entry count, start time, duration
		}

		// playread track uuid
		headerSize += getPlayReadySize(writerMedia.playReadySampleData);

		// mdat header
		headerSize += ATOMHEADERSIZE;

		return headerSize;
	}

	// UUID type which cuases ATOMHEADERSIZE to be 24
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int chunkSize = 0;
		// A null argument gives 0, which lets every size method add this value without checking
		// for PlayReady data first.
		if (playReadySampleData != null)
		{
			int subSampleSize = 0;

			byte[] keyID = playReadySampleData.getKeyId();
			// 20 = 3-byte algorithm id + 1-byte IV length + 16 key id bytes, the fields
			// writeAtomPlayReadyTrackUUID writes when a key id exists; a key id of another length
			// makes the written box differ from this count.
			if (keyID != null)
				subSampleSize = 8+12;

			// Example: key id present and getSize() of 100 gives 8 + 16 + 4 + 20 + 4 + 100 = 152
			// bytes; this relies on getSize() equalling the bytes copied from getFragments().
			chunkSize = ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE // size of fullbox and guide
			+ (subSampleSize)  // playready key id data
			+ 4 // + 4 byte for count of traf boxes
			+ playReadySampleData.getSize();
		}

		return chunkSize;
	}
	
	
	// ATOM METHODS	
	public static int startAtom(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		// size will be filled in later
		bufferLoc += 8;
		
		// Only moves the offset past the 8 header bytes and writes nothing, so those bytes keep
		// whatever was in the buffer until stopAtom patches size and type.
		return bufferLoc;
	}

	/**
	 * Closes a box whose payload runs from startLoc to bufferLoc. Example: startAtom at 100
	 * returns 108, 16 payload bytes end at 124, so chunkSize is 16 and 24 is written at offset 100
	 * with the type at 104.
	 */
	public static void stopAtom(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, String boxType, int startLoc)
	{
		int chunkSize = bufferLoc - startLoc;
		// Simplifies to startLoc - 8, the header slot that startAtom reserved in front of the
		// payload.
		int sizeLoc = bufferLoc - chunkSize -8;
		// The stored size covers the 8-byte header as well as the payload.
		BufferUtils.intToByteArray(chunkSize+8, outputBuffer, sizeLoc, 4);
		// Exactly four bytes of the type string's default-charset encoding are copied, so boxType
		// has to encode to at least four bytes or arraycopy throws.
		System.arraycopy(boxType.getBytes(), 0, outputBuffer, sizeLoc+4, 4);
	}

	/**
	 * Fills a header before its payload exists: bufferLoc must still be the offset startAtom
	 * returned, startLoc is not read, and chunkSize is the caller's payload length. Example:
	 * startAtom at 200 returns 208; calling this with 208 and 5000 writes 5008 at offset 200.
	 */
	public static void stopAtom(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, String boxType, int startLoc, int chunkSize)
	{
		int sizeLoc = bufferLoc-8;
		BufferUtils.intToByteArray(chunkSize+8, outputBuffer, sizeLoc, 4);
		System.arraycopy(boxType.getBytes(), 0, outputBuffer, sizeLoc+4, 4);
	}

	/**
	 * Reserves the header and pushes the payload start onto the context; nested children are
	 * written next, and writeStopMOOF is called with the end offset.
	 */
	public static int writeStartMOOF(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		bufferLoc = startAtom(outputBuffer, bufferLoc, context);
		context.pushStartLoc(bufferLoc);
		return bufferLoc;
	}

	/**
	 * The offset comes back unchanged because the header was reserved at start. popStartLoc must
	 * yield what writeStartMOOF pushed, so every start/stop pair must close innermost first.
	 */
	public static int writeStopMOOF(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(882 / 140, ""), context.popStartLoc());
		return bufferLoc;
	}

	public static int writeStartMOOV(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		bufferLoc = startAtom(outputBuffer, bufferLoc, context);
		context.pushStartLoc(bufferLoc);
		return bufferLoc;
	}

	public static int writeStopMOOV(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(17 * 35, ""), context.popStartLoc());
		return bufferLoc;
	}
	
	/**
	 * Same push/pop scheme as the moof pair; a trak normally encloses tkhd and mdia, so its stop
	 * follows writeStopMDIA.
	 */
	public static int writeStartTRAK(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		bufferLoc = startAtom(outputBuffer, bufferLoc, context);
		context.pushStartLoc(bufferLoc);
		return bufferLoc;
	}

	public static int writeStopTRAK(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 800 / 254), context.popStartLoc());
		return bufferLoc;
	}

	/**
	 * Pairs with either writeStopMDAT overload; pushes the payload start so the stack stays
	 * balanced whichever overload closes the box.
	 */
	public static int writeStartMDAT(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		bufferLoc = startAtom(outputBuffer, bufferLoc, context);
		context.pushStartLoc(bufferLoc);
		return bufferLoc;
	}

	/**
	 * Pops the value pushed by writeStartMDIA, so any minf opened inside must already be closed.
	 */
	public static int writeStopMDIA(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(179 / 33, ""), context.popStartLoc());
		return bufferLoc;
	}

	public static int writeStartMDIA(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		bufferLoc = startAtom(outputBuffer, bufferLoc, context);
		context.pushStartLoc(bufferLoc);
		return bufferLoc;
	}
	
	public static int writeStopMVEX(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(682 / 153, ""), context.popStartLoc());
		return bufferLoc;
	}

	public static int writeStartMVEX(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		bufferLoc = startAtom(outputBuffer, bufferLoc, context);
		context.pushStartLoc(bufferLoc);
		return bufferLoc;
	}
	
	public static int writeStopMINF(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 3 * 27), context.popStartLoc());
		return bufferLoc;
	}

	public static int writeStartMINF(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		bufferLoc = startAtom(outputBuffer, bufferLoc, context);
		context.pushStartLoc(bufferLoc);
		return bufferLoc;
	}

	public static int writeStopDINF(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(11 * 19, ""), context.popStartLoc());
		return bufferLoc;
	}

	public static int writeStartSTBL(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		bufferLoc = startAtom(outputBuffer, bufferLoc, context);
		context.pushStartLoc(bufferLoc);
		return bufferLoc;
	}

	public static int writeStopSTBL(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 7 * 39), context.popStartLoc());
		return bufferLoc;
	}

	public static int writeStartDINF(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		bufferLoc = startAtom(outputBuffer, bufferLoc, context);
		context.pushStartLoc(bufferLoc);
		return bufferLoc;
	}

	/**
	 * Closes the media-data box once the payload is already in outputBuffer; size = end offset
	 * minus the pushed start, plus 8.
	 */
	public static int writeStopMDAT(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(1239 / 183, ""), context.popStartLoc());
		return bufferLoc;
	}
	
	/**
	 * Used when the header is written before the data: bufferLoc must still equal the offset
	 * writeStartMDAT returned. The pop only keeps the stack balanced, since this overload sizes
	 * the box from chunkSize instead.
	 */
	public static int writeStopMDAT(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, int chunkSize)
	{
		stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(87 + 6, ""), context.popStartLoc(), chunkSize);
		return bufferLoc;
	}

	public static int writeStartTRAF(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		bufferLoc = startAtom(outputBuffer, bufferLoc, context);
		context.pushStartLoc(bufferLoc);
		return bufferLoc;
	}

	/**
	 * Pops what writeStartTRAF pushed; the traf's children (tfhd, tfdt, trun and others) have to
	 * be written before this call so they fall inside its size.
	 */
	public static int writeStopTRAF(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context)
	{
		stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(82 + 17, ""), context.popStartLoc());
		return bufferLoc;
	}

	/**
	 * Brands come from videoMedia when present, otherwise audioMedia, matching the choice in
	 * writeAtomSTYP. Example: a 4-byte major brand and two 4-byte compatible brands give 12 + 4 +
	 * 8 = 24.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		MP4FragmentWriterMedia writerMedia = videoMedia;
		if (writerMedia == null)
			writerMedia = audioMedia;
		
		// 12 = 8 header bytes + the 4-byte majorBrandVersion; the brand strings add their encoded
		// byte lengths.
		int chunkSize = 12+writerMedia.majorBrand.getBytes().length;
		
		for(int i=0;i<writerMedia.compatibleBrands.length;i++)
			chunkSize += writerMedia.compatibleBrands[i].getBytes().length;
		
		return chunkSize;
	}

	public static int writeAtomSTYP(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			// startLoc is the payload start returned by startAtom, which stopAtom uses to compute
			// the size.
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			MP4FragmentWriterMedia writerMedia = videoMedia;
			if (writerMedia == null)
				writerMedia = audioMedia;
			
			// Brand bytes are copied at their own length without padding, so a brand string that
			// is not 4 bytes shifts every later field; getSTYPSize counts the same lengths.
			byte[] majorBrandBytes = writerMedia.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, outputBuffer, bufferLoc, majorBrandBytes.length);
			bufferLoc += majorBrandBytes.length;
			BufferUtils.intToByteArray(writerMedia.majorBrandVersion, outputBuffer, bufferLoc, 4);
			bufferLoc += 4;
			
			for(int i=0;i<writerMedia.compatibleBrands.length;i++)
			{
				byte[] compatibleBrandBytes = writerMedia.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandBytes, 0, outputBuffer, bufferLoc, compatibleBrandBytes.length);
				bufferLoc += compatibleBrandBytes.length;
			}
			
			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(28 - 19, ""), startLoc);
		}
		catch(Exception e)
		{
			// Any exception, such as an index past the end of outputBuffer, is logged and the
			// offset reached so far is returned, leaving the header unpatched; callers receive no
			// exception.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(-51 - -14, "") + e.toString());
		}
		
		return bufferLoc;
	}

	/**
	 * Same layout and arithmetic as getSTYPSize, but from a single track that must be non-null.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia writerMedia)
	{
		int chunkSize = 12+writerMedia.majorBrand.getBytes().length;
		
		for(int i=0;i<writerMedia.compatibleBrands.length;i++)
			chunkSize += writerMedia.compatibleBrands[i].getBytes().length;
		
		return chunkSize;
	}
	
	/**
	 * Writes the same fields as writeAtomSTYP from one track; only the box type string differs.
	 */
	public static int writeAtomFTYP(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			byte[] majorBrandBytes = writerMedia.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, outputBuffer, bufferLoc, majorBrandBytes.length);
			bufferLoc += majorBrandBytes.length;
			BufferUtils.intToByteArray(writerMedia.majorBrandVersion, outputBuffer, bufferLoc, 4);
			bufferLoc += 4;
			
			for(int i=0;i<writerMedia.compatibleBrands.length;i++)
			{
				byte[] compatibleBrandBytes = writerMedia.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandBytes, 0, outputBuffer, bufferLoc, compatibleBrandBytes.length);
				bufferLoc += compatibleBrandBytes.length;
			}
			
			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 33 + 74), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 562 / 122) + e.toString());
		}
		
		return bufferLoc;
	}

	/**
	 * Fixed 44 bytes: 8 header + 4 version/flags + 32 bytes of fields with a single reference;
	 * both arguments are ignored.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// ver + flags + reference id, timescale, earliest presentation time, first offset, reserved + reference count, reference size, subsegment duration, SAP info
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + (4 * 8);
	}

	/**
	 * Writes one segment-index reference covering the whole fragment; reference id, timescale,
	 * first offset and duration come from videoMedia when present, else audioMedia.
	 */
	public static int writeAtomSIDX(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int totalMediaPacketSize)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			MP4FragmentWriterMedia writerMedia = videoMedia;
			if (writerMedia == null)
				writerMedia = audioMedia;
			
			// With both tracks null only the 8 reserved header bytes are skipped and nothing is
			// patched, yet the returned offset still includes them.
			if (writerMedia != null)
			{
				outputBuffer[bufferLoc++] = 0x00; // version
				BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3);
				bufferLoc += 3; // flags
				
				BufferUtils.intToByteArray(writerMedia.sidxReferenceId, outputBuffer, bufferLoc, 4);
				bufferLoc += 4; // reference_ID
				
				BufferUtils.longToByteArray(writerMedia.timescale, outputBuffer, bufferLoc, 4); // timescale
				bufferLoc += 4;

				// earliest start timecode of the tracks present
				long presentationTimeTC = Long.MAX_VALUE;
				
				// The referenced size adds the caller's totalMediaPacketSize to the mediaSize of
				// each present track. Example: 116 + 3000 + 500 = 3616.
				int totalSize = totalMediaPacketSize;

				if (videoMedia != null)
				{
					totalSize += videoMedia.mediaSize;
					// presentationTimeTC ends as the smaller start timecode of the present tracks;
					// at least one is non-null here, so Long.MAX_VALUE is never written.
					if (videoMedia.startTimecode < presentationTimeTC)
						presentationTimeTC = videoMedia.startTimecode;
				}

				if (audioMedia != null)
				{
					totalSize += audioMedia.mediaSize;
					if (audioMedia.startTimecode < presentationTimeTC)
						presentationTimeTC = audioMedia.startTimecode;
				}
								
				// Only 4 bytes are written, so the timecode has to fit in 32 bits for version 0.
				BufferUtils.longToByteArray(presentationTimeTC, outputBuffer, bufferLoc, 4); // earliest_presetation_time
				bufferLoc += 4;

				BufferUtils.longToByteArray(writerMedia.sidxFirstOffset, outputBuffer, bufferLoc, 4); // first_offset
				bufferLoc += 4;

				BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 2); // reserved
				bufferLoc += 2;

				BufferUtils.intToByteArray(1, outputBuffer, bufferLoc, 2); // reference_count
				bufferLoc += 2;

				// The top bit of this field is reference_type; it stays 0 as long as totalSize is
				// non-negative.
				BufferUtils.intToByteArray(totalSize, outputBuffer, bufferLoc, 4); // reference_type 1 bit, size 31
				bufferLoc += 4;

				// One reference, so its subsegment duration is the whole duration of the chosen
				// track.
				BufferUtils.longToByteArray(writerMedia.duration, outputBuffer, bufferLoc, 4); // subsegmentduration (total duration)
				bufferLoc += 4;

				long bits = 0;
				// starts_with_SAP is set only when audioMedia is non-null; SAP type and delta time
				// stay 0 in all cases.
				if (audioMedia != null)
					bits |= 0x80000000;
				
				BufferUtils.longToByteArray(bits, outputBuffer, bufferLoc, 4); // starts_with_SAP 1 bit, SAP_type 3 bits, SAP_delta_time 28 bits
				bufferLoc += 4;

				stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 715 / 214), startLoc);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", -39 - -64) + e.toString());
		}
		
		return bufferLoc;
	}

	/**
	 * 16-byte box: version, flags and the 4-byte sequenceNumber, which is why the size methods
	 * count GUIDESIZE for it.
	 */
	public static int writeAtomMFHD(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// mfhdbox == ver + flags + sequencenumber
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
			BufferUtils.intToByteArray(writerMedia.sequenceNumber, outputBuffer, bufferLoc, 4); bufferLoc += 4; // sequence_number
			
			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(39 * 55, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(18 + 116, "") + e.toString());
		}
		
		return bufferLoc;
	}

	/**
	 * A tfhdDefaultSampleFlags of 0 or more turns on flag 0x20 and appends the value; a negative
	 * one, such as -1, omits both, giving 16 instead of 20 bytes, as the size methods count.
	 */
	public static int writeAtomTFHD(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// write tfhdbox = ver + flags + trackId + (defaultSampleFlags if tfhdFlags has 0x20)
			outputBuffer[bufferLoc++] = 0x00; // version
			
			int tfhdFlags = 0;
			// The same >= 0 test gates the flag and the extra field, so the flag bit and the
			// written bytes always agree.
			if (writerMedia.tfhdDefaultSampleFlags >= 0L)
				tfhdFlags |= 0x20;
			
			BufferUtils.intToByteArray(tfhdFlags, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
			BufferUtils.intToByteArray(writerMedia.trackId, outputBuffer, bufferLoc, 4); bufferLoc += 4; // track_id
	
			if (writerMedia.tfhdDefaultSampleFlags >= 0L)
			{
				BufferUtils.longToByteArray(writerMedia.tfhdDefaultSampleFlags, outputBuffer, bufferLoc, 4); bufferLoc += 4; // write this if tfhdFlags has 0x20
			}
	
			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 54 - 16), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(467 / 150, "") + e.toString());
		}
		
		return bufferLoc;
	}
	
	// empty stts box (no entries)
	public static int getSTTSEmpty(MP4FragmentWriterMedia writerMedia)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	// empty stts box (no entries)
	public static int writeAtomSTTSEmpty(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// ver + flags + entry count
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
	
			// Entry count 0: the moov lists no samples, as the writers here produce no sample
			// table entries.
			BufferUtils.intToByteArray(0x0, outputBuffer, bufferLoc, 4); bufferLoc += 4;
	
			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(39 * 23, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(321 / 96, "") + e.toString());
		}
		
		return bufferLoc;
	}

	// empty stsc box (no entries)
	public static int getSTSCEmpty(MP4FragmentWriterMedia writerMedia)
	{
		// Same 16-byte layout as the empty stts: version/flags and a zero entry count.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	// empty stsc box (no entries)
	public static int writeAtomSTSCEmpty(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// ver + flags + entry count
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
	
			BufferUtils.intToByteArray(0x0, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			
			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(-62 - -39, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(27 * 63, "") + e.toString());
		}
		
		return bufferLoc;
	}

	// empty stsz box (no entries)
	public static int getSTSZEmpty(MP4FragmentWriterMedia writerMedia)
	{
		// 20 bytes: a zero sample_size and a zero sample_count follow version/flags.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;
	}

	// empty stsz box (no entries)
	public static int writeAtomSTSZEmpty(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// ver + flags + sample size + sample count
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
	
			BufferUtils.intToByteArray(0x0, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.intToByteArray(0x0, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			
			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(2 - -64, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 22 + 103) + e.toString());
		}
		
		return bufferLoc;
	}

	// empty stco box (no entries)
	public static int getSTCOEmpty(MP4FragmentWriterMedia writerMedia)
	{
		// 16 bytes with a zero entry count, matching writeAtomSTCOEmpty.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	// empty stco box (no entries)
	public static int writeAtomSTCOEmpty(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// ver + flags + entry count
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
	
			BufferUtils.intToByteArray(0x0, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			
			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(51 + 51, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 965 / 153) + e.toString());
		}
		
		return bufferLoc;
	}

	/**
	 * 8 + 4 + a 2-byte descriptor header (tag and one length byte for a 7-byte body) + 7 = 21
	 * bytes.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia videoMedia)
	{
		int descLen = 7;
		
		int chunkSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + getDescriptorHeaderSize(0x10, descLen) + descLen;// MPEG4_IOD_DESCRIPTOR_HEADER_SIZE
		
		return chunkSize;
	}
	
	public static int writeAtomIODS(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// write iods box = ver + flags + object descriptor + video desc
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
	
			int descLen = 7;
			// For a 7-byte body getDescriptorHeaderSize gives 2, so this writes the tag and a
			// single length byte.
			bufferLoc = writeDescriptorHeader(outputBuffer, bufferLoc, 0x10, descLen);  // object descriptor
			
			// descLen 7 counts these 2 bytes plus the five single-byte values that follow.
			BufferUtils.intToByteArray(0x4F, outputBuffer, bufferLoc, 2); bufferLoc += 2;

			outputBuffer[bufferLoc++] = (byte)0xFF; // OD profile level
			outputBuffer[bufferLoc++] = (byte)0xFF; // scene prof lvel
			
			// The written byte depends only on whether videoMedia is null; the next line does the
			// same for audioMedia.
			outputBuffer[bufferLoc++] = (byte)(videoMedia!=null?0xFE:0xFF); // audio prof lvel
			outputBuffer[bufferLoc++] = (byte)(audioMedia!=null?0xFE:0xFF); // video prof lvel
			
			outputBuffer[bufferLoc++] = (byte)0xFF; // graphics prof lvel
			
			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 59 - 7), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(994 / 163, "") + e.toString());
		}
		
		return bufferLoc;
	}
	
	/**
	 * 8 + 4 + track id and four default fields of 4 bytes = 32 bytes, matching writeAtomTREX.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia writerMedia)
	{
		// track id + 4 default fields
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + (4 * 5);
	}
	
	public static int writeAtomTREX(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// write trexbox = ver + flags + trackId + defaults
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
	
			BufferUtils.intToByteArray(writerMedia.trackId, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.intToByteArray(0x1, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // sampleDescriptionIndex
			BufferUtils.intToByteArray(0x1, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // sampleDuration
			BufferUtils.intToByteArray(0x1, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // sampleSize
			
			// Default sample flags depend on the track type: 0 for trackType 9 and 0x10000 for all
			// others.
			BufferUtils.intToByteArray((writerMedia.trackType==9)?0x0:0x10000, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // sampleflags
			
			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 41 - -47), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(5 * 59, "") + e.toString());
		}
		
		return bufferLoc;
	}
	
	/**
	 * Example: trunFlags 0x000301 (data offset, duration, size) with 3 packets gives 16 + 4 + 12 +
	 * 12 = 44 bytes, matching writeAtomTRUNDASH with the same flags.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia writerMedia)
	{
		int trunCount = writerMedia.packets.size();
		int chunkSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // 4 byte for trun count
		
		int trunFlags = writerMedia.trunFlags;
		
		if((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			chunkSize += 4;

		if((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			chunkSize += 4;
		
		if((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			chunkSize += 4 * trunCount;
		
		if((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			chunkSize += 4 * trunCount;
		
		if((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			chunkSize += 4 * trunCount;
		
		if((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			chunkSize += 4 * trunCount;

		return chunkSize;
	}
	
	/**
	 * Any mvhdVersion above 0 widens the two times and the duration to 8 bytes: 108 bytes for
	 * version 0, 120 otherwise, matching writeAtomMVHD's field-by-field output.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia writerMedia)
	{
		// ver, flags, createtime, modtime, timescale, duration, (16,16),2*4,9*4,6*4,4
		return 
			ATOMHEADERSIZE + VERSIONFLAGSSIZE + 
			((writerMedia.mvhdVersion > 0)?(8*2):(4*2)) + 
			4 +
			((writerMedia.mvhdVersion > 0)?8:4) +
			4 +
			2 +
			2 +
				4 * 2 +
				4 * 9 +
				4 * 6 +
			4
		;
	}

	/**
	 * Movie header with rate 1.0, volume 1.0, a unity matrix and zeroed pre-defined fields; time
	 * and duration widths follow mvhdVersion.
	 */
	public static int writeAtomMVHD(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia, int totalMediaPacketSize)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// The version is cast to a byte, while the width choices below test mvhdVersion > 0.
			outputBuffer[bufferLoc++] = (byte)(writerMedia.mvhdVersion); // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags

			// Modification time is set from createTime as well, so both fields always hold the
			// same value.
			long creationTimeTC = writerMedia.createTime;
			long modificationTimeTC = writerMedia.createTime;
			// The movie-level timescale and duration; the track-level mdhd uses trackTimescale and
			// trackDuration instead.
			long timescale = writerMedia.timescale;
			long duration = writerMedia.duration;

			if (writerMedia.mvhdVersion > 0)
			{
				// 64 bit values
				BufferUtils.longToByteArray(creationTimeTC, outputBuffer, bufferLoc, 8); bufferLoc += 8;
				BufferUtils.longToByteArray(modificationTimeTC, outputBuffer, bufferLoc, 8); bufferLoc += 8;
			}
			else
			{
				// 32 bit values
				BufferUtils.longToByteArray(creationTimeTC, outputBuffer, bufferLoc, 4); bufferLoc += 4;
				BufferUtils.longToByteArray(modificationTimeTC, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			}

			BufferUtils.longToByteArray(timescale, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // timescale
	
			if (writerMedia.mvhdVersion > 0)
			{
				// 64 bit values
				BufferUtils.longToByteArray(duration, outputBuffer, bufferLoc, 8); bufferLoc += 8; // duration
			}
			else
			{
				// 32 bit values
				BufferUtils.longToByteArray(duration, outputBuffer, bufferLoc, 4); bufferLoc += 4; // duration
			}

			BufferUtils.longToByteArray(0x00010000, outputBuffer, bufferLoc, 4); bufferLoc += 4; // reserved 32 bit value (0x00010000)
			BufferUtils.longToByteArray(0x0100, outputBuffer, bufferLoc, 2); bufferLoc += 2; // reserved (8,8) = 1.0
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2; // padding 16 bits

			// 2 reserved values, then unity 3x3 value matrix
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x00010000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x00010000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x40000000, outputBuffer, bufferLoc, 4); bufferLoc += 4;

			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // predefined
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // predefined
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // predefined
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // predefined
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // predefined
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // predefined
			
			// write next trackID
			BufferUtils.longToByteArray(totalMediaPacketSize, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			
			// The size comes out as 108 or 120 bytes, depending on mvhdVersion, matching
			// getMVHDSize.
			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(-11 - 63, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(320 / 53, "") + e.toString());
		}
		
		return bufferLoc;
	}
	
	/**
	 * 92 bytes for version 0 and 104 when the time and duration fields are 8 bytes wide, matching
	 * the writes in writeAtomTKHD for the same version.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia writerMedia)
	{
		// ver, flags, createtime, modtime, track id, reserved, duration, 2*4 reserved, layer + alternate group, volume, reserved, 9*4 matrix, width, height
		return 
			ATOMHEADERSIZE + VERSIONFLAGSSIZE + 
			((writerMedia.mvhdVersion > 0)?(8*2):(4*2)) + 
			4 +
			4 +
			((writerMedia.mvhdVersion > 0)?(8*1):(4*1)) +
			4 +
			4 +
			4 +
			2 +
			2 +
				4 * 9 +
				4 * 2
		;
	}

	public static int writeAtomTKHD(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// 1 - The track is enabled (Always need this)
			// 2 - The track is used in the presentation
			// 4 - The track is used when previewing the presentation

			int flags = 1;
			// Flag 1 is always set; trackType 8 or 9 adds 2 and 4, giving 7 in total.
			if (writerMedia.trackType == 9 || writerMedia.trackType == 8)
				flags |= 2|4;
			
			outputBuffer[bufferLoc++] = (byte)(writerMedia.tkhdVersion); // version
			BufferUtils.intToByteArray(flags, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags

			long creationTimeTC = writerMedia.createTime;
			long modificationTimeTC = writerMedia.createTime;
			long trackId = writerMedia.trackId;
			long duration = writerMedia.trackDuration;

			// tkhdVersion, not mvhdVersion, picks 32- or 64-bit fields here.
			if (writerMedia.tkhdVersion > 0)
			{
				// 64 bit values
				BufferUtils.longToByteArray(creationTimeTC, outputBuffer, bufferLoc, 8); bufferLoc += 8;
				BufferUtils.longToByteArray(modificationTimeTC, outputBuffer, bufferLoc, 8); bufferLoc += 8;
			}
			else
			{
				// 32 bit values
				BufferUtils.longToByteArray(creationTimeTC, outputBuffer, bufferLoc, 4); bufferLoc += 4;
				BufferUtils.longToByteArray(modificationTimeTC, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			}

			// The int trackId is written through a long in 4 bytes; the reserved word after it
			// keeps the duration at the offset the version calls for.
			BufferUtils.longToByteArray(trackId, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // track id
			BufferUtils.longToByteArray(0, outputBuffer, bufferLoc, 4); bufferLoc += 4; // reserved
	
			if (writerMedia.tkhdVersion > 0)
			{
				// 64 bit values
				BufferUtils.longToByteArray(duration, outputBuffer, bufferLoc, 8); bufferLoc += 8; // duration
			}
			else
			{
				// 32 bit values
				BufferUtils.longToByteArray(duration, outputBuffer, bufferLoc, 4); bufferLoc += 4; // duration
			}
			
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // reserved
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // reserved
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // layer + alternate group
			BufferUtils.longToByteArray(0x0100, outputBuffer, bufferLoc, 2); bufferLoc += 2; // volume (8,8) = 1.0
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2; // padding 16 bits
			
			// unity 3x3 value matrix
			BufferUtils.longToByteArray(0x00010000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x00010000, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.longToByteArray(0x40000000, outputBuffer, bufferLoc, 4); bufferLoc += 4;

			// Width and height are stored as 16.16 fixed point by shifting whole pixels: a width
			// of 1280 becomes 1280 << 16 = 83886080; other track types get zeros.
			if (writerMedia.trackType == 9)
			{
				// 32 bit fixed point values (16.16), but truncate for now
				BufferUtils.longToByteArray(writerMedia.trackWidth<<16, outputBuffer, bufferLoc, 4); bufferLoc += 4;
				BufferUtils.longToByteArray(writerMedia.trackHeight<<16, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4;
				BufferUtils.longToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			}
			
			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 13 * 39), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", -24 - 57) + e.toString());
		}
		
		return bufferLoc;
	}

	
	/**
	 * 32 bytes when mvhdVersion is 0 and 44 otherwise: version/flags, two times, timescale,
	 * duration, then language and a pad of 2 bytes each.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia writerMedia)
	{
		// ver, flags, createtime, modtime, timescale, duration, language, predefined
		return 
			ATOMHEADERSIZE + VERSIONFLAGSSIZE + 
			((writerMedia.mvhdVersion > 0)?(8*2):(4*2)) + 
			4 +
			((writerMedia.mvhdVersion > 0)?8:4) +
			2 +
			2
		;
	}
	
	/**
	 * Track-level media header: trackTimescale and trackDuration are written with widths chosen by
	 * mdhdVersion.
	 */
	public static int writeAtomMDHD(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			outputBuffer[bufferLoc++] = (byte)(writerMedia.mdhdVersion); // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags

			long creationTimeTC = writerMedia.createTime;
			long modificationTimeTC = writerMedia.createTime;
			long timescale = writerMedia.trackTimescale;
			long duration = writerMedia.trackDuration;

			if (writerMedia.mdhdVersion > 0)
			{
				// 64 bit values
				BufferUtils.longToByteArray(creationTimeTC, outputBuffer, bufferLoc, 8); bufferLoc += 8;
				BufferUtils.longToByteArray(modificationTimeTC, outputBuffer, bufferLoc, 8); bufferLoc += 8;
			}
			else
			{
				// 32 bit values
				BufferUtils.longToByteArray(creationTimeTC, outputBuffer, bufferLoc, 4); bufferLoc += 4;
				BufferUtils.longToByteArray(modificationTimeTC, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			}
			
			BufferUtils.longToByteArray(timescale, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // timescale
	
			if (writerMedia.mdhdVersion > 0)
			{
				// 64 bit values
				BufferUtils.longToByteArray(duration, outputBuffer, bufferLoc, 8); bufferLoc += 8; // duration
			}
			else
			{
				// 32 bit values
				BufferUtils.longToByteArray(duration, outputBuffer, bufferLoc, 4); bufferLoc += 4; // duration
			}

			// Two fixed bytes for language, then two zero padding bytes, closing the 32-byte
			// version-0 layout.
			BufferUtils.longToByteArray(0x15C7, outputBuffer, bufferLoc, 2); bufferLoc += 2; // language
			BufferUtils.longToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2; // padding 16 bits
			
			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(63 * 43, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(47 * 19, "") + e.toString());
		}
		
		return bufferLoc;
	}

	/**
	 * Example: a 5-byte componentName gives 8 + 4 + 4 + 4 + 12 + 6 = 38 bytes; the handler type is
	 * counted as 4 bytes whatever string writeAtomHDLR picks.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia writerMedia)
	{
		// pre-defined, handler type, 3 reserved values; +1 is for the null byte (cstring)
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + (4 * 3) + ((writerMedia.componentName).getBytes().length + 1);
	}

	
	public static int writeAtomHDLR(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
			
			BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 4); bufferLoc += 4; // pre-defined
			
			String componentSubType;
			// The handler type string depends on trackType: one for 8, one for 9, and a third for
			// every other value.
			switch(writerMedia.trackType)
			{
				case 8:
					componentSubType = JSON.regionMatches("", 90 + 80);
					break;
				case 9:
					componentSubType = JSON.regionMatches("", 64 + 86);
					break;
				default:
					componentSubType = Base64.subSequence(369 / 95, "");
					break;
			}
			
			byte[] componentSubTypeBytes = componentSubType.getBytes();
			byte[] componentName = writerMedia.componentName.getBytes();

			System.arraycopy(componentSubTypeBytes, 0, outputBuffer, bufferLoc, componentSubTypeBytes.length); bufferLoc += componentSubTypeBytes.length;
			BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 4); bufferLoc += 4;

			// componentName is copied with the default charset, the same encoding getHDLRSize
			// measures, and the terminator that follows is the +1 in that size.
			System.arraycopy(componentName, 0, outputBuffer, bufferLoc, componentName.length); bufferLoc += componentName.length;

			// Adding null terminated byte
			outputBuffer[bufferLoc++] = 0x00;
			
			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 3 - 52), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(206 / 46, "") + e.toString());
		}
		
		return bufferLoc;
	}

	/**
	 * 20 bytes for trackType 9, 16 for trackType 8 and 12 for any other type.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia writerMedia)
	{
		int chunkSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		if (writerMedia.trackType == 9)
			chunkSize += 8; // vmhd
		else if (writerMedia.trackType == 8)
			chunkSize += 4; // smhd
		
		return chunkSize;
	}

	/**
	 * trackType 8 gets a 4-byte body (balance and reserved); every other type gets the 8-byte body
	 * of graphics mode and three colour values.
	 */
	public static int writeAtomVMHDSMHD(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			outputBuffer[bufferLoc++] = 0x00; // version
			// Flags value 1 is written for both branches, unlike writeAtomSMHD, which writes 0.
			BufferUtils.intToByteArray(0x000001, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
			
			if (writerMedia.trackType == 8)
			{
				BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 2); bufferLoc += 2; // balance (current 0)
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2; // reserved
				
				// write smdbox
				stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 29 - -42), startLoc);
			}
			else
			{
				BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 2); bufferLoc += 2; // graphics mode
				BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 2); bufferLoc += 2; // opcolor (write 0,0,0)
				BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 2); bufferLoc += 2;
				BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 2); bufferLoc += 2;
				
				// write vmdbox
				stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(38 - -38, ""), startLoc);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", -57 - 57) + e.toString());
		}
		
		return bufferLoc;
	}

	/**
	 * Fixed 16 bytes: header, version/flags, balance and a reserved field.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia writerMedia)
	{
		int chunkSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 2 + 2;

		return chunkSize;
	}

	/**
	 * Standalone form of the type-8 branch of writeAtomVMHDSMHD, differing only in its zero flags.
	 */
	public static int writeAtomSMHD(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
			
			BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 2); bufferLoc += 2; // balance (current 0)
			BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2; // reserved
				
			// write smdbox
			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 389 / 66), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 35 * 55) + e.toString());
		}
		
		return bufferLoc;
	}
	
	/**
	 * Outer box 8 + 4 + entry count 4, plus an inner full box of 8 + 4 with no payload: 28 bytes.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia writerMedia)
	{
		// ver + flags + expl
		return 
			(ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4) +
			(ATOMHEADERSIZE + VERSIONFLAGSSIZE)
			;
	}
	
	public static int writeAtomDREF(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			// The outer box's payload start is kept in a local variable, not on the context, so
			// this writer needs no matching stop call.
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
		
			BufferUtils.intToByteArray(0x1, outputBuffer, bufferLoc, 4); bufferLoc += 4; // entrycount
		
			// The single entry is a nested box opened inside the outer payload; both headers are
			// patched at the same end offset, giving 12 bytes for the inner box and 28 for the
			// outer one.
			int urlStartLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
			
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000001, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
			
			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 36 - 34), urlStartLoc);
			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 17 * 13), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 1340 / 233) + e.toString());
		}
		
		return bufferLoc;
	}

	
	/**
	 * Returns the whole descriptor size: body + 1 tag byte + one length byte per 7 bits of size.
	 * Example: 7 needs one length byte and gives 9; 200 needs two (200 >> 7 is 1) and gives 203.
	 */
	static int getDescriptorLengthSize(int size)
	{
		int lengthSize = 1;
		while ((size>>(lengthSize*7))>0)
			lengthSize++;	
		return size+1+lengthSize;
	}
	
	/**
	 * Works out to 1 tag byte + the number of length bytes, so a body of 7 gives 2 and a body of
	 * 200 gives 3; descriptorType does not change the result.
	 */
	static int getDescriptorHeaderSize(int descriptorType, int bodySize)
	{
		int size = 2;
		try
		{
			// getDescriptorLengthSize minus body minus 2 leaves the count of length bytes beyond
			// the first.
			int sizeSize = getDescriptorLengthSize(bodySize)-bodySize-2;
			while (sizeSize>0)
			{
				size++;
				sizeSize--;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 72 + 119) + e.toString());
		}

		return size;
	}
	
	/**
	 * Writes the tag, then length bytes from the most significant 7-bit group down, with 0x80 on
	 * all but the last.
	 */
	static int writeDescriptorHeader(byte[] outputBuffer, int bufferLoc, int descriptorType, int bodySize)
	{
		try
		{
			int sizeSize = getDescriptorLengthSize(bodySize)-bodySize-2;
	
			outputBuffer[bufferLoc++] = (byte)descriptorType;
			while (sizeSize>0)
			{
				// Example: a body of 200 writes (200 >> 7) | 0x80 = 0x81 here, then 200 & 0x7F =
				// 0x48 below; a reader recovers 1 * 128 + 72 = 200.
				outputBuffer[bufferLoc++] = (byte)((bodySize>>(7*sizeSize)) | 0x80);
				sizeSize--;
			}
			outputBuffer[bufferLoc++] = (byte)(bodySize & 0x7F);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(25 * 35, "") + e.toString());
		}
		
		return bufferLoc;
	}
	
	/**
	 * Sizes stsd for three track type and codec pairs; any other pair gets only 16 bytes, matching
	 * the writer's zero-entry branch.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia writerMedia)
	{
		int chunkSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		if (writerMedia.trackType == 9 && writerMedia.trackCodec == 7)
		{
			// 78 bytes is the visual sample entry body writeAtomSTSD emits, including the fixed
			// 32-byte compressor name field; an avcC child adds 8 plus its bytes.
			chunkSize += ATOMHEADERSIZE + 78;
			if (writerMedia.trackAVCCBytes != null)
				chunkSize += ATOMHEADERSIZE+writerMedia.trackAVCCBytes.length;
		}
		else if (writerMedia.trackType == 8 && writerMedia.trackCodec == 10)
		{
			// sample entry + esds header, version and flags
			chunkSize += ATOMHEADERSIZE + 28 + 12;
			
			int aacConfigLenSize = 0;
			if (writerMedia.trackAACConfigBytes != null)
				aacConfigLenSize = getDescriptorLengthSize(writerMedia.trackAACConfigBytes.length);
			
			// ES descriptor body = 3 (ES id and priority) + the full decoder config descriptor +
			// the 3-byte SL descriptor. Example: 2 config bytes give aacConfigLenSize 4, a decoder
			// config body of 17 and a full size of 19, so the body is 3 + 19 + 3 = 25.
			int descriptorLength = 3 + getDescriptorLengthSize(13+aacConfigLenSize) + getDescriptorLengthSize(1);
			chunkSize += getDescriptorHeaderSize(3, descriptorLength);

			// ES id + stream priority
			chunkSize += 2 + 1;
			
			// 5 + 8 makes up the 13 fixed bytes of the decoder config body; continuing the 2-byte
			// example, this adds 2 + 13 = 15 and the whole stsd comes to 16 + 48 + 27 = 91.
			chunkSize += getDescriptorHeaderSize(4, 13+aacConfigLenSize) + 5 + 8;

			if (writerMedia.trackAACConfigBytes != null)
				chunkSize += getDescriptorHeaderSize(5, writerMedia.trackAACConfigBytes.length) + writerMedia.trackAACConfigBytes.length;
			
			chunkSize += getDescriptorHeaderSize(6, 1) + 1;
		}
		else if (writerMedia.trackType == 8 && writerMedia.trackCodec == 2)
		{
			// 28 bytes of sample entry body with no child boxes: 16 + 36 = 52 for the whole stsd.
			chunkSize += ATOMHEADERSIZE + 28;
		}
		
		return chunkSize;
	}
	
	/**
	 * The stsd header is opened first and closed last, so its size spans the entry count, the
	 * sample entry and any children written inside.
	 */
	public static int writeAtomSTSD(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
	
			// write stsdbox = ver + flags + entry count + sample entry
			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
			
			// This pair gets a visual sample entry holding the avcC child when trackAVCCBytes is
			// set.
			if (writerMedia.trackType == 9 && writerMedia.trackCodec == 7)
			{
				int sps = 1;
				int ppt = 0;
				int dataReferenceIndex = 1;

				BufferUtils.intToByteArray(sps, outputBuffer, bufferLoc, 4); bufferLoc += 4; // entry count
				String componentSubType = Base64.subSequence(47 * 33, "");

				// vsSize holds the sample entry's payload start, later passed to stopAtom to size
				// that entry.
				int vsSize = bufferLoc = startAtom(outputBuffer, bufferLoc, context);

				BufferUtils.intToByteArray(ppt, outputBuffer, bufferLoc, 4); bufferLoc += 4; // reserved
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2; // reserved
				BufferUtils.intToByteArray(dataReferenceIndex, outputBuffer, bufferLoc, 2); bufferLoc += 2; // data reference index
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // pre-defined
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // reserved
	
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // pre-defined
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // pre-defined
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // pre-defined
				BufferUtils.intToByteArray(writerMedia.trackWidth, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // width
				BufferUtils.intToByteArray(writerMedia.trackHeight, outputBuffer, bufferLoc, 2); bufferLoc += 2; // height
				BufferUtils.intToByteArray(0x480000, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // horizontal resolution
				BufferUtils.intToByteArray(0x480000, outputBuffer, bufferLoc, 4); bufferLoc += 4;  // vertical resolution
				BufferUtils.intToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // reserved (data size)
				BufferUtils.intToByteArray(0x01, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // frame count
				
				// compressor name: length byte + 31 bytes
				byte[] compressorNameBytes = writerMedia.componentName.getBytes();
				// The length byte is followed by the name bytes, and the offset then moves a fixed
				// 31 bytes, so the field always spans 32 bytes, as getSTSDSize assumes.
				outputBuffer[bufferLoc++] = (byte)(compressorNameBytes.length&0xFF);
				System.arraycopy(compressorNameBytes, 0, outputBuffer, bufferLoc, compressorNameBytes.length); bufferLoc += 31;
	
				BufferUtils.intToByteArray(0x18, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // depth
				BufferUtils.intToByteArray(0xFFFF, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // pre-defined 
				
				// The avcC child is written only when trackAVCCBytes is non-null, matching the
				// extra 8 plus length in getSTSDSize.
				if (writerMedia.trackAVCCBytes != null)
				{
					int avccStartLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
					System.arraycopy(writerMedia.trackAVCCBytes, 0, outputBuffer, bufferLoc, writerMedia.trackAVCCBytes.length);
					bufferLoc += writerMedia.trackAVCCBytes.length;

					stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", -52 - -54), avccStartLoc);
				}				
				
				// Closed after the child so the sample entry's size includes the avcC box.
				stopAtom(outputBuffer, bufferLoc, context, componentSubType, vsSize);
			}
			else if (writerMedia.trackType == 8 && writerMedia.trackCodec == 10)
			{
				int sps = 1;
				int dataReferenceIndex = 1;

				BufferUtils.intToByteArray(sps, outputBuffer, bufferLoc, 4); bufferLoc += 4; // entry count
				String componentSubType = Base64.subSequence(683 / 156, "");

				int vsSize = bufferLoc = startAtom(outputBuffer, bufferLoc, context);

				BufferUtils.intToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // reserved
				BufferUtils.intToByteArray(0x00, outputBuffer, bufferLoc, 2); bufferLoc += 2; // reserved
				BufferUtils.intToByteArray(dataReferenceIndex, outputBuffer, bufferLoc, 2); bufferLoc += 2; // dataReferenceIndex
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2; //Version 
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2; // Revision level
				BufferUtils.intToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // Vendor
				BufferUtils.intToByteArray(writerMedia.trackAudioChannelCount, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // audio channels
				BufferUtils.intToByteArray(0x010, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // audio sample size
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // audio pre defined
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // audio reserved
				// The sample rate field is 2 bytes, so trackAudioSampleRate has to fit in 16 bits
				// to be kept intact.
				BufferUtils.intToByteArray(writerMedia.trackAudioSampleRate, outputBuffer, bufferLoc, 2); bufferLoc += 2; // audio sample rate
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // audio more reserved
				
				// esds
				{
					int esdsStartLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);

					// esds fullbox version + flags
					BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 4); bufferLoc += 4;

					int aacConfigLenSize = 0;
					if (writerMedia.trackAACConfigBytes != null)
						aacConfigLenSize = getDescriptorLengthSize(writerMedia.trackAACConfigBytes.length);
					
					// Computed exactly as in getSTSDSize so the written length fields match the
					// size total.
					int descriptorLength = 3 + getDescriptorLengthSize(13+aacConfigLenSize) + getDescriptorLengthSize(1);

					// ES_DescrTag
					bufferLoc = writeDescriptorHeader(outputBuffer, bufferLoc, 3, descriptorLength);  // 0x03
					// The track id is reused as the 2-byte ES id.
					BufferUtils.intToByteArray(writerMedia.trackId, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // ES id
					outputBuffer[bufferLoc++] = 0x00; // stream priority 0
					
					// DecoderConfigDescrTag
					bufferLoc = writeDescriptorHeader(outputBuffer, bufferLoc, 4, 13+aacConfigLenSize);  // 0x04
					outputBuffer[bufferLoc++] = 0x40; // audio OTI
					outputBuffer[bufferLoc++] = 0x15; // audio type
					
					BufferUtils.intToByteArray(0x00, outputBuffer, bufferLoc, 3); bufferLoc += 3; // buffersize
					BufferUtils.intToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // max. rate
					BufferUtils.intToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // average rate
					
					// Without trackAACConfigBytes the decoder config body is 13 bytes and
					// aacConfigLenSize is 0, so the lengths above already leave this descriptor
					// out.
					if (writerMedia.trackAACConfigBytes != null)
					{					
						// decoder config
						bufferLoc = writeDescriptorHeader(outputBuffer, bufferLoc, 5, writerMedia.trackAACConfigBytes.length);  // 0x05
						System.arraycopy(writerMedia.trackAACConfigBytes, 0, outputBuffer, bufferLoc, writerMedia.trackAACConfigBytes.length);
						bufferLoc += writerMedia.trackAACConfigBytes.length;
					}
					
					// SL config
					bufferLoc = writeDescriptorHeader(outputBuffer, bufferLoc, 6, 1);  // 0x06
					outputBuffer[bufferLoc++] = 0x02; // predefined = reserved for use in mp4 files

					// esds is closed before the sample entry that encloses it, keeping the nesting
					// order.
					stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(33 + 101, ""), esdsStartLoc);
				}
				
				stopAtom(outputBuffer, bufferLoc, context, componentSubType, vsSize);
			}
			else if (writerMedia.trackType == 8 && writerMedia.trackCodec == 2)
			{
				int sps = 1;
				int dataReferenceIndex = 1;

				BufferUtils.intToByteArray(sps, outputBuffer, bufferLoc, 4); bufferLoc += 4; // entry count
				String componentSubType = Base64.subSequence(43 - 17, "");

				int vsSize = bufferLoc = startAtom(outputBuffer, bufferLoc, context);

				BufferUtils.intToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // reserved
				BufferUtils.intToByteArray(0x00, outputBuffer, bufferLoc, 2); bufferLoc += 2; // reserved
				BufferUtils.intToByteArray(dataReferenceIndex, outputBuffer, bufferLoc, 2); bufferLoc += 2; // dataReferenceIndex
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2; //Version 
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2; // Revision level
				BufferUtils.intToByteArray(0x00, outputBuffer, bufferLoc, 4); bufferLoc += 4; // Vendor
				BufferUtils.intToByteArray(writerMedia.trackAudioChannelCount, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // audio channels
				BufferUtils.intToByteArray(0x000, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // audio sample size
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // audio pre defined
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // audio reserved
				BufferUtils.intToByteArray(writerMedia.trackAudioSampleRate, outputBuffer, bufferLoc, 2); bufferLoc += 2; // audio sample rate
				BufferUtils.intToByteArray(0x0000, outputBuffer, bufferLoc, 2); bufferLoc += 2;  // audio more reserved
				
				stopAtom(outputBuffer, bufferLoc, context, componentSubType, vsSize);
			}
			else
			{
				// Unknown track and codec pairs write an entry count of 0 and no sample entry: 16
				// bytes in total.
				BufferUtils.intToByteArray(0x0, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			}

			// Closed last, so the stsd size covers whichever branch ran.
			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(17 * 9, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(-17 - 47, "") + e.toString());
		}
		
		return bufferLoc;
	}
	
	// Variable sample size version, fields chosen by the media's trun flags
	public static int writeAtomTRUNDASH(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia, long dataOffset)
	{
		try
		{
			// Writes one trun whose optional fields follow writerMedia.trunFlags exactly as
			// getTRUNSize counts them; dataOffset is written only when the data-offset flag is
			// set.
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);

			outputBuffer[bufferLoc++] = 0x00; // version

			int trunFlags = writerMedia.trunFlags;
			BufferUtils.intToByteArray(trunFlags, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
	
			// sample_count always equals the packet count, so the per-sample loop writes one group
			// of enabled fields per packet.
			int trunCount = writerMedia.packets.size();
			
			// trun sample_count (4 byte)
			BufferUtils.intToByteArray(trunCount, outputBuffer, bufferLoc, 4); bufferLoc += 4;

			if((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.longToByteArray(dataOffset, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			}
			
			// Used only for the first sample in a fragment, this is how to treat that sample
			if((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				// When present, the first-sample flags field is 0.
				BufferUtils.intToByteArray(0, outputBuffer, bufferLoc, 4); bufferLoc += 4;	
			}

			// Add the timecode to the total duration
			int trackDuration = 0;

			for(int i=0;i<trunCount;i++)
			{
				long sampleDuration;

				// Each duration is the next packet's timecode minus this one's; the last uses
				// writerMedia.lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode 120
				// give 40, 40, 40.
				if (i==trunCount-1)
					sampleDuration = writerMedia.lastTimecode - writerMedia.packets.get(i).getTimecode();
				else
					sampleDuration = writerMedia.packets.get(i+1).getTimecode() - writerMedia.packets.get(i).getTimecode();
				
				int sampleSize = writerMedia.packets.get(i).getSize();
				long compositionTimeOffset = writerMedia.packets.get(i).getCTTS();
				// Per-sample flags are written as 0 for every sample when that flag bit is on.
				int sampleFlags = 0;

				trackDuration += sampleDuration;
				
				if((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(sampleDuration, outputBuffer, bufferLoc, 4); bufferLoc += 4;
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize, outputBuffer, bufferLoc, 4); bufferLoc += 4;
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, outputBuffer, bufferLoc, 4); bufferLoc += 4;	
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					// The CTTS value goes out as given; this variant does not apply
					// timescaleAdjust.
					BufferUtils.longToByteArray(compositionTimeOffset, outputBuffer, bufferLoc, 4); bufferLoc += 4;
				}
			}

			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 25 * 47), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", -45 - 63) + e.toString());
		}
		
		return bufferLoc;		
	}
	
	// Variable sample size version
	public static int writeAtomTRUN(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			// Writes a trun with a fixed layout whose byte count is the 12 per sample that
			// getFragmentSize assumes.
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);

			outputBuffer[bufferLoc++] = 0x00; // version

			// sample duration, sample size, sample composition time offset
			int trunFlags = 0x000B00;
			// 0x000B00 = 0x000100 | 0x000200 | 0x000800: duration, size and composition time
			// offset per sample, and no data offset or first-sample flags.
			BufferUtils.intToByteArray(trunFlags, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
	
			int trunCount = writerMedia.packets.size();
			
			// trun sample_count (4 byte)
			BufferUtils.intToByteArray(trunCount, outputBuffer, bufferLoc, 4); bufferLoc += 4;

			// Add the timecode to the total duration
			int trackDuration = 0;

			for(int i=0;i<trunCount;i++)
			{
				long sampleDuration;

				if (i==trunCount-1)
					sampleDuration = writerMedia.lastTimecode - writerMedia.packets.get(i).getTimecode();
				else
					sampleDuration = writerMedia.packets.get(i+1).getTimecode() - writerMedia.packets.get(i).getTimecode();
				
				// Durations and composition offsets are scaled by timescaleAdjust. Example: a
				// 40-unit gap with timescaleAdjust 10000 is written as 400000, which has to fit in
				// the 4-byte field.
				sampleDuration *= writerMedia.timescaleAdjust;
				
				int sampleSize = writerMedia.packets.get(i).getSize();
				long compositionTimeOffset = writerMedia.packets.get(i).getCTTS() * writerMedia.timescaleAdjust;
	
				trackDuration += sampleDuration;
				
				BufferUtils.longToByteArray(sampleDuration, outputBuffer, bufferLoc, 4); bufferLoc += 4;
				BufferUtils.intToByteArray(sampleSize, outputBuffer, bufferLoc, 4); bufferLoc += 4;
				BufferUtils.longToByteArray(compositionTimeOffset, outputBuffer, bufferLoc, 4); bufferLoc += 4;
			}

			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(-44 - -61, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 729 / 146) + e.toString());
		}
		
		return bufferLoc;		
	}
	
	/**
	 * Writes one dependency byte per packet after version/flags, matching the count in
	 * getFragmentSize.
	 */
	public static int writeAtomSDTP(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);

			outputBuffer[bufferLoc++] = 0x00; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
	
			int trunCount = writerMedia.packets.size();
			
			// one dependency byte per sample
			for(int i=0;i<trunCount;i++)
			{
				// frameType 1 gives sample_depends_on 2 (depends on no other sample); every other
				// frame type gives 1.
				int frameDependency = writerMedia.packets.get(i).getFrameType() == 1 ? 2 : 1;
				int domDependency = 1;
				// The dependency value sits in bits 5-4 and domDependency in bits 3-2: 0x24 for
				// frameType 1 and 0x14 otherwise.
				BufferUtils.longToByteArray((frameDependency << 4) | (domDependency << 2), outputBuffer, bufferLoc, 1); bufferLoc+=1;
			}

			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(35 + 24, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(1327 / 227, "") + e.toString());
		}
		
		return bufferLoc;		
	}

	/**
	 * Version 0 with a 32-bit decode time: 16 bytes, the count used in both DASH size methods.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia writerMedia)
	{
		// Version 0, just 4 bytes
		int tfdtSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		return tfdtSize;
	}
	
	public static int writeAtomTFDT(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);

			// version
			outputBuffer[bufferLoc++] = 0x00; // version

			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags

			// startTimecode is written in 4 bytes, so values above 32 bits do not fit in this
			// version-0 box.
			BufferUtils.longToByteArray(writerMedia.startTimecode, outputBuffer, bufferLoc, 4); bufferLoc+=4;

			stopAtom(outputBuffer, bufferLoc, context, Base64.subSequence(37 - -49, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(768 / 207, "") + e.toString());
		}
		
		return bufferLoc;		
	}


	public static int writeAtomPlayReadyTrackUUID(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			// Requires writerMedia.playReadySampleData to be non-null; otherwise the dereference
			// below throws and is only logged, leaving this header unpatched.
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
			
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, outputBuffer, bufferLoc, PLAYREADY_GUID_BYTES.length); bufferLoc += PLAYREADY_GUID_BYTES.length;
			
			outputBuffer[bufferLoc++] = 0x00; // version
			
			byte[] keyIdBytes = writerMedia.playReadySampleData.getKeyId();

			// flags: 1 = key id present, 2 = sub samples
			BufferUtils.intToByteArray(((keyIdBytes==null)?0:1) + (writerMedia.playReadySampleData.isSubSamples()?2:0), outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags
			
			if (keyIdBytes != null)
			{
				int algorithmId = writerMedia.playReadySampleData.getAlgorithmId();
				int ivLen = writerMedia.playReadySampleData.getIvLen();
							
				BufferUtils.intToByteArray(algorithmId, outputBuffer, bufferLoc, 3); bufferLoc += 3;
				BufferUtils.intToByteArray(ivLen, outputBuffer, bufferLoc, 1); bufferLoc += 1;
				
				// The key id is copied at its own length; getPlayReadySize counts 16 bytes for it.
				System.arraycopy(keyIdBytes, 0, outputBuffer, bufferLoc, keyIdBytes.length); bufferLoc += keyIdBytes.length; // 16 bytes / 4x32 bits
			}
			
			// write number of entries laid out like the sample atom on each traf atom
			BufferUtils.intToByteArray(writerMedia.playReadySampleData.getCount(), outputBuffer, bufferLoc, 4); bufferLoc += 4;
			
			// Each fragment's bytes are copied in order from its offset; their total has to equal
			// getSize() for the box to match getPlayReadySize.
			for(PacketFragment block : writerMedia.playReadySampleData.getFragments())
			{
				System.arraycopy(block.getBuffer(), block.getOffset(), outputBuffer, bufferLoc, block.getLen()); bufferLoc += block.getLen();
			}

			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 53 * 17), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(5 * 3, "") + e.toString());
		}
		
		return bufferLoc;		
	}

	/**
	 * Writes the duration box and then the read-ahead box, the pair the size methods count
	 * together; it does not check writeUUID, so callers decide whether to call it.
	 */
	public static int writeAtomUUID(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			bufferLoc = writeAtomUUIDDuration(outputBuffer, bufferLoc, context, writerMedia);  // duration box
			bufferLoc = writeAtomUUIDReadAhead(outputBuffer, bufferLoc, context, writerMedia);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(49 * 43, "") + e.toString());
		}		
		return bufferLoc;
	}

	public static int writeAtomUUIDDuration(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
			
			// GUID bytes are decoded from a hex string on every call; the size methods count 16
			// bytes for them.
			byte[] durationGUID = BufferUtils.decodeHexString(JSON.regionMatches("", 531 / 135));
			
			System.arraycopy(durationGUID, 0, outputBuffer, bufferLoc, durationGUID.length); bufferLoc += durationGUID.length;
			
			// Version 1 selects 64-bit fields, so the start timecode and duration take 8 bytes
			// each.
			outputBuffer[bufferLoc++] = 0x01; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags

			BufferUtils.longToByteArray(writerMedia.startTimecode, outputBuffer, bufferLoc, 8); bufferLoc += 8;
			BufferUtils.longToByteArray(writerMedia.duration, outputBuffer, bufferLoc, 8); bufferLoc += 8;

			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 57 - -9), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 5 + 119) + e.toString());
		}		
		return bufferLoc;
	}

	public static int writeAtomUUIDReadAhead(byte[] outputBuffer, int bufferLoc, MP4FragmentWriterContext context, MP4FragmentWriterMedia writerMedia)
	{
		try
		{
			// Same layout scheme as the duration box, but with an entry list after version/flags.
			int startLoc = bufferLoc = startAtom(outputBuffer, bufferLoc, context);
			
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, outputBuffer, bufferLoc, READ_AHEAD_GUID_BYTES.length); bufferLoc += READ_AHEAD_GUID_BYTES.length;
			
			outputBuffer[bufferLoc++] = 0x01; // version
			BufferUtils.intToByteArray(0x000000, outputBuffer, bufferLoc, 3); bufferLoc += 3; // flags

			int readAheadEntryCount = writerMedia.readAheadDurations.length;
			// The entry count occupies a single byte, as the 1 in the size formula reflects.
			BufferUtils.intToByteArray(readAheadEntryCount, outputBuffer, bufferLoc, 1); bufferLoc += 1;
			
			// Start times and durations are read at the same index, so readAheadStartTimes needs
			// at least as many entries as readAheadDurations.
			for(int i=0;i<readAheadEntryCount;i++)
			{
				BufferUtils.longToByteArray(writerMedia.readAheadStartTimes[i], outputBuffer, bufferLoc, 8); bufferLoc += 8;
				BufferUtils.longToByteArray(writerMedia.readAheadDurations[i], outputBuffer, bufferLoc, 8); bufferLoc += 8;
			}

			stopAtom(outputBuffer, bufferLoc, context, JSON.regionMatches("", 63 * 51), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 761 / 163) + e.toString());
		}		
		return bufferLoc;
	}
	
	
}
