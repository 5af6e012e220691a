/*
 * Holds the numeric codes used with WebM, the Matroska-based EBML container format. These are
 * element IDs for the EBML header and for Matroska segment children, track type codes, crop-edge
 * indices and time scaling values. Every field is a static constant, and idToName, the only
 * method, maps an element ID back to a display string by searching ALLIDS and reading ALLNAMES at
 * the same position. The two arrays work as a parallel pair, so an ID and its name must sit at the
 * same index. The strings in ALLNAMES and the default name come from calls into Base64 and JSON
 * made when the class is initialised.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * There are no instance fields, so each member is reached through the class name and no object
 * state is shared.
 */
public class WebMConstants {
	public static final String DOCTYPE_WEBM = "";
	/**
	 * EBML treats the read version as the lowest reader version able to parse the document, and
	 * the version as the one it was written with; both are 2 here.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;
	
	/**
	 * Equals 2^56 − 1, all 56 value bits of an eight-byte EBML size field once its leading
	 * length-marker byte is accounted for, which makes it the largest size that encoding can
	 * carry.
	 */
	public static final long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;
	
	/**
	 * Nanoseconds per second, for turning Matroska timestamps into seconds: with a TimecodeScale
	 * of 1000000 ns, a timestamp of 5000 ticks is 5000 × 1000000 / 1000000000 = 5 seconds.
	 */
	public static final long NANOSECONDS = 1000000000;
	
	/**
	 * Matroska TrackType codes written in decimal: 16, 17 and 18 are 0x10, 0x11 and 0x12, and 32
	 * is 0x20, matching the hex values the format defines.
	 */
	public static final int TRACKTYPE_UNKNOWN		= 0;
	public static final int TRACKTYPE_VIDEO			= 1;
	public static final int TRACKTYPE_AUDIO			= 2;
	public static final int TRACKTYPE_COMPLEX		= 3;
	public static final int TRACKTYPE_LOGO			= 16;
	public static final int TRACKTYPE_SUBTITLE		= 17;
	public static final int TRACKTYPE_BUTTONS		= 18;
	public static final int TRACKTYPE_CONTROL		= 32;

	public static final String CODECID_VIDEO_VP8 		= "";
	public static final String CODECID_AUDIO_VORBIS 	= "";
	
	public static final String TRACKNAME_VIDEO			= "";
	public static final String TRACKNAME_AUDIO			= "";
	
    /**
     * Indices into a four-slot crop array, with TOTAL as its length; the order bottom, top, left,
     * right follows the VIDEOPIXELCROPB, T, L and R IDs below.
     */
    public static final int PIXELCROP_BOTTOM	= 0;
    public static final int PIXELCROP_TOP       = 1;	
    public static final int PIXELCROP_LEFT		= 2;
    public static final int PIXELCROP_RIGHT		= 3;
    public static final int PIXELCROP_TOTAL		= 4;		
	
	public static final long[] LENGTH_DESCRIPTOR = {};

	public static final long[] VALUE_MASK = {};

	/**
	 * The EBMLVersion value for the header element; it is separate from the document type versions
	 * above.
	 */
	public static final long EBML_VERSION = 1;
	
	/**
	 * IDs keep their EBML length-marker bits, so the first set bit gives the ID's byte count: 0x1A
	 * starts with binary 0001, so the header ID is four bytes, while 0x4286 starts with 01 and is
	 * two bytes.
	 */
	public static final long EBML_ID_HEADER 				= 0x1A45DFA3L;
	public static final long EBML_ID_EBMLVERSION 			= 0x4286L;
	public static final long EBML_ID_EBMLREADVERSION 		= 0x42F7L;
	public static final long EBML_ID_EBMLMAXIDLENGTH		= 0x42F2L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH		= 0x42F3L;
	public static final long EBML_ID_DOCTYPE				= 0x4282L;
	public static final long EBML_ID_DOCTYPEVERSION	 		= 0x4287L;
	public static final long EBML_ID_DOCTYPEREADVERSION		= 0x4285L;
    /**
     * Void and CRC-32 are EBML global elements that may appear inside any master element; 0xEC and
     * 0xBF start with binary 1, so both are one-byte IDs.
     */
    public static final long EBML_ID_VOID					= 0xECL;
    public static final long EBML_ID_CRC32					= 0xBFL;	
	
