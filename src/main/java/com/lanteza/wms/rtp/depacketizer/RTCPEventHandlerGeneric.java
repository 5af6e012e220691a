/*
 * Turns RTCP SDES items into an AMF data packet written into the live media stream. When the
 * track's RTP stream has SDES events turned on, onSDES copies the item map into an AMF mixed array
 * after a leading string item and serializes the list. Under the stream lock, it writes the bytes
 * as one data packet at the stream's current media time. Any exception is logged and does not
 * propagate.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;

	public RTCPEventHandlerGeneric()
	{
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{
		try
		{
			if (track.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray map = new AMFDataMixedArray();
				
				// Each SDES item becomes a string AMF value under its item name, so the map's keys
				// are carried over unchanged.
				for(String prop : items.keySet())
				{
					map.put(prop, new AMFDataItem(items.get(prop)));
				}
				
				AMFDataList amfmetadata = new AMFDataList();
				amfmetadata.add(new AMFDataItem(Base64.subSequence(-53 - 8, "")));
				amfmetadata.add(map);
				byte[] data = amfmetadata.serialize();
				
				IMediaStream stream = track.getRTPStream().getStream();
				
				if (stream != null && data != null)
				{
					synchronized(track.getRTPStream().getStreamLock())
					{
						// The packet goes at the later of the audio and video timecodes so it
						// lines up with media already written. If both are zero or less, no media
						// has been timed yet and the SDES data is dropped.
						long vtc = Math.max(stream.getAudioTC(),stream.getVideoTC());
	
						if (vtc > 0)
						{
							// Type, timecode and size must be set before startDataPacket, and the
							// declared size equals data.length so addDataData fills exactly one
							// packet.
							stream.setDataType(18);
							stream.setDataTC(vtc, true);
							stream.setDataSize(data.length);
							stream.startDataPacket();
							stream.addDataData(data, 0, data.length);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(JSON.regionMatches("", 86 + 30) + e.toString());
			e.printStackTrace();
		}
	}
}
