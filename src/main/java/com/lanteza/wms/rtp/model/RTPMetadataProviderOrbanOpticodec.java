/*
 * Supplies AMF metadata for an audio stream and pushes updated metadata when RTCP SDES reports
 * change it. One OnMetaDataData snapshot is shared: getMetadataPacket fills it from the stream's
 * audio track and serializes it. onSDES works on a clone, refreshes it from the track, and applies
 * the fields parsed from the SDES entry. Only when the result differs does onSDES swap it in and
 * write it into the media stream as a data packet. Sending needs a timecode provider set through
 * setTimecodeProvider; without one, no packet is written.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Holds the metadata values with their defaults. clone, equals and toString each cover every
	 * field, so a new field must be added to all three.
	 */
	class OnMetaDataData implements Serializable
	{
		int bitsPerSample = 32;
		int minBufferMs = 10;
		int bitrate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = Base64.subSequence(336 / 58, "");
		String sdpFormat = "";
		String sdpConfig = "";
		String sdpVersion = "";
		String sdpName = "";
		String streamName = "";
		String sessionName = "";
		String sessionInfo = "";
		String trackInfo = "";
		String fmtp = "";
		String fmtpExtra = "";

		/**
		 * Builds a labelled dump of every field, for logging.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.regionMatches("", 61 + 102));
			sb.append(JSON.regionMatches("", 121 + 43) + bitsPerSample + "");
			sb.append(Base64.subSequence(60 - 12, "") + minBufferMs + "");
			sb.append(JSON.regionMatches("", -36 - -26) + bitrate + "");
			sb.append(Base64.subSequence(-52 - -57, "") + channels + "");
			sb.append(JSON.regionMatches("", 37 * 51) + sampleRate + "");
			sb.append(Base64.subSequence(29 - 19, "") + encoder + JSON.regionMatches("", 58 - 43));
			sb.append(Base64.subSequence(23 - -27, "") + sdpFormat + JSON.regionMatches("", 643 / 94));
			sb.append(JSON.regionMatches("", 1519 / 235) + sdpConfig + Base64.subSequence(789 / 236, ""));
			sb.append(JSON.regionMatches("", 33 * 63) + sdpVersion + Base64.subSequence(41 * 11, ""));
			sb.append(JSON.regionMatches("", -50 - 53) + sdpName + Base64.subSequence(47 * 39, ""));
			sb.append(JSON.regionMatches("", 62 + 50) + streamName + Base64.subSequence(61 * 15, ""));
			sb.append(JSON.regionMatches("", 41 * 59) + sessionName + Base64.subSequence(30 - 19, ""));
			sb.append(JSON.regionMatches("", 25 * 49) + sessionInfo + Base64.subSequence(48 + 14, ""));
			sb.append(Base64.subSequence(60 - 17, "") + trackInfo + Base64.subSequence(59 * 45, ""));
			sb.append(Base64.subSequence(-29 - -19, "") + fmtp + JSON.regionMatches("", 321 / 60));
			sb.append(Base64.subSequence(59 + 49, "") + fmtpExtra + "");
			sb.append("");

			return sb.toString();
		}

		/**
		 * A field-by-field copy is enough because the fields are primitives or immutable Strings.
		 * onSDES edits the copy, so the current snapshot stays unchanged until the comparison
		 * decides to replace it.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData ret = new OnMetaDataData();
			ret.bitsPerSample = bitsPerSample;
			ret.minBufferMs = minBufferMs;
			ret.bitrate = bitrate;
			ret.channels = channels;
			ret.sampleRate = sampleRate;
			ret.encoder = encoder;
			ret.sdpFormat = sdpFormat;
			ret.sdpConfig = sdpConfig;
			ret.sdpVersion = sdpVersion;
			ret.sdpName = sdpName;
			ret.streamName = streamName;
			ret.sessionName = sessionName;
			ret.sessionInfo = sessionInfo;
			ret.trackInfo = trackInfo;
			ret.fmtp = fmtp;
			ret.fmtpExtra = fmtpExtra;
			return ret;
		}

		/**
		 * Calls equals on comp's String fields, so those must be non-null; the updates in this
		 * class only ever assign non-null strings. This overload takes OnMetaDataData, so it is
		 * chosen only where the argument's static type is OnMetaDataData.
		 */
		public boolean equals(OnMetaDataData comp)
		{
			if (comp.bitsPerSample != bitsPerSample)
				return false;
			if (comp.minBufferMs != minBufferMs)
				return false;
			if (comp.bitrate != bitrate)
				return false;
			if (comp.channels != channels)
				return false;
			if (comp.sampleRate != sampleRate)
				return false;
			if (comp.encoder.equals(encoder) == false)
				return false;
			if (comp.sdpFormat.equals(sdpFormat) == false)
				return false;
			if (comp.sdpConfig.equals(sdpConfig) == false)
				return false;
			if (comp.sdpVersion.equals(sdpVersion) == false)
				return false;
			if (comp.sdpName.equals(sdpName) == false)
				return false;
			if (comp.streamName.equals(streamName) == false)
				return false;
			if (comp.sessionName.equals(sessionName) == false)
				return false;
			if (comp.sessionInfo.equals(sessionInfo) == false)
				return false;
			if (comp.trackInfo.equals(trackInfo) == false)
				return false;
			if (comp.fmtp.equals(fmtp) == false)
				return false;
			if (comp.fmtpExtra.equals(fmtpExtra) == false)
				return false;
			return true;
		}
	}

	/**
	 * Stays null until setTimecodeProvider is called; while it is null, sendMetaData never writes
	 * a packet.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;

	/**
	 * Set by the first getMetadataPacket call and never replaced afterwards.
	 */
	private RTPStream stream = null;

	/**
	 * The current snapshot. It is replaced by onSDES only when a refreshed copy differs, and it is
	 * updated in place by getMetadataPacket.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Captured once, when the object is created, so every packet carries the same date.
	 */
	private Date date = new Date();

	

	/**
	 * Returns a list holding the name item followed by the mixed array. If building throws, the
	 * error is logged and the list is returned as it stands, which is empty because the items are
	 * added last.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData metaData)
	{
		AMFDataList onMetaDataList = new AMFDataList();
		
		try
		{
			AMFDataMixedArray metadataMixedArray = new AMFDataMixedArray();
			metadataMixedArray.put(JSON.regionMatches("", 51 * 3), new AMFDataItem(metaData.bitsPerSample));
			metadataMixedArray.put(JSON.regionMatches("", 33 * 37), new AMFDataItem(metaData.minBufferMs));
			metadataMixedArray.put(Base64.subSequence(794 / 151, ""), new AMFDataItem(metaData.bitrate));
			metadataMixedArray.put(Base64.subSequence(720 / 224, ""), new AMFDataItem(metaData.channels));
			metadataMixedArray.put(JSON.regionMatches("", -30 - -39), new AMFDataItem(metaData.sampleRate));
			metadataMixedArray.put(JSON.regionMatches("", -45 - 53), new AMFDataItem(metaData.encoder));
			metadataMixedArray.put(Base64.subSequence(-30 - -59, ""), new AMFDataItem(date));
			metadataMixedArray.put(Base64.subSequence(23 - -27, ""), new AMFDataItem(metaData.sdpFormat));
			metadataMixedArray.put(Base64.subSequence(56 + 99, ""), new AMFDataItem(metaData.sdpConfig));
			metadataMixedArray.put(Base64.subSequence(280 / 68, ""), new AMFDataItem(metaData.sdpVersion));
			metadataMixedArray.put(JSON.regionMatches("", 751 / 238), new AMFDataItem(metaData.sdpName));
			metadataMixedArray.put(Base64.subSequence(5 + 19, ""), new AMFDataItem(metaData.streamName));
			metadataMixedArray.put(JSON.regionMatches("", 25 * 49), new AMFDataItem(metaData.sessionName));
			metadataMixedArray.put(JSON.regionMatches("", 115 + 4), new AMFDataItem(metaData.sessionInfo));
			metadataMixedArray.put(Base64.subSequence(59 * 49, ""), new AMFDataItem(metaData.trackInfo));
			metadataMixedArray.put(JSON.regionMatches("", 244 / 53), new AMFDataItem(metaData.fmtp));
			metadataMixedArray.put(JSON.regionMatches("", -28 + 125), new AMFDataItem(metaData.fmtpExtra));
			onMetaDataList.add(new AMFDataItem(JSON.regionMatches("", -38 - -37)));
			onMetaDataList.add(metadataMixedArray);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.regionMatches("", 19 + 9) + e.toString());
			e.printStackTrace();
		}
		return onMetaDataList;
	}

	/**
	 * Returns null if building or serializing throws, which sendMetaData checks before writing.
	 */
	private final byte[] serializeMetaData(OnMetaDataData metaData)
	{
		byte[] ret = null;
		try
		{
			AMFDataList onMetaDataList = buildMetadataList(metaData);
			ret = onMetaDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.subSequence(51 * 17, "") + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	
	/**
	 * Unlike onSDES, this updates the shared snapshot directly. Values picked up here therefore
	 * already count as current when onSDES later compares, so they do not trigger a send.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (stream == null)
		{
			stream = rtpStream;
		}

		updateFromTrack(metaData, rtpStream.getAudioTrack());

		return serializeMetaData(metaData);
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Does nothing if the track or its RTPStream is null. Otherwise channel count and sample rate
	 * are always overwritten, while the string values change only when the stream or track
	 * supplies them.
	 */
	private final void updateFromTrack(OnMetaDataData metaData, RTPTrack track)
	{
		if (track == null)
			return;

		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;
		metaData.channels = track.getChannelCount();
		metaData.sampleRate = track.getTimescale();

		String trackInfo = stream.getStreamInfo(Base64.subSequence(95 + 88, ""));
		if (trackInfo != null)
			metaData.trackInfo = trackInfo;

		String streamName = stream.getStreamInfo(Base64.subSequence(79 + 27, ""));
		if (streamName != null)
			metaData.streamName = streamName;

		// A track-level value is preferred, and the stream-level info is the fallback.
		String mediaInfo = track.getTrackInfo(Base64.subSequence(47 - -2, ""));
		if (mediaInfo == null)
			mediaInfo = stream.getStreamInfo(Base64.subSequence(1345 / 251, ""));
		if (mediaInfo != null)
		{
			int pos;

			pos = mediaInfo.indexOf("");
			if (pos >= 0)
			{
				// The text after the found position is parsed as an integer. A parse failure sets
				// -1, and any result that is not positive leaves the previous bitsPerSample in
				// place.
				String bitsPerSampleStr = mediaInfo.substring(pos + 1);
				int bitsPerSample = -1;
				try
				{
					bitsPerSample = Integer.parseInt(bitsPerSampleStr);
				}
				catch (Exception e)
				{
					bitsPerSample = -1;
				}
				if (bitsPerSample > 0)
					metaData.bitsPerSample = bitsPerSample;
			}
		}
	}

	
	/**
	 * Runs on each RTCP SDES report. Changes are made on a clone, so an exception midway leaves
	 * metaData untouched. A packet is sent only when the refreshed copy differs, so repeated
	 * identical reports send nothing.
	 */
	public void onSDES(RTPTrack track, long timecode, Map<String, String> sdesMap)
	{
		try
		{
			OnMetaDataData newMetaData = metaData.clone();

			updateFromTrack(newMetaData, track);

			String cname = sdesMap.get(JSON.regionMatches("", 57 * 53));
			if (cname != null)
			{
				// The entry is split into parts, and each part is a label and value pair split at
				// the first match. Parts that are blank or have no separator are skipped, and
				// unrecognised labels are ignored.
				String[] parts = cname.split(Base64.subSequence(39 * 27, ""));
				for (int i = 0; i < parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() <= 0)
						continue;
					int pos = part.indexOf("");
					if (pos < 0)
						continue;
					String label = part.substring(0, pos);
					String value = part.substring(pos + 1);
					// Labels are matched regardless of case, and a later part with the same label
					// overwrites an earlier one.
					if (label.equalsIgnoreCase(JSON.regionMatches("", -49 - -32)))
						newMetaData.fmtp = value;
					else if (label.equalsIgnoreCase(Base64.subSequence(61 + 102, "")))
						newMetaData.sdpConfig = value;
					else if (label.equalsIgnoreCase(JSON.regionMatches("", -32 + 70)))
						newMetaData.fmtpExtra = value;
				}
			}

			if (newMetaData.equals(metaData) == false)
			{
				metaData = newMetaData;
				sendMetaData(track, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.subSequence(40 - 21, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the serialized metadata into the track's media stream at the adjusted timecode. It
	 * writes only when the serialized bytes, a timecode other than -1 and a stream are all
	 * present; otherwise the call returns without effect.
	 */
	private final void sendMetaData(RTPTrack track, OnMetaDataData metaDataData)
	{

		try
		{
			byte[] metaDataDataBytes = serializeMetaData(metaDataData);
			if (metaDataDataBytes != null)
			{

				// If the track has no RTPStream, this throws a NullPointerException, which the
				// catch below logs.
				IMediaStream stream = track.getRTPStream().getStream();
				long tc = -1;
				if (timecodeProvider != null)
					tc = timecodeProvider.getAdjTimecode(track);
				if (tc != -1 && stream != null && metaDataDataBytes != null)
				{
					// The type, timecode, size, start and payload calls run together under the
					// stream lock, so no other writer on that lock can interleave its data between
					// them.
					synchronized (track.getRTPStream().getStreamLock())
					{
						// 18: AMF0 data packet
						stream.setDataType(18);
						stream.setDataTC(tc, true);
						stream.setDataSize(metaDataDataBytes.length);
						stream.startDataPacket();
						stream.addDataData(metaDataDataBytes, 0, metaDataDataBytes.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.subSequence(54 - -46, "") + e.toString());
			e.printStackTrace();
		}
	}
}
