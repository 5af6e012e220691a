/*
 * Holds the fields shared by audio and video codec info (type, codecId and an optional codecConfig
 * byte array) together with their equality, hashing, copying and binary form. serialize writes a
 * 12-byte header, made of one marker byte, type, codecId and a 3-byte config length, followed by
 * the config bytes. deserialize reads the same layout back and stores the marker in version.
 * Subclasses append their own fields after this block and continue from the offset these methods
 * return.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

/**
 * Provides the common methods needed to set codec information for media packets.
 */
public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
    /**
     * Set only by deserialize from the marker byte. MediaCodecInfoVideo reads it to decide whether
     * a frame rate follows.
     */
    protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	
	/**
	 * Null means no config, and serialize writes it with length 0.
	 */
	protected byte[] codecConfig = null;
	
	public MediaCodecInfoBase()
    {
	}
    
    /**
     * Gives this object a fresh copy of m's config array, or null if m has none, so the two
     * objects never share that array.
     */
    public void deepCopy(MediaCodecInfoBase m)
    {
    	this.type=m.type;
    	this.codecId=m.codecId;
    	this.codecConfig=null;
    	if (m.codecConfig!=null)
    	{
    		this.codecConfig=new byte[m.codecConfig.length];
    		System.arraycopy(m.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
    	}
    }
    
    public boolean equals(MediaCodecInfoBase m)
    {
	    if (m == null) return false;
    	return (this.type == m.type &&
			    this.codecId == m.codecId &&
			    Arrays.equals(this.codecConfig, m.codecConfig));
    }
    
    /**
     * Worked example with type 8, codecId 10 and a null config, for which Arrays.hashCode gives 0:
     * 17*31+8=535, then 535*31+10=16595, then 16595*31+0=514445.
     */
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.type;
        result = 31 * result + this.codecId;
        result = 31 * result + Arrays.hashCode(this.codecConfig);
        return result;
    }

	public void setType(int type) {
	    this.type=type;
    }

	public int getType() {
	    return type;
    }

	/**
	 * 8 and 9 are the values the audio and video constructors assign.
	 */
	public boolean isAudio() {
	    return type == 8;
    }
	
	public boolean isVideo() {
	    return type == 9;
    }
	
	public int getCodecId()
	{
		return codecId;
	}
	
	public void setCodecId(int codecId)
	{
		this.codecId=codecId;
	}

    /**
     * Returns the stored array itself, and setCodecConfig stores the caller's array, so changes
     * made through either side are seen by this object.
     */
    public byte[] getCodecConfig()
    {
        return this.codecConfig;
    }

    public void setCodecConfig(byte[] codecConfig)
    {
        this.codecConfig = codecConfig;
    }
    
    public int getSerializeSize()
    {
    	int size=0;
        size += 1;
        size += 4;
        size += 4;
        // The header is 1+4+4+3 = 12 bytes, plus the config length.
        size += 3 + (this.codecConfig != null ? this.codecConfig.length : 0);

        return size;
    }
    
    public int serialize(byte[] data,int offset)
    {
    	// The marker is 2 on every write. deserialize stores it in version, and
    	// MediaCodecInfoVideo reads a frame rate only when the marker exceeds 1.
    	data[offset] = 2; offset += 1;
        BufferUtils.intToByteArray(this.type, data, offset, 4); offset += 4;
        BufferUtils.intToByteArray(this.codecId, data, offset, 4); offset += 4;
        if(this.codecConfig != null) {
            BufferUtils.intToByteArray(this.codecConfig.length, data, offset, 3); offset += 3;
            System.arraycopy(this.codecConfig, 0, data, offset, this.codecConfig.length); offset += this.codecConfig.length;
        }
        else {
            BufferUtils.intToByteArray(0, data, offset, 3); offset += 3;
        }
        
        return offset;
    }

    /**
     * Returns the offset just past the config bytes. When the stored length is 0, codecConfig is
     * left as it was.
     */
    public int deserialize(byte[] data,int offset,int size)
    {
    	this.version = data[offset]; offset += 1;
		this.type=BufferUtils.byteArrayToInt(data, offset, 4); offset += 4;
		this.codecId=BufferUtils.byteArrayToInt(data, offset, 4); offset += 4;
		int codecConfigSize=BufferUtils.byteArrayToInt(data, offset, 3); offset += 3;
        if(codecConfigSize > 0) {
    		this.codecConfig = new byte[codecConfigSize];
    		System.arraycopy(data, offset, this.codecConfig, 0, codecConfigSize);
            offset += codecConfigSize;
        }
        
        return offset;
    }
    
    public String toCodecsStr()
    {
    	// Codec string for subclasses that do not supply their own mapping.
    	String res = Base64.subSequence(51+21,"");
    	return res;
    }

}
