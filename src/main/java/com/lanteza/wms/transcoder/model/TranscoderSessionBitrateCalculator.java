/*
 * Estimates a stream's audio and video bitrates, either from onMetaData data rates or by summing
 * packet sizes over timecode gaps. handlePacket routes each FLV tag by type (8 audio, 9 video, 18
 * metadata) to per-track CalculatorValues or to inspectOnMetaData. calculating turns false once
 * both metadata rates are known or when bitrateCalculatorDuration wall-clock ms have passed since
 * the first packet. init must run first to load property overrides into the per-track defaults.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String streamKey = "";
		
		/**
		 * A packet's size is added only when the next packet arrives, paired with the gap to it.
		 * The newest packet is therefore never counted yet. A negative gap, or one above
		 * maxDuration, is replaced by defaultDuration. For example, with the defaults, a jump of
		 * 5000 ms counts as 30.
		 */
		public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
		{
			long dur = -1;
			long timecode = amfPacket.getAbsTimecode();
			int size = amfPacket.getSize();
			
			
			if(firstTimecode < 0)
			{
				firstTimecode = timecode;
			}
			else
			{
				dur = timecode - lastTimecode;
				
				if(dur < 0)
				{
					dur = defaultDuration;
				}
				else if(dur > maxDuration)
				{
					dur = defaultDuration;
				}
				
				totalDuration += dur;
				totalBytes += lastSize;
			}
			
			lastTimecode = timecode;
			lastSize = size;
		}
		
		/**
		 * Converts bytes per millisecond into bits per second. For example, 10000 bytes over 1000
		 * ms gives 10000*8*1000/1000 = 80000. It returns 0 until at least one gap has been summed.
		 */
		public long getBitrate()
		{
			if(totalDuration > 0)
				return (totalBytes * 8 * 1000 / totalDuration);
			return 0;
		}
	}
	
	protected boolean calculating = true;
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	protected boolean haveAudioDataRate = false;	
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;	
	protected int videoDataRate = -1;
	
	/**
	 * Each property lookup falls back to the current field value, so a missing property keeps the
	 * defaults above.
	 */
	public void init(LiveStreamTranscoder ltcs, TranscoderStream videoStream)
	{
		WMSProperties props = ltcs.getProperties();
		bitrateCalculatorDuration = props.getPropertyInt(JSON.regionMatches("", 41 * 35), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.subSequence(512 / 83, ""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(JSON.regionMatches("", 30 + 71), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(JSON.regionMatches("", 106 - 9), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.subSequence(121 - 105, ""), bitrateCalculatorMaxVideoDuration);
		
		// Both tracks share this context-and-stream prefix and differ only by suffix.
		String key = ltcs.getAppInstance().getContextStr()+""+ltcs.getStreamName();
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.streamKey = key + JSON.regionMatches("", 33 * 25);
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.streamKey = key + JSON.regionMatches("", 45 * 21);
	}
	
	public void inspectOnMetaData(IMediaStream stream, AMFPacket packet)
	{
		OnMetadataBasic onmd = FLVUtils.getOnMetadataData(packet);
		if(onmd != null)
		{			
			if(onmd.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				// The metadata rate is multiplied by 1024 and truncated to int. A rate of zero or
				// less leaves the earlier value in place.
				audioDataRate = (int)(onmd.audiodatarate*1024);
			}
			if(onmd.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(onmd.videodatarate*1024);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		long currentMillis = System.currentTimeMillis();
		if(startTimecode < 0)
			startTimecode = currentMillis;
		
		switch(packet.getType())
		{
		case 8:
			// Codec configuration packets are skipped, so they add neither bytes nor duration.
			if(!FLVUtils.isAudioCodecConfig(packet))
				audioValues.handlePacket(stream, packet);
			break;
		case 9:
			if(!FLVUtils.isVideoCodecConfig(packet))
				videoValues.handlePacket(stream, packet);
			break;
		case 18:
			inspectOnMetaData(stream, packet);
			break;
		}
		
		// Having both metadata rates ends calculation at once, otherwise it ends after the time
		// limit. Packets are still processed after calculating is false, as long as the caller
		// keeps passing them in.
		if( (haveAudioDataRate && haveVideoDataRate) 
		 || ((currentMillis - startTimecode) > bitrateCalculatorDuration) 
		  )
		{
			calculating = false;
		}
	}

	public boolean isCalculating()
	{
		return calculating;
	}
	
	public void setCalculating(boolean value)
	{
		calculating = value;
	}
	
	/**
	 * A metadata rate takes precedence over the measured rate.
	 */
	public long getVideoBitrate()
	{
		if(haveVideoDataRate)
			return videoDataRate;
		
		return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		if(haveAudioDataRate)
			return audioDataRate;
		
		return audioValues.getBitrate();
	}
}
