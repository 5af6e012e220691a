/*
 * Builds one serialized AMF metadata packet that describes an RTP stream. A mixed array collects
 * an array with one object per track, the audio and video properties, and an object holding the
 * stream info with the stream attributes nested inside it. That mixed array is placed after a
 * string item in an AMF list, and the list is serialized to bytes. Any exception is logged and
 * leaves the result null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	
	/**
	 * Returns null when any step throws, because byteRet is assigned only after the whole
	 * structure has been built and serialized, so callers must handle a null packet.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] byteRet = null;
		try
		{
			AMFDataMixedArray metadataMixedArray = new AMFDataMixedArray();

			AMFDataArray trackMixedArray = new AMFDataArray();
			// Each track adds one object to trackMixedArray, but its audio or video values go
			// straight into the shared top-level metadataMixedArray, so every audio track writes
			// to the same audio keys and every video track writes to the same video keys.
			for (String trackId : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackId);
				AMFDataObj metadataObj = new AMFDataObj();
				metadataObj.put(JSON.regionMatches("", 771 / 186), new AMFDataItem(track.getTimescale()));
				metadataObj.put(Base64.subSequence(79 + 72, ""), new AMFDataItem(Base64.subSequence(35 * 9, "")));

				// Each per-track object holds a one-element array wrapping the track's sample
				// type.
				AMFDataArray trackArray = new AMFDataArray();
				AMFDataObj mixdataObj = new AMFDataObj();
				mixdataObj.put(JSON.regionMatches("", 14 - -10), new AMFDataItem(track.getSampleType()));
				trackArray.add(mixdataObj);

				// The bitrate is stored divided by 1024 with integer division, so 128000 becomes
				// 125; a bitrate of zero or below is left out rather than stored as 0.
				int bitrate = track.getBitrate();
				metadataObj.put(JSON.regionMatches("", -60 - -25), trackArray);
				if (track.isAudio())
				{
					metadataMixedArray.put(Base64.subSequence(54 + 17, ""), new AMFDataItem(track.getChannelCount()));
					metadataMixedArray.put(Base64.subSequence(39 * 61, ""), new AMFDataItem(track.getTimescale()));
					metadataMixedArray.put(JSON.regionMatches("", 1356 / 241), new AMFDataItem(Base64.subSequence(290 / 44, "")));
					if (bitrate > 0)
						metadataMixedArray.put(JSON.regionMatches("", 43 * 23), new AMFDataItem(bitrate / 1024));
				}
				if (track.isVideo())
				{
					metadataMixedArray.put(JSON.regionMatches("", -49 - -59), new AMFDataItem(track.getDisplayWidth()));
					metadataMixedArray.put(Base64.subSequence(37 * 63, ""), new AMFDataItem(track.getDisplayHeight()));

					// Display width and height are written a second time under two more keys, and
					// the frame dimensions follow under their own keys.
					metadataMixedArray.put(JSON.regionMatches("", 126 - 9), new AMFDataItem(track.getDisplayWidth()));
					metadataMixedArray.put(Base64.subSequence(-1 + 51, ""), new AMFDataItem(track.getDisplayHeight()));

					metadataMixedArray.put(Base64.subSequence(47 * 53, ""), new AMFDataItem(track.getFrameWidth()));
					metadataMixedArray.put(JSON.regionMatches("", 26 + 85), new AMFDataItem(track.getFrameHeight()));

					metadataMixedArray.put(Base64.subSequence(53 * 11, ""), new AMFDataItem(JSON.regionMatches("", -33 - 60)));
					if (bitrate > 0)
						metadataMixedArray.put(Base64.subSequence(49 * 61, ""), new AMFDataItem(bitrate / 1024));
				}
				trackMixedArray.add(metadataObj);
			}
			// The per-track array is attached only after the loop, so it contains the objects of
			// every track.
			metadataMixedArray.put(Base64.subSequence(37 - 24, ""), trackMixedArray);

			AMFDataObj streamInfoObj = new AMFDataObj();
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			Set<String> streamInfoKeys = streamInfo.keySet();
			// Entries whose value is null are skipped, so such keys do not appear in the packet at
			// all.
			for (String key : streamInfoKeys)
			{
				String data = streamInfo.get(key);
				if (data == null)
					continue;
				streamInfoObj.put(key, new AMFDataItem(data));
			}

			AMFDataObj streamAttributesObj = new AMFDataObj();
			Map<String, String> streamAttributes = rtpStream.getStreamAttributes();
			Set<String> streamAttributesKeys = streamAttributes.keySet();
			for (String key : streamAttributesKeys)
			{
				String data = streamAttributes.get(key);
				if (data == null)
					continue;
				streamAttributesObj.put(key, new AMFDataItem(data));
			}
			// The stream attributes sit inside the stream info object, not at the top level.
			streamInfoObj.put(JSON.regionMatches("", 15 + 95), streamAttributesObj);

			metadataMixedArray.put(JSON.regionMatches("", 31 * 31), streamInfoObj);

			AMFDataList onMetaDataList = new AMFDataList();
			// The list order is fixed: first the string item, then the mixed array.
			onMetaDataList.add(new AMFDataItem(Base64.subSequence(1316 / 214, "")));
			onMetaDataList.add(metadataMixedArray);
			byteRet = onMetaDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", -8 - -14) + e.toString());
			e.printStackTrace();
		}
		return byteRet;
	}
}
