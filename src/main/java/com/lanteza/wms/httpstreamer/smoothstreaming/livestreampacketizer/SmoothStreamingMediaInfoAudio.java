/*
 * Holds the description of a Smooth Streaming audio track and converts it to and from a flat
 * binary record using DataOutputStream and DataInputStream. serialize writes a version byte of 1,
 * then the numeric fields, the tag and FourCC strings, and a short length followed by the
 * WaveFormatEx bytes. deserialize reads the same fields in the same order, so any change to one
 * method must be mirrored in the other. Neither method throws: failures are logged, deserialize
 * returns a partly filled object and serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * The field initialisers are also the values deserialize leaves in place for any field it did
	 * not reach before an error.
	 */
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = JSON.regionMatches("", 87+55);
	private String audioFourCC = Base64.subSequence(41*21,"");

    public static SmoothStreamingMediaInfoAudio deserialize(byte b[], int offset, int len)
    {
    	SmoothStreamingMediaInfoAudio mediaInfo = new SmoothStreamingMediaInfoAudio();
    	try
    	{
        	ByteArrayInputStream byteInputStream = new ByteArrayInputStream(b, offset, len);
    		DataInputStream ois = new DataInputStream(byteInputStream);
    		// The version byte is read and discarded, so this reader accepts any version and
    		// relies only on the field order.
    		ois.readByte();
    		mediaInfo.audioBitrate  = ois.readInt();
    		mediaInfo.audioTrackDuration = ois.readLong();
    		mediaInfo.audioSamplingRate = ois.readInt();
    		mediaInfo.audioChannels = ois.readInt();
    		mediaInfo.audioBitsPerSample = ois.readInt();
    		mediaInfo.audioPacketSize = ois.readInt();
    		mediaInfo.audioTag = ois.readUTF();
    		mediaInfo.audioFourCC = ois.readUTF();
        	// readShort is signed, so a stored length of 0 or below means there is no WaveFormatEx
        	// and the field stays null.
        	int fragmentHeaderLen = ois.readShort();
        	if (fragmentHeaderLen > 0)
        	{
        		mediaInfo.audioWaveFormatEx = new byte[fragmentHeaderLen];
        		ois.read(mediaInfo.audioWaveFormatEx);
        	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.regionMatches("", -3-(-19)) + e.toString());
    	}
    	
    	// The object is returned even after a read error. It then has the fields read before the
    	// failure and defaults for the rest.
    	return mediaInfo;
    }
    
    public byte[] serialize()
    {
    	byte b[] = null;
    	
    	try
    	{
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    		DataOutputStream oos = new DataOutputStream(out);
    		oos.writeByte(1);
    		oos.writeInt(audioBitrate);
    		oos.writeLong(audioTrackDuration);
    		oos.writeInt(audioSamplingRate);
    		oos.writeInt(audioChannels);
    		oos.writeInt(audioBitsPerSample);
    		oos.writeInt(audioPacketSize);
    		// Null strings are written as empty, so after a round trip they come back as "" rather
    		// than null.
    		oos.writeUTF(audioTag != null ? audioTag : "");
    		oos.writeUTF(audioFourCC != null ? audioFourCC : "");
    		
    		if (audioWaveFormatEx != null)
    		{
    			// The length is cast to short. An array of 32768 bytes is therefore stored as a
    			// negative length, and deserialize then skips the blob.
    			oos.writeShort((short)audioWaveFormatEx.length);
    			oos.write(audioWaveFormatEx);
    		}
    		else
    		{
    			oos.writeShort(0);
    		}
    		
    		b = out.toByteArray();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.subSequence(111-56,"") + e.toString());
    	}
    	
    	// Returns null if writing failed.
    	return b;
    }
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	
	public String getAudioFourCC()
	{
		return audioFourCC;
	}
	
	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}
	
	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}
	
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
	
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}
	
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
	
	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}
	
	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}
	
	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}
	
	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}
	
	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}
	
	public String getAudioTag()
	{
		return audioTag;
	}
	
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

}
