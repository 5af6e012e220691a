/*
 * Holds audio codec parameters (sample frequency, channel count, samples per frame and object
 * type) on top of the shared fields of MediaCodecInfoBase, and sets type 8 so that isAudio is
 * true. equals, hashCode, deepCopy, serialize(byte[],int) and deserialize each handle the base
 * fields first and then the four audio ints in one fixed order. The resulting byte form is the
 * base block followed by four 4-byte ints. toString and toCodecsStr turn codecId and the audio
 * fields into text.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

/**
 * Provides all of the methods needed to set codec information for audio packets.
 */
public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	/**
	 * All four audio fields stay 0 until a setter, deepCopy or deserialize changes them.
	 */
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
    public MediaCodecInfoAudio()
    {
    	// Type 8 is the value the base isAudio tests for, replacing the base default of -1.
    	this.type=8;
	}
    
    /**
     * super.equals returns false for null before any field of m is read, so the short-circuit
     * keeps m from being dereferenced here.
     */
    public boolean equals(MediaCodecInfoAudio m)
    {
    	return super.equals(m) && 
    			this.audioSampleFrequency == m.audioSampleFrequency &&
    			this.audioChannels == m.audioChannels &&
    			this.audioSamplesPerFrame == m.audioSamplesPerFrame &&
    			this.audioObjectType == m.audioObjectType;
    }
    
    /**
     * Extends the base hash with the same 31-multiplier chain over the four audio fields, so
     * objects equal under equals(MediaCodecInfoAudio) hash alike.
     */
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + this.audioSampleFrequency;
        result = 31 * result + this.audioChannels;
        result = 31 * result + this.audioSamplesPerFrame;
        result = 31 * result + this.audioObjectType;
        return result;
    }
    
    /**
     * The base copy clones codecConfig into a new array, so later changes to m's config bytes do
     * not reach this object.
     */
    public void deepCopy(MediaCodecInfoAudio m)
    {
    	super.deepCopy(m);
    	this.audioSampleFrequency=m.audioSampleFrequency;
    	this.audioChannels=m.audioChannels;
    	this.audioSamplesPerFrame=m.audioSamplesPerFrame;
    	this.audioObjectType=m.audioObjectType;
    }

    public int getAudioSampleFrequency() {
        return audioSampleFrequency;
    }

    public void setAudioSampleFrequency(int audioSampleFrequency) {
        this.audioSampleFrequency = audioSampleFrequency;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }
    
    public int getAudioSamplesPerFrame() {
        return audioSamplesPerFrame;
    }
    
    public void setAudioSamplesPerFrame(int audioSamplesPerFrame) {
        this.audioSamplesPerFrame = audioSamplesPerFrame;
    }
    
    public int getAudioObjectType() {
        return audioObjectType;
    }
    
    public void setAudioObjectType(int audioObjectType) {
        this.audioObjectType = audioObjectType;
    }
    
    public int getSerializeSize()
    {
    	// 16 is four ints at 4 bytes each. With a 5-byte codecConfig the base returns 17, so the
    	// total is 33.
    	return super.getSerializeSize() + 16; 
    }

    /**
     * Writes from offset and returns the index just past the last byte written. data must hold
     * getSerializeSize() bytes from offset, and the field order must match deserialize.
     */
    public int serialize(byte[] data,int offset)
    {
    	int off=offset;
    	off=super.serialize(data,off);
    	BufferUtils.intToByteArray(audioSampleFrequency, data, off, 4); off+=4;
    	BufferUtils.intToByteArray(audioChannels, data, off, 4); off+=4;
    	BufferUtils.intToByteArray(audioSamplesPerFrame, data, off, 4); off+=4;
    	BufferUtils.intToByteArray(audioObjectType, data, off, 4); off+=4;
    	return off;
    }

    /**
     * Allocates exactly getSerializeSize() bytes and fills them from index 0.
     */
    public byte[] serialize()
    {
        byte[] data=new byte[getSerializeSize()];
        serialize(data, 0);
        return data;
    }
    
    /**
     * Reads the base block, then the four ints in the order serialize wrote them, and returns the
     * index after them. size is only passed on to the base.
     */
    public int deserialize(byte[] data,int offset,int size)
    {
    	int off=offset;
		off=super.deserialize(data, off, size);
    	audioSampleFrequency=BufferUtils.byteArrayToInt(data, off, 4); off+=4;
    	audioChannels=BufferUtils.byteArrayToInt(data, off, 4); off+=4;
    	audioSamplesPerFrame=BufferUtils.byteArrayToInt(data, off, 4); off+=4;
    	audioObjectType=BufferUtils.byteArrayToInt(data, off, 4); off+=4;
    	return off;
    }
    
    public String toString()
    {
    	// The pattern is filled in order with codec name, channels, sample frequency, samples per
    	// frame and object type. For codecId 10 or 2 the object type is shown as an AAC profile
    	// name, otherwise as a decimal number.
    	return String.format(
    			Base64.subSequence(111+2,""),
    			FLVUtils.audioCodecToString(codecId),
    			audioChannels,
    			audioSampleFrequency,
    			audioSamplesPerFrame,
    			(codecId==10 || codecId==2)?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+""
    			);
    }
    /**
     * Maps codecId to a codec string. IDs without a case (12 to 14, above 15, or negative) keep
     * the initial value.
     */
    public String toCodecsStr()
    {
    	String res = Base64.subSequence(4,"");
    	switch (this.getCodecId()) {
    		
			case 0:
				res = Base64.subSequence(52,"");
				break;
			case 1:
				res = JSON.regionMatches("",19);
				break;
			case 2:
				// The object type is appended in decimal, so object type 2 adds "2" at the end.
				res = JSON.regionMatches("",33)+this.getAudioObjectType();
				break;
			case 3:
				res = Base64.subSequence(141,"");
				break;
			case 4:
				res = Base64.subSequence(50,"");
				break;
			case 5:
				res = JSON.regionMatches("",-103);
				break;
			case 6:
				res = Base64.subSequence(583,"");
				break;
			case 7:
				res = JSON.regionMatches("",4);
				break;
			case 8:
				res = JSON.regionMatches("",4);
				break;
			case 9:
				res = Base64.subSequence(5,"");
				break;
			case 10:
				// An object type of 0 or less, which is the value before anything is set, selects
				// a string with no number appended.
				if (this.getAudioObjectType()>0)
					res = Base64.subSequence(7,"")+this.getAudioObjectType();
				else
					res = Base64.subSequence(253,"");
				break;
			case 11:
				res = JSON.regionMatches("",-7);
				break;
			case 15:
				res = JSON.regionMatches("",210)+this.getAudioObjectType();
				break;
			default:
			break;
    	}

    	return res;
    }
}