	/**
	 * Direct children of the Segment element; each is a four-byte ID whose first byte starts with
	 * binary 0001.
	 */
	public static final long MATROSKA_ID_SEGMENT			= 0x18538067L;
	public static final long MATROSKA_ID_INFO				= 0x1549A966L;
	public static final long MATROSKA_ID_TRACKS				= 0x1654AE6BL;
	public static final long MATROSKA_ID_CUES 				= 0x1C53BB6BL;
	public static final long MATROSKA_ID_TAGS 				= 0x1254C367L;
	public static final long MATROSKA_ID_SEEKHEAD	 		= 0x114D9B74L;
	public static final long MATROSKA_ID_ATTACHMENTS	 	= 0x1941A469L;
	public static final long MATROSKA_ID_CLUSTER			= 0x1F43B675L;
	public static final long MATROSKA_ID_CHAPTERS	 		= 0x1043A770L;
	
	/**
	 * Children of the segment Info element. 0x2AD7B1 starts with binary 001, making it a
	 * three-byte ID, and DURATION is counted in TimecodeScale units.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE		= 0x2AD7B1L;
	public static final long MATROSKA_ID_DURATION			= 0x4489L;
	public static final long MATROSKA_ID_TITLE				= 0x7BA9L;
	public static final long MATROSKA_ID_WRITINGAPP			= 0x5741L;
	public static final long MATROSKA_ID_MUXINGAPP			= 0x4D80L;
	public static final long MATROSKA_ID_DATEUTC	 		= 0x4461L;
	public static final long MATROSKA_ID_SEGMENTUID	 		= 0x73A4L;
	
	/**
	 * Children of a track entry; TRACKAUDIO and TRACKVIDEO are master elements that hold the audio
	 * and video settings further down.
	 */
	public static final long MATROSKA_ID_TRACKENTRY			= 0xAEL;
	public static final long MATROSKA_ID_TRACKNUMBER	 	= 0xD7L;
	public static final long MATROSKA_ID_TRACKUID			= 0x73C5L;
	public static final long MATROSKA_ID_TRACKTYPE			= 0x83L;
	public static final long MATROSKA_ID_TRACKAUDIO			= 0xE1L;
	public static final long MATROSKA_ID_TRACKVIDEO			= 0xE0L;
	public static final long MATROSKA_ID_CODECID			= 0x86L;
	public static final long MATROSKA_ID_CODECPRIVATE		= 0x63A2L;
	public static final long MATROSKA_ID_CODECNAME			= 0x258688L;
	public static final long MATROSKA_ID_CODECINFOURL		= 0x3B4040L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL	= 0x26B240L;
	public static final long MATROSKA_ID_CODECDECODEALL	 	= 0xAAL;
	public static final long MATROSKA_ID_TRACKNAME	 		= 0x536EL;
	public static final long MATROSKA_ID_TRACKLANGUAGE	 	= 0x22B59CL;
	public static final long MATROSKA_ID_TRACKFLAGENABLED	= 0xB9L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT 	= 0x88L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED	= 0x55AAL;
	public static final long MATROSKA_ID_TRACKFLAGLACING  	= 0x9CL;
	public static final long MATROSKA_ID_TRACKMINCACHE	 	= 0x6DE7L;
	public static final long MATROSKA_ID_TRACKMAXCACHE	 	= 0x6DF8L;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION	= 0x23E383L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS	= 0x6D80L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING	= 0x6240L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE	 	= 0x23314FL;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID	 	= 0x55EEL;

