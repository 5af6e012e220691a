/*
 * Builds WebM header bytes for a live stream and converts between encoded track entries and
 * MediaCodecInfoAudio or MediaCodecInfoVideo objects. getWebMHeader writes an EBML header, a
 * segment with an all-ones unknown size so content can follow it, segment info and a tracks group;
 * its AMFPacket overload first decodes each packet through the webmTrackTo... methods. Parsing
 * runs WebMReaderParser.parseTracks with a local listener class that copies callback values into a
 * codec-info object. Writing goes through WebMWriterUtils, where each pushGroupStart is paired
 * with a popGroupStart in nesting order. Exceptions are caught and logged: getWebMHeader then
 * returns null, the track writers whatever was written.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
    /**
     * A null packet leaves its codec info null, so its channel count or width stays zero and that
     * track is left out of the header.
     */
    public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioTrack, int audioTrackProgrammingBytes,AMFPacket videoTrack, int videoTrackProgrammingBytes)
	{
		MediaCodecInfoAudio audioCodecConfig = null;
		MediaCodecInfoVideo videoCodecConfig = null;
		if(audioTrack!=null)
			audioCodecConfig = webmTrackToAudioCodecConfig(audioTrack);
		if(videoTrack!=null)
			videoCodecConfig = webmTrackToVideoCodecConfig(videoTrack);
		return getWebMHeader(stream, audioCodecConfig, audioTrackProgrammingBytes,videoCodecConfig, videoTrackProgrammingBytes);
	}
	
	/**
	 * The programming-bytes arguments are written as each track's number. Codec ids come from the
	 * stream's publish settings, not from the codec info: audio is written only for id 9 with
	 * positive channels and sampling rate, video only for id 8 with positive width and height.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioTrackProgrammingBytes, MediaCodecInfoVideo videoCodecConfig, int videoTrackProgrammingBytes)
	{
		byte[] webmheader = null;
		
		int mediaAudioCodecId = stream.getPublishAudioCodecId();
		int mediaVideoCodecId = stream.getPublishVideoCodecId();
		
		int videoTrackWidth = 0;
		int videoTrackHeight = 0;
		double videoTrackFrameRate = 0.0;
		int audioTrackChannels = 0;
		int audioTrackSamplingRate = 0;
    	// Fixed at 16 and not taken from the codec info; it only enters the audio condition, which
    	// it always passes, and is never written here.
    	int audioTrackBitDepth = 16;
		byte[] audioTrackCodecConfig = null;
    	
		if(audioCodecConfig!=null)
		{
			audioTrackChannels = audioCodecConfig.getAudioChannels();
			audioTrackSamplingRate = audioCodecConfig.getAudioSampleFrequency();
			audioTrackCodecConfig = audioCodecConfig.getCodecConfig();
		}

		if(videoCodecConfig!=null)
		{
			videoTrackWidth = videoCodecConfig.getDisplayWidth();
			videoTrackHeight = videoCodecConfig.getDisplayHeight();
			videoTrackFrameRate = videoCodecConfig.getFrameRate();
		}
		
		try
		{
			WebMWriterOutputStream out = new WebMWriterOutputStream(8192);
			
			// EBML header
			WebMWriterGroupItem webmEBML = WebMWriterUtils.pushGroupStart(out, 440786851L);
			// DocType string, then DocTypeVersion and DocTypeReadVersion, both 2.
			WebMWriterUtils.writeString(out, 17026L, JSON.regionMatches("", -43 - 32));
			WebMWriterUtils.writeUnsignedInt(out, 17031L, 2);
			WebMWriterUtils.writeUnsignedInt(out, 17029L, 2);
			WebMWriterUtils.popGroupStart(out, webmEBML);

			// segment of unknown size
			WebMWriterUtils.writeGroupStart(out, 408125543L, 72057594037927935L);

				// segment info
				WebMWriterGroupItem segmentInfoEl = WebMWriterUtils.pushGroupStart(out, 357149030L);
				// A 16-byte random segment UID, then a timecode scale of 1,000,000 ns, so
				// timestamps count milliseconds.
				WebMWriterUtils.writeBytes(out, 29604L, WebMWriterUtils.generateUUID(16));
				WebMWriterUtils.writeUnsignedInt(out, 2807729L, 1000000);
				WebMWriterUtils.writeString(out, 19840L, Base64.subSequence(5 * 23, ""));
				WebMWriterUtils.writeString(out, 22337L, JSON.regionMatches("", 518 / 123));
				// The current time in milliseconds since the epoch, as Date.getTime returns it.
				WebMWriterUtils.writeUnsignedLong(out, 17505L, new Date().getTime());
				// A fixed duration, not taken from the stream.
				WebMWriterUtils.writeDouble(out, 17545L, 100000000000L);
				WebMWriterUtils.popGroupStart(out, segmentInfoEl);
			
				// tracks
				WebMWriterGroupItem tracksEl = WebMWriterUtils.pushGroupStart(out, 374648427L);
				// Both entries go into one tracks group; when neither condition holds, the group
				// is written empty.
				if(mediaAudioCodecId == 9 && audioTrackChannels > 0 && audioTrackSamplingRate > 0 && audioTrackBitDepth > 0)
				{
					WebMWriterGroupItem trackEntryAs = WebMWriterUtils.pushGroupStart(out, 174L);
					WebMWriterUtils.writeUnsignedInt(out, 215L, audioTrackProgrammingBytes);
					WebMWriterUtils.writeUnsignedInt(out, 131L, 2);
					// A fresh UID on each call, so two headers for the same stream differ in these
					// bytes as well as in the segment UID and date.
					WebMWriterUtils.writeBytes(out, 29637L, WebMWriterUtils.generateUUID());
					
					WebMWriterGroupItem trackEntryAsAudio = WebMWriterUtils.pushGroupStart(out, 225L);
					WebMWriterUtils.writeUnsignedInt(out, 159L, audioTrackChannels);
					WebMWriterUtils.writeDouble(out, 181L, audioTrackSamplingRate);
					WebMWriterUtils.popGroupStart(out, trackEntryAsAudio);
					WebMWriterUtils.writeString(out, 134L, Base64.subSequence(29 - -12, ""));
					
					// Codec private bytes are written only when the codec info carries them, e.g.
					// as set by webmTrackToAudioCodecConfig.
					if(audioTrackCodecConfig!=null)
						WebMWriterUtils.writeBytes(out, 25506L, audioTrackCodecConfig);
					WebMWriterUtils.writeString(out, 21358L, Base64.subSequence(1496 / 231, ""));
					
					WebMWriterUtils.popGroupStart(out, trackEntryAs);
				}
				
				if(mediaVideoCodecId == 8 && videoTrackWidth > 0 && videoTrackHeight > 0)
				{
					WebMWriterGroupItem trackEntryVs = WebMWriterUtils.pushGroupStart(out, 174L);
					WebMWriterUtils.writeUnsignedInt(out, 215L, videoTrackProgrammingBytes);
					WebMWriterUtils.writeUnsignedInt(out, 131L, 1);
					WebMWriterUtils.writeBytes(out, 29637L, WebMWriterUtils.generateUUID());
					
					// Default duration in nanoseconds: 30 fps gives 1e12 / 30000 = 33,333,333, and
					// 29.97 gives 1e12 / 29970 = 33,366,700; scaling by 1000 before the long cast
					// keeps three decimals of the rate.
					if(videoTrackFrameRate > 0)
						WebMWriterUtils.writeUnsignedLong(out, 2352003L, 1000000000000L / (long)(videoTrackFrameRate*1000));
					
					WebMWriterGroupItem trackEntryVsVideo = WebMWriterUtils.pushGroupStart(out, 224L);
					// Pixel and display sizes both take the display dimensions.
					WebMWriterUtils.writeUnsignedInt(out, 176L, videoTrackWidth);
					WebMWriterUtils.writeUnsignedInt(out, 186L, videoTrackHeight);
					WebMWriterUtils.writeUnsignedInt(out, 21680L, videoTrackWidth);
					WebMWriterUtils.writeUnsignedInt(out, 21690L, videoTrackHeight);
					WebMWriterUtils.popGroupStart(out, trackEntryVsVideo);
					WebMWriterUtils.writeString(out, 134L, Base64.subSequence(-46 - 3, ""));
					WebMWriterUtils.writeString(out, 21358L, Base64.subSequence(60 + 102, ""));
					
					WebMWriterUtils.popGroupStart(out, trackEntryVs);
				}
				WebMWriterUtils.popGroupStart(out, tracksEl);
			webmheader = out.getBuffer(true);
		}
		catch(Exception ex)
		{
			// After any exception webmheader stays null; the log line carries the stream's context
			// string.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.subSequence(58 - -40, "")+stream.getContextStr()+"");
		}
		return webmheader;
	}
    
    
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoTrack)
	{
		MediaCodecInfoVideo videoCodecConfig = null;
    	// The first 5 bytes of the packet are skipped before EBML parsing; a packet of 5 bytes or
    	// fewer yields null.
    	int startOffset = 5;
    	
    	byte[] src = videoTrack.getData();
    	if(src.length > startOffset)
			videoCodecConfig = webmTrackToVideoCodecConfig(src, startOffset,src.length-startOffset);
        return videoCodecConfig;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioTrack)
	{
		MediaCodecInfoAudio audioCodecConfig = null;
    	// Audio packets skip only 2 leading bytes; 2 bytes or fewer yields null.
    	int startOffset = 2;
    	
    	byte[] src = audioTrack.getData();
    	if(src.length > startOffset)
			audioCodecConfig = webmTrackToAudioCodecConfig(src, startOffset,src.length-startOffset);
        return audioCodecConfig;
	}


	/**
	 * The third parameter is a length: the reader spans startOffset to startOffset + endOffset,
	 * and the same count bounds parseTracks. The codec id 8 is set first, so the result carries it
	 * even if parsing fails.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] webmtrack, int startOffset, int endOffset)
	{
		MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
		videoCodecConfig.setCodecId(8);
		
		try
		{
			WebMRandomAccessReaderBuffer packet = new WebMRandomAccessReaderBuffer(webmtrack,startOffset,startOffset+endOffset);
			WebMReaderContext webmreaderContext = new WebMReaderContext();
			
			// onTrackVideo sets pixel and display sizes and any positive frame rate; onTrack
			// derives a rate from the default duration only while none is set.
			class WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoInfo = null;

				public WebMVideoContext(MediaCodecInfoVideo videoInfo)
				{
					this.videoInfo = videoInfo;
				};

				public void onTrackVideo(long trackNumber ,long trackUID, long pixelWidth, long pixelHeight, long[] defaultDuration, double frameRate, boolean interlace)
				{
					videoInfo.setVideoWidth((int)pixelWidth);
					videoInfo.setVideoHeight((int)pixelHeight);
					videoInfo.setDisplayWidth((int)pixelWidth);
					videoInfo.setDisplayHeight((int)pixelHeight);
					if(frameRate > 0.0)
						videoInfo.setFrameRate(frameRate);
				}

				public void onTrack(long trackNumber ,long trackUID, byte[] trackType, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
				{
					if(videoInfo.getFrameRate() <= 0.0 && defaultDuration > 0)
					{
						// The inverse of the writer formula: 33,333,333 gives 1e12 / 33,333,333 =
						// 30000 by long division, then / 1000.0 = 30.0.
						double frameRate = 1000000000000L / defaultDuration / 1000.0;
						videoInfo.setFrameRate(frameRate);
					}
				}
			}
			
			WebMVideoContext wmc = new WebMVideoContext(videoCodecConfig);
			webmreaderContext.setParserListener(wmc);
			WebMReaderParser.parseTracks(packet, webmreaderContext, endOffset);

		}
		catch(Exception e){WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.regionMatches("", 11 * 37)+e.toString());}

	    
		// After a failure this holds whatever the callbacks set before it, at least the codec id.
		return videoCodecConfig;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] webmtrack, int startOffset, int endOffset)
	{
		MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
		audioCodecConfig.setCodecId(9);
		
		try
		{
			WebMRandomAccessReaderBuffer packet = new WebMRandomAccessReaderBuffer(webmtrack,startOffset,startOffset+endOffset);
			WebMReaderContext webmreaderContext = new WebMReaderContext();
			
			// This listener fills audio info: sampling rate and channels only when positive, codec
			// private bytes when present; output sampling frequency and bit depth are ignored.
			class WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioInfo = null;

				public WebMVideoContext(MediaCodecInfoAudio audioInfo)
				{
					this.audioInfo = audioInfo;
				};

				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					if(samplingFrequency > 0.0)
						audioInfo.setAudioSampleFrequency((int)samplingFrequency);
					
					if(channels > 0)
						audioInfo.setAudioChannels((int)channels);
				}
				
				public void onTrack(long trackNumber ,long trackUID, byte[] trackType, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
				{
					if(codecPrivate != null)
						audioInfo.setCodecConfig(codecPrivate);
				}
			}
			
			WebMVideoContext wmc = new WebMVideoContext(audioCodecConfig);
			webmreaderContext.setParserListener(wmc);
			WebMReaderParser.parseTracks(packet, webmreaderContext, endOffset);

		}
		catch(Exception e){WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.subSequence(26 + 62, "")+e.toString());}

	    
		return audioCodecConfig;
	}
	
	/**
	 * Writes a standalone video TrackEntry into a 200-byte starting buffer; defaultTrackDuration
	 * becomes the track number, and position is applied only when positive.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int defaultTrackDuration, int position)
	{
		int audioTrackWidth = videoCodecConfig.getDisplayWidth();
		int audioTrackHeight = videoCodecConfig.getDisplayHeight();
		double videoTrackFrameRate = videoCodecConfig.getFrameRate();
		
		WebMWriterOutputStream out = new WebMWriterOutputStream(200);
		if(position>0)
			out.setPosition(position);
		
		try
		{
			WebMWriterGroupItem trackEntryVs = WebMWriterUtils.pushGroupStart(out, 174L);
			WebMWriterUtils.writeUnsignedInt(out, 215L, defaultTrackDuration);
			WebMWriterUtils.writeUnsignedInt(out, 131L, 1);
			WebMWriterUtils.writeBytes(out, 29637L, WebMWriterUtils.generateUUID());
			
			// Same nanosecond formula as in getWebMHeader, narrowed to int; 33,333,333 for 30 fps
			// fits easily.
			if(videoTrackFrameRate > 0)
				WebMWriterUtils.writeUnsignedLong(out, 2352003L, (int)(1000000000000L / (long)(videoTrackFrameRate*1000)));
			
			WebMWriterGroupItem trackEntryVsVideo = WebMWriterUtils.pushGroupStart(out, 224L);
			WebMWriterUtils.writeUnsignedInt(out, 176L, audioTrackWidth);
			WebMWriterUtils.writeUnsignedInt(out, 186L, audioTrackHeight);
			WebMWriterUtils.writeUnsignedInt(out, 21680L, audioTrackWidth);
			WebMWriterUtils.writeUnsignedInt(out, 21690L, audioTrackHeight);
			// Unlike getWebMHeader, this also writes the frame rate as a float inside the video
			// group.
			if(videoTrackFrameRate > 0)
				WebMWriterUtils.writeDouble(out, 2327523L, videoTrackFrameRate);

			WebMWriterUtils.popGroupStart(out, trackEntryVsVideo);
			WebMWriterUtils.writeString(out, 134L, Base64.subSequence(20 + 60, ""));
			WebMWriterUtils.writeString(out, 21358L, JSON.regionMatches("", 112 - 111));
			WebMWriterUtils.popGroupStart(out, trackEntryVs);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.subSequence(23 - -29, "")+ex.toString());
		}
		return out.getBuffer(true);
	}
	
	
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int defaultTrackDuration, int position)
	{
		int audioTrackChannels = audioCodecConfig.getAudioChannels();
		int audioTrackSamplingRate = audioCodecConfig.getAudioSampleFrequency();
    	int audioTrackBitDepth = 16;
		byte[] audioTrackCodecConfig = audioCodecConfig.getCodecConfig();
		
		// Grows the starting capacity by the codec private length so the config bytes fit; e.g. 40
		// bytes of config gives 240.
		int bufferLen = 200;
		if(audioTrackCodecConfig != null)
			bufferLen += audioTrackCodecConfig.length; 

		WebMWriterOutputStream out = new WebMWriterOutputStream(bufferLen);
		if(position>0)
			out.setPosition(position);
		
		try
		{
			WebMWriterGroupItem trackEntryAs = WebMWriterUtils.pushGroupStart(out, 174L);
			WebMWriterUtils.writeUnsignedInt(out, 215L, defaultTrackDuration);
			WebMWriterUtils.writeUnsignedInt(out, 131L, 2);
			WebMWriterUtils.writeBytes(out, 29637L, WebMWriterUtils.generateUUID());
			
			WebMWriterGroupItem trackEntryAsAudio = WebMWriterUtils.pushGroupStart(out, 225L);
			WebMWriterUtils.writeUnsignedInt(out, 159L, audioTrackChannels);
			WebMWriterUtils.writeDouble(out, 181L, audioTrackSamplingRate);
			// Unlike getWebMHeader, the fixed bit depth of 16 is written into the audio group
			// here.
			WebMWriterUtils.writeUnsignedInt(out, 25188L, audioTrackBitDepth);
			WebMWriterUtils.popGroupStart(out, trackEntryAsAudio);
			WebMWriterUtils.writeString(out, 134L, Base64.subSequence(67 + 121, ""));
			if(audioTrackCodecConfig!=null)
				WebMWriterUtils.writeBytes(out, 25506L, audioTrackCodecConfig);
			WebMWriterUtils.writeString(out, 21358L, JSON.regionMatches("", 27 * 31));
			WebMWriterUtils.popGroupStart(out, trackEntryAs);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.regionMatches("", 15 * 17)+ex.toString());
		}
		
		// Returned even after an exception, so it can hold a partly written entry.
		return out.getBuffer(true);
	}
}
