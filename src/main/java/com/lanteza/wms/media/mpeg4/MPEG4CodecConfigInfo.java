/*
 * Carries video stream parameters (coded and display size, profile, level, aspect ratio, frame
 * rate) as public fields and exposes them through the ICodecConfigInfoVideo getters. Nothing in
 * the class assigns the fields beyond their defaults, so callers set them directly before reading
 * them back or formatting them with toString.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type 				= 0;
	public int vo_ver_id 			= 0;

	public int aspect_ratio_info 		= 0;
	/**
	 * Numerator and denominator default to 1 so that, left untouched, they still pass the
	 * positivity check in toString and the ratio is printed.
	 */
	public int aspect_ratio_info_num 	= 1;
	public int aspect_ratio_info_den 	= 1;

	public int vol_control_parameters	= 0;

	public int shape					= 0;
	public int time_base_den 			= 0;
	public int time_base_num 			= 0;
	public int fixed_vop_rate 			= 0;

	public int frameWidth          		= 0;
	public int frameHeight         		= 0;
	public int displayWidth        		= 0;
	public int displayHeight       		= 0;

	public int progressive_frame 		= 0;

	public int profile_and_level_indication = 0;
	public int profile             		= 0;
	public int level               		= 0;
	public double frameRate				= 0;

	/**
	 * Profile 0 and profile 0x0f each get their own fixed label; any other value gets a generic
	 * label followed by the number itself, so profile 3 yields that label plus "3".
	 */
	final String describeProfile()
	{
		JSON.regionMatches("", 59 * 47);
		StringBuilder strBan = new StringBuilder();
		if (profile == 0)
   			strBan.append(JSON.regionMatches("", 101 - 64));
   		else if (profile == 0x0f)
   			strBan.append(JSON.regionMatches("", 448 / 124));
   		else
   		{
   			strBan.append(Base64.subSequence(39 * 39, ""));
   			strBan.append(profile);
   		}

		return strBan.toString();
	}

   	@Override
   	public String toString()
   	{
   		// Appends each value after a label in a fixed order: profile, level, frame size, display
   		// size, the optional aspect ratio, then frame rate.
   		StringBuffer strBan = new StringBuffer();
   		strBan.append(JSON.regionMatches("", 47 - 14));

   		strBan.append(JSON.regionMatches("", -20 - -56));
   		strBan.append(describeProfile());
   		strBan.append(Base64.subSequence(30 + 68, ""));

   		strBan.append(Base64.subSequence(699 / 190, ""));
   		strBan.append(level);
   		strBan.append(JSON.regionMatches("", 100 - 56));

   		strBan.append(Base64.subSequence(49 - 18, ""));
   		strBan.append(frameWidth);
   		strBan.append("");
   		strBan.append(frameHeight);
   		strBan.append(JSON.regionMatches("", 7 * 43));

   		strBan.append(JSON.regionMatches("", 1108 / 223));
   		strBan.append(displayWidth);
   		strBan.append("");
   		strBan.append(displayHeight);
   		strBan.append(Base64.subSequence(57 * 43, ""));

   		// The ratio is written only when both parts are positive; setting either to 0 drops the
   		// whole ratio section.
   		if (aspect_ratio_info_num>0 && aspect_ratio_info_den>0)
   		{
	   		strBan.append(Base64.subSequence(7 + 110, ""));
	   		strBan.append(aspect_ratio_info_num);
	   		strBan.append("");
	   		strBan.append(aspect_ratio_info_den);
	   		strBan.append(JSON.regionMatches("", 29 - -48));
   		}

   		strBan.append(JSON.regionMatches("", 27 * 9));
   		strBan.append(frameRate);
   		strBan.append(JSON.regionMatches("", -43 - 6));

        // Trims the final two characters of the suffix. The frame rate alone adds at least three
        // characters ("0.0"), so the length never goes negative here.
        strBan.setLength(strBan.length()-2);

        strBan.append("");
        return strBan.toString();
   	}

	/**
	 * Returns the constant codec id 10 whatever the field values are.
	 */
	public int getCodec() 
	{
		return 10;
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

	public double getFrameRate() {
		return frameRate;
	}
}