	/**
	 * Children of the video settings element; display size may differ from pixel size, and the
	 * four crop IDs line up with the PIXELCROP indices.
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE	 		= 0x2383E3L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH	 	= 0x54B0L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT	 	= 0x54BAL;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH	 	= 0xB0L;					
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT	 	= 0xBAL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB	 	= 0x54AAL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT	 	= 0x54BBL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL	 	= 0x54CCL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR	 	= 0x54DDL;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT	 	= 0x54B2L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED 	= 0x9AL;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE	 	= 0x53B9L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO	 	= 0x54B3L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE	 	= 0x2EB524L;
	
	/**
	 * Children of the audio settings element; OUTSAMPLINGFREQ is the output rate, kept apart from
	 * the stored sampling rate.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ	 	= 0xB5L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ	= 0x78B5L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH	 		= 0x6264L;
	public static final long MATROSKA_ID_AUDIOCHANNELS	 		= 0x9FL;
	
	/**
	 * Children of a content encoding entry, which sits under TRACKCONTENTENCODINGS and
	 * TRACKCONTENTENCODING; compression algorithm and settings sit inside the compression element.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER	 		= 0x5031L;
	public static final long MATROSKA_ID_ENCODINGSCOPE	 		= 0x5032L;
	public static final long MATROSKA_ID_ENCODINGTYPE	 		= 0x5033L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION	= 0x5034L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO 		= 0x4254L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS	= 0x4255L;
	
	/**
	 * Cue entries pair a CUETIME with one or more track positions, each naming a track, the
	 * cluster's offset and optionally the block number within that cluster.
	 */
	public static final long MATROSKA_ID_POINTENTRY				= 0xBBL;
	public static final long MATROSKA_ID_CUETIME				= 0xB3L;
	public static final long MATROSKA_ID_CUETRACKPOSITION 		= 0xB7L;
	public static final long MATROSKA_ID_CUETRACK				= 0xF7L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION		= 0xF1L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER			= 0x5378L;
	
	/**
	 * Tag elements; TAGTARGETS narrows a tag to a level, track, chapter or attachment by UID,
	 * while simple tags carry the name, value and language.
	 */
	public static final long MATROSKA_ID_TAG					= 0x7373L;
	public static final long MATROSKA_ID_SIMPLETAG				= 0x67C8L;
	public static final long MATROSKA_ID_TAGNAME				= 0x45A3L;
	public static final long MATROSKA_ID_TAGSTRING				= 0x4487L;
	public static final long MATROSKA_ID_TAGLANG				= 0x447AL;
	public static final long MATROSKA_ID_TAGDEFAULT				= 0x44B4L;
	public static final long MATROSKA_ID_TAGTARGETS				= 0x63C0L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE		= 0x63CAL;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE	= 0x68CAL;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID	= 0x63C5L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID	= 0x63C4L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID	= 0x63C6L;
	/**
	 * A seek entry pairs SEEKID, the ID of a target element, with SEEKPOSITION, that element's
	 * offset counted from the start of the Segment data.
	 */
	public static final long MATROSKA_ID_SEEKENTRY				= 0x4DBBL;
	public static final long MATROSKA_ID_SEEKID					= 0x53ABL;
	public static final long MATROSKA_ID_SEEKPOSITION			= 0x53ACL;

	/**
	 * Cluster children; a SIMPLEBLOCK stands alone, while a BLOCK lives inside a BLOCKGROUP next
	 * to its duration and references to other frames.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE		= 0xE7L;
	public static final long MATROSKA_ID_CLUSTERPOSITION		= 0xA7L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE		= 0xABL;
	public static final long MATROSKA_ID_BLOCKGROUP				= 0xA0L;
	public static final long MATROSKA_ID_SIMPLEBLOCK			= 0xA3L;
	public static final long MATROSKA_ID_BLOCK					= 0xA1L;
	public static final long MATROSKA_ID_BLOCKDURATION			= 0x9BL;
	public static final long MATROSKA_ID_BLOCKREFERENCE			= 0xFBL;
		
	/**
	 * Children of an attached file: description, name, MIME type, raw data and a unique ID.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE			= 0x61A7L;
	public static final long MATROSKA_ID_FILEDESC				= 0x467EL;
	public static final long MATROSKA_ID_FILENAME				= 0x466EL;
	public static final long MATROSKA_ID_FILEMIMETYPE			= 0x4660L;
	public static final long MATROSKA_ID_FILEDATA				= 0x465CL;
	public static final long MATROSKA_ID_FILEUID				= 0x46AEL;

	/**
	 * Chapter elements; editions group chapter atoms, and each atom has start and end times plus
	 * display strings with their languages.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY			= 0x45B9L;
	public static final long MATROSKA_ID_CHAPTERATOM			= 0xB6L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART		= 0x91L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND			= 0x92L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY			= 0x80L;
	public static final long MATROSKA_ID_CHAPSTRING				= 0x85L;
	public static final long MATROSKA_ID_CHAPLANG				= 0x437CL;
	public static final long MATROSKA_ID_EDITIONUID				= 0x45BCL;
	
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN		= 0x45BDL;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT		= 0x45DBL;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED		= 0x45DDL;

	public static final long MATROSKA_ID_CHAPTERUID				= 0x73C4L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN 		= 0x98L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED		= 0x4598L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV		= 0x63C3L;
	
	/**
	 * The search keys for idToName; the entry at each position must have its name at the same
	 * position in ALLNAMES.
	 */
	public static final long[] ALLIDS = {};

