/*
 * Holds video codec parameters (frame and display size, profile, level and frame rate) on top of
 * MediaCodecInfoBase, and sets type 9 so that isVideo is true. Copy, equality, hashing and the
 * byte form each handle the base fields first, then the video fields in one fixed order: six
 * 4-byte ints followed by an 8-byte frame rate. deserialize reads the frame rate only when the
 * base marker byte exceeds 1 and eight bytes remain before limit. The ICodecConfigInfoVideo
 * getters at the end return the same fields under the interface's names.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;

/**
 * Provides all of the methods needed to set codec information for video packets.
 */
public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	/**
	 * getFrameWidth and getFrameHeight return videoWidth and videoHeight. The display size is
	 * stored separately, and nothing here ties the two sizes together.
	 */
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
    protected int videoProfile = 0;
    protected int videoLevel = 0;
    /**
     * Stays 0.0 when deserialized data carries no frame rate.
     */
    protected double frameRate = 0.0;
  
    public MediaCodecInfoVideo()
    {
    	this.type=9;
	}

    public void deepCopy(MediaCodecInfoVideo m)
    {
    	super.deepCopy(m);
		this.videoWidth=m.videoWidth;
		this.videoHeight=m.videoHeight;
		this.displayWidth = m.displayWidth;
		this.displayHeight = m.displayHeight;
		this.videoProfile = m.videoProfile;
		this.videoLevel = m.videoLevel;
		this.frameRate = m.frameRate;
		
    }
    
    /**
     * frameRate is compared with ==, so a NaN frame rate never matches. super.equals rejects null
     * before any field of m is read.
     */
    public boolean equals(MediaCodecInfoVideo m)
    {
    return super.equals(m) && 
    this.videoWidth == m.videoWidth &&
    this.videoHeight == m.videoHeight &&
    this.displayWidth == m.displayWidth &&
    this.displayHeight == m.displayHeight &&
    this.videoProfile == m.videoProfile &&
    this.videoLevel == m.videoLevel &&
    this.frameRate == m.frameRate;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + videoWidth;
        result = 31 * result + videoHeight;
        result = 31 * result + displayWidth;
        result = 31 * result + displayHeight;
        result = 31 * result + videoProfile;
        result = 31 * result + videoLevel;
        // Folds the 64-bit pattern of frameRate into the hash as two ints, the high half first and
        // then the low half. The -1L mask keeps every bit, so the low half is the plain cast.
        long tmpFrameRate = Double.doubleToLongBits(frameRate);
        result = 31 * result + (int) (tmpFrameRate >>> 32);
        result = 31 * result + (int) (tmpFrameRate & (-1L));

        return result;
    }

    public int getVideoWidth()
    {
    	return videoWidth;
	}

    public void setVideoWidth(int videoWidth)
    {
    	this.videoWidth=videoWidth;
	}
    
    public int getVideoHeight()
    {
    	return videoHeight;
	}

    public void setVideoHeight(int videoHeight)
    {
    	this.videoHeight=videoHeight;
	}

    public int getVideoProfile()
    {
	    return videoProfile;
    }

    public void setVideoProfile(int videoProfile)
    {
    	this.videoProfile=videoProfile;
    }

    public int getVideoLevel()
    {
	    return videoLevel;
    }

    public void setVideoLevel(int videoLevel)
    {
    	this.videoLevel=videoLevel;
    }
    
    public int getSerializeSize()
    {
    	// Six 4-byte ints plus an 8-byte double add 32 bytes, so with a null codecConfig the total
    	// is 12 + 32 = 44.
    	return super.getSerializeSize() + 4+4+4+4+4+4+8; 
    }

    public int serialize(byte[] data,int offset)
    {
    	int off=offset;
    	off=super.serialize(data,off);
    	BufferUtils.intToByteArray(videoWidth, data, off, 4); off+=4;
    	BufferUtils.intToByteArray(videoHeight, data, off, 4); off+=4;
    	BufferUtils.intToByteArray(displayWidth, data, off, 4); off+=4;
    	BufferUtils.intToByteArray(displayHeight, data, off, 4); off+=4;
    	BufferUtils.intToByteArray(videoProfile, data, off, 4); off+=4;
    	BufferUtils.intToByteArray(videoLevel, data, off, 4); off+=4;
        // The double is written as its raw bit pattern so that deserialize can restore it exactly
        // with longBitsToDouble.
        BufferUtils.longToByteArray(Double.doubleToLongBits(this.frameRate), data, off, 8); off += 8;
        return off;
    }

    public byte[] serialize()
    {
        byte[] data=new byte[getSerializeSize()];
        serialize(data, 0);
        return data;
    }
    
    /**
     * limit is compared directly with off, so it acts as an exclusive end index in data rather
     * than a length counted from offset.
     */
    public int deserialize(byte[] data,int offset,int limit)
    {
    	int off=offset;
		off=super.deserialize(data, off, limit);
    	videoWidth=BufferUtils.byteArrayToInt(data, off, 4); off+=4;
    	videoHeight=BufferUtils.byteArrayToInt(data, off, 4); off+=4;
    	displayWidth=BufferUtils.byteArrayToInt(data, off, 4); off+=4;
    	displayHeight=BufferUtils.byteArrayToInt(data, off, 4); off+=4;
    	videoProfile=BufferUtils.byteArrayToInt(data, off, 4); off+=4;
    	videoLevel=BufferUtils.byteArrayToInt(data, off, 4); off+=4;

    	// serialize always writes marker 2, so its output includes the frame rate. With marker 1
    	// or less, or fewer than eight bytes before limit, frameRate keeps its prior value and the
    	// returned offset stops after videoLevel.
    	if(this.version > 1) {
            if(off + 8 <= limit) {
                long ivalue = BufferUtils.byteArrayToLong(data, off, 8);
                this.frameRate = Double.longBitsToDouble(ivalue);
                off += 8;
            }
        }

        return off;
	}
    
    public int getDisplayWidth()
    {
    	return displayWidth;
	}

    public void setDisplayWidth(int displayWidth)
    {
    	this.displayWidth=displayWidth;
	}

    public int getDisplayHeight()
    {
    	return displayHeight;
	}

    public void setDisplayHeight(int displayHeight)
    {
    	this.displayHeight=displayHeight;
	}
    
    public double getFrameRate()
    {
        return frameRate;
    }

    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    public String toString()
    {
    	// The pattern is filled with codec name, profile, level, width, height, display width,
    	// display height and frame rate. For codecId 7, profile and level are shown as names from
    	// H264Utils, otherwise as numbers.
    	return String.format(
    			JSON.regionMatches("",-11),
    			FLVUtils.videoCodecToString(codecId),
    			(codecId==7)?H264Utils.profileIDCToString(videoProfile):videoProfile+"",
    			(codecId==7)?H264Utils.levelIDCToString(videoLevel):videoLevel+"",
    					videoWidth,
    					videoHeight,
    					displayWidth,
    					displayHeight,
    					frameRate
    			);
    }
    /**
     * Maps codecId to a codec string. IDs 0 and 1, negative IDs and IDs above 11 keep the initial
     * value, which is the same string case 2 returns.
     */
    public String toCodecsStr()
    {
    	String res = JSON.regionMatches("",3);
    	switch (this.getCodecId()) {
			case 2:
				res = JSON.regionMatches("",3);
				break;
			case 3:
				res = Base64.subSequence(5,"");
				break;
			case 4:
				res = Base64.subSequence(6,"");
				break;
			case 5:
				res = JSON.regionMatches("",103);
				break;
			case 6:
				res = Base64.subSequence(-32,"");
				break;
			case 7:
				int level = this.getVideoLevel();
				int profile = this.getVideoProfile();
				// Profile and level must both be positive. They are appended as decimal digits
				// with no separator, so profile 66 and level 30 add "6630".
				if (level>0 && profile>0)
					res = (Base64.subSequence(121,"")+profile) + "" + level;
				else
					res = Base64.subSequence(39,"");
				break;
			case 8:
				res = Base64.subSequence(4,"");
				break;
			case 9:
				res = Base64.subSequence(297,"");
				break;
			case 10:
				res = JSON.regionMatches("",1209);
				break;
			case 11:
				res = Base64.subSequence(-69,"");
				break;
			default:
				break;
    	}

    	return res;
    }
    
    // implementation of ICodecConfigInfoVideo
    public int getFrameWidth() {
    	return videoWidth;
    }
    /**
     * Each interface getter returns the same field as its video-named getter, so both views stay
     * in step without any extra state.
     */
    public int getFrameHeight() {
    	return videoHeight;
    }
    public int getProfile() {
    	return videoProfile;
    }
    public int getLevel() {
    	return videoLevel;
    }
    public int getCodec() {
    	return codecId;
    }
}
