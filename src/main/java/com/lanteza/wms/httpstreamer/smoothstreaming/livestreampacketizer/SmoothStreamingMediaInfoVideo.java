/*
 * Holds the description of a Smooth Streaming video track and converts it to and from a flat
 * binary record. serialize always writes version 2: bitrate, coded width and height, duration,
 * FourCC, a short-length codec private data block, and finally the display width and height.
 * deserialize reads fields in the same order and uses the version byte only to decide whether the
 * trailing display size is present. A version 1 record therefore gets a display size equal to its
 * coded size. Errors are logged rather than thrown.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;

    public static SmoothStreamingMediaInfoVideo deserialize(byte b[], int offset, int len)
    {
    	SmoothStreamingMediaInfoVideo mediaInfo = new SmoothStreamingMediaInfoVideo();
    	try
    	{
        	ByteArrayInputStream byteInputStream = new ByteArrayInputStream(b, offset, len);
    		DataInputStream ois = new DataInputStream(byteInputStream);
    		// Unlike the audio reader, the version is kept here because the trailing fields depend
    		// on it.
    		byte version = ois.readByte();
    		mediaInfo.videoBitrate  = ois.readInt();
    		// The display size defaults to the coded size, which covers records that end before
    		// the display fields.
    		mediaInfo.displayWidth = mediaInfo.videoWidth  = ois.readInt();
    		mediaInfo.displayHeight = mediaInfo.videoHeight  = ois.readInt();
    		mediaInfo.videoTrackDuration = ois.readLong();
    		mediaInfo.videoFourCC = ois.readUTF();
        	// A length of 0 or below, including a negative value from a signed short, leaves
        	// videoCodecPrivateData null.
        	int fragmentHeaderLen = ois.readShort();
        	if (fragmentHeaderLen > 0)
        	{
        		mediaInfo.videoCodecPrivateData = new byte[fragmentHeaderLen];
        		ois.read(mediaInfo.videoCodecPrivateData);
        	}
    		
        	// Only records of version 2 or higher carry an explicit display size after the codec
        	// data.
        	if (version > 1)
        	{
        		mediaInfo.displayWidth  = ois.readInt();
        		mediaInfo.displayHeight  = ois.readInt();
        	}
    	}
    	catch(Exception e)
    	{
    		// On failure, the fields read so far are kept and the rest keep their initial values.
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.regionMatches("", 15*3) + e.toString());
    	}
    	
    	return mediaInfo;
    }
    
    public byte[] serialize()
    {
    	byte b[] = null;
    	
    	try
    	{
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    		DataOutputStream oos = new DataOutputStream(out);
    		// Version 2 is always written, so the display fields below are always expected by the
    		// reader.
    		oos.writeByte(2);
    		oos.writeInt(videoBitrate);
    		oos.writeInt(videoWidth);
    		oos.writeInt(videoHeight);
    		oos.writeLong(videoTrackDuration);
    		// A null FourCC is written as an empty string.
    		oos.writeUTF(videoFourCC != null ? videoFourCC : "");
    		
    		if (videoCodecPrivateData != null)
    		{
    			oos.writeShort((short)videoCodecPrivateData.length);
    			oos.write(videoCodecPrivateData);
    		}
    		else
    		{
    			oos.writeShort(0);
    		}

    		// These must stay after the codec data block, because deserialize reads them last and
    		// only for version 2 or higher.
    		oos.writeInt(displayWidth);
    		oos.writeInt(displayHeight);
    		
    		b = out.toByteArray();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.regionMatches("", 57-(-60)) + e.toString());
    	}
    	
    	// Returns null if writing failed.
    	return b;
    }
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
	
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
	
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

}
