/*
 * Turns a DVR stream store's recorded entries into the pieces a player fetches for this streaming
 * format: an ABST bootstrap box that describes fragment timing, F4M playlist text for one stream
 * or for a set of bitrates, and media chunks built from stored audio, video and data. The playlist
 * and bootstrap builders read manifest entries through the base class and map them onto shifted
 * entries before they write output. Most of them first convert the request into the store's time
 * scale. Chunk conversion parses stored chunks into AMF packets and wraps them as packet holders.
 * Their blocks pass through the optional encryptor into a packetizer chunk, and the chunk's
 * leading size field is patched last. Settings come from an adapter context that is rebuilt from
 * DVR properties on every call; between calls the adapter keeps only the bootstrap sequence
 * counter and the encryptor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * A byte block plus the offset and length of the payload inside it; createMetaBlockHolder
	 * fills it, and hasMetaBlock treats it as usable only with a non-null block and a positive
	 * bsize.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * Mutable size pair in which zero means unknown; every caller checks that both fields are
	 * positive before it writes them into a playlist.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;
		
		/**
		 * Takes height before width.
		 */
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}
	
	/**
	 * One row of the afrt fragment table: the fragment number, which is the shifted entry index
	 * plus one, and its start and duration in shifted-entry units before scaling by the time
	 * scale.
	 */
	protected class FragmentEntry
	{
		public long id = 0;
		public long startTime = 0;
		public long duration = 0;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.subSequence(-52 - -34, ""), id, startTime, duration);
		}
	}
	
	/**
	 * Result of buildFragmentEntries: the run-compressed fragment rows and the summed duration of
	 * all shifted entries, including the entries folded into a run.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration = 0;
		
		@Override
		public String toString()
		{
			return String.format(JSON.regionMatches("", 1213 / 191), entries.size(), totalDuration);
		}
	}

	/**
	 * Groups built bootstrap bytes with a first and a last timestamp, both of which start at -1.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstTimestamp = -1;
		long lastTimestamp = -1;		
	}

	/**
	 * When non-null, encryptAndAddHolder passes every holder's bytes through it before adding them
	 * to a chunk; when null, bytes go in unchanged.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Written into each bootstrap box and then incremented, so successive boxes from one adapter
	 * instance carry 0, 1, 2 and so on.
	 */
	private int sequence = 0;
	

	/**
	 * Starts from the base class debug flag and lets a boolean property of the application context
	 * override it; with no context the base value is returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debug = super.isDebug(appContext);
		if (appContext != null)
		{
			debug = appContext.getProperties().getPropertyBoolean(JSON.regionMatches("", 238 / 36), debug);
		}
		return debug;
	}

	/**
	 * Converts a packet holder to a block and sends it through encryption into the chunk. Audio
	 * (8) and video (9) holders flagged as codec config are dropped here, which is why the
	 * generated config holders are built with that flag false. Only video holders carry a
	 * key-frame flag. Other types, such as data, are always added. A null block from
	 * holderToRTMPBlock skips the holder.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder ph)
	{
		SanJoseTSHolder tsh = null;
		if (ph.getType() == 8)
		{
			if (!ph.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(ph);
				if (block != null)
				{
					tsh = new SanJoseTSHolder(ph.getType(), ph.getCodec(), block, 0, block.length, ph.getTimecode());
					tsh.setDataLen(ph.getDataLen());
					encryptAndAddHolder(chunk, tsh);
				}
			}
		}
		else if (ph.getType() == 9)
		{
			if (!ph.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(ph);
				if (block != null)
				{
					tsh = new SanJoseTSHolder(ph.getType(), ph.getCodec(), block, 0, block.length, ph.getTimecode());
					tsh.setDataLen(ph.getDataLen());
					if (ph.getType() == 9)
						tsh.setKey(ph.isKey());
					encryptAndAddHolder(chunk, tsh);					
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(ph);
			if (block != null)
			{
				tsh = new SanJoseTSHolder(ph.getType(), ph.getCodec(), block, 0, block.length, ph.getTimecode());
				tsh.setDataLen(ph.getDataLen());
				encryptAndAddHolder(chunk, tsh);
			}
		}
	}
	
	/**
	 * If an encryptor is set, the block range is encrypted; when a result comes back, the holder
	 * is repointed at the whole result with offset 0, and a null result keeps the original bytes.
	 * Either way the holder then goes to addHolderToChunk.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder vTSMediaHolder)
	{
		if (vTSMediaHolder == null)
			return;
		
		if (encryptor != null)
		{
			byte[] block = vTSMediaHolder.getBlock();
			int offset = vTSMediaHolder.getOffset();
			int len = vTSMediaHolder.getLen();
			byte[] result = encryptor.encryptChunk(block, offset, len, true);
			if (result != null)
			{
				vTSMediaHolder.setBlock(result);
				vTSMediaHolder.setOffset(0);
				vTSMediaHolder.setLen(result.length);
			}
		}
		addHolderToChunk(chunk, vTSMediaHolder);
	}

	/**
	 * Updates the chunk's audio, video and key-frame counters by holder type, then appends the
	 * block range. The data size added is the holder's data length, which is tracked apart from
	 * the block length given to addBlock.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder vTSMediaHolder)
	{
		if (chunk == null)
			return;

		byte[] block = vTSMediaHolder.getBlock();

		switch (vTSMediaHolder.getType())
		{
		case 8: // audio
			chunk.incAudioCount();
			break;
		case 9: // video
			chunk.incVideoCount();
			if (vTSMediaHolder.isKey())
				chunk.incVideoKeyCount();
			break;
		}

		chunk.addBlock(block, vTSMediaHolder.getOffset(), vTSMediaHolder.getLen());
		chunk.incDataSize(vTSMediaHolder.getDataLen());
	}

	/**
	 * Bootstrap for one rendition of a multi-bitrate set. Entries are looked up with the request
	 * converted into the manifest's time map, while createABST gets the original request and the
	 * alignment for shifting. It passes false to getEntries where getPlaylistAbst passes true.
	 * Returns null for a missing store, manifest or entry list, and after logging when any step
	 * throws.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		try
		{
			if (dvrStreamStore == null)
			{
				return null;
			}
			
			List<DvrManifestEntry> dvrEntries = null;
			if (dvrMbrPlaylistAlignment != null)
				dvrMbrPlaylistAlignment.get(dvrStreamStore.getStreamName());	
			
			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
				return null;
			
			DvrPlaylistRequest localRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
			
			dvrEntries = getEntries(dvrStreamStore, localRequest, false);
			
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			return createABST(appContext, dvrStreamStore, dvrEntries, dvrStreamStore.getStreamName(), dvrPlaylistRequest, dvrMbrPlaylistAlignment);		
		}
		catch (Exception e)
		{
			// The store is known non-null here because a null store returned before the try body
			// did any work.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 53 * 61), Base64.subSequence(357 / 83, ""), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	
	/**
	 * Single-bitrate bootstrap that follows the same path as getMultiBitratePlaylistAbst, but
	 * passes true to getEntries and a null alignment to the shifting step.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		try
		{
			if (dvrStreamStore == null)
			{
				return null;
			}

			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
				return null;
			
			DvrPlaylistRequest localRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);

			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, localRequest, true);
			
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			return createABST(appContext, dvrStreamStore, dvrEntries, dvrStreamStore.getStreamName(), dvrPlaylistRequest, null);		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(19 * 15, ""), Base64.subSequence(-36 - -52, ""), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}	

	/**
	 * Writes the bootstrap box. A header carries the sequence number, flags, time scale, current
	 * media time, the stream name and the bootstrap strings. One asrt segment-run box and one afrt
	 * fragment-run box follow. Returns null for empty entries, a missing store, failed shifting or
	 * any exception during writing.
	 */
	private final byte[] createABST(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		boolean debug = isDebug(appContext);
		if (CollectionUtils.isEmpty(dvrEntries) || dvrStreamStore == null)
			return null;
		
		DvrPlayerAdapterContextSanJose adapterContext = getAdapterContext(appContext);
		// Factor from entry units to bootstrap time units, the adapter time scale divided by 1000:
		// with a time scale of 1000 it is 1.0, and with 90000 a start of 60000 becomes 5400000.
		double timeScale = (1.0 * (adapterContext.timeScale)) / 1000.0;

		List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(appContext, dvrStreamStore, dvrEntries, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
		if (CollectionUtils.isEmpty(entries))
		{
			// With no shifted entries there is nothing to describe; details are logged only when
			// the context enables that debug option.
			if (isMbrDebugOnEmptyShiftedEntries(appContext))
				logDetailsWhenShiftingFails(dvrStreamStore, dvrEntries, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
			
			return null;
		}		
		int numSegments = entries.size();
		// A bootstrap counts as live only when both the request and the store are live; this
		// islive sets one flag bit and is separate from the isLive below.
		boolean islive = dvrPlaylistRequest.isLiveRequest();
		if(dvrStreamStore != null)
			islive = islive && dvrStreamStore.isLive();

		SanJoseRandomAccessBuffer raf = null;
		String bootstrapId;
		String bootstrapUrl;
		String bootstrapExt;
		String mediaName;
		String streamName2;
		long firstTimestamp = -1;
		long lastTimestamp = -1;
		try
		{
			int timeScale2 = 1;
			streamName2 = streamName;
			bootstrapId = JSON.regionMatches("", 1700 / 247);
			bootstrapUrl = "";
			bootstrapExt = "";
			mediaName = "";
			String qualifierString = "";
			DvrMbrShiftedEntry dvrEntryFirst = entries.get(0);
			DvrMbrShiftedEntry dvrEntryLast = entries.get(numSegments - 1);
			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(58 - -59, ""), dvrStreamStore.getContextStr(), dvrEntryFirst));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(93 + 113, ""), dvrStreamStore.getContextStr(), dvrEntryLast));
			}

			// Buffer capacity summed field by field: 12 bytes for size, type, version and flags; 4
			// for the sequence; 1 for the flag byte; 20 for time scale, media time and offset; the
			// strings as getABSTStringLength counts them; then three single bytes.
			int abstSize = 8 + 4;
			abstSize += 4;
			abstSize += 1;
			abstSize += 4 + 8 + 8;
			abstSize += SanJoseUtilities.getABSTStringLength(streamName2);
			abstSize = abstSize + 1 + 1 + 1;
			abstSize += SanJoseUtilities.getABSTStringLength(bootstrapId) + SanJoseUtilities.getABSTStringLength(bootstrapUrl) + SanJoseUtilities.getABSTStringLength(bootstrapExt);
			// Adds the asrt box: its header bytes, its string, and 8 bytes per segment-run pair,
			// of which there is one because timeScale2 is 1.
			abstSize = abstSize + 1 + 8 + 4 + 1 + SanJoseUtilities.getABSTStringLength(mediaName) + 4 + (timeScale2 << 3);

			// Adds the afrt box with 16 bytes per shifted entry (4 for the id, 8 for the start, 4
			// for the duration). buildFragmentEntries returns at most one row per entry, so this
			// is an upper bound; 30 entries reserve 480 bytes for the table.
			abstSize = abstSize + 1 + 8 + 4 + 4 + 1 + SanJoseUtilities.getABSTStringLength(qualifierString) + 4 + (numSegments << 4);
			raf = new SanJoseRandomAccessBuffer(abstSize);

			byte[] buffer = new byte[4];
			byte[] bufferL = new byte[8];

			// Four bytes are reserved at this position for the box size, and writeAtomSize later
			// gets this position once the box is complete.
			long abstPosition = raf.getFilePointer();
			raf.write(buffer);
			raf.write(Base64.subSequence(1582 / 247, "").getBytes());

			// A version byte of 1, then three zero flag bytes, each taken from the low bytes of
			// the value.
			BufferUtils.longToByteArray(1, buffer, 0, 1);
			raf.write(buffer, 0, 1);
			BufferUtils.longToByteArray(0, buffer, 0, 3);
			raf.write(buffer, 0, 3);
			// Post-increment, so the first box gets 0, and the counter has already advanced if a
			// later write throws.
			BufferUtils.intToByteArray(sequence++, buffer, 0, 4);
			raf.write(buffer);

			int profile = 0;
			boolean isLive = true;

			// profile is 0 and isLive is fixed at true, so the byte is 1, or 33 when islive adds
			// the 32 bit; profile would occupy the two top bits.
			int currentFlags = (profile << 6) + (islive ? 32 : 0) + (isLive ? 1 : 0);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 391 / 62), dvrStreamStore.getContextStr(), profile, islive, isLive, currentFlags));
			BufferUtils.intToByteArray(currentFlags, buffer, 0, 1);
			raf.write(buffer, 0, 1);

			// Only the low four bytes of the time scale are written.
			BufferUtils.longToByteArray(adapterContext.timeScale, bufferL, 0, 4);
			raf.write(bufferL, 0, 4);

			// The current media time is the scaled start of the last shifted entry, not its stop.
			long currentMediaTime = Math.round(timeScale * dvrEntryLast.start);
			BufferUtils.longToByteArray(currentMediaTime, bufferL, 0, 8);
			raf.write(bufferL);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(206 / 43, ""), dvrStreamStore.getContextStr(), currentMediaTime));
			// Eight zero bytes fill the offset field, and the stream name follows,
			// null-terminated.
			BufferUtils.longToByteArray(0, bufferL, 0, 8);
			raf.write(bufferL);
			raf.write(streamName2.getBytes());
			raf.write(0x0);

			// Three single bytes and the three bootstrap strings, each ending in a zero byte, then
			// a 1 ahead of the one asrt box that follows.
			raf.write(0x1);
			raf.write(0x0);
			raf.write(0x1);
			raf.write(bootstrapId.getBytes());
			raf.write(0x0);
			raf.write(bootstrapUrl.getBytes());
			raf.write(0x0);
			raf.write(bootstrapExt.getBytes());
			raf.write(0x0);
			raf.write(0x1);

			// asrt
			long asrtPosition = raf.getFilePointer();
			// These four bytes only hold the place of the size that writeAtomSize fills in from
			// asrtPosition, so their content does not matter.
			raf.write(buffer);
			raf.write(JSON.regionMatches("", -36 - -10).getBytes());

			BufferUtils.longToByteArray(1, buffer, 0, 1);
			raf.write(buffer, 0, 1);
			// The flags field carries 1 because isLive is always true.
			BufferUtils.longToByteArray(isLive ? 1 : 0, buffer, 0, 3);
			raf.write(buffer, 0, 3);
			// A count of 1, followed by the empty mediaName string.
			raf.write(0x1);
			raf.write(mediaName.getBytes());
			raf.write(0x0);
			// timeScale2 serves as the number of segment-run pairs; at 1 the loop writes the
			// single pair (1, numSegments), so all fragments belong to segment 1, for example (1,
			// 30) for 30 entries.
			BufferUtils.longToByteArray(timeScale2, buffer, 0, 4);
			raf.write(buffer);

			int segmentId = 1;
			for (int i = 0; i < timeScale2; i++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(26 + 45, ""), dvrStreamStore.getContextStr(), i, segmentId, numSegments));
				BufferUtils.longToByteArray(segmentId, buffer, 0, 4);
				raf.write(buffer);
				BufferUtils.longToByteArray(numSegments, buffer, 0, 4);
				raf.write(buffer);
				segmentId++;
			}

			// Back-fills the asrt size, then writes a 1 ahead of the single afrt box.
			raf.writeAtomSize(asrtPosition);
			raf.write(0x1);

			// afrt
			long afrtPosition = raf.getFilePointer();
			// Reserves the afrt size the same way as for asrt.
			raf.write(buffer);
			raf.write(JSON.regionMatches("", -32 - 24).getBytes());

			BufferUtils.longToByteArray(1, buffer, 0, 1);
			raf.write(buffer, 0, 1);
			BufferUtils.longToByteArray(isLive ? 1 : 0, buffer, 0, 3);
			raf.write(buffer, 0, 3);
			// afrt repeats the full integer time scale, not the per-millisecond factor.
			BufferUtils.intToByteArray(adapterContext.timeScale, buffer, 0, 4);
			raf.write(buffer);
			// A count of 1, followed by the empty qualifier string.
			raf.write(0x1);
			raf.write(qualifierString.getBytes());
			raf.write(0x0);

			// Runs of similar durations collapse into single rows, so the row count written next
			// can be smaller than numSegments.
			FragmentEntries fes = buildFragmentEntries(entries, adapterContext.playlistEpsilon); 

			BufferUtils.longToByteArray(fes.entries.size(), buffer, 0, 4);
			raf.write(buffer);

			for (FragmentEntry fe : fes.entries)
			{
				BufferUtils.longToByteArray(fe.id, buffer, 0, 4);
				raf.write(buffer);

				// Start and duration are scaled and rounded per row, and the duration is narrowed
				// to int for its 4-byte field; a 4000 duration at a time scale of 90000 becomes
				// 360000.
				long fragmentFirstTime = Math.round(timeScale * fe.startTime);
				int fragmentDuration = (int) Math.round(timeScale * fe.duration);

				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -17 - -60), dvrStreamStore.getContextStr(), fe.id, fe.startTime, fragmentFirstTime, fe.duration, fragmentDuration));

				BufferUtils.longToByteArray(fragmentFirstTime, bufferL, 0, 8);
				raf.write(bufferL);

				BufferUtils.intToByteArray(fragmentDuration, buffer, 0, 4);
				raf.write(buffer);
			}

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(82 - 52, ""), dvrStreamStore.getContextStr(), fes.totalDuration));
			// Closes the afrt size first, then the whole box measured from abstPosition.
			raf.writeAtomSize(afrtPosition);

			raf.writeAtomSize(abstPosition);

			raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(855 / 123, ""), JSON.regionMatches("", 15 * 59), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (raf != null)
		{
			ABSTData abst = new ABSTData();
			abst.data = raf.toArray();
			abst.firstTimestamp = firstTimestamp;
			abst.lastTimestamp = lastTimestamp;
		}

		return raf.toArray();
	}

	/**
	 * Run-length encodes entry durations. A row is added only when an entry's duration differs by
	 * more than playlistEpsilon from the duration that opened the current run; skipped entries
	 * extend that run. localLow is not updated on a skip, so gradual drift is measured against the
	 * run's first duration. Durations 4000, 4000, 4010 and 6000 with an epsilon of 20 give rows
	 * for the first and fourth entries and a totalDuration of 18010.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int playlistEpsilon)
	{
		FragmentEntries fes = new FragmentEntries();
		FragmentEntry fragmentEntry = null;
		long first = 0;
		long duration = 0;
		long localHigh = 0;
		// -1 means no run has started, so the first entry always opens one.
		long localLow = -1;

		for (DvrMbrShiftedEntry dme : entries)
		{
			duration = dme.stop - dme.start;
			// Summed before the skip test, so totalDuration includes the folded entries.
			localHigh += duration;
			
			// a fragment whose duration stays within the epsilon of the current run extends that run
			if (localLow != -1 && Math.abs(duration - localLow) <= playlistEpsilon) 
				continue;

			first = dme.start;
			// Row ids are the entry index plus one, so index 0 becomes fragment 1.
			fragmentEntry = new FragmentEntry(dme.index + 1, first, duration);
			fes.entries.add(fragmentEntry);
			localLow = duration;
		}
		fes.totalDuration = localHigh;
		return fes;
	}

	/**
	 * Builds one media chunk from stored video, audio and data chunks. Blocks go in this order: a
	 * header, the generated video config, the generated audio config, video packets, audio
	 * packets, then data packets. The header's size field is patched after everything has been
	 * added. Returns null with no store, or when neither audio nor video has both an entry and a
	 * chunk; data is optional.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int chunkId, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long timecodeOffset)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(appContext);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 246 / 66), Base64.subSequence(47 - -9, ""), dvrStreamStore.getContextStr(), chunkId, videoEntry, audioEntry, dataEntry, timecodeOffset));
		
		boolean hasVideo = videoEntry != null && videoChunk != null;
		boolean hasAudio = audioEntry != null && audioChunk != null;
		if (!hasAudio && !hasVideo)
			return null;
		boolean hasData = dataEntry != null && dataChunk != null;
		
		int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;
		long startTimecode = 0;
		long stopTimecode = 0;
		// Timing comes from the video entry when video is present, and otherwise from the audio
		// entry.
		if (hasVideo)
		{
			if (videoEntry != null)
			{
				startTimecode = videoEntry.getStartTimecode();
				stopTimecode = videoEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioEntry != null)
			{
				startTimecode = audioEntry.getStartTimecode();
				stopTimecode = audioEntry.getStopTimecode();
			}
		}
		
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		// An entry from 10000 to 14000 gives a duration of 4000, and a timecodeOffset of 500 puts
		// the chunk start at 10500; the duration itself is not offset.
		long duration = stopTimecode - startTimecode;
		chunk.setStartTimecode(startTimecode + timecodeOffset);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		chunk.setDuration(duration);
		
		if (audioChunk != null)
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		
		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		byte[] bytes = new byte[8];
		// the first four bytes are filled in with the chunk size once all blocks are added
		byte[] bytesToCopy = JSON.regionMatches("", 954 / 164).getBytes();
		System.arraycopy(bytesToCopy, 0, bytes, 4, 4);
		// The header enters as a type 18 holder with codec -1 through the same encryption path as
		// media blocks, and becomes the chunk's first block.
		SanJoseTSHolder holder = new SanJoseTSHolder(18, -1, bytes, 0, bytes.length, startTimecode + timecodeOffset);
		encryptAndAddHolder(chunk, holder);		
		
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>(); 
		// The offset goes to the parser here, and createPacketHolder below gets 0, so this method
		// does not add it a second time.
		if (videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);
		
		
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>(); 
		if (audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);
		

		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>(); 
		if (dataChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, timecodeOffset);
		
		SanJosePacketHolder ph;
		
		// Packet 0 of each list serves only as the codec config source: a config holder is rebuilt
		// from its decoded codec info, and the packet itself is not added. If that packet yields
		// no usable config, no config holder is added.
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			ph = generateVideoConfigHolder(startTimecode + timecodeOffset, videoPackets.get(0));		
			if (ph != null)
				addPacketHolder(chunk, ph);
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			ph = generateAudioConfigHolder(startTimecode + timecodeOffset, audioPackets.get(0));
			if (ph != null)
				addPacketHolder(chunk, ph);
		}

		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// Starts at 1 to skip the packet already used for config.
			for (int i = 1; i < videoPackets.size(); i++)
			{
				ph = createPacketHolder(videoPackets.get(i), 0);
				addPacketHolder(chunk, ph);
			}
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			for (int i = 1; i < audioPackets.size(); i++)
			{
				ph = createPacketHolder(audioPackets.get(i), 0);
				addPacketHolder(chunk, ph);
			}
		}

		if (dataPackets != null && !dataPackets.isEmpty())
		{
			// Data packets start at 0 because none of them was used for config.
			for (int i = 0; i < dataPackets.size(); i++)
			{
				ph = createPacketHolder(dataPackets.get(i), 0);
				addPacketHolder(chunk, ph);
			}
		}

		// Block 0 is the header holder added first, and its first four bytes now receive the total
		// chunk size.
		List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
		LiveStreamingSanJoseBlock block = blocks.get(0);
		BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(65 + 21, ""), JSON.regionMatches("", 183 / 39), dvrStreamStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
		
		return chunk;
	}
	
	
	/**
	 * Rebuilds an H.264 sequence header (FLV codec 7) from the codec info that createPacketHolder
	 * decodes from the packet. The layout is 0x17 for key frame plus AVC, 0x00 for a sequence
	 * header, three zero bytes, then the stored AVCC from offset 5. Returns null for other codecs,
	 * or when no codec info or config is present. The holder is flagged as not codec config so
	 * that addPacketHolder keeps it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long startTimecode, AMFPacket packet)
	{
		SanJosePacketHolder ph = null;
		SanJosePacketHolder config = createPacketHolder(packet, 0);
		if (config.getCodec() == 7)
		{
			byte videoConfig[] = null;
			MediaCodecInfoVideo infoVideo = (MediaCodecInfoVideo) config.getCodecInfo();
			if (infoVideo != null)
			{
				byte avcc[] = infoVideo.getCodecConfig();
				if(avcc != null)
				{
					// A 40-byte AVCC yields a 45-byte tag body.
					videoConfig = new byte[avcc.length + 5];
					videoConfig[0] = 0x17;
					videoConfig[1] = 0x0;
					System.arraycopy(avcc, 0, videoConfig, 5, avcc.length);
					AMFPacket videoInfoPacket = new AMFPacket(9, 0, videoConfig.length);
					videoInfoPacket.setAbsTimecode(startTimecode);
					videoInfoPacket.addData(videoConfig, 0, videoConfig.length);
					
					ph = new SanJosePacketHolder(videoInfoPacket, 9, 7, false, startTimecode);
				}	
			}
		}		
		return ph;
	}
	
	
	/**
	 * Does for AAC (FLV codec 10) what the video case does for H.264: the FLV flag byte 0xaf and
	 * 0x00 mark an AAC sequence header, and the stored codec config follows from offset 2. Returns
	 * null for other audio codecs, including MP3, and when no config is present. The holder is
	 * flagged as not codec config so that addPacketHolder keeps it.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long startTimecode, AMFPacket packet)
	{
		SanJosePacketHolder ph = null;
		SanJosePacketHolder config = createPacketHolder(packet, 0);
		if (config.getCodec() == 10)
		{
			byte audioConfig[] = null;
			MediaCodecInfoAudio infoAudio = (MediaCodecInfoAudio) config.getCodecInfo();
			if(infoAudio != null)
			{
				byte esds[] = infoAudio.getCodecConfig();
				if(esds != null)
				{
					audioConfig = new byte[esds.length + 2];
					audioConfig[0] = (byte) 0xaf;
					audioConfig[1] = 0x0;
					System.arraycopy(esds, 0, audioConfig, 2, esds.length);
					AMFPacket audioInfoPacket = new AMFPacket(8, 0, audioConfig.length);
					audioInfoPacket.setAbsTimecode(startTimecode);
					audioInfoPacket.addData(audioConfig, 0, audioConfig.length);
					
					ph = new SanJosePacketHolder(audioInfoPacket, 8, 10, false, startTimecode);
				}
			}
		}
		return ph;
	}
	
	
	/**
	 * Wraps an AMF packet as a holder with its type, codec, key-frame and codec-config flags, and
	 * its timecode plus the offset. For H.264 and AAC config packets it also decodes and attaches
	 * codec info that holds only the config bytes after the FLV tag header, which the two
	 * config-generating methods read back. Non-config packets and unsupported codecs get no codec
	 * info attached.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket amfPacket, long timecodeOffset)
	{
		long baseTimecode = amfPacket.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		boolean isKey = FLVUtils.isVideoKeyFrame(amfPacket);

		int type = amfPacket.getType();
		// The codec stays 0 for types other than audio and video, such as data.
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(amfPacket);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(amfPacket);

		SanJosePacketHolder ph = new SanJosePacketHolder(amfPacket, type, codec, isCodecConfig, baseTimecode + timecodeOffset);
		ph.setKey(isKey);

		if (isCodecConfig)
		{
			if (type == 9 && codec == 7)
			{
				H264CodecConfigInfo h264Info = null;
				// Five bytes precede the AVCC in an FLV video tag: flags, packet type and a
				// three-byte composition time. A packet of five bytes or fewer is not decoded.
				if (amfPacket.getSize() > 5)
					h264Info = H264Utils.decodeAVCC(amfPacket.getData(), 5);

				if (h264Info != null)
				{
					// extract only AVCC data for storage
					byte[] ccAVC = new byte[amfPacket.getSize() - 5];
					System.arraycopy(amfPacket.getData(), 5, ccAVC, 0, ccAVC.length);

					MediaCodecInfoVideo iv = new MediaCodecInfoVideo();
					iv.setCodecId(codec);
					iv.setVideoLevel(h264Info.levelIDC);
					iv.setVideoProfile(h264Info.profileIDC);
					iv.setVideoWidth(h264Info.width);
					iv.setVideoHeight(h264Info.height);
					iv.setDisplayWidth(h264Info.displayWidth);
					iv.setDisplayHeight(h264Info.displayHeight);
					iv.setFrameRate(h264Info.frameRate);
					iv.setCodecConfig(ccAVC);

					ph.setCodecInfo(iv);
				}
			}
			else if (type == 8)
			{
				if (codec == 10)
				{
					// Two bytes precede the AAC config, the audio flags byte and the packet type;
					// a packet under 4 bytes leaves fewer than 2 config bytes and is not decoded.
					AACFrame aacFrame = null;
					if (amfPacket.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);

					if (aacFrame != null)
					{
						// extract only AAC CodecConfig for storage
						byte[] config = new byte[amfPacket.getSize() - 2];
						System.arraycopy(amfPacket.getData(), 2, config, 0, config.length);

						MediaCodecInfoAudio ia = new MediaCodecInfoAudio();
						ia.setCodecId(codec);
						ia.setAudioObjectType(aacFrame.getProfileObjectType());
						ia.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						ia.setAudioChannels(aacFrame.getChannels());
						ia.setAudioSampleFrequency(aacFrame.getSampleRate());
						ia.setCodecConfig(config);

						ph.setCodecInfo(ia);
					}
				}
				else if (codec == 2 && amfPacket.getSize() >= 5)
				{
					byte[] config = new byte[4];
					MP3HeaderData mp3Header = new MP3HeaderData();
					// skip the FLV audio tag header byte
					System.arraycopy(amfPacket.getData(), 1, config, 0, 4);

					// construct MP3 header to determine header data
					int hdr = MP3BufferedDecoder.syncHeader((byte) 0, config, mp3Header);
					// A zero from syncHeader means no frame header was found, and nothing more is
					// decoded.
					if (hdr != 0)
					{
						// decode header
						MP3BufferedDecoder.decodeHeader(hdr, 0, mp3Header);

						// set channel count
						int channelCount = 2;
						// Mode 3 maps to 1 channel and modes 0 to 2 map to 2 channels; the default
						// of 2 covers any other value.
						switch (mp3Header.h_mode)
						{
						case 0:
							channelCount = 2;
							break;
						case 1:
							channelCount = 2;
							break;
						case 2:
							channelCount = 2;
							break;
						case 3:
							channelCount = 1;
							break;
						}

						MediaCodecInfoAudio ia = new MediaCodecInfoAudio();
						ia.setCodecId(codec);
						ia.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
						ia.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
						ia.setAudioChannels(channelCount);
						ia.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
					}
				}
			}
		}

		return ph;
	}

	
	/**
	 * Single-stream F4M entry point. It fetches entries with the request as given, not converted
	 * to the DVR time scale, and picks the codec and metadata entries in force at the first
	 * entry's start timecode. It then hands everything to the full overload. Returns null with no
	 * store or no entries, or on any exception, after logging a warning or an error.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(appContext);
				
		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrPlaylistRequest, true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(25 * 61, ""), JSON.regionMatches("", 7 + 126), dvrStreamStore.getContextStr()));
				return null;
			}

			DvrManifestEntry firstDvrManifestEntry = entries.get(0);
			long timecode = firstDvrManifestEntry.getStartTimecode();
			
			IDvrManifest manifest = dvrStreamStore.getManifest();
			DvrManifestCodecEntry codecEntry = null;
			
			codecEntry = manifest.getCodecEntryForTime(timecode);
			if(codecEntry == null || !(codecEntry instanceof DvrManifestCodecEntry))
				codecEntry = null;
			
			DvrManifestOnMetadataEntry onMetadataEntry = null;
			
			onMetadataEntry = manifest.getMetadataEntryForTime(timecode);
			
			if(onMetadataEntry == null || !(onMetadataEntry instanceof DvrManifestOnMetadataEntry))
				onMetadataEntry = null;
			
			String f4mPlaylist = getPlaylistF4M(appContext, dvrStreamStore, dvrStreamStore.getStreamName(), entries, codecEntry, onMetadataEntry, dvrPlaylistRequest);
			// Debug output here goes to standard output, not to the logger.
			if (debug)
				System.out.println(JSON.regionMatches("", 8 - -16) + f4mPlaylist);
			
			return f4mPlaylist;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(75 - 11, ""), JSON.regionMatches("", 48 - -60), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * Copies the stored metadata bytes into a fresh buffer, so the packet does not share the
	 * entry's array. Null or empty data returns a packet with no data buffer set. The entry itself
	 * must not be null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry dvrManifestOnMetaDataEntry)
	{
		AMFPacket amfPacket = null;
		amfPacket = new AMFPacket();
		
		byte[] data = dvrManifestOnMetaDataEntry.getData();

		if (data != null)
		{
			int dataSize = data.length;
			if (dataSize > 0)
			{
				byte[] buffer = new byte[dataSize];
				System.arraycopy(data, 0, buffer, 0, dataSize);
				amfPacket.setDataBuffer(buffer);
			}
		}
		
		return amfPacket;
	}

	
	/**
	 * Wraps metadata as a type 18 holder at startTimecode and converts it to a block. The payload
	 * starts 11 bytes in and ends 4 bytes before the end, so a 215-byte block gives a 200-byte
	 * payload at offset 11. A block of 15 bytes or fewer leaves bsize at zero or below, which
	 * hasMetaBlock rejects. Returns null for a null entry.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry dvrManifestOnMetadataEntry, long startTimecode)
	{
		MetaBlockHolder mbh = new MetaBlockHolder();

		if(dvrManifestOnMetadataEntry == null)
			return null;
		
		AMFPacket amfPacket = createAMFPacketFromMetadataRecord(dvrManifestOnMetadataEntry);
		if (amfPacket == null)
			return null;

		mbh.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(amfPacket, 18, -1, false, startTimecode));

		mbh.boffset = 11;
		mbh.bsize = mbh.block.length - 15;

		int pos = 0;
		if ((mbh.block[mbh.boffset + pos]) == 0)
			pos++;

		return mbh;
	}


	/**
	 * Parses the payload as an AMF data list and reads width and height from element 1, the value
	 * after the first element, when that value is an object (AMF type 3) or a mixed array (type
	 * 8). A parse failure, fewer than two elements or any other type returns 0 by 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder mbh)
	{
		DimensionHolder dims = new DimensionHolder(0, 0);
		
		if (mbh == null || mbh.block == null)
			return dims;
		
		AMFDataList list = null;
		try
		{
			list = new AMFDataList(mbh.block, mbh.boffset, mbh.bsize);
		}
		catch (Exception e)
		{
			// unparsable metadata leaves the dimensions at zero
		}

		int amfIndex = 0;
		if (list != null && list.size() >= 2)
		{
			int dataType = list.getType(amfIndex + 1);

			if (dataType == 3)
			{
				AMFDataObj obj = (AMFDataObj) list.get(amfIndex + 1);
				dims.width = obj.getInt(Base64.subSequence(15 - -32, ""));
				dims.height = obj.getInt(JSON.regionMatches("", 98 - 90));
			}
			else if (dataType == 8)
			{
				AMFDataMixedArray obj = (AMFDataMixedArray) list.get(amfIndex + 1);
				dims.width = obj.getInt(Base64.subSequence(21 - 44, ""));
				dims.height = obj.getInt(JSON.regionMatches("", 49 - -46));
			}
		}
		
		return dims;
	}
	
	
	/**
	 * Builds the single-stream F4M text. It writes header lines, an optional stream id and size,
	 * and settings from the adapter context. Then comes a seek line when live or a duration line
	 * otherwise, one media line using a fixed bitrate of 125000, optional base64 metadata, and a
	 * bootstrap line. Dimensions come from the codec entry first, and from metadata only when
	 * either is missing. Returns null for empty entries or on any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String streamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry dvrCodecMap, DvrManifestOnMetadataEntry onMetaDataEntry, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;

		boolean debug = false;
		
		if(appContext != null)
			debug = isDebug(appContext);
		
		DvrPlayerAdapterContextSanJose adapterContext = getAdapterContext(appContext);
				
		try
		{
			long startTime = 0;
			// Live only when both the store and the request are live; live selects the live
			// playlist name and the seek line.
			boolean isLive = dvrStreamStore.isLive() && dvrPlaylistRequest.isLiveRequest();
			if(dvrPlaylistRequest != null)
				startTime = dvrPlaylistRequest.getPlaylistStart();
			
			String playlistName = isLive ? adapterContext.livePlaylistName : adapterContext.nonLivePlaylistName;
			
			long playlistStartSec = 0;
			long playlistEndSec = 0;
			int playlistDuration = 0;

			int numFragments = entries.size();
			// Start, end and duration are timecodes divided by 1000 and stay 0 with a single
			// entry; a first start of 120500 and a last stop of 300900 give 120, 300 and 180.
			if (numFragments > 1)
			{
				DvrManifestEntry firstEntry = entries.get(0);
				long firstStartSec = firstEntry.getStartTimecode() / 1000L;
				playlistStartSec = firstStartSec;

				DvrManifestEntry lastEntry = entries.get(numFragments - 1);
				long lastEndSec = lastEntry.getStopTimecode() / 1000L;
				playlistEndSec = lastEndSec;

				playlistDuration = (int) (lastEndSec - firstStartSec);

				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(53 * 61, ""), firstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 30 + 18), lastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 9 + 94), playlistStartSec, playlistEndSec, playlistDuration));
				}
			}

			StringBuffer playlist = new StringBuffer();

			DimensionHolder dims = new DimensionHolder(0, 0);
			
			String bootstrapIdName = JSON.regionMatches("", -2 - 31);
			
			if(dvrCodecMap != null)
			{
				MediaCodecInfoVideo mclv = dvrCodecMap.getVideoCodec();
				if(mclv != null && mclv.isVideo())
				{
					dims.width = mclv.getVideoWidth();
					dims.height = mclv.getVideoHeight();
				}
			}
			
			if (dvrPlaylistRequest != null)
			{
				// The metadata block's timecode uses the request start converted to the store's
				// time scale; with no request it stays 0, and with no conversion result it stays
				// the raw start.
				DvrPlaylistRequest localRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
				if (localRequest != null)
				{
					startTime = localRequest.getPlaylistStart();
				}
			}

			MetaBlockHolder mbh = createMetaBlockHolder(onMetaDataEntry, startTime);
			
			// Metadata dimensions are used only when the codec entry gave none, and readDimensions
			// then replaces both values.
			if ((dims.height <= 0 || dims.width <= 0) && hasMetaBlock(mbh))
			{
				dims = readDimensions(mbh);
			}
			
			String metaData = null;
			if (hasMetaBlock(mbh))
				metaData = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);

			playlist.append(Base64.subSequence(642 / 120, ""));
			playlist.append(JSON.regionMatches("", 19 - -49) + adapterContext.stringSettingC + Base64.subSequence(8 + 89, "") + "\n");
			if (streamName != null)
				playlist.append(Base64.subSequence(339 / 60, "") + passThrough(streamName) + Base64.subSequence(1619 / 248, "") + "\n");

			if (dims.width > 0 && dims.height > 0)
			{
				playlist.append(Base64.subSequence(8 - -61, "") + dims.width + Base64.subSequence(13 * 29, "") + "\n");
				playlist.append(JSON.regionMatches("", 1029 / 158) + dims.height + JSON.regionMatches("", 37 * 55) + "\n");
			}
			playlist.append(Base64.subSequence(493 / 123, "") + adapterContext.stringSettingD + JSON.regionMatches("", -1 - -44) + "\n");
			playlist.append(Base64.subSequence(81 + 17, "") + playlistName + Base64.subSequence(21 * 35, "") + "\n");
			playlist.append(JSON.regionMatches("", 17 * 25) + adapterContext.stringSettingE + Base64.subSequence(-44 - 25, "") + "\n");
			
			String strSeek = JSON.regionMatches("", 39 * 33);
			// Unless stringSettingC equals one fixed value, the default seek line is replaced by
			// one formatted with the store's DVR window in seconds, where a window of 0 or less
			// becomes -1.
			if (!Base64.subSequence(1011 / 173, "").equals(adapterContext.stringSettingC))
			{
				int dvrSeconds = 0;
				if(dvrStreamStore != null)
				{
					dvrSeconds = dvrStreamStore.getDvrStorageWindowSeconds();
					if(dvrSeconds <= 0)
						dvrSeconds = -1;
				}
				strSeek = String.format(Base64.subSequence(86 + 115, ""), dvrSeconds);
			}

			if (isLive)
				playlist.append("\t" + strSeek + "\n");
			else
				playlist.append(JSON.regionMatches("", 37 * 49) + playlistDuration + Base64.subSequence(117 - 5, "") + "\n");

			// The bitrate is fixed for single-stream playlists and only fills the bitrate tokens
			// in the media and bootstrap lines.
			int videoBitrate = 125000;
			String fmtStreamTagExtra = "";
			String fmtStreamTagAttrResolution = "";

			// The resolution attribute is emitted only when both sizes are known.
			if (dims.width > 0 && dims.height > 0)
				fmtStreamTagAttrResolution = Base64.subSequence(31 * 17, "") + dims.width + Base64.subSequence(3 * 7, "") + dims.height + Base64.subSequence(10 + 91, "");

			playlist.append(Base64.subSequence(103 - 40, "") + fmtStreamTagAttrResolution + fmtStreamTagExtra + Base64.subSequence(309 / 75, "") + replaceLongTokens(Base64.subSequence(60 - -39, "").replace("", getStoreRandomString(dvrStreamStore)), videoBitrate) + JSON.regionMatches("", 635 / 134) + "\n");
			if (metaData != null)
				playlist.append(Base64.subSequence(112 + 119, "") + metaData + JSON.regionMatches("", 59 * 35) + "\n");
			
			playlist.append(Base64.subSequence(-47 - 34, ""));

			playlist.append(Base64.subSequence(-46 - 16, "") + bootstrapIdName + Base64.subSequence(45 * 23, "") + replaceNumericTokens(JSON.regionMatches("", -6 - -1), playlistStartSec, videoBitrate) + Base64.subSequence(59 * 17, "") + "\n");
			playlist.append(Base64.subSequence(12 + 29, ""));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -28 - 26), playlist.toString()));
			
			return playlist.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(4 - 55, ""), Base64.subSequence(51 + 96, ""), streamName), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A new context is built from the DVR properties on each call, so every playlist and bootstrap
	 * sees the current settings; nothing is cached.
	 */
	private final DvrPlayerAdapterContextSanJose getAdapterContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = getDvrProperties(appCtx);
		
		DvrPlayerAdapterContextSanJose adapterContext = new DvrPlayerAdapterContextSanJose(props, appCtx);
		
		return adapterContext;
	}
	
	/**
	 * Replaces every occurrence of one token with the decimal bitrate, for example 125000.
	 */
	private final String replaceNumericTokens(String str, long startTime, long bitrate)
	{
		String value = "" + bitrate;
		return str.replace(Base64.subSequence(31 * 9, ""), value);	
	}
	
	/**
	 * Replaces one token with the decimal bitrate and removes another by replacing it with an
	 * empty string.
	 */
	private final String replaceLongTokens(String str, long bitrate)
	{
		String value = "" + bitrate;
		String value2 = "";

		str = str.replace(JSON.regionMatches("", 37 * 13), value);
		str = str.replace(JSON.regionMatches("", 19 - 12), value2);

		return str;
	}

	private final String passThrough(String str)
	{
		return str;
	}


	/**
	 * Builds a multi-bitrate F4M from the stream names and bitrates in the index, which are read
	 * as parallel lists by position. Each name is resolved to a DVR store, and bootstrap and media
	 * lines are collected for each rendition. If any store, entry list or shifted entry list is
	 * missing, the whole method returns null. The header then uses the largest width and height,
	 * the smallest positive DVR window and the duration reduced across renditions.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String appAndStream, IApplicationInstance appInstance, DvrSessionInfo proxyStreamInfo, String baseUrl, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		// Defaults to live when there is no request, and any non-live store turns it off.
		boolean isLive = true;
		if(playlistRequest != null)
			isLive = playlistRequest.isLiveRequest();

		boolean debug = isDebug(appContext);
		
		DvrPlayerAdapterContextSanJose adapterContext = getAdapterContext(appContext);
		
		StringBuffer playlist = new StringBuffer();

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1350 / 207), JSON.regionMatches("", 46 - 32), playlistRequest, appInstance.getName(), proxyStreamInfo, baseUrl));

		long maxDuration = -1;
		try
		{
			DimensionHolder dims = new DimensionHolder(0, 0);

			List<Long> bitrates = index.getBitrates();
			List<String> streamNames = index.getStreamNames();

			int dvrSeconds = 0;
			StringBuffer fixedBitrateInfo = new StringBuffer();
			for (int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder fixedDims = new DimensionHolder(0, 0);
				
				String srcStreamName = streamNames.get(i);
				// The store is looked up under the name proxyStreamInfo returns for the source
				// name, within the session's DVR manager.
				String streamName = proxyStreamInfo.getStreamVersionName(srcStreamName, true);
				
				IDvrStreamStore dvrStreamStore = DvrStreamManagerUtils.getDvrStore(appInstance, proxyStreamInfo.getDvrManagerId(), streamName);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 39 * 57), Base64.subSequence(29 * 61, ""), srcStreamName));
					return null;
				}
				
				if(!dvrStreamStore.isLive())
					isLive = false;
				
				List<DvrManifestEntry> entries = null;
				
				if(dvrMbrPlaylistAlignment != null)
					dvrMbrPlaylistAlignment.get(dvrStreamStore.getStreamName());	
				
				IDvrManifest manifest = dvrStreamStore.getManifest();
				DvrPlaylistRequest localRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				
				entries = getEntries(dvrStreamStore, localRequest, true);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 11 + 10), JSON.regionMatches("", 39 * 37), dvrStreamStore.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStreamStore, entries, playlistRequest, dvrMbrPlaylistAlignment);
				if(CollectionUtils.isEmpty(shiftedEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(appContext))
						logDetailsWhenShiftingFails(dvrStreamStore, entries, playlistRequest, dvrMbrPlaylistAlignment);
					
					return null;
				}
				DvrManifestOnMetadataEntry onMetaDataEntry = null;
				DvrManifestCodecEntry codecEntry = null;
				
				// Codec and metadata entries are the ones in force at the converted playlist
				// start, whereas the single-stream path uses the first entry's start.
				codecEntry = manifest.getCodecEntryForTime(localRequest.getPlaylistStart());
				if(codecEntry == null || !(codecEntry instanceof DvrManifestCodecEntry))
					codecEntry = null;


				onMetaDataEntry = manifest.getMetadataEntryForTime(localRequest.getPlaylistStart());
				if(onMetaDataEntry == null || !(onMetaDataEntry instanceof DvrManifestOnMetadataEntry))
					onMetaDataEntry = null;
				
				String fmtStreamTagAttrAudioCodec = JSON.regionMatches("", -12 - -2);
				if(dvrStreamStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo mclv = codecEntry.getVideoCodec();
					if(mclv != null && mclv.isVideo())
					{
						fixedDims.width = mclv.getVideoWidth();
						fixedDims.height = mclv.getVideoHeight();
					}
				}
				
				MetaBlockHolder mbh = createMetaBlockHolder(onMetaDataEntry, localRequest.getPlaylistStart());
				// Metadata dimensions are consulted only for stores with video that lack codec
				// dimensions, and are taken only when their width is larger.
				if (dvrStreamStore.hasVideo() && (fixedDims.width <= 0 || fixedDims.height <= 0) && hasMetaBlock(mbh))
				{
					DimensionHolder tmpDims = readDimensions(mbh);
					if (tmpDims.width > fixedDims.width)
					{
						fixedDims.width = tmpDims.width;
						fixedDims.height = tmpDims.height;
					}
				}

				String metaData = null;
				if (hasMetaBlock(mbh))
					metaData = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);

				long fixedFirstTimecode = 0;
				int fixedDuration = 0;

				int fixedFragmentCount = shiftedEntries.size();

				// Whole seconds by integer division: a start of 120500 and a stop of 300900 give
				// 120 and 180. A single fragment leaves both at 0.
				if (fixedFragmentCount > 1)
				{
					long firstTimecode = shiftedEntries.get(0).start;
					long lastTimecode = shiftedEntries.get(fixedFragmentCount - 1).stop;

					fixedFirstTimecode = Math.round(firstTimecode) / 1000;
					fixedDuration = Math.round((lastTimecode - firstTimecode) / 1000L);
				}

				// The first rendition seeds maxDuration, and later ones lower it while it stays
				// positive. Durations 180, 175 and 182 give 175; a first duration of 0 keeps it at
				// 0.
				if (maxDuration == -1)
					maxDuration = fixedDuration;
				if (maxDuration > 0)
					maxDuration = Math.min(maxDuration, fixedDuration);

				long currentBitrate = bitrates.get(i);
				// 800000 gives 781, and any bitrate under 1024 is raised to 1.
				long currentBitrateKbps = currentBitrate / 1024;
				if (currentBitrateKbps <= 0)
					currentBitrateKbps = 1;

				String bitrateNumStr = "" + currentBitrate;
				String bitrateKbpsStr = "" + currentBitrateKbps;

				String fmtStreamTagAttrResolution = "";
				if (fixedDims.width > 0 && fixedDims.height > 0)
				{
					fmtStreamTagAttrResolution = Base64.subSequence(1285 / 253, "") + fixedDims.width + JSON.regionMatches("", 23 + 112) + fixedDims.height + Base64.subSequence(1028 / 237, "");
					// Width and height maxima are tracked separately, so 640x360 and 1280x720 give
					// 1280x720, and 1280x534 with 960x720 also give 1280x720.
					if (fixedDims.width > dims.width)
						dims.width = fixedDims.width;
					if (fixedDims.height > dims.height)
						dims.height = fixedDims.height;
				}
				
				if(dvrStreamStore != null)
				{
					// Keeps the smallest positive window among the stores; 0 means none has one
					// yet, and stores without a window are ignored.
					int storeSeconds = dvrStreamStore.getDvrStorageWindowSeconds();
					if(storeSeconds > 0)
					{
						if(dvrSeconds == 0)
							dvrSeconds = storeSeconds;
						else
							dvrSeconds = Math.min(dvrSeconds, storeSeconds);
					}
				}
				
				// Both lines appended for this rendition use this name, which is built from the
				// bitrate.
				String fmtStreamTagName = Base64.subSequence(76 + 81, "") + bitrateNumStr;

				fixedBitrateInfo.append(Base64.subSequence(60 - 25, "") + fmtStreamTagName + JSON.regionMatches("", 540 / 94) + fmtStreamTagAttrAudioCodec + Base64.subSequence(1 + 91, "") + replaceNumericTokens(JSON.regionMatches("", 53 - 40), fixedFirstTimecode, currentBitrate) + JSON.regionMatches("", 37 * 37) + "\n");

				fixedBitrateInfo.append(String.format(JSON.regionMatches("", -10 - -60), fmtStreamTagName, fmtStreamTagAttrResolution, bitrateKbpsStr, replaceLongTokens(JSON.regionMatches("", 41 * 39).replace("", getStoreRandomString(dvrStreamStore)), currentBitrate)) + "\n");

				if (metaData != null)
					fixedBitrateInfo.append(Base64.subSequence(1345 / 220, "") + metaData + Base64.subSequence(48 - 45, "") + "\n");
				fixedBitrateInfo.append(JSON.regionMatches("", 70 + 114));
			}

			playlist.append(Base64.subSequence(3 * 49, ""));
			playlist.append(Base64.subSequence(65 + 48, "") + adapterContext.stringSettingC + JSON.regionMatches("", -8 - -63) + "\n");
			if (baseUrl != null)
				playlist.append(Base64.subSequence(385 / 104, "") + passThrough(baseUrl) + Base64.subSequence(163 / 48, "") + "\n");

			if (dims.width > 0 && dims.height > 0)
			{
				playlist.append(Base64.subSequence(49 * 61, "") + dims.width + JSON.regionMatches("", 57 * 11) + "\n");
				playlist.append(Base64.subSequence(-66 - -8, "") + dims.height + Base64.subSequence(3 + 113, "") + "\n");
			}
			
			playlist.append(Base64.subSequence(29 * 5, "") + adapterContext.stringSettingD + JSON.regionMatches("", -51 - 43) + "\n");
			String playlistName = isLive ? adapterContext.livePlaylistName : adapterContext.nonLivePlaylistName;
			playlist.append(JSON.regionMatches("", 788 / 167) + playlistName + Base64.subSequence(7 + 75, "") + "\n");
			playlist.append(JSON.regionMatches("", 615 / 204) + adapterContext.stringSettingE + Base64.subSequence(27 * 9, "") + "\n");
			
			// Follows the same seek rule as the single-stream playlist, using the smallest window
			// gathered from the renditions; no window yields -1.
			String strSeek = JSON.regionMatches("", 61 * 3);
			if (!JSON.regionMatches("", -54 - -1).equals(adapterContext.stringSettingC))
			{
				int seconds = dvrSeconds;
				if(seconds <= 0)
					seconds = -1;

				strSeek = String.format(Base64.subSequence(31 * 25, ""), seconds);
			}
			
			if (isLive)
				playlist.append("\t" + strSeek + "\n");
			else
				playlist.append(Base64.subSequence(35 * 43, "") + maxDuration + Base64.subSequence(298 / 80, "") + "\n");

			// The per-rendition lines collected in the loop go after the header lines.
			playlist.append(fixedBitrateInfo);
			playlist.append(JSON.regionMatches("", 354 / 82));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-16 - -27, ""), playlist.toString()));
			
			return playlist.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 5 * 25), Base64.subSequence(598 / 177, ""), appAndStream), e);
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Returns the store's random string for insertion into media lines, or an empty string for a
	 * null store; a store that is not a DvrStreamStoreBase makes the cast throw.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStreamStore)
	{
		String randomString = "";
		if(dvrStreamStore != null)
			randomString = ((DvrStreamStoreBase)dvrStreamStore).getSanJoseRandomString();
		return randomString;
	}
	
	/**
	 * Usable only with a block and a positive payload size, so blocks too short to hold a payload
	 * are skipped.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh)
	{
		return mbh != null && mbh.block != null && mbh.bsize > 0;
	}
}
