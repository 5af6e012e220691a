/*
 * Holds one track's codec setup. Raw H.264 AVCC and AAC config bytes are decoded into info objects
 * that fill the video width and height and the audio rate and channel count, and MP3 or Speex
 * frames can set the audio fields directly. Pre-formatted bytes replace the built config. The item
 * count comes from whichever ran last: addDataType, setBytes or setItemCount.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.speex.SpeexUtils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig 
{
	private byte[] h264CodecConfigBytes = null;
	private byte[] aacCodecConfigBytes = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] preFormattedBytes = null;
	/**
	 * Each addDataType sets itemCount to this list's new size.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	/**
	 * Stays -1 until a decoded H.264 config or setVideoHeight supplies a value; setVideoWidth and
	 * the width field follow the same rule.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	/**
	 * Defaults to stereo until an AAC config, MP3 or Speex frame, or the setter changes it.
	 */
	private int audioChannelCount = 2; 
	private int itemCount = 1;
	
	public QTWriterContextTrackCodecConfig()
	{
	}
	
	public void addDataType(String typeStr)
	{
		dataTypes.add(typeStr);
		this.itemCount = dataTypes.size();
	}
	
	/**
	 * Returns a new list, so changes by the caller do not reach dataTypes.
	 */
	public List<String> getDataTypes()
	{
		List<String> rd = new ArrayList<String>();
		rd.addAll(dataTypes);
		return rd;
	}
	
	public boolean isPreFormatted()
	{
		return (preFormattedBytes != null);
	}
	
	public byte[] getBytes()
	{
		return this.preFormattedBytes;
	}
	
	/**
	 * Walks top-level atoms by reading the 4-byte size at each atom start and jumping ahead by it.
	 * For example, 40 bytes holding atoms of 16 and 24 bytes: o goes 0→16 (rd=1), then 16→40
	 * (rd=2), and the loop stops. Fewer than 4 trailing bytes are not counted, and an atom whose
	 * size runs past the end still counts once.
	 */
	private final int countAtoms(byte[] bytes)
	{
		int rd = 0;
		int o = 0;
		while(o + 4 <= bytes.length)
		{
			long size = BufferUtils.byteArrayToLong(bytes, o, 4);
			o += size;
			rd++;
			if (o >= bytes.length)
				break;
		}
		
		return rd;
	}
	
	/**
	 * Passing null clears the pre-formatted bytes but leaves itemCount as it was.
	 */
	public void setBytes(byte[] preFormattedBytes)
	{
		this.preFormattedBytes = preFormattedBytes;
		if (preFormattedBytes != null)
		{
			this.itemCount = countAtoms(preFormattedBytes);
		}
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	/**
	 * If the bytes are null or fail to decode, the info is null and the width and height keep
	 * their earlier values.
	 */
	public void setH264CodecConfig(byte[] h264CodecConfigBytes)
	{
		this.h264CodecConfigBytes = h264CodecConfigBytes;
		if (h264CodecConfigBytes != null)
		{
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfigBytes);
		}
		else
			h264CodecConfigInfo = null;
		
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(JSON.regionMatches("", 29*45)+h264CodecConfigInfo.toString());
		}
	}
	
	/**
	 * Like the H.264 setter: if the bytes are null or fail to decode, the AAC frame is null and
	 * the audio fields stay unchanged.
	 */
	public void setAACCodecConfig(byte[] aacCodecConfigBytes)
	{
		this.aacCodecConfigBytes = aacCodecConfigBytes;
		
		if (aacCodecConfigBytes != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfigBytes, 0);
		else
			aacFrame = null;
		
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
		
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(JSON.regionMatches("", 25*11)+aacFrame.toString());
		}
	}

	/**
	 * Reads only the first MP3 header found in buff; a sync result of 0 means none was found and
	 * nothing changes. Header mode 3 (single channel) gives 1 channel, any other mode 2.
	 * Exceptions are logged and swallowed.
	 */
	public void extractAudioDataFromMP3Frame(byte[] buff)
	{
		try
		{
			MP3HeaderData header = new MP3HeaderData();
            int headerValue = MP3BufferedDecoder.syncHeader((byte)0, buff, header);
            if (headerValue != 0)
            {
            	MP3BufferedDecoder.decodeHeader(headerValue, 0, header);
            	audioChannelCount = (header.h_mode==3?1:2);
            	audioSampleRate = MP3BufferedDecoder.frequency(header);
            	WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.subSequence(-29-10, "")+audioChannelCount+JSON.regionMatches("", 679/122)+audioSampleRate);
            }
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(JSON.regionMatches("", -17-36)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A valid Speex packet sets fixed values of 1 channel and 16000 Hz; neither is read from the
	 * packet. Errors are logged and swallowed.
	 */
	public void extractAudioDataFromSpeexFrame(byte[] buff)
	{
		try
		{
			boolean isSpeexFrame = SpeexUtils.validatePacket(buff, 0, buff.length);
			if (isSpeexFrame)
			{
				audioChannelCount = 1;
				audioSampleRate = 16000;
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(JSON.regionMatches("", -63 - -44)+audioChannelCount+JSON.regionMatches("", -26+103)+audioSampleRate);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(JSON.regionMatches("", -46 - -64)+e.toString());
			e.printStackTrace();
		}
	}

	
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfigBytes;
	}
	
	public byte[] getAACCodecConfig()
	{
		return aacCodecConfigBytes;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}
	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}
	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}
	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}
	public int getItemCount()
	{
		return itemCount;
	}
	/**
	 * Overrides any count set by addDataType or setBytes until one of them runs again.
	 */
	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
	
}