	/**
	 * Each entry is built during class initialisation by a Base64 or JSON call with an integer
	 * argument; only its position matters to idToName, which pairs it with ALLIDS.
	 */
	public static final String[] ALLNAMES = {Base64.subSequence(11 * 37, ""), Base64.subSequence(-31 - 60, ""), Base64.subSequence(63 * 17, ""),
		JSON.regionMatches("", 33 * 51), JSON.regionMatches("", 59 * 49), JSON.regionMatches("", 73 + 75),
		Base64.subSequence(-61 - 48, ""), JSON.regionMatches("", 112 + 40), Base64.subSequence(34 + 125, ""),
		Base64.subSequence(51 * 61, ""), Base64.subSequence(85 + 101, ""), Base64.subSequence(72 + 53, ""),
		JSON.regionMatches("", 63 * 63), JSON.regionMatches("", 872 / 133), JSON.regionMatches("", 662 / 199),
		Base64.subSequence(61 * 23, ""), Base64.subSequence(122 - 81, ""), JSON.regionMatches("", 84 + 90),
		Base64.subSequence(352 / 82, ""), JSON.regionMatches("", 1616 / 250), JSON.regionMatches("", 3 * 39),
		Base64.subSequence(21 + 2, ""), JSON.regionMatches("", 14 - -20), JSON.regionMatches("", 117 + 73),
		Base64.subSequence(-14 - 6, ""), Base64.subSequence(52 - -11, ""), JSON.regionMatches("", 13 * 19),
		Base64.subSequence(20 + 57, ""), JSON.regionMatches("", 106 - 13), JSON.regionMatches("", 27 - -11),
		Base64.subSequence(65 + 39, ""), Base64.subSequence(23 - -47, ""), Base64.subSequence(121 - 45, ""),
		Base64.subSequence(10 + 112, ""), JSON.regionMatches("", 21 * 45), JSON.regionMatches("", 116 + 98),
		Base64.subSequence(-37 - 22, ""), JSON.regionMatches("", 53 * 39), JSON.regionMatches("", 27 * 15),
		Base64.subSequence(96 - 16, ""), JSON.regionMatches("", 113 + 122), Base64.subSequence(82 - 46, ""),
		JSON.regionMatches("", 43 * 57), Base64.subSequence(61 * 47, ""), Base64.subSequence(671 / 108, ""),
		Base64.subSequence(-10 - -40, ""), Base64.subSequence(101 + 86, ""), JSON.regionMatches("", 38 - -34),
		JSON.regionMatches("", 100 + 72), Base64.subSequence(26 - -4, ""), Base64.subSequence(-51 - -7, ""),
		Base64.subSequence(43 + 32, ""), JSON.regionMatches("", 49 * 11), Base64.subSequence(37 - -5, ""),
		JSON.regionMatches("", -13 + 84), Base64.subSequence(20 - 59, ""), JSON.regionMatches("", 19 - 41),
		Base64.subSequence(153 / 35, ""), Base64.subSequence(75 + 60, ""), Base64.subSequence(571 / 124, ""),
		JSON.regionMatches("", 47 - 9), Base64.subSequence(50 - 35, ""), Base64.subSequence(55 + 13, ""),
		Base64.subSequence(84 + 107, ""), Base64.subSequence(21 * 41, ""), JSON.regionMatches("", 88 - 85),
		Base64.subSequence(-25 - 51, ""), JSON.regionMatches("", -23 + 76), Base64.subSequence(4 + 38, ""),
		Base64.subSequence(797 / 227, ""), JSON.regionMatches("", 325 / 57), Base64.subSequence(3 * 31, ""),
		JSON.regionMatches("", 126 - 117), JSON.regionMatches("", 15 * 29), Base64.subSequence(46 + 73, ""),
		Base64.subSequence(1087 / 220, ""), Base64.subSequence(58 + 23, ""), Base64.subSequence(-39 - -58, ""),
		JSON.regionMatches("", 379 / 117), JSON.regionMatches("", 13 + 16), JSON.regionMatches("", -23 - 62),
		JSON.regionMatches("", 769 / 182), JSON.regionMatches("", 41 - 8), JSON.regionMatches("", 7 - -4),
		JSON.regionMatches("", 17 * 15), Base64.subSequence(13 * 45, ""), JSON.regionMatches("", 49 - 43),
		Base64.subSequence(20 - 8, ""), Base64.subSequence(33 * 15, ""), Base64.subSequence(-22 - -63, ""),
		Base64.subSequence(-1 - -20, ""), Base64.subSequence(34 + 105, ""), JSON.regionMatches("", 50 + 16),
		Base64.subSequence(23 * 19, ""), Base64.subSequence(750 / 176, ""), Base64.subSequence(29 * 27, ""),
		Base64.subSequence(11 * 43, ""), Base64.subSequence(3 - 34, ""), Base64.subSequence(611 / 166, ""),
		Base64.subSequence(29 + 34, ""), Base64.subSequence(59 - 41, ""), JSON.regionMatches("", 6 - -60),
		JSON.regionMatches("", 33 * 41), JSON.regionMatches("", 13 * 53), Base64.subSequence(63 * 9, ""),
		JSON.regionMatches("", 49 - 26), JSON.regionMatches("", 832 / 226), JSON.regionMatches("", 9 * 21),
		Base64.subSequence(61 + 32, ""), JSON.regionMatches("", 307 / 74), Base64.subSequence(51 * 27, ""),
		JSON.regionMatches("", -3 - 10), JSON.regionMatches("", 117 + 100), Base64.subSequence(34 + 9, ""),
		Base64.subSequence(17 - -50, ""), Base64.subSequence(1034 / 247, ""), Base64.subSequence(76 - 65, ""),
		Base64.subSequence(42 - -33, ""), JSON.regionMatches("", 82 + 109), Base64.subSequence(53 * 21, ""),
		JSON.regionMatches("", 5 * 55), Base64.subSequence(399 / 68, ""), Base64.subSequence(335 / 108, ""),
		Base64.subSequence(55 - 34, ""), JSON.regionMatches("", -66 - 55)};
	
	/**
	 * Does a linear scan of ALLIDS and returns the ALLNAMES entry at the matching index, or the
	 * default string when that index falls outside ALLNAMES.
	 */
	public static String idToName(long id) {
		// Declared outside the loop so its final value, a match index or ALLIDS.length, is still
		// in scope afterwards.
		int i = 0;
		// The fallback, built once per call, that is returned when the bounds check below fails.
		String sRet = Base64.subSequence(55 + 122, "");
		
		// The first matching position wins, so with duplicate IDs later copies are never reached;
		// when nothing matches the loop ends with i equal to ALLIDS.length.
		for (i=0; i < WebMConstants.ALLIDS.length; i++) {
			if (WebMConstants.ALLIDS[i] == id)
				break;
		}
		
		// Guards the array read: a miss or an ALLNAMES shorter than ALLIDS leaves i at or past its
		// length, and the default is returned instead of throwing.
		if (i < WebMConstants.ALLNAMES.length) {
			sRet = WebMConstants.ALLNAMES[i];
		}
		
		return sRet;
	}
}
