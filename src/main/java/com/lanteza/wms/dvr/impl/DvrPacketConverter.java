/*
 * Turns DVR packet holders into DvrChunk objects whose bytes form an MP4 fragment: a generated
 * header buffer followed by the media payload fragments. Each media create method flattens the
 * holder into DvrMediaPacket wrappers through getMediaPackets and toMediaPacket, where
 * toSmoothPacket strips the FLV tag-body header bytes and rescales timecodes. It then fills the
 * chunk's timing, codec, bitrate and encryption fields and calls createChunkHeader and
 * buildChunkBytes. The header's mdat length and the appended payload both come from
 * getMediaPackets on the same holder, so they describe the same packets. Metadata chunks instead
 * get a header-only buffer built by DvrOnMetadataChunkWriter.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter {

	public DvrPacketConverter() {
	}

	/**
	 * Builds an audio chunk; the holder's codec info must be a MediaCodecInfoAudio or the cast
	 * below throws. The same dvrStart, sequenceNumber, duration and computed bitrate go both into
	 * the chunk fields and into the generated header.
	 */
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder packetHolder) {
		DvrChunk dvrChunk = new DvrChunk();

		// get the media packet list
		List<DvrMediaPacket> mediaPacketList = getMediaPackets(packetHolder);

		// The UTC start is taken from getUtcTimecode, while the packet start is stored both
		// plainly and in the holder's 90-based form.
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long timecode90 = packetHolder.getUtcTimecode();
		// fill chunk params
		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(timecode90);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)packetHolder.getCodecInfo());
		int bitrate = calculateBitrate(duration, mediaPacketList);

		dvrChunk.setBitrate(bitrate);
		// A new encryption holder is filled entry by entry, so the chunk never keeps the packet
		// holder's own container; a null or empty source leaves the new holder empty.
		DvrEncryptionInfoHolder encrtptsCopy = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encrypts = packetHolder.getEncryptions();
		if (encrypts != null) {
			if (!CollectionUtils.isEmpty(encrypts.getEncrypts())) {
				Iterator itr = encrypts.getEncrypts().iterator();
				while (itr.hasNext()) {
					encrtptsCopy.addEncryption((IDvrEncryptionInfo)itr.next());
				}
			}
		}
		dvrChunk.setEncrypts(encrtptsCopy);

		// create chunk header
		DvrChunkHeader header = createChunkHeader(dvrStart, sequenceNumber, duration, bitrate, packetHolder);
		// The header must exist before the bytes are built, since buildChunkBytes puts the header
		// fragment first and the packets' fragments after it.
		dvrChunk.setBytes(buildChunkBytes(mediaPacketList, header));

		return dvrChunk;
	}

	/**
	 * Concatenates the header buffer and then every fragment of every packet, in list order, into
	 * one array; this order matches the packet order createChunkHeader described.
	 */
	private final byte[] buildChunkBytes(List<DvrMediaPacket> mediaPacketList, DvrChunkHeader header) {
		PacketFragmentList fragList = new PacketFragmentList();
		fragList.addPacketFragment(header.getHeaderData());

		for (Iterator<DvrMediaPacket> iterator = mediaPacketList.iterator(); iterator.hasNext();) {
			DvrMediaPacket mediaPacket = iterator.next();
			List<IPacketFragment> fragmentList = mediaPacket.getSmoothMediaPacket().getFragmentList().getFragments();
			for (IPacketFragment packetFragment : fragmentList) {
				fragList.addPacketFragment(packetFragment);
			}
		}
		return (fragList.toByteArray());

	}

	/**
	 * Same steps as createDvrAudioChunk, except the codec info is cast to MediaCodecInfoVideo and
	 * stored as video info.
	 */
	public DvrChunk createDvrVideoChunk(long dvrStart,int sequenceNumber, int duration,DvrPacketHolder packetHolder) {

		List<DvrMediaPacket> mediaPacketList = getMediaPackets(packetHolder);

		DvrChunk dvrChunk = new DvrChunk();
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long timecode90 = packetHolder.getUtcTimecode();
		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(timecode90);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)packetHolder.getCodecInfo());

		int bitrate = calculateBitrate(duration, mediaPacketList);


		dvrChunk.setBitrate(bitrate);
		DvrEncryptionInfoHolder encrtptsCopy = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encrypts = packetHolder.getEncryptions();
		if (encrypts != null) {
			if (!CollectionUtils.isEmpty(encrypts.getEncrypts())) {
				Iterator itr = encrypts.getEncrypts().iterator();
				while (itr.hasNext()) {
					encrtptsCopy.addEncryption((IDvrEncryptionInfo)itr.next());
				}
			}
		}
		dvrChunk.setEncrypts(encrtptsCopy);
		// create chunk header
		DvrChunkHeader header = createChunkHeader(dvrStart, sequenceNumber, duration, bitrate, packetHolder);
		dvrChunk.setBytes(buildChunkBytes(mediaPacketList, header));

		return dvrChunk;
	}

	/**
	 * Creates a DVR Chunk header for one or more media packets.
	 */
	private final DvrChunkHeader createChunkHeader(long dvrStart, int sequenceNumber, int duration, int bitrate, DvrPacketHolder packetHolder) {
		DvrChunkHeader hDR = null;

		try {

			// The packet list is rebuilt from the holder rather than passed in; it matches the
			// caller's list because both come from getMediaPackets on the same holder.
			List<DvrMediaPacket> packets = getMediaPackets(packetHolder);

			ArrayList<IMP4MediaPacket> smoothMediaPackets = new ArrayList<IMP4MediaPacket>(packets.size());
			for (DvrMediaPacket dmp : packets) {
				smoothMediaPackets.add(dmp.getSmoothMediaPacket());
			}
			MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

			media.packets = smoothMediaPackets;
			// Millisecond values are scaled by 10000 into 100-nanosecond ticks: a first packet at
			// 20,000,000 ticks with duration 2000 gives a last timecode of 40,000,000. An empty
			// packet list makes get(0) throw, and the catch below then returns null.
			media.lastTimecode = smoothMediaPackets.get(0).getTimecode() + duration * 10000;
			media.timescaleAdjust = 1;
			media.sequenceNumber = sequenceNumber;
			media.startTimecode = dvrStart * 10000;
			media.duration = duration * 10000;

			IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
			// The buffer is sized by getFragmentSize for the header boxes only; getMediaSize gives
			// the payload length that the mdat header declares but that is not written into this
			// buffer.
			int chunkSize = DvrChunkCreator.getFragmentSize(media, packetHolder, false);
			int payloadSize = DvrChunkCreator.getMediaSize(media);

			byte[] buffer = new byte[chunkSize];

			int start = 0;
			// Each writer returns the next free offset. The calls follow MP4 box nesting: moof
			// holds the DVR chunk-header and codec-info uuid boxes, mfhd, and a traf with tfhd,
			// trun, sdtp and a uuid box; then the mdat header announces payloadSize bytes that
			// buildChunkBytes appends after this buffer. Reordering changes the box layout.
			start = DvrChunkCreator.writeStartMOOF(buffer, start, writerContext);
			int compressionFormat = packetHolder.getCodec();
			start = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, start, writerContext, packetHolder, dvrStart, duration, bitrate);
			start = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, start, writerContext, codecInfo, packetHolder.getType(), compressionFormat);
			start = DvrChunkCreator.writeAtomMFHD(buffer, start, writerContext, media);
			start = DvrChunkCreator.writeStartTRAF(buffer, start, writerContext);
			start = DvrChunkCreator.writeAtomTFHD(buffer, start, writerContext, media);
			start = DvrChunkCreator.writeAtomTRUN(buffer, start, writerContext, media);
			start = DvrChunkCreator.writeAtomSDTP(buffer, start, writerContext, media);
			start = DvrChunkCreator.writeAtomUUID(buffer, start, writerContext, media);
			start = DvrChunkCreator.writeStopTRAF(buffer, start, writerContext);
			start = DvrChunkCreator.writeStopMOOF(buffer, start, writerContext);
			start = DvrChunkCreator.writeStartMDAT(buffer, start, writerContext);
			start = DvrChunkCreator.writeStopMDAT(buffer, start, writerContext, payloadSize);

			hDR = new DvrChunkHeader();
			// The fragment spans the buffer up to chunkSize, not up to the final offset.
			hDR.setHeaderData(new PacketFragment(buffer, 0, chunkSize));
		}
		catch (Exception e) {
			// Any failure is logged and printed, and null is returned instead of a header.
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.subSequence(31 - 30, "") + e.toString());
			e.printStackTrace();
		}

		return hDR;
	}

	private final DvrChunkHeader createMetadataChunkHeader(long dvrStart, long packetTimecode, AMFPacket amfPacket) {
		DvrChunkHeader hDR = null;

		try {

			MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();

			// The buffer holds only a moof box wrapping one metadata uuid box built from the AMF
			// packet; no mdat follows.
			int chunkSize = DvrOnMetadataChunkWriter.getFragmentSize(amfPacket);
			byte[] buffer = new byte[chunkSize];

			int start = 0;
			start = DvrOnMetadataChunkWriter.writeStartMOOF(buffer, start, writerContext);
			start = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, start, writerContext, amfPacket);
			start = DvrOnMetadataChunkWriter.writeStopMOOF(buffer, start, writerContext);

			hDR = new DvrChunkHeader();
			hDR.setHeaderData(new PacketFragment(buffer, 0, chunkSize));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.subSequence(29 * 27, "") + e.toString());
			e.printStackTrace();
		}

		return hDR;
	}

	/*
	 * Translates the media packet list
	 */
	private final List<DvrMediaPacket> getMediaPackets(DvrPacketHolder packetHolder) {
		// Flattens one level: a group yields one entry per child holder in order, and a group with
		// a null or empty child list yields an empty list. A single holder yields exactly one
		// entry.
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();

		if (packetHolder.isGroup()) {
			List<DvrPacketHolder> holderList = packetHolder.getHolders();
			if (holderList == null || holderList.isEmpty())
				return mediaPackets;
			for (Iterator<DvrPacketHolder> iterator = holderList.iterator(); iterator.hasNext();) {
				DvrPacketHolder holder = iterator.next();
				mediaPackets.add(toMediaPacket(holder));
			}
		}
		else {
			mediaPackets.add(toMediaPacket(packetHolder));
		}

		return mediaPackets;

	}

	/**
	 * Returns null for a group holder or when toSmoothPacket maps no packet; otherwise it wraps
	 * the converted packet and copies the holder's 90-based timecode onto it.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder packetHolder) {
		DvrMediaPacket mediaPacket = null;
		if (!packetHolder.isGroup()) {
			SmoothStreamingMediaPacket smoothPacket = toSmoothPacket(packetHolder.getPacket());
			long packetTimecode90 = packetHolder.getPacketTimecode90();
			if (smoothPacket != null) {
				mediaPacket = new DvrMediaPacket(smoothPacket);
				mediaPacket.setTimecode90(packetTimecode90);
			}
		}
		return mediaPacket;
	}

	/**
	 * Convert an AMFPacket to a SmoothStreamingMediaPacket
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket amfPacket) {
		SmoothStreamingMediaPacket smoothPacket = null;

		int packetType = amfPacket.getType();
		int packetSize = amfPacket.getSize();
		// Scaled by 10000, so a millisecond timecode of 1500 becomes 15,000,000 ticks.
		long timecode = amfPacket.getAbsTimecode() * 10000L;
		byte[] buffer = amfPacket.getData();

		// The first byte of an FLV tag body carries frame type and codec id for video, or the
		// sound format for audio; an empty buffer throws here.
		int headBits = ((int)buffer[0]) & 0xFF;

		// 9 = video
		if (packetType == 9) {

			int frameType = FLVUtils.getFrameType(headBits);
			int codec = FLVUtils.getVideoCodec(headBits);

			// Only for AVC (codec 7) with at least 5 bytes is the composition time offset read,
			// scaled by 10000 like the timecode; other codecs keep 0.
			int cTimeout = 0;
			// 7 = AVC
			if (codec == 7 && packetSize >= 0x05)
				cTimeout = FLVUtils.getVideoTimecodeOffset(buffer) * 10000;

			Object flvPacket = null;
			PacketFragmentList flvFrag = new PacketFragmentList();
			// The payload starts at byte 5 for every video codec; for AVC those 5 bytes are the
			// codec byte, the packet type and the 3-byte composition time.
			flvFrag.addPacketFragment(new PacketFragment(buffer, 5, packetSize - 5));

			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(9);
			smoothPacket.getFragmentList().addPacketFragments(flvFrag);
			smoothPacket.setTimecode(timecode);
			smoothPacket.setCTTS(cTimeout);
			smoothPacket.setFrameType(frameType);
		}
		// 8 = audio
		else if (packetType == 8) {
			// Audio skips its single header byte; AAC (codec 10) also has a packet-type byte, so 2
			// bytes are skipped.
			int offset = 1;

			int codec = FLVUtils.getAudioCodec(headBits);
			// 10 = AAC
			if (codec == 10)
				offset = 2;

			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(8);
			smoothPacket.setTimecode(timecode);
			PacketFragment fragment = new PacketFragment(buffer, offset, packetSize - offset);
			smoothPacket.getFragmentList().addPacketFragment(fragment);

		}
		// 18 = data
		else if (packetType == 18) {

			// Data packets keep the whole body from byte 0. Any other packet type leaves
			// smoothPacket null.
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(18);
			smoothPacket.setTimecode(timecode);
			PacketFragment fragment = new PacketFragment(buffer, 0, packetSize);
			smoothPacket.getFragmentList().addPacketFragment(fragment);
		}

		return smoothPacket;
	}

	@Override
	public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder packetHolder) {
		// Same chunk fields and header as the media variants, but no codec info is stored on the
		// chunk.
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long timecode90 = packetHolder.getUtcTimecode();
		List<DvrMediaPacket> mediaPacketList = getMediaPackets(packetHolder);

		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(timecode90);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);

		int bitrate = calculateBitrate(duration, mediaPacketList);
		dvrChunk.setBitrate(bitrate);
		DvrEncryptionInfoHolder encrtptsCopy = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encrypts = packetHolder.getEncryptions();
		if (encrypts != null) {
			if (!CollectionUtils.isEmpty(encrypts.getEncrypts())) {
				Iterator itr = encrypts.getEncrypts().iterator();
				while (itr.hasNext()) {
					encrtptsCopy.addEncryption((IDvrEncryptionInfo)itr.next());
				}
			}
		}
		dvrChunk.setEncrypts(encrtptsCopy);
		// create chunk header
		DvrChunkHeader header = createChunkHeader(dvrStart, sequenceNumber, duration, bitrate, packetHolder);
		dvrChunk.setBytes(buildChunkBytes(mediaPacketList, header));

		return dvrChunk;
	}

	@Override
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket amfPacket) {
		// Metadata chunks get zero duration and no bitrate. The 90-based start is packetTimecode
		// times 90, so 40 becomes 3600, and the bytes are the whole header buffer.
		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode * 90);
		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(0);
		DvrChunkHeader header = createMetadataChunkHeader(dvrStart, packetTimecode, amfPacket);
		dvrChunk.setBytes(header.getHeaderData().getBuffer());
		return dvrChunk;
	}

	/**
	 * Calculates an average bitrate across all media packets in the chunk.
	 *
	 * @param duration
	 * @param mediaPackets
	 * @return
	 */
	private final int calculateBitrate(long duration, List<DvrMediaPacket> mediaPackets) {

		// get raw data size
		long bytes = 0;
		// The result is bytes*8*1000/duration computed in long: 250,000 bytes over a duration of
		// 2000 gives 1,000,000, bits per second when duration is in milliseconds. A zero or
		// negative duration yields 0 instead of dividing.
		for (DvrMediaPacket packet : mediaPackets) {
			bytes += packet.getSmoothMediaPacket().getSize();
		}

		int bitrate = 0;
		if (duration > 0)
			bitrate = (int)(bytes * 8 * 1000 / duration);

		return bitrate;
	}

}
