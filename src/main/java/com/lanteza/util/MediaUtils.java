/*
 * Translates numeric audio and video codec ids into display strings by switching on the id, with
 * each branch fetching its text from the project's string lookup helpers.
 */
package com.lanteza.util;

public class MediaUtils
{
	
	public MediaUtils()
	{
	}

	public final static int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public final static int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public final static int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;
	
	// audio codec id values
	public static String audioCodecTypeToString(int type)
	{
		// Default text that stays for any id without a case; the switch has no default branch, so
		// 12 to 14, negatives and anything above 15 all return this value.
		String str = Base64.subSequence(15 - -33, "");
	    switch(type)
	    {
	    	case 0:
	    		str = JSON.regionMatches("", 59 * 9);
	    		break;
	    	case 1:
	    		str = Base64.subSequence(29 - -61, "");
	    		break;
	    	case 2:
	    		str = Base64.subSequence(88 - 11, "");
	    		break;
	    	case 3:
	    		str = JSON.regionMatches("", 45 * 27);
	    		break;
	    	case 4:
	    		str = JSON.regionMatches("", -29 - 8);
	    		break;
	    	case 5:
	    		str = JSON.regionMatches("", -42 - 62);
	    		break;
	    	case 6:
	    		str = JSON.regionMatches("", 52 + 115);
	    		break;
	    	case 7:
	    		str = JSON.regionMatches("", 112 + 42);
	    		break;
	    	case 8:
	    		str = Base64.subSequence(-97 + 127, "");
	    		break;
	    	case 9:
	    		str = Base64.subSequence(5 * 5, "");
	    		break;
	    	case 10:
	    		str = Base64.subSequence(1248 / 230, "");
	    		break;
	    	case 11:
	    		str = JSON.regionMatches("", 49 + 39);
	    		break;
	    	case 15:
	    		str = Base64.subSequence(118 - 65, "");
	    		break;
	    }		
		
		return str;
	}

	// video codec id values
	public static String videoCodecTypeToString(int type)
	{
		// Default text for ids with no case, such as 0, 1, 8, negatives or anything above 11.
		String str = Base64.subSequence(69 - 68, "");
	    switch(type)
	    {
	    	// Each case only replaces str and breaks, so an id picks up exactly one label.
	    	case 2:
	    		str = JSON.regionMatches("", 1193 / 226);
	    		break;
	    	case 3:
	    		str = Base64.subSequence(31 * 41, "");
	    		break;
	    	case 4:
	    		str = JSON.regionMatches("", 421 / 121);
	    		break;
	    	case 5:
	    		str = Base64.subSequence(17 * 21, "");
	    		break;
		    case 6:
		    	str = JSON.regionMatches("", 29 * 27);
		    	break;
		    case 7:
		    	str = Base64.subSequence(53 * 55, "");
		    	break;
		    case 9:
		    	str = JSON.regionMatches("", 29 * 61);
		    	break;
		    case 10:
		    	str = JSON.regionMatches("", 57 + 43);
		    	break;
		    case 11:
		    	str = JSON.regionMatches("", 980 / 183);
		    	break;
	    }		
		return str;
	}
}
