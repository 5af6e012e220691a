/*
 * Carries the video parameters decoded from an MPEG-2 sequence header and its sequence extension,
 * and exposes them through the ICodecConfigInfoVideo getters. MPEG2Utils.decodeConfigBytes creates
 * an instance, fills the public fields directly and derives the display size. The getters only
 * return the stored values, and toString renders them as a single line of text.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * This is the raw 4-bit aspect code from the sequence header. aspect_num and aspect_den hold
	 * its looked-up ratio and stay 0 when the code is past the end of the table.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
    public  int escx;
    public  int frame_rate_index;
	public double frameRate;
    /**
     * Width and height take 12 bits from the sequence header and can be widened to 14 bits by the
     * size bits of the sequence extension.
     */
    public  int frameWidth;
    public  int frameHeight;
    public  int displayWidth;
    public  int displayHeight;
    public  int profile;
    public  int level;
    public  boolean progressive;
    
    public MPEG2CodecConfigInfo()
    {
    	escx = 0;
    	frame_rate_index = 0;
    	frameRate = 0;
    	frameWidth = 0;
    	frameHeight = 0;
    	displayWidth = 0;
    	displayHeight = 0;
    	profile = 0;
    	level = 0;
    	progressive = false;
    }
    
	public int getFrameWidth()
	{
		return frameWidth;
	}
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public int getProfile()
	{
		return profile;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public int getCodec()
	{
		return 11;
	}
	
    @Override
    public String toString()
    {
    	StringBuffer s = new StringBuffer();
    	
    	s.append(Base64.subSequence(25+39, ""));
    	s.append(Base64.subSequence(0x15b/0x61, "") + profile + JSON.regionMatches("", 9*33));
    	s.append(Base64.subSequence(0x56-0x4a, "") + level + JSON.regionMatches("", 72-54));
    	s.append(JSON.regionMatches("", 59*51) + progressive + JSON.regionMatches("", (-4-(-9))));
    	s.append(JSON.regionMatches("", (25+117)) + frameWidth + "" + frameHeight + Base64.subSequence(0x26-0x0a, ""));   	
    	s.append(Base64.subSequence(0x484/0xf4, "") + displayWidth + "" + displayHeight + JSON.regionMatches("", (-0x2b-(-0x10))));   	
    	s.append(Base64.subSequence(-52-60, "") + aspect_num + "" + aspect_den + Base64.subSequence(0x1a+3, "")); 
    	s.append(JSON.regionMatches("", 63) + frameRate + Base64.subSequence(-31-6, ""));
    	
    	// After all fields are joined, this drops the final two characters, which come from the
    	// last appended piece.
    	s.setLength(s.length()-2);
    	s.append("");
    	
    	return s.toString();
    }
}
